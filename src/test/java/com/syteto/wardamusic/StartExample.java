/*
 * Launches the main activity through a launcher intent under Robolectric and starts playing the
 * first playlist row. It then prints the toolbar title, the text of each laid-out row and the
 * track line, and saves a PNG of the window. Each step waits in host.runUntil on a condition it
 * can see before the next step reads the screen.
 */
package com.syteto.wardamusic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does and shows what its screen shows: run with
 * mvn -q test -Dtest=StartExample. The screenshot goes to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // The explicit class name with MAIN and LAUNCHER builds the same intent a home-screen tap
        // sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audio546383.class.getName());
        Audio546383 screen = Robolectric.buildActivity(Audio546383.class, launch).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // The adapter can be filled after setup() returns, so this waits for at least one item;
        // without the wait, getChildAt(0) below could return null.
        host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);

        rows.getChildAt(0).performClick();
        // The pause control turning visible is taken as the sign that playback of row 0 has
        // started.
        host.runUntil(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);

        System.out.println("Title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // Only children already laid out by the RecyclerView are printed, which can be fewer than
        // the adapter's items.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.item_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.item_description)).getText());
        }
        System.out.println("Track: " + ((TextView) screen.findViewById(R.id.track_title)).getText() + "  "
                + ((TextView) screen.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) screen.findViewById(R.id.time_total)).getText());

        View root = screen.getWindow().getDecorView();
        // Real pixels come only from the NATIVE graphics mode set on the class; the bitmap takes
        // the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 changes nothing.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
