package com.syteto.wardamusic;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void launchShowsTheSampleTracks() {
        AppHost host = new AppHost();
        Audio546383 screen = Robolectric.buildActivity(Audio546383.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        host.runUntil(() -> (rows.getAdapter() != null) && (rows.getAdapter().getItemCount() == 4));
        assertEquals("Morning", ((TextView) rows.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        assertEquals("Evening", ((TextView) rows.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
    }
}
