/*
 * Robolectric's host part and no more: starts the real MainActivity, optionally with one of the
 * widget's actions (-Dcicada.action) and image files handed in as the picker's result
 * (-Dcicada.images, comma-separated), then presses the buttons named in -Dcicada.press
 * (comma-separated labels, in order), and prints the texts that the screen shows. For a capture,
 * the images are instead the screen, sized as the first, that ProjectionStandIn mirrors: the
 * consent is accepted, CaptureService runs what the app starts, and the app is left while the
 * screen scrolls through them, a second apart.
 */
package com.elnobex.app;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProjectionStandIn.Manager.class, ProjectionStandIn.Projection.class, ProjectionStandIn.Reader.class})
public class Start {
    @Test public void start() throws InterruptedException {
        Intent intent = new Intent(System.getProperty("cicada.action", Intent.ACTION_MAIN));
        String images = System.getProperty("cicada.images", "");
        boolean capture = MainActivity.CAPTURE.equals(intent.getAction());
        if (capture && !images.isEmpty()) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(images.split(",")[0].trim(), size);
            RuntimeEnvironment.setQualifiers("w" + size.outWidth + "dp-h" + size.outHeight + "dp");
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Activity activity = controller.get();
        ServiceController<CaptureService> service = null;
        if (capture) {
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent());
            service = serve(activity.getApplication(), null);
            controller.pause();
            for (String path : images.isEmpty() ? new String[0] : images.split(",")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                ProjectionStandIn.show(BitmapFactory.decodeFile(path.trim()));
            }
            controller.resume();
        } else if (!images.isEmpty()) {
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
            service = serve(activity.getApplication(), service);
            settle(activity);
        }
        System.out.print(print(activity.getWindow().getDecorView(), new StringBuilder()));
    }

    /**
     * Runs the service starts that the app has asked for on one CaptureService, as Android does,
     * and waits until the capture thread has done what is posted to it.
     */
    static ServiceController<CaptureService> serve(Application app, ServiceController<CaptureService> service) {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(CaptureService.class, next).create();
            service.withIntent(next).startCommand(0, 0);
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
        return service;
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
