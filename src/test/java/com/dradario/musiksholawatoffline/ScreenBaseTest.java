package com.dradario.musiksholawatoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A screen as AndromoActivity and PlaylistAdapter set it up: its tracks in rows under the music
 * controls, a row tap that plays, a long press that opens the row's context menu, and Up back to
 * the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    private Application app;
    /** Held here: the binder keeps only a weak reference to it. */
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The screen binds AudioService in onStart; the binding hands it the real service.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent(app, AudioService.class)));
    }

    private Audio167136 open() {
        Audio167136 screen = Robolectric.buildActivity(Audio167136.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static RecyclerView recycler(Audio167136 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @Test
    public void eachScreenShowsItsTracksAndMusicControls() {
        Class<?>[] screens = {
                Audio167136.class, Audio167386.class, Audio167389.class,
                Audio167392.class, Audio167393.class, Audio167394.class
        };
        for (Class<?> type : screens) {
            String id = type.getSimpleName();
            @SuppressWarnings("unchecked")
            AndromoActivity screen = Robolectric.buildActivity((Class<AndromoActivity>) type).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idle();
            String[] titles = array(id + "_track_titles");
            String[] descriptions = array(id + "_track_descriptions");

            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            assertEquals(id, titles.length, list.getChildCount());
            for (int i = 0; i < titles.length; i++) {
                View row = list.getChildAt(i);
                assertEquals(titles[i], ((TextView) row.findViewById(R.id.audio_row_title)).getText().toString());
                assertEquals(descriptions[i], ((TextView) row.findViewById(R.id.audio_row_description)).getText().toString());
            }
            for (int view : new int[] { R.id.music_controls, R.id.play, R.id.prev, R.id.next, R.id.seekbar }) {
                assertEquals(id, View.VISIBLE, screen.findViewById(view).getVisibility());
            }
            int title = app.getResources().getIdentifier(id + "_activity_title", "string", app.getPackageName());
            assertEquals(app.getString(title), screen.getSupportActionBar().getTitle());
        }
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(name, "array", app.getPackageName()));
    }

    @Test
    public void aRowTapPlaysThatTrack() {
        Audio167136 screen = open();
        recycler(screen).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent play = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(started.getComponent().getClassName())
                    && started.hasExtra("com.dradario.musiksholawatoffline.extra.TRACK_INDEX")) {
                play = started;
            }
        }
        assertNotNull("no play request reached AudioService", play);
        assertEquals(1, play.getIntExtra("com.dradario.musiksholawatoffline.extra.TRACK_INDEX", -1));
    }

    @Test
    public void upGoesToTheLauncher() {
        Audio167136 screen = open();
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theAdapterHasNoItemOutsideThePlaylist() {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler(open()).getAdapter();
        assertNull(adapter.getItem(-1));
        assertNull(adapter.getItem(adapter.getItemCount()));
        assertNull(new PlaylistAdapter(app, null, null, null, R.layout.audio_list_row_audio167136).getItem(0));
    }

    @Test
    public void aLongPressOpensTheContextMenuOfThatRow() {
        Audio167136 screen = open();
        assertTrue(recycler(screen).getChildAt(2).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();

        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(app.getString(R.string.audio_context_menu_track_info), items.getAdapter().getItem(0).toString());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The screen's onContextItemSelected reads the track's position from the item id.
            assertEquals(2, ((MenuItem) items.getAdapter().getItem(i)).getItemId());
        }
    }
}
