/*
 * Checks the app's entry point. The launcher intent must open HomeActivity with no up arrow, and
 * its list must show one title per section in SECTIONS order. Tapping each row must start that
 * section's activity. Both the titles and the activity classes are found by names built from the
 * section id, so the list, the string resources and the classes must stay in step.
 */
package com.velrovan.preikanankiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Section ids in the order the list must show them, e.g. "356226" gives the string resource
     * Audio356226_activity_title and the class Audio356226.
     */
    private static final String[] SECTIONS = {"356226", "356231", "356234", "356235", "356237",
            "356239", "356240", "356244", "356271", "356276", "356291"};

    @Test
    public void launcherListsTheSectionsAndOpensTheTappedOne() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velrovan.preikanankiri");
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // The home screen is the root, so the DISPLAY_HOME_AS_UP bit must be clear in the action
        // bar's display options.
        assertTrue((home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0);

        ListView list = home.findViewById(R.id.section_list);
        assertEquals(SECTIONS.length, list.getAdapter().getCount());
        for (int i = 0; i < SECTIONS.length; i++) {
            int title = home.getResources().getIdentifier(
                    "Audio" + SECTIONS[i] + "_activity_title", "string", home.getPackageName());
            assertEquals(home.getString(title), list.getAdapter().getItem(i));
            // getNextStartedActivity takes the started intent off Robolectric's queue, so each
            // pass sees only the activity its own click started.
            shadowOf(list).performItemClick(i);
            assertEquals("com.velrovan.preikanankiri.Audio" + SECTIONS[i],
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
