/*
 * Builds the list of titles from one resource array and, on a tap, starts the activity whose class
 * name sits at the same position in a second array.
 */
package com.solvovel.weymouthNT;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the seven podcast screens by their titles and opens the one tapped.
 */
public class MainActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read through a TypedArray, which is recycled once the titles have been copied out.
        TypedArray titles = getResources().obtainTypedArray(R.array.podcast_titles);
        String[] names = new String[titles.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = titles.getString(i);
        }
        titles.recycle();
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // podcast_classes must list the same screens in the same order as podcast_titles, because
        // the tapped position indexes both arrays.
        String[] classes = getResources().getStringArray(R.array.podcast_classes);
        startActivity(new Intent().setClassName(this, classes[position]));
    }
}
