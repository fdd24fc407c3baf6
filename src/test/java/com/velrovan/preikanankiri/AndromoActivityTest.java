package com.velrovan.preikanankiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A section screen as the Audio3562NN activities build it on the base. */
    public static class Section extends AndromoActivity {
        int swatchBackground;
        int swatchText;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio356226_activity_title);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            stub.inflate();
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
            swatchBackground = backgroundColor;
            swatchText = textColor;
            ((LinearLayout) findViewById(R.id.music_controls)).setBackgroundColor(backgroundColor);
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio356226_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            return new AndromoActivity.ActivityHelper().isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }
    }

    @Test
    public void upOpensTheHomeScreenNamedAsParent() {
        Section section = Robolectric.buildActivity(Section.class).setup().get();
        ActionBar bar = section.getSupportActionBar();
        assertEquals("Audio 356226", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(section.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(section).getNextStartedActivity().getComponent().getClassName());
        assertTrue(section.isFinishing());
    }

    @Test
    public void toolbarColoursReachTheScreenAfterItsOnCreate() {
        Section section = Robolectric.buildActivity(Section.class).setup().get();
        int primary = ThemeUtils.getAttrColor(section, R.attr.colorPrimary);
        assertNotEquals(0, primary);
        assertEquals(primary, section.swatchBackground);
        View controls = section.findViewById(R.id.music_controls);
        assertEquals(primary, ((ColorDrawable) controls.getBackground()).getColor());
        // R.attr.toolbar_theme is the dark toolbar overlay: light text on the toolbar colour
        assertEquals(Color.WHITE, section.swatchText | 0xFF000000);
    }
}
