/*
 * Robolectric's host part and no more: starts the real MainActivity, optionally with one of the
 * widget's actions (-Dcicada.action) and image files handed in as the picker's result
 * (-Dcicada.images, comma-separated), and prints the texts that the screen shows.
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
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!print(activity.getWindow().getDecorView(), new StringBuilder()).toString().contains("正在")) break;
            Thread.sleep(100);
        }
        System.out.print(print(activity.getWindow().getDecorView(), new StringBuilder()));
    }

    private static StringBuilder print(View view, StringBuilder out) {
        if (view instanceof TextView text && text.getText().length() > 0) out.append(text.getText()).append('\n');
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), out);
        }
        return out;
    }
}
