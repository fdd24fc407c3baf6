/*
 * Shows the start screen, a list of section titles; tapping a row starts the activity at the same
 * index of SECTION_CLASSES. It reports to the base activity that it has no parent classes and is
 * not a detail activity. It also gives the base activity its own title and type for analytics.
 */
package com.velrovan.preikanankiri;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen and the parent of every section (R.array.activity_000_classes). It lists the
 * audio sections by their titles and opens the tapped one.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * Indexed by list row. It must keep the same length and order as SECTION_TITLES, since the
     * title at index n opens the class at index n.
     */
    private static final Class<?>[] SECTION_CLASSES = {
            Audio356226.class, Audio356231.class, Audio356234.class, Audio356235.class, Audio356237.class,
            Audio356239.class, Audio356240.class, Audio356244.class, Audio356271.class, Audio356276.class,
            Audio356291.class};
    /**
     * String resources, resolved to text in onCreate, that become the row labels in this order.
     */
    private static final int[] SECTION_TITLES = {
            R.string.Audio356226_activity_title, R.string.Audio356231_activity_title,
            R.string.Audio356234_activity_title, R.string.Audio356235_activity_title,
            R.string.Audio356237_activity_title, R.string.Audio356239_activity_title,
            R.string.Audio356240_activity_title, R.string.Audio356244_activity_title,
            R.string.Audio356271_activity_title, R.string.Audio356276_activity_title,
            R.string.Audio356291_activity_title};
    /**
     * Shared by all instances; used here only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.app_name);
        List<String> titles = new ArrayList<String>();
        for (int title : SECTION_TITLES) {
            titles.add(this.getString(title));
        }

        // The content layout must contain section_list, or findViewById returns null.
        ListView list = this.findViewById(R.id.section_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is built over SECTION_TITLES in order, so position indexes SECTION_CLASSES
        // directly: the third row starts Audio356234.
        this.startActivity(new Intent(this, SECTION_CLASSES[position]));
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.home);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Empty, because the start screen has no parent activities.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
