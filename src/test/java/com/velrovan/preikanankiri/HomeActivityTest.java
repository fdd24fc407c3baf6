package com.velrovan.preikanankiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private static final String[] SECTIONS = {"356226", "356231", "356234", "356235", "356237",
            "356239", "356240", "356244", "356271", "356276", "356291"};

    @Test
    public void launcherShowsTheSectionsInTheBuildAndOpensTheTappedOne() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velrovan.preikanankiri");
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        assertTrue((home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0);

        List<String> inBuild = new ArrayList<String>();
        for (String section : SECTIONS) {
            try {
                inBuild.add(Class.forName("com.velrovan.preikanankiri.Audio" + section).getName());
            } catch (ClassNotFoundException e) {
                // not written yet
            }
        }

        ListView list = (ListView) home.findViewById(R.id.section_list);
        assertEquals(inBuild.size(), list.getAdapter().getCount());
        for (int i = 0; i < inBuild.size(); i++) {
            String name = inBuild.get(i);
            int title = home.getResources().getIdentifier(
                    name.substring(name.lastIndexOf('.') + 1) + "_activity_title", "string", home.getPackageName());
            assertEquals(home.getString(title), list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            assertEquals(name, shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theReferenceSectionOpensFromTheList() {
        AppHost host = new AppHost();
        Activity screen = host.open(Audio356226.class).get();
        assertEquals(screen.getString(R.string.Audio356226_activity_title),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        host.close();
    }
}
