package com.belsaria.ikonclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsTutorialFirst() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListView list = (ListView) activity.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(android.R.id.list);
        TextView label = list.getChildAt(0).findViewById(R.id.label);
        assertEquals("Tutorial", label.getText().toString());
    }
}
