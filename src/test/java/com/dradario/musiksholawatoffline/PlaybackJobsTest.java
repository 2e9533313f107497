/*
 * Works an audio screen against a real AudioService the way a user would. startScreen makes every
 * data source a two-minute track, starts the service, maps its binder in the shadow application so
 * the screen's bind reaches it, and launches the screen. Robolectric only records startService
 * calls, so deliver takes each recorded intent and calls onStartCommand on the service, idling the
 * main looper before and after so the screen's broadcasts and view updates land. click builds on
 * deliver, and the tests assert on both the service's state and the screen's views.
 */
package com.dradario.musiksholawatoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The playback jobs of an audio screen (Audio167386), each done as a user does it: the screen is
 * started, binds the real AudioService through its LocalBinder, and every intent the screen sends
 * to a service is handed to that service the way Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

    private Application app;
    private AudioService service;
    private Audio167386 screen;

    @Before
    public void startScreen() {
        app = RuntimeEnvironment.getApplication();
        // Every track is two minutes long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // setupService creates the service and runs one start command before it is bound.
        service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent(app, AudioService.class)));
        // setup runs the screen through onStart, so it has bound by the time this returns.
        screen = Robolectric.buildActivity(Audio167386.class).setup().get();
        idle();
        // Robolectric lists the screen's bind intent among the started services; binding starts nothing.
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void playsTheTrackTappedInTheList() {
        // Binding alone plays nothing.
        assertTrue(service.isStopped());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition needs the row laid out; position 1 is the second track,
        // whose title ends in 2.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        deliver();

        assertTrue(service.isPlaying());
        assertEquals("Sholawat Pilihan 2", service.getCurrentItem().title);
        assertEquals("Sholawat Pilihan 2", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playButtonPlaysTheListFromItsStart() {
        // With no row tapped, play starts at the first track, and 120000 ms shows as 2:00 in the
        // total time.
        click(R.id.play);

        assertTrue(service.isPlaying());
        assertEquals("Sholawat Pilihan 1", service.getCurrentItem().title);
        assertEquals("2:00", text(R.id.time_total));
    }

    @Test
    public void pauseAndPlayResumeWhereItWas() {
        click(R.id.play);
        // The seek goes to the service directly, not through the screen; the pause must then keep
        // the 30000 ms position.
        service.seekTo(30000);
        click(R.id.pause);

        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.play);

        assertTrue(service.isPlaying());
        // The resumed position may have run past 30000 by under a second while the test idled.
        assertNear(30000, service.getPosition());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void stopFromTheMenuStopsAndResetsTheBar() {
        click(R.id.play);
        service.seekTo(30000);
        // Stop comes from the options menu rather than a control view, so deliver is called on its
        // own.
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();

        assertTrue(service.isStopped());
        // Stopping resets the bar to 0 and the time to 0:00.
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        click(R.id.play);
        click(R.id.next);

        assertEquals("Sholawat Pilihan 2", service.getCurrentItem().title);
        assertEquals("Sholawat Pilihan 2", text(R.id.track_title));

        click(R.id.prev);

        assertTrue(service.isPlaying());
        assertEquals("Sholawat Pilihan 1", service.getCurrentItem().title);
    }

    @Test
    public void draggingTheBarSeeksAndShowsTheTime() {
        click(R.id.play);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        Bundle progress = new Bundle();
        // The set-progress accessibility action moves the bar as a drag does, to 65000 ms, which
        // must reach the service and show as 1:05, since 65 s is 1 min 5 s.
        progress.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 65000f);
        bar.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress);
        // Only idle here; no deliver is needed for the seek to reach the service.
        idle();

        assertNear(65000, service.getPosition());
        assertEquals("1:05", text(R.id.time_current));
    }

    @Test
    public void setsATrackAsRingtoneAfterAskingForBothPermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As after installing: writing settings is allowed only once the user grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A long press on the third row, position 2, opens the context menu whose ringtone entry
        // starts the permission steps.
        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        idle();
        chooseMenuEntry(app.getString(R.string.audio_context_menu_ringtone));

        // Writing settings is asked for first, on the system's settings page.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Granting and then returning RESULT_OK from the settings page lets the screen go on to
        // the storage request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Then storage; the screen asks with the sound type as the request code.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is given by calling onRequestPermissionsResult directly with the same request
        // code 1.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // The screen starts SetRingtoneService with the third track's file, the audio folder and
        // the ringtone type.
        Intent ringtone = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, SetRingtoneService.class), ringtone.getComponent());
        AudioItem item = ringtone.getParcelableExtra("com.dradario.musiksholawatoffline.SetRingtoneService.AUDIO_ITEM");
        assertEquals("audio167386_3.ogg", item.uri);
        assertEquals("audio", ringtone.getStringExtra("com.dradario.musiksholawatoffline.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                ringtone.getIntExtra("com.dradario.musiksholawatoffline.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    /** Clicks a view of the music controls and lets the service act on what the screen sent. */
    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    /** Hands every intent the screen started to AudioService, as Android would. */
    private void deliver() {
        idle();
        Intent intent;
        // Loops until no recorded start is left, so intents recorded while one is handled are
        // delivered too; each must target AudioService.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
            // Every command is passed flags 0 and start id 1.
            service.onStartCommand(intent, 0, 1);
            idle();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Positions are in milliseconds; the player's clock may run on a little while the test idles. */
    private static void assertNear(int expected, int actual) {
        // For example, an expected 30000 accepts 30000 up to 30999.
        assertTrue("position " + actual, actual >= expected && actual < expected + 1000);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Picks an entry of the context menu the long press opened. */
    private void chooseMenuEntry(String label) {
        // The latest alert dialog is taken as the menu, so the long press must have opened it just
        // before.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        // Fails the test when no menu item's text equals the label.
        throw new AssertionError("no menu entry " + label);
    }

    private void clickButton(int which) {
        // The latest dialog is taken as the prompt and must be a support-library AlertDialog for
        // the cast to succeed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }
}
