/*
 * Launches the package's launcher activity, prints its action bar title and the labels of its home
 * list, and checks the five labels and the activity each one starts.
 */
package com.dj.soda.populer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app as its launcher does and prints what its first screen lists (the README's start
 * command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherListsTheAudioScreensAndOpensTheOneTapped() throws Exception {
        // The launcher is resolved from the manifest, so the test follows whichever activity is
        // declared there.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dj.soda.populer");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and making it visible, so the
        // list and its adapter exist.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.home_list);
        ListAdapter adapter = list.getAdapter();
        String[] shown = new String[adapter.getCount()];
        System.out.println(((AppCompatActivity) activity).getSupportActionBar().getTitle());
        for (int i = 0; i < shown.length; i++) {
            // The adapter's items are expected to be Strings; another type fails the cast.
            shown[i] = (String) adapter.getItem(i);
            System.out.println("  " + shown[i]);
        }
        String[] screens = {"Audio550057", "Audio550080", "Audio550090", "Audio550100", "Audio550106"};
        assertArrayEquals(new String[] {"Audio 550057", "Audio 550080", "Audio 550090", "Audio 550100", "Audio 550106"}, shown);

        for (int i = 0; i < screens.length; i++) {
            // Each click's intent is taken off the queue by getNextStartedActivity, so clicks and
            // checks pair up in order.
            Shadows.shadowOf(list).performItemClick(i);
            assertEquals("com.dj.soda.populer." + screens[i],
                    Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
