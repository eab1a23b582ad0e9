/*
 * Builds the home screen at run time from the app's own manifest: every declared activity except
 * this one becomes a row labelled with its manifest label, and a tap starts that activity by class
 * name. The pages list and the adapter's titles are filled in the same loop, so a row's position
 * indexes both.
 */
package com.lanlevan.podcast;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity 000, the home screen and every page's parent: lists the station pages of the manifest
 * by their titles and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private final List<String> pages = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager packageManager = getPackageManager();
        List<CharSequence> titles = new ArrayList<CharSequence>();
        try {
            for (ActivityInfo activity : packageManager.getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                // Compared by full class name, so only this exact class is left out of the list.
                if (!activity.name.equals(getClass().getName())) {
                    pages.add(activity.name);
                    titles.add(activity.loadLabel(packageManager));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package must always be found, so a failure is treated as a broken
            // state rather than shown as an empty list.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, pages.get(position)));
    }
}
