/*
 * Two parallel arrays drive the list: SCREENS holds activity class names and TITLES their string
 * resources, matched by position, so both must keep the same length and order. onCreate turns the
 * resources into strings for a plain ArrayAdapter, and a tap starts the activity whose name sits
 * at the tapped position.
 */
package com.dj.soda.populer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's first screen: lists the audio screens by title and opens the one tapped. */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    private static final String[] SCREENS = {"Audio550057", "Audio550080", "Audio550090", "Audio550100", "Audio550106"};
    private static final int[] TITLES = {R.string.Audio550057_activity_title, R.string.Audio550080_activity_title,
            R.string.Audio550090_activity_title, R.string.Audio550100_activity_title, R.string.Audio550106_activity_title};

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        // Titles are resolved in array order, so titles[i] stays paired with SCREENS[i].
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // By name, so that the list does not depend on the screens' classes.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
