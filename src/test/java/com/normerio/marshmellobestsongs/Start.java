/*
 * Starts the app screen, prints the action bar title and a text outline of the visible view tree,
 * then draws the decor view into an ARGB_8888 bitmap and writes it as target/screen.png. print
 * walks the tree recursively and uses name to label each view by its resource entry name. The
 * class asks for Robolectric's NATIVE graphics mode so that draw renders real pixels into the
 * bitmap.
 */
package com.normerio.marshmellobestsongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in its host, prints what the screen shows and writes a picture of it to
 * target/screen.png. Run it with `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Audio596014 activity = Host.start();
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        print(screen, "");
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Creates target so the stream below can open; an existing directory is fine and the
        // result is ignored.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: target/screen.png");
    }

    /**
     * Gives an empty label for a view without an id, and for an id with no resource entry, whose
     * lookup throws a RuntimeException that is caught here.
     */
    private static String name(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = name(view);
        // Only the first matching branch prints, and an empty TextView prints nothing. A disabled
        // seek bar named seekbar at progress 0 with max 100 prints "[seekbar 0/100, disabled]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + id + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && id.length() > 0) {
            System.out.println(indent + "[" + id + "]" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof SeekBar) {
            System.out.println(indent + "[" + id + " " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax()
                    + (view.isEnabled() ? "" : ", disabled") + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are indented two more spaces only under a named view, so unnamed layout
                // wrappers do not deepen the outline.
                print(group.getChildAt(i), indent + (id.length() > 0 ? "  " : ""));
            }
        }
    }
}
