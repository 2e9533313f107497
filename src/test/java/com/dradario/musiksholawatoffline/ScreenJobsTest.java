package com.dradario.musiksholawatoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the Audio167136 screen (options menu, Up, track context menu), started as the
 * launcher starts it, and the Audio167394 screen reaching its own playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    private Application app;
    private AudioService audioService;

    /**
     * Robolectric connects a bound service with a null binder; the screens get the binder that
     * AudioService itself returns.
     */
    @Before
    public void bindAudioService() {
        app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    private <T extends AndromoActivity> ActivityController<T> start(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
    }

    /**
     * Adapter row at the given position, laid out by the screen's RecyclerView.
     */
    private static View row(AndromoActivity activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void shareSendsTheCurrentTrack() {
        Audio167136 activity = start(Audio167136.class).get();
        row(activity, 1).performClick();

        shadowOf(activity).clickMenuItem(R.id.share);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Sholawat Nabi 2", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        Audio167136 activity = start(Audio167136.class).get();

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);

        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatChoicesReachThePlayerAndSurviveRecreation() {
        ActivityController<Audio167136> controller = start(Audio167136.class);
        shadowOf(controller.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());

        SharedPreferences prefs = app.getSharedPreferences("com.dradario.musiksholawatoffline.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        controller.recreate();
        Menu menu = shadowOf(controller.get()).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void upGoesToTheLauncher() {
        Audio167136 activity = start(Audio167136.class).get();
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contextMenuSharesTheLongPressedTrack() {
        Audio167136 activity = start(Audio167136.class).get();

        row(activity, 2).performLongClick();
        AlertDialog menuDialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menuDialog.getListView();
        String share = activity.getString(R.string.audio_context_menu_share);
        int shareAt = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (share.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shareAt = i;
            }
        }
        shadowOf(items).performItemClick(shareAt);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Sholawat Nabi 3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void audio167394RefreshReachesItsPlaylistManager() {
        Audio167394 activity = start(Audio167394.class).get();
        shadowOf(app).clearStartedServices();

        // The refresh item is only shown for expandable lists; its handler sends the EXPAND.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(Audio167394_PlaylistManager.class.getName(), expand.getComponent().getClassName());

        Audio167394_PlaylistManager manager =
                Robolectric.buildService(Audio167394_PlaylistManager.class, expand).create().get();
        manager.onHandleIntent(expand);

        assertEquals(PlaylistStatus.SAVED, Audio167394_PlaylistManager.readStatus(activity));
        Playlist expanded = Audio167394_PlaylistManager.getCurrentPlaylist();
        assertNotNull(expanded);
        assertEquals(3, expanded.size());
        assertEquals("Audio167394/playlist_640092_417767_167394", expanded.id);
        // The PLAYLIST_EXPANDED broadcast hands the expanded list to the screen.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertSame(expanded.getItem(0), ((PlaylistAdapter) recycler.getAdapter()).getItem(0));
    }

    @Test
    public void audio167392RefreshExpandsUnderItsPlaylistId() {
        Audio167392 activity = start(Audio167392.class).get();
        shadowOf(app).clearStartedServices();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(Audio167392_PlaylistManager.class.getName(), expand.getComponent().getClassName());
        Robolectric.buildService(Audio167392_PlaylistManager.class, expand).create().get().onHandleIntent(expand);

        // The screen's builder sets the id that its manager expands and saves under.
        assertEquals("Audio167392/playlist_640092_417767_167392", Audio167392_PlaylistManager.getCurrentPlaylist().id);
    }
}
