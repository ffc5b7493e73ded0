/*
 * Shows a list of station titles and opens the activity for a tapped row. The titles come from a
 * typed array, while the class names come from a parallel string array read into a field. A tap at
 * position i starts the class at index i, so both arrays must keep the same order, and the class
 * array must be at least as long as the titles.
 */
package com.elnovan.montreal;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the station screens by their titles and opens the chosen one.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] stationClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        stationClasses = getResources().getStringArray(R.array.station_classes);
        TypedArray titleIds = getResources().obtainTypedArray(R.array.station_titles);
        String[] titles = new String[titleIds.length()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = titleIds.getString(i);
        }
        // A TypedArray must be released once its values have been copied out.
        titleIds.recycle();
        ListView list = (ListView) findViewById(R.id.stations);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setClassName resolves the stored name within this app's package, and a position past the
        // end of stationClasses throws.
        startActivity(new Intent().setClassName(this, stationClasses[position]));
    }
}
