package com.jalriza.AbientSounds;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriza.utils.AppConstants;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.model.Song;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Checks the screen tests share: a list's row, and what a tap on a song hands to the player. */
public class Checks {

    /** The row at position, scrolled into view (a paged list asks for its next page near its end). */
    public static View row(RecyclerView rows, int position) {
        rows.scrollToPosition(position);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The queue holds these song ids, plays from position, online or not, and PlayerService was asked to play. */
    public static void assertPlays(List<String> queue, int position, boolean online) {
        assertEquals(queue, ids(AppConstants.playList));
        assertEquals(position, AppConstants.playPos);
        assertEquals(online, AppConstants.isOnline);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        assertEquals("action.ACTION_PLAY", started.getAction());
    }

    public static List<String> ids(List<Song> songs) {
        List<String> ids = new ArrayList<>();
        for (Song song : songs) {
            ids.add(song.getId());
        }
        return ids;
    }
}
