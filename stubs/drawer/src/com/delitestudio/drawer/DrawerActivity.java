// Stand-in for the drawer library com.delitestudio.drawer (not served by any registry).
package com.delitestudio.drawer;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

/**
 * Stand-in for the drawer library com.delitestudio.drawer, which no registry serves: an activity
 * whose content frame (R.id.content_frame) sits beside a side list of getDrawerItems() above a
 * footer. The action bar's home button opens the list; a tap on an item calls onItemSelected and
 * closes it.
 */
public abstract class DrawerActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private View drawerPanel;
    private TextView footer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doRequestedOrientation();
        setContentView(R.layout.drawer_activity);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerPanel = findViewById(R.id.drawer_panel);
        footer = (TextView) findViewById(R.id.drawer_footer);

        ListView list = (ListView) findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<DrawerItem>(this, R.layout.drawer_item, getDrawerItems()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setCompoundDrawablesWithIntrinsicBounds(getItem(position).icon, 0, 0, 0);
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemSelected(position);
                drawerLayout.closeDrawer(drawerPanel);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        onDrawerActivityCreated(savedInstanceState);
    }

    /** Called once the layout is set, with the bundle given to onCreate. */
    public void onDrawerActivityCreated(Bundle bundle) {
    }

    public abstract ArrayList<DrawerItem> getDrawerItems();

    public abstract void onItemSelected(int position);

    public void setFooterText(String text) {
        footer.setText(text);
    }

    protected boolean canRotate() {
        return true;
    }

    /** Leaves the orientation free when the device may rotate, else keeps portrait. */
    protected void doRequestedOrientation() {
        setRequestedOrientation(canRotate() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
