/*
 * Robolectric tests of two screens that run against a real AudioService bound through the shadow
 * application. One test seeds the playlist manager's preferences as LOADING, starts the screen,
 * then runs the manager's LOAD and EXPAND intents by hand. It checks that the list, the service
 * playlist and the saved file appear. The other sends STATE_CHANGED broadcasts and steps the main
 * looper clock to watch the time view blink.
 */
package com.dradario.musiksholawatoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Audio167393 screen taking its list from its own playlist manager (its start from the
 * launcher is in LauncherTest); and the blinking time of its sibling Audio167392.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio167393Test {

    /**
     * The SharedPreferences name and extra prefix have to match what Audio167393_PlaylistManager
     * uses, or the seeded STATUS and the built intents would not be seen.
     */
    private static final String MANAGER = "com.dradario.musiksholawatoffline.Audio167393.PlaylistManager";
    private static final String EXTRA = "com.dradario.musiksholawatoffline.PlaylistManager.extra.";

    private Application app;
    /** Held here, because the binder the screens get refers to it only weakly. */
    private AudioService audioService;

    /**
     * Runs before each test, so every bindService to AudioService from a screen gets this
     * instance's binder.
     */
    @Before
    public void bindAudioService() {
        app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    @Test
    public void startedWhileItsManagerIsLoadingTakesTheListFromTheManager() {
        // The state a LOAD of this screen's manager is in while it runs.
        app.getSharedPreferences(MANAGER, Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        // Checks that the seeded STATUS value really makes the manager report itself busy before
        // the screen starts.
        assertTrue(Audio167393_PlaylistManager.isLoadingOrExpanding(app));

        Audio167393 screen = Robolectric.buildActivity(Audio167393.class).setup().get();
        // Lets the binding and any posted work finish, so the adapter check sees the screen's
        // settled state.
        idle();
        // No list of its own while the manager is busy.
        assertNull(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());

        // The load finds no saved file: the screen then asks its manager to expand its arrays.
        Intent load = new Intent(MANAGER + ".action.LOAD", null, app, Audio167393_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", "Audio167393_playlist.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        // No playlist file exists in the test files directory, so the load falls through, and the
        // screen then starts an EXPAND intent.
        runManager(load);
        Intent expand = nextManagerIntent();
        assertEquals(MANAGER + ".action.EXPAND", expand.getAction());
        // Shows that the screen asks for its own title array to be expanded.
        assertEquals(R.array.Audio167393_track_titles, expand.getIntExtra(EXTRA + "TITLES_RES_ID", 0));

        runManager(expand);

        assertTracksShown(screen);
        // The expanded playlist reached the bound AudioService under this screen's id.
        assertEquals("Audio167393/playlist_640092_417767_167393", audioService.getPlaylist().id);
        // Expanded, then saved as the screen asked.
        assertEquals(PlaylistStatus.SAVED, Audio167393_PlaylistManager.readStatus(app));
        assertTrue(new File(app.getFilesDir(), "Audio167393_playlist.json").exists());
        // After a save, neither the saving nor the expanding status is left set.
        assertFalse(Audio167393_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void audio167392TimeBlinksWhilePausedAndStaysWhilePlaying() {
        Audio167392 screen = Robolectric.buildActivity(Audio167392.class).setup().get();
        idle();
        // Preparing then Playing, so the screen reaches a normal playing state before it is
        // paused.
        sendState("Preparing");
        sendState("Playing");
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.VISIBLE, time.getVisibility());

        sendState("Paused");
        // The clock is advanced in 500 ms steps, and each step flips the visibility, so the blink
        // period is 500 ms.
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        sendState("Playing");
        // Playing makes the view visible at once, with no wait for the next blink tick.
        assertEquals(View.VISIBLE, time.getVisibility());
        // Two seconds, four blink periods, with no change shows the blinking has stopped.
        idleFor(2000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    private void assertTracksShown(Audio167393 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        assertNotNull(adapter);
        String[] titles = app.getResources().getStringArray(R.array.Audio167393_track_titles);
        // Count and order must both match the title array, item by item.
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], adapter.getItem(i).title);
        }
    }

    /**
     * The next intent started for this screen's manager (binding the player is started too).
     */
    private Intent nextManagerIntent() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so intents for other services,
        // such as starting the player, are dropped on the way.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (Audio167393_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private void runManager(Intent intent) {
        // onHandleIntent runs on the test thread, so the manager's work is done when this returns;
        // idle then delivers what it posted.
        Robolectric.buildIntentService(Audio167393_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private void sendState(String state) {
        Intent intent = new Intent("com.dradario.musiksholawatoffline.broadcast.STATE_CHANGED");
        // The DEFAULT category is added so the broadcast is delivered to the screens' receivers.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradario.musiksholawatoffline.extra.STATE", state);
        app.sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        // Runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the looper clock forward and runs the tasks that come due, which is how the blink
        // steps are timed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
