/*
 * Shows a list holding one fixed label, after making sure a "questionnaires" directory exists
 * under the app's external files directory; tapping an item does nothing.
 */
package com.bratevik.ptdplib.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;

public class StartActivity extends ListActivity {
    private File mDir;
    private String[] mItems;
    public static File mFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File dir = getExternalFilesDir(null);
        mDir = new File(dir, "questionnaires");
        // mkdirs creates the directory and any missing parents, and does nothing if it already
        // exists.
        mDir.mkdirs();
        mItems = mDir.list();

        mItems = new String[] {"General Survey Data Provider"};

    }

    @Override
    protected void onStart() {
        super.onStart();

        // put the items to the ListView
        ListView listView = getListView();
        // The adapter is rebuilt from mItems on every onStart.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mItems));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
