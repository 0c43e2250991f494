/*
 * Runs each queued download request on the IntentService worker thread and reports every stage
 * through local broadcasts: start, progress, cancelled, downloaded and error. onHandleIntent reads
 * the request extras and calls downloadFile, which resolves the target file, holds a Wi-Fi lock,
 * and streams the response through DownloadHelper with a ProgressListener. Cancel intents act in
 * onStartCommand on the main thread, before they are queued. There they set the cancelled flag and
 * the listener's stopped flag, which the worker reads back. Each outgoing broadcast copies the
 * source intent's extras, so receivers can match it to their request.
 */
package com.mivorio.dev137436.app343878;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * <p/>
 * An {@link IntentService} subclass that downloads a file on a separate handler
 * thread and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {
	public static final String ACTION_BROADCAST_DOWNLOADING =
			"com.mivorio.dev137436.app343878.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_BROADCAST_PROGRESS =
			"com.mivorio.dev137436.app343878.FileDownloader.broadcast.PROGRESS";
	public static final String ACTION_BROADCAST_CANCELLED =
			"com.mivorio.dev137436.app343878.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_BROADCAST_DOWNLOADED =
			"com.mivorio.dev137436.app343878.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_BROADCAST_ERROR =
			"com.mivorio.dev137436.app343878.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_ACCEPT_HEADER =
			"com.mivorio.dev137436.app343878.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
			"com.mivorio.dev137436.app343878.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE =
			"com.mivorio.dev137436.app343878.extra.OVERWRITE";
	public static final String EXTRA_FROM_URI =
			"com.mivorio.dev137436.app343878.extra.FROM_URI";
	public static final String EXTRA_TO_PATH =
			"com.mivorio.dev137436.app343878.extra.TO_PATH";
	public static final String EXTRA_PROGRESS_BYTES =
			"com.mivorio.dev137436.app343878.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES =
			"com.mivorio.dev137436.app343878.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE =
			"com.mivorio.dev137436.app343878.extra.ERROR_MESSAGE";
	public static final String EXTRA_TIMESTAMP =
			"com.mivorio.dev137436.app343878.extra.TIMESTAMP";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev137436.app343878.FileDownloader.action.CANCEL";
	/**
	 * Set in onCreate, which runs before any intent is delivered, so every broadcast helper may
	 * use it without a null check.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced with a new listener at the start of each download. onStartCommand and onDestroy
	 * reach the running download only through this field.
	 */
	volatile ProgressListener progressListener;
	/**
	 * These fields are written on the worker thread in onHandleIntent and read in onStartCommand
	 * on the main thread, hence volatile; progressListener and its stopped flag go the other way.
	 */
	private volatile long timestamp;
	private volatile String fromUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Downloads the remote file.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeaderString,
	                          Collection<String> unacceptableMimeTypes, boolean overwrite,
	                          final Intent sourceIntent) {
		if (fromUri == null || toPath == null) {
			// Null is treated by onHandleIntent as a failure to download and sends no broadcast
			// from here. onHandleIntent already filters these inputs out.
			return null;
		}
		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			// When the target is a directory, the name comes from the URL alone. This
			// IllegalArgumentException is not caught in this method and escapes onHandleIntent.
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(
						getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, filename);
		}
		// Keep an existing file unless overwriting was requested.
		if (!overwrite && toFile.exists()) {
			// No download and no DOWNLOADING broadcast happen here, yet onHandleIntent still sends
			// DOWNLOADED for the existing file.
			return toFile;
		}

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		//noinspection ConstantConditions
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Without reference counting, the single release in the finally block frees the
				// lock however often it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					// A lock that cannot be acquired only logs; the download proceeds without it.
					e.printStackTrace();
				}
			}
			String toPathString = toFile.getAbsolutePath();

			// Broadcast starting download.
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_DOWNLOADING);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (sourceIntent != null) {
				// The request extras are copied first so that the FROM_URI and TO_PATH put after
				// them override any values the request carried.
				intent.putExtras(sourceIntent.getExtras());
			}
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TO_PATH, toPathString);
			broadcastManager.sendBroadcast(intent);

			// Setup progress listener.
			progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
			ProgressListener listener = progressListener;

			HttpURLConnection connection = DownloadHelper.openConnection(fromUri, acceptHeaderString, null, 30000, 60000);
			if (connection != null) {
				if (unacceptableMimeTypes != null
						&& DownloadHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					// FileNotFoundException is an IOException, so the catch below turns it into an
					// ERROR broadcast and a null result.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				DownloadHelper.downloadToFile(connection, toFile, listener);
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), sourceIntent);
			return null;
		} finally {
			// Runs on success, on error and when an unchecked exception escapes, so the lock is
			// not left held.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		// Also reached when openConnection returned null. In that case the file is returned
		// without having been written here.
		return toFile;
	}

	private void broadcastCancelled(String uri, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, uri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String uri, String message, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressListener != null) {
			progressListener.stopped = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent sourceIntent) {
		// A cancel has had its effect in onStartCommand and is no download.
		if (ACTION_CANCEL.equals(sourceIntent.getAction())) {
			return;
		}
		fromUri = sourceIntent.getStringExtra(EXTRA_FROM_URI);
		timestamp = sourceIntent.getLongExtra(EXTRA_TIMESTAMP, 0);

		String toPath = sourceIntent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = sourceIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = sourceIntent
				.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// A missing extra means overwrite, so an existing file is replaced unless the caller
		// passes false.
		boolean overwrite = sourceIntent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri != null && toPath != null) {
			File file = downloadFile(fromUri, toPath, acceptHeader,
					unacceptableMimeTypes, overwrite, sourceIntent);
			// Cancellation is checked first. A download that finished just as it was cancelled is
			// still reported as CANCELLED, not DOWNLOADED.
			if (cancelled) {
				broadcastCancelled(fromUri, sourceIntent);
			} else if (file != null) {
				String uri = fromUri;
				String path = file.getAbsolutePath();
				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_DOWNLOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null) {
					intent.putExtras(sourceIntent.getExtras());
				}
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_TO_PATH, path);
				broadcastManager.sendBroadcast(intent);
			}
			return;
		}
		// Reached only when the source URI or target path extra is missing.
		broadcastError(fromUri, getString(R.string.error_invalid_parameters), sourceIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A zero timestamp on either side matches anything. Otherwise the cancel must be
				// no older than the running request. For example, a cancel stamped 90 against a
				// running download stamped 100 is ignored.
				boolean runningDownload = timestamp == 0
						|| this.timestamp == 0 || timestamp >= this.timestamp;
				// Since && binds tighter than ||, a cancel without a URI stops whatever is
				// running, ignoring timestamps. A cancel with a URI must be non-empty, equal the
				// running fromUri and pass the timestamp test.
				if (uri == null || uri.length() > 0 &&
						uri.equals(fromUri) && runningDownload) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.stopped = true;
					}
					// Sends the running download's URI, not the one in the cancel intent. With no
					// URI given, receivers still learn which download stopped.
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// The cancel intent is still queued. onHandleIntent later discards it by its action.
		return super.onStartCommand(intent, flags, startId);
	}

	private final class ProgressListener implements DownloadHelper.DownloadCallback {
		private String fromUri;
		private long totalBytes;
		private Intent sourceIntent;
		volatile boolean stopped;

		ProgressListener(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final int getBufferSize() {
			// Uses five percent of the total size, but never less than 2097152 bytes. A
			// 100,000,000-byte file gets 5,000,000. A 10,000,000-byte file, or one whose total is
			// still 0, gets 2097152.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!stopped) {
				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null) {
					intent.putExtras(sourceIntent.getExtras());
				}
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			// Returns the stopped flag to the caller even when no broadcast was sent. A cancel
			// from the main thread thus shows up in the next progress call.
			return stopped;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
