/*
 * Boots MainActivity on a 360x640 dp xhdpi screen with native graphics so its window can really be
 * drawn. It prints the action bar title, each drawer entry, the drawer footer and the label of
 * each project row, then renders the window's decor view into a bitmap and writes it as a PNG.
 * Nothing is asserted: the test fails only if a step throws.
 */
package com.belsaria.ikonclient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, the Android host here (mvn test -Dtest=StartApp): the
 * manifest's MainApplication and MainActivity, as the launcher starts them. Prints what the
 * screen shows and writes a picture of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ListView drawer = (ListView) activity.findViewById(com.delitestudio.drawer.R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            System.out.println("Drawer item: " + drawer.getItemAtPosition(i));
        }
        TextView footer = (TextView) activity.findViewById(com.delitestudio.drawer.R.id.drawer_footer);
        System.out.println("Drawer footer: " + footer.getText());
        ListView projects = (ListView) activity.findViewById(android.R.id.list);
        // getChildCount counts only the rows laid out on screen, unlike the drawer loop's getCount
        // over the whole adapter.
        for (int i = 0; i < projects.getChildCount(); i++) {
            System.out.println("Project: " + ((TextView) projects.getChildAt(i).findViewById(R.id.label)).getText());
        }

        View root = activity.getWindow().getDecorView();
        // The decor view already has its size from setup's layout; 360 dp at xhdpi gives a bitmap
        // 720 px wide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
