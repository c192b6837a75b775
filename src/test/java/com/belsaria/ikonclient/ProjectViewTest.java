package com.belsaria.ikonclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.objects.BaseProject;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.IkonServer;

@RunWith(RobolectricTestRunner.class)
public class ProjectViewTest {
    private IkonServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        server = TestSupport.startServer();
        TestSupport.connectWifi(TestSupport.HOME_SSID);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Selects row position of MainActivity's list and taps its start button. */
    static Intent startFromList(MainActivity activity, int position) throws Exception {
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(position).findViewById(R.id.action).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void startLoadsTheProjectFromTheServer() throws Exception {
        long id = TestSupport.createProject("Home", server.getPort());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = startFromList(main, 1);
        assertEquals(id, intent.getLongExtra("project_id", -1));

        final IkonCordovaActivity activity = Robolectric.buildActivity(IkonCordovaActivity.class, intent).setup().get();
        final BaseProject project = DatabaseHelper.getInstance(activity).getProject(id);
        final File index = new File(project.getPath(), "www/suite/index.html");
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return index.exists(); }
        });
        TextView progress = (TextView) activity.findViewById(R.id.progressText);
        assertEquals(activity.getString(R.string.message_loading_project), progress.getText().toString());
        assertTrue(project.getConfigurationFile().exists());
        assertTrue(project.getDatabaseFile().exists());
        WebView webView = TestSupport.webView(activity);
        assertEquals("file://" + index.getAbsolutePath(), shadowOf(webView).getLastLoadedUrl());
    }
}
