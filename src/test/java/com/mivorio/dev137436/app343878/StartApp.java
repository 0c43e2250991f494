/*
 * Runs the app once by hand as a JUnit test, with the device size and density fixed by @Config and
 * native graphics so that the screenshot holds real pixels. start() builds and settles the screen,
 * splits the steps property on commas and each step on colons, hands each step to step() and
 * settles after it. print() lays out the window, then writes the toolbar title and spinner state,
 * the visible controls, the title and time, each laid-out row, and the texts of a showing dialog.
 * screenshot() draws the window, with a dimmed and centred dialog on top when one is showing, and
 * saves the result as a PNG.
 */
package com.mivorio.dev137436.app343878;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * README's start: opens Radio61379 under Robolectric with the station stand-in running, does the
 * steps of -Dsteps (comma-separated) as a user would, prints what the screen shows and writes a
 * screenshot (-Dscreenshot, default target/radio61379.png). Steps: tap:ROW, click:VIEW_ID,
 * menu:ITEM_ID, context:ROW (print its menu), context:ROW:GROUP (choose that entry), wait:MILLIS,
 * leave, return, rotate, print.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    private Host host;
    private ActivityController<Radio61379> controller;

    @Test
    public void start() throws Exception {
        Host.station();
        host = new Host();
        controller = Robolectric.buildActivity(Radio61379.class).setup();
        host.settle();
        // An unset property splits into a single empty string, and blank steps are skipped.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.trim().length() > 0) {
                System.out.println("> " + step.trim());
                // For example "context:2:1" becomes the parts context, 2 and 1.
                step(step.trim().split(":"));
                host.settle();
            }
        }
        print();
        screenshot(System.getProperty("screenshot", "target/radio61379.png"));
    }

    private Radio61379 screen() {
        return controller.get();
    }

    private void step(String[] step) throws Exception {
        switch (step[0]) {
            case "tap":
                row(Integer.parseInt(step[1])).performClick();
                break;
            case "click":
                // The name is resolved as an id resource in the app's package.
                screen().findViewById(id(step[1])).performClick();
                break;
            case "menu":
                shadowOf(screen()).clickMenuItem(id(step[1]));
                break;
            case "context":
                ContextMenuBuilder menu = new ContextMenuBuilder(screen());
                // The row's view fills the menu, which the step then either prints (group id and
                // title for each item) or uses to select every item whose group id matches the
                // third part.
                row(Integer.parseInt(step[1])).createContextMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (step.length < 3) {
                        System.out.println("  [" + item.getGroupId() + "] " + item.getTitle());
                    } else if (item.getGroupId() == Integer.parseInt(step[2])) {
                        screen().onContextItemSelected(item);
                    }
                }
                break;
            case "wait":
                host.idleFor(Long.parseLong(step[1]));
                break;
            case "leave":
                // Pause and stop without destroy, so that "return" can restart the same activity.
                controller.pause().stop();
                break;
            case "return":
                controller.restart().start().resume();
                break;
            case "rotate":
                // recreate() returns a controller for the new activity, so the field has to be
                // replaced.
                controller = controller.recreate();
                break;
            case "print":
                print();
                break;
            default:
                // Any other step name stops the run with this exception.
                throw new IllegalArgumentException("unknown step " + step[0]);
        }
    }

    private int id(String name) {
        return screen().getResources().getIdentifier(name, "id", screen().getPackageName());
    }

    private View row(int index) {
        // Laid out first so that the RecyclerView has holders; only rows placed within the screen
        // height have one.
        layout();
        RecyclerView.ViewHolder holder = ((RecyclerView) screen().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index);
        return holder.itemView;
    }

    private void layout() {
        View decor = screen().getWindow().getDecorView();
        // Keeps the current size once the window has one; otherwise uses 411 dp by 891 dp at the
        // xhdpi density of 2, which is 822 by 1782 px.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth() > 0 ? decor.getWidth() : 822, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight() > 0 ? decor.getHeight() : 1782, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
    }

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        // Missing, hidden or non-text views give null, and that null is printed as is.
        return (view instanceof TextView && view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : null;
    }

    private void print() {
        layout();
        Radio61379 screen = screen();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        StringBuilder out = new StringBuilder("==== Radio61379 ====\n");
        out.append("Toolbar: ").append(toolbar.getTitle());
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // The refresh item may be absent from the menu; while it carries an action view, a rebuild
        // is running.
        if (refresh != null) {
            out.append("   [").append(refresh.getTitle())
                    .append(MenuItemCompat.getActionView(refresh) != null ? ": spinning]" : "]");
        }
        out.append("\nControls:");
        // The buttons sit in the first child of the control bar and are listed by content
        // description only while they are visible.
        ViewGroup controls = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.music_controls)).getChildAt(0);
        for (int i = 0; i < controls.getChildCount(); i++) {
            View control = controls.getChildAt(i);
            if (control.getVisibility() == View.VISIBLE) {
                out.append(" [").append(control.getContentDescription()).append(']');
            }
        }
        out.append("\nTitle: ").append(text(screen.findViewById(R.id.music_controls), R.id.track_title))
                .append("   Time: ").append(text(screen.findViewById(R.id.music_controls), R.id.time_current));
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        out.append("\nRows:");
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // The adapter position is printed, since the attached children need not start at row
            // 0.
            out.append("\n  ").append(recycler.getChildAdapterPosition(row)).append(". ")
                    .append(text(row, R.id.row_title)).append(" | ").append(text(row, R.id.row_status));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, and only while it is still showing.
        if (dialog != null && dialog.isShowing()) {
            out.append("\nDialog:");
            for (TextView view : texts(dialog.getWindow().getDecorView(), new java.util.ArrayList<TextView>())) {
                // Continuation lines of multi-line text are indented to match.
                out.append("\n  ").append(view.getText().toString().replace("\n", "\n  "));
            }
        }
        System.out.println(out);
    }

    /**
     * Walks the tree depth first, skipping hidden subtrees; a TextView with text is added without
     * looking inside it, empty ones are left out, and view groups are searched child by child.
     */
    private static java.util.List<TextView> texts(View view, java.util.List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private void screenshot(String path) throws Exception {
        View decor = screen().getWindow().getDecorView();
        // Uses the window's current size, which print() has already set by laying it out; a size
        // of zero would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog gets 9/10 of the width exactly and at most 8/10 of the height; at 822 px
            // wide that is 739 px, offset by 41.5 px on each side.
            int width = decor.getWidth() * 9 / 10;
            dialogView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight() * 8 / 10, View.MeasureSpec.AT_MOST));
            dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
            // A half-transparent black wash over the screen before the dialog is drawn, centred,
            // on top of it.
            canvas.drawColor(0x99000000);
            canvas.translate((decor.getWidth() - width) / 2f, (decor.getHeight() - dialogView.getMeasuredHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
