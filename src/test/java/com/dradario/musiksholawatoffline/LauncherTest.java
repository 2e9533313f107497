/*
 * Checks the launcher's list and what each of its entries starts. setUp creates a real
 * AudioService and maps its binder in the shadow application, so every screen that binds gets that
 * service, while the service field keeps it reachable. Tests launch MainActivity, tap entries with
 * choose, and read the next started activity from the shadow. A screen entry is then built from
 * that very intent and its rows, controls and title are inspected; a store entry is checked for
 * its view intent, its web fallback or a toast.
 */
package com.dradario.musiksholawatoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher lists the six audio screens and the two store links, and opens the one chosen:
 * a screen shows its tracks under the music controls; a store link opens the store.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * The app's package, used in the store links and as the package whose installer is set.
     */
    private static final String PACKAGE = "com.dradario.musiksholawatoffline";

    private Application app;

    /** Held here: the binder keeps only a weak reference to it. */
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The screens bind AudioService in onStart; the binding hands them the real service.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Maps the service component to this binder, so a bind from any screen in the test returns
        // it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent(app, AudioService.class)));
    }

    private MainActivity launch() {
        // setup runs the activity up to resumed, so the list is filled before the test reads it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the entry at a position, as the user would. */
    private static void choose(MainActivity launcher, int position) {
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        // performItemClick needs a view, so the adapter makes a fresh one for the position, and
        // the position doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void listsItsEntriesAndEachScreenEntryOpensThatScreenWithItsTracksAndControls() {
        // The expected order: the six screens at positions 0 to 5, then the two store entries at 6
        // and 7.
        int[] labels = {
                R.string.Audio167136_activity_title, R.string.Audio167386_activity_title,
                R.string.Audio167389_activity_title, R.string.Audio167392_activity_title,
                R.string.Audio167393_activity_title, R.string.Audio167394_activity_title,
                R.string.Market118060_label, R.string.Market123844_label
        };
        Class<?>[] screens = {
                Audio167136.class, Audio167386.class, Audio167389.class,
                Audio167392.class, Audio167393.class, Audio167394.class
        };
        MainActivity launcher = launch();
        ListView entries = (ListView) launcher.findViewById(android.R.id.list);
        assertEquals(labels.length, entries.getAdapter().getCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(app.getString(labels[i]), entries.getAdapter().getItem(i));
        }
        // Each screen is built from the intent the launcher started, so whatever the launcher put
        // in it reaches the screen.
        for (int i = 0; i < screens.length; i++) {
            String id = screens[i].getSimpleName();
            choose(launcher, i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());

            @SuppressWarnings("unchecked")
            AndromoActivity screen = Robolectric.buildActivity(
                    (Class<AndromoActivity>) screens[i], started).setup().visible().get();
            // Idling lets the binding and any posted list work finish before rows are counted.
            shadowOf(Looper.getMainLooper()).idle();
            // Track arrays are found by name from the screen's class name, so Audio167136 gives
            // Audio167136_track_titles.
            String[] titles = array(id + "_track_titles");
            String[] descriptions = array(id + "_track_descriptions");
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // getChildCount counts only attached rows, so every track must be laid out as a row at
            // once.
            assertEquals(id, titles.length, list.getChildCount());
            for (int t = 0; t < titles.length; t++) {
                View row = list.getChildAt(t);
                assertEquals(titles[t], ((TextView) row.findViewById(R.id.audio_row_title)).getText().toString());
                assertEquals(descriptions[t], ((TextView) row.findViewById(R.id.audio_row_description)).getText().toString());
            }
            for (int view : new int[] { R.id.music_controls, R.id.play, R.id.prev, R.id.next, R.id.seekbar }) {
                assertEquals(id, View.VISIBLE, screen.findViewById(view).getVisibility());
            }
            // The screen's action bar title must match the launcher label that opened it.
            assertEquals(app.getString(labels[i]), screen.getSupportActionBar().getTitle());
        }
    }

    /**
     * getIdentifier returns 0 for an unknown name and getStringArray then throws, so a missing
     * array fails the test.
     */
    private String[] array(String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(name, "array", app.getPackageName()));
    }

    @Test
    public void aStoreEntryOpensTheMarketLink() {
        MainActivity launcher = launch();
        // Position 6 is the first store entry and must start a view of the app's own store page in
        // a new task.
        choose(launcher, 6);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://details?id=" + PACKAGE), started.getData());
        // Masked so that other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void withoutAMarketAppTheStoreEntryOpensTheWebLink() {
        // Only a browser is installed: market:// resolves to nothing, http:// to the browser.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(app).checkActivities(true);

        MainActivity launcher = launch();
        choose(launcher, 7);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Uri.parse("http://play.google.com/store/apps/developer?id=Dradario"), started.getData());
        // Exactly one activity start is recorded.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void installedFromAmazonTheStoreEntriesUseTheAmazonAppstore() {
        // Setting this installer package switches the store entries to the other store's links.
        app.getPackageManager().setInstallerPackageName(PACKAGE, "com.amazon.venezia");
        MainActivity launcher = launch();

        choose(launcher, 6);
        assertEquals(Uri.parse("amzn://apps/android?p=" + PACKAGE),
                shadowOf(launcher).getNextStartedActivity().getData());

        // Amazon has no page for a Google Play developer id.
        choose(launcher, 7);
        // The second store entry starts nothing and shows the unable-to-open toast instead.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
