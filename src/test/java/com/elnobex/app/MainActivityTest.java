/*
 * Drives the real MainActivity under Robolectric through its screens: the widget's actions,
 * refused and granted capture consent, import, editing with undo across a rotation, saving, text
 * recognition and the library. The static helpers start the activity, hand it picked files, press
 * views by label and wait out work screens. They compare screens through the concatenated texts of
 * every TextView, so each assertion checks which texts show. The capture test installs
 * ProjectionStandIn's shadows and reuses Start.serve, so the service runs the way it does when the
 * app is launched by hand.
 */
package com.elnobex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After public void reset() {
        // CaptureService.active is static and would otherwise carry into the next test.
        CaptureService.active = false;
    }

    @Test public void theWidgetsActionsOpenTheirJobs() {
        // Each action must open its own job. Capture asks for consent, import opens a multi-select
        // document picker, and the library shows its empty-state text.
        Activity capture = start("com.elnobex.app.capture").get();
        assertNotNull(shadowOf(capture).getNextStartedActivityForResult());
        Intent pick = shadowOf(start("com.elnobex.app.import").get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertTrue(texts(start("com.elnobex.app.library").get()).contains("长图库\n还没有保存的长图。"));
    }

    /**
     * These qualifiers fix the screen size that the mirrored display and reader take. Every slice
     * shown below is 800 rows tall.
     */
    @Config(qualifiers = "w600dp-h800dp", shadows = {ProjectionStandIn.Manager.class,
            ProjectionStandIn.Projection.class, ProjectionStandIn.Reader.class})
    @Test public void aRefusedConsentStartsNothingAndACaptureOpensTheEditorOnItsFrames() throws Exception {
        ActivityController<MainActivity> controller = start(MainActivity.CAPTURE);
        Activity activity = controller.get();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Refusing consent must start no service and set nothing active.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertTrue(texts(activity).contains("没有获得屏幕共享授权，未开始采集。"));
        assertFalse(CaptureService.active);
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());

        // The button asks for consent again, and this time it is granted with an empty result
        // Intent.
        click(activity, "滚动截屏");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        // Start.serve runs the service start the app requested, and no frame has arrived yet.
        ServiceController<CaptureService> service = Start.serve(activity.getApplication(), null);
        assertTrue(texts(activity).contains("已采集 0 帧"));
        // The activity is paused so the app has been left while the screen scrolls, which is the
        // state the capture runs in.
        controller.pause();
        List<File> screens = new ArrayList<>();
        // The tops 0, 500 and 1000 give three 800-row screens, and neighbouring screens overlap by
        // 300 rows.
        for (int top = 0; top <= 1000; top += 500) {
            screens.add(Pages.slice(OfflineOCRTest.lines(), top, top + 800, new File(folder.getRoot(), top + ".png")));
            // The clock advances a second before each frame, as Start does.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ProjectionStandIn.show(BitmapFactory.decodeFile(screens.get(screens.size() - 1).getPath()));
        }
        controller.resume();
        assertTrue(texts(activity).contains("已采集 3 帧"));
        click(activity, "结束采集");
        Start.serve(activity.getApplication(), service);
        // The test expects a single capture folder.
        File frames = new File(activity.getCacheDir(), "captures").listFiles()[0];
        assertTrue(texts(settle(activity)).startsWith("编辑长图\n接缝均已自动对齐"));
        // Once the editor has opened on the frames, the ready marker must be gone.
        assertFalse(new File(frames, "ready").exists());
        for (int i = 0; i < screens.size(); i++) {
            // Frames are named 0000, 0001 and 0002. Each one must match its screen pixel for
            // pixel, so unpacking the padded rows must lose nothing.
            assertArrayEquals(pixels(screens.get(i)), pixels(new File(frames, "000" + i + ".png")));
        }
    }

    static int[] pixels(File file) {
        Bitmap image = BitmapFactory.decodeFile(file.getPath());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    @Test public void importNeedsTwoReadableImages() throws Exception {
        // A single picked image is refused outright.
        assertTrue(texts(pick(List.of(slices().get(0)))).contains("请至少选择两张截图来拼接长图。"));
        File missing = new File(folder.getRoot(), "missing.png");
        // A missing file and a file that is not an image must both end back on the home screen,
        // not in the editor.
        String failed = texts(settle(pick(List.of(slices().get(0), missing))));
        assertTrue(failed, failed.startsWith("知了\n") && !failed.contains("编辑长图"));
        File broken = folder.newFile("broken.png");
        Files.writeString(broken.toPath(), "not an image");
        assertTrue(texts(settle(pick(List.of(slices().get(0), broken)))).startsWith("知了\n"));
    }

    @Test public void aTextMarkAndAMosaicAreAddedAndUndoneAcrossARotation() throws Exception {
        ActivityController<MainActivity> controller = start(Intent.ACTION_MAIN);
        Activity activity = settle(pick(controller.get(), slices()));
        // At first nothing is undoable, so undo only shows a toast.
        click(activity, "撤销");
        assertEquals("没有可以撤销的操作", ShadowToast.getTextOfLatestToast());
        click(activity, "文字");
        click(activity, "添加文字");
        // The point and the mosaic rectangle are given as fractions.
        find(activity.getWindow().getDecorView(), Visual.LongImage.class).onPoint.run(.2f, .3f);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("看这里");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, "马赛克");
        find(activity.getWindow().getDecorView(), Visual.LongImage.class).onMosaicChange
                .run(-1, new Stitch.Mosaic(new RectF(.1f, .1f, .5f, .2f), 12));
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The rotation recreates the activity, and the editor and its undo history must survive
        // it.
        activity = controller.configurationChange(landscape).get();
        assertTrue(texts(activity).startsWith("编辑长图"));
        int toasts = ShadowToast.shownToastCount();
        click(activity, "撤销");
        click(activity, "撤销");
        // Two undos remove the mosaic and the text mark without a toast. The third undo finds
        // nothing left and shows one more toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
        click(activity, "撤销");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test public void aSavedImageIsListedReadAndDeleted() throws Exception {
        Activity activity = settle(pick(slices()));
        click(activity, "保存");
        assertTrue(texts(settle(activity)).contains("已保存到长图库。"));
        File[] library = new File(activity.getFilesDir(), "library").listFiles();
        assertEquals(1, library.length);
        assertEquals(Pages.WIDTH, Stitch.Frame.read(library[0]).width());
        // 2700 is the bottom of the second slice, so the two screenshots were joined at their
        // 500-row overlap and not stacked.
        assertEquals(2700, Stitch.Frame.read(library[0]).height());
        // Saving also offers the image through the share chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        click(activity, "识字");
        String draft = texts(settle(activity));
        // The recognised text must hold lines from both halves of the page.
        assertTrue(draft, draft.startsWith("识别结果") && draft.contains("Line 35") && draft.contains("Pear"));

        click(activity, "返回");
        click(activity, "返回");
        click(activity, "长图库");
        // The saved image's row is found as the only view whose text contains a dash.
        List<View> rows = labelled(activity, "-");
        assertEquals(1, rows.size());
        rows.get(0).performClick();
        click(activity, "识字");
        String saved = texts(settle(activity));
        assertTrue(saved, saved.startsWith("识别结果") && saved.contains("Line 5"));
        click(activity, "返回");
        click(activity, "删除");
        assertTrue(texts(activity).contains("已删除。\n还没有保存的长图。"));
        // Deleting must remove the file as well as the row.
        assertFalse(library[0].exists());
    }

    /** Two overlapping screenshots of one 44-line page: rows 0–1500 and 1000–2700. */
    List<File> slices() throws Exception {
        // Both slices come from the same line list, so their overlap has the same content in both.
        List<String> lines = OfflineOCRTest.lines();
        return List.of(Pages.slice(lines, 0, 1500, new File(folder.getRoot(), "0.png")),
                Pages.slice(lines, 1000, 2700, new File(folder.getRoot(), "1.png")));
    }

    static ActivityController<MainActivity> start(String action) {
        // setup takes the activity through create, start and resume, so its first screen is ready
        // to read.
        return Robolectric.buildActivity(MainActivity.class, new Intent(action)).setup();
    }

    /** Opens the import picker from home and hands it the files as picked documents. */
    static Activity pick(List<File> files) {
        return pick(start(Intent.ACTION_MAIN).get(), files);
    }

    static Activity pick(Activity activity, List<File> files) {
        click(activity, "导入截图");
        // The first file seeds the ClipData and the others are added after it, in order.
        ClipData clip = new ClipData("images", new String[] {"image/*"}, new ClipData.Item(Uri.fromFile(files.get(0))));
        for (File file : files.subList(1, files.size())) clip.addItem(new ClipData.Item(Uri.fromFile(file)));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, result);
        return activity;
    }

    static void click(Activity activity, String label) {
        List<View> views = labelled(activity, label);
        // The label must match exactly one view, so a click can never land on the wrong one.
        assertEquals(label, 1, views.size());
        views.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ArrayList<View> labelled(Activity activity, String label) {
        // Pending main-thread work runs first, so the search sees the current screen.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return views;
    }

    /** Waits while a work screen ("正在…") shows. */
    static Activity settle(Activity activity) throws InterruptedException {
        // It waits at most 600 × 100 ms, about 60 s, then returns whatever screen shows.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!texts(activity).contains("正在")) break;
            Thread.sleep(100);
        }
        return activity;
    }

    static String texts(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView text && text.getText().length() > 0) out.append(text.getText()).append('\n');
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
        return out;
    }

    /**
     * The search is depth-first in child order and returns the first match, or null when no view
     * matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
