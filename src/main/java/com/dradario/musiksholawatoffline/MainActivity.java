/*
 * The launcher screen. onCreate fills a plain list from LABELS. A tap first goes through
 * InterstitialHelper.show, whose Runnable then opens the chosen screen or store link. The click
 * position indexes SCREENS first and then the two store entries, so LABELS must stay
 * SCREENS.length + 2 long and in matching order. The receiver registered in onCreate is
 * unregistered in onDestroy.
 */
package com.dradario.musiksholawatoffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens and the two store links, and opens the one chosen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * The audio screens, in the order listed.
     */
    private static final Class<?>[] SCREENS = {
            Audio167136.class, Audio167386.class, Audio167389.class,
            Audio167392.class, Audio167393.class, Audio167394.class
    };

    /**
     * The labels of the entries: one per screen, then the two store links.
     */
    private static final int[] LABELS = {
            R.string.Audio167136_activity_title, R.string.Audio167386_activity_title,
            R.string.Audio167389_activity_title, R.string.Audio167392_activity_title,
            R.string.Audio167393_activity_title, R.string.Audio167394_activity_title,
            R.string.Market118060_label, R.string.Market123844_label
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        StoreHelper.init(this);
        InterstitialHelperBase.registerReceiver(this);

        // The labels are resolved from resources once here, so the list shows them in the device
        // language.
        String[] labels = new String[LABELS.length];
        for (int i = 0; i < LABELS.length; i++) {
            labels[i] = getString(LABELS[i]);
        }
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Paired with the registerReceiver call in onCreate, before the activity goes away.
        InterstitialHelperBase.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        new InterstitialHelper().show(this, new Runnable() {
            @Override
            public void run() {
                // For example, position 3 opens Audio167392, position 6 (SCREENS.length) runs the
                // first store link, and 7 runs the second.
                if (position < SCREENS.length) {
                    startActivity(new Intent(MainActivity.this, SCREENS[position]));
                } else if (position == SCREENS.length) {
                    new Market118060().runIntent(MainActivity.this);
                } else {
                    new Market123844().runIntent(MainActivity.this);
                }
            }
        });
    }
}
