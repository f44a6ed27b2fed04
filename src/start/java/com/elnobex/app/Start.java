/*
 * Robolectric's host part and no more: starts the real MainActivity, optionally with one of the
 * widget's actions (-Dcicada.action) and image files handed in as the picker's result
 * (-Dcicada.images, comma-separated), then presses the buttons named in -Dcicada.press
 * (comma-separated labels, in order), and prints the texts that the screen shows.
 */
package com.elnobex.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws InterruptedException {
        Intent intent = new Intent(System.getProperty("cicada.action", Intent.ACTION_MAIN));
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        String images = System.getProperty("cicada.images", "");
        if (!images.isEmpty()) {
            ClipData clip = null;
            for (String path : images.split(",")) {
                ClipData.Item item = new ClipData.Item(Uri.fromFile(new File(path.trim())));
                if (clip == null) clip = new ClipData("images", new String[] {"image/*"}, item);
                else clip.addItem(item);
            }
            Intent result = new Intent();
            result.setClipData(clip);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        }
        settle(activity);
        for (String label : System.getProperty("cicada.press", "").split(",")) {
            if (label.isEmpty()) continue;
            ArrayList<View> views = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            if (views.isEmpty()) throw new IllegalStateException("no button " + label);
            views.get(0).performClick();
            settle(activity);
        }
        System.out.print(print(activity.getWindow().getDecorView(), new StringBuilder()));
    }

    /** Waits while a work screen ("正在…") shows. */
    private static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!print(activity.getWindow().getDecorView(), new StringBuilder()).toString().contains("正在")) break;
            Thread.sleep(100);
        }
    }

    private static StringBuilder print(View view, StringBuilder out) {
        if (view instanceof TextView text && text.getText().length() > 0) out.append(text.getText()).append('\n');
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), out);
        }
        return out;
    }
}
