package com.mivorio.dev137436.app343878;

/**
 * What a stream's server tells of it: whether it is on air, its listeners, its bitrate and what
 * it plays now.
 */
public class ListenerStats {

    private static final ListenerStats NONE = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int online;
    public final int currentListeners;
    public final int listenerTotal;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String nowPlaying;

    public ListenerStats(int online, int currentListeners, int listenerTotal, int peakListeners,
                         int maxListeners, int bitrate, String nowPlaying) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.listenerTotal = listenerTotal;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.nowPlaying = (nowPlaying != null) ? nowPlaying : "";
    }

    /**
     * Stands for "no stats".
     */
    public static ListenerStats none() {
        return NONE;
    }

    /**
     * Reads a SHOUTCAST stats line: "current,status,peak,max,unique,bitrate,song title", maybe
     * wrapped in HTML. The title may hold commas. Returns null for anything else.
     */
    public static ListenerStats parse(String html) {
        if (html == null) {
            return null;
        }
        String line = html.replaceAll("<[^>]*>", "").trim();
        String[] fields = line.split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            return new ListenerStats(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()),
                    fields.length > 6 ? fields[6].trim() : "");
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getNowPlaying() {
        return nowPlaying;
    }
}
