/*
 * The app's only activity. It builds every screen in code: home, the scroll capture status, the
 * import, the editor with its seam, text mark, mosaic, undo, crop, save and text recognition
 * tools, the library and the recognition result. Slow work (reading, stitching, saving and
 * recognising) runs on one background thread while a progress screen with a cancel button shows.
 */
package com.elnobex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class MainActivity extends Activity {
    static final String CAPTURE = "com.elnobex.app.capture";
    static final String IMPORT = "com.elnobex.app.import";
    static final String LIBRARY = "com.elnobex.app.library";
    private static final int CONSENT_REQUEST = 1;
    private static final int IMPORT_REQUEST = 2;

    /**
     * The editing session: the folder that holds the frames, the frames, the plan and the tool in
     * use. The folder is deleted when the session is left.
     */
    record Draft(File folder, List<Stitch.Frame> frames, Stitch.Plan plan, Visual.Glyph mode) {
        @Override public int hashCode() {
            return MainActivityDraftHash.hash(folder, frames, plan, mode);
        }

        @Override public String toString() {
            return MainActivityDraftString.describe(new Object[]{folder, frames, plan, mode},
                    Draft.class, "folder;frames;plan;mode");
        }
    }

    /**
     * A long image in the library; language is the recognition language used for its text.
     */
    record Saved(File file, String language, long createdAt) {
        @Override public int hashCode() {
            return MainActivitySavedHash.hash(file, language, createdAt);
        }

        @Override public String toString() {
            return MainActivityDraftString.describe(new Object[]{file, language, createdAt},
                    Saved.class, "file;language;createdAt");
        }
    }

    /**
     * Returns the screen to show once the work is done.
     */
    private interface Job { Runnable run(Consumer<String> progress) throws Exception; }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean cancelled;
    private Draft draft;
    private Visual.LongImage image;
    private int selectedMark = -1, selectedMosaic = -1, seam = 1;
    private String notice;
    private Runnable back;
    private boolean watching;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { refresh(); }
    };

    /**
     * The activity has no saved-state handling of its own; each launch starts from whatever the
     * incoming intent asks for.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        route(getIntent());
    }

    /**
     * Calling setIntent means a later getIntent returns this newest intent instead of the one that
     * first launched the activity.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        route(intent);
    }

    /**
     * The widget's three actions go straight to their jobs; anything else shows home.
     */
    private void route(Intent intent) {
        // A null intent, or one without an action, gets the same treatment as a plain launch and
        // shows home.
        String action = intent == null ? null : intent.getAction();
        if (LIBRARY.equals(action)) {
            library();
            return;
        }
        // Home is built first so that CAPTURE and IMPORT start their flow on top of it. If a
        // capture is already running, capture() replaces home with the status screen straight
        // away.
        home();
        if (CAPTURE.equals(action)) capture();
        else if (IMPORT.equals(action)) pick();
    }

    @Override protected void onResume() {
        super.onResume();
        // These flags in CaptureService record whether the app is in front. leftApp is set only
        // when a capture is active at the moment of pausing, and once it is set status() drops its
        // instruction line.
        CaptureService.appVisible = true;
        // The sender of CHANGED must hold CaptureService.PERMISSION. From Android 13 (TIRAMISU)
        // the receiver is registered as not exported; older releases pass 0.
        registerReceiver(receiver, new IntentFilter(CaptureService.CHANGED), CaptureService.PERMISSION, null,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? RECEIVER_NOT_EXPORTED : 0);
        // Broadcasts are not received while paused, so refresh on resume picks up a capture that
        // finished in the meantime.
        refresh();
    }

    @Override protected void onPause() {
        CaptureService.appVisible = false;
        if (CaptureService.active) CaptureService.leftApp = true;
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Setting cancelled makes a running job stop at its next poll. shutdown lets already
        // submitted tasks run but accepts no new ones.
        cancelled = true;
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * While work() is running, back holds the cancel action, so the back key cancels the job
     * instead of leaving the screen.
     */
    @Override public void onBackPressed() {
        if (back != null) back.run();
        else super.onBackPressed();
    }

    private void home() {
        // Leaving the status screen stops refresh() from redrawing it on the next broadcast.
        watching = false;
        // With a null previous there is no back icon, and the back key falls through to the
        // default, which finishes the activity.
        LinearLayout root = screen("知了", null);
        root.addView(Visual.text(this, "滚动截屏或导入截图，拼成一张长图", 15, Visual.MUTED, false));
        add(root, new Visual.Artwork(this), Visual.dp(this, 150));
        add(root, button(Visual.Glyph.SCROLL, "滚动截屏", true, v -> capture()), -2);
        add(root, button(Visual.Glyph.FRAMES, "导入截图", false, v -> pick()), -2);
        add(root, button(Visual.Glyph.LIBRARY, "长图库", false, v -> library()), -2);
        // Zero height with weight 1 lets the illustration fill the space left below the buttons.
        root.addView(new CornerIllustration(this), new LinearLayout.LayoutParams(-1, 0, 1));
    }

    private void capture() {
        // A capture already in progress must not ask for consent again, so only its status is
        // shown.
        if (CaptureService.active) {
            status();
            return;
        }
        MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
        // The system consent dialog answers in onActivityResult under CONSENT_REQUEST.
        startActivityForResult(manager.createScreenCaptureIntent(), CONSENT_REQUEST);
    }

    private void pick() {
        // Several images may be picked at once. The answer comes back under IMPORT_REQUEST.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), IMPORT_REQUEST);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == CONSENT_REQUEST) {
            // A refused or empty consent leaves the service unstarted and puts the reason on home.
            if (result != RESULT_OK || data == null) {
                notice = "没有获得屏幕共享授权，未开始采集。";
                home();
                return;
            }
            // The shared counters are reset before the service starts, so status() shows 0 frames
            // and no leftover message. active is set first so refresh() treats the capture as
            // running and keeps showing status instead of looking for a finished folder.
            CaptureService.frameCount = 0;
            CaptureService.message = null;
            CaptureService.leftApp = false;
            CaptureService.active = true;
            startForegroundService(new Intent(this, CaptureService.class).putExtra(CaptureService.CONSENT, data));
            status();
        } else if (request == IMPORT_REQUEST && result == RESULT_OK && data != null) {
            List<Uri> uris = new ArrayList<>();
            // Several picks arrive as clip data and a single pick arrives as getData; both end up
            // in one list in picked order.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            // Stitching needs at least two frames. For example, one picked image puts the notice
            // on home, and no job runs.
            if (uris.size() < 2) {
                notice = "请至少选择两张截图来拼接长图。";
                home();
                return;
            }
            work("正在导入", this::home, progress -> {
                File folder = Storage.newFolder(new File(getFilesDir(), "imports"));
                List<File> files = new ArrayList<>();
                try {
                    for (Uri uri : uris) {
                        // Names are zero-padded by position (0000.png, 0001.png, …) so that
                        // sorting by name keeps the picked order.
                        File file = new File(folder, String.format(Locale.ROOT, "%04d.png", files.size()));
                        try (InputStream input = getContentResolver().openInputStream(uri)) {
                            // openInputStream may return null. Turning that into an IOException
                            // lets work() show the message.
                            if (input == null) throw new IOException("有一张图片无法读取。");
                            Storage.copy(input, file);
                        }
                        files.add(file);
                        progress.accept("已导入 " + files.size() + "/" + uris.size() + " 张");
                    }
                } catch (IOException | RuntimeException error) {
                    Storage.deleteTree(folder);
                    throw error;
                }
                return stitch(folder, files);
            });
        }
    }

    /**
     * Shows the frame count and message while CaptureService runs, with a stop button.
     */
    private void status() {
        watching = true;
        // Going back shows home but leaves the service running; capture() returns here for as long
        // as it stays active.
        LinearLayout root = screen("滚动截屏", this::home);
        root.addView(Visual.text(this, "已采集 " + CaptureService.frameCount + " 帧", 18, Visual.INK, true));
        if (!CaptureService.leftApp) {
            root.addView(Visual.text(this, "切换到要截取的应用，慢慢向下滚动；完成后回到知了结束采集。", 15, Visual.MUTED, false));
        }
        if (CaptureService.message != null) root.addView(Visual.text(this, CaptureService.message, 15, Visual.GREEN, true));
        // The stop request only sends STOP. The screen changes later, when the service broadcasts
        // CHANGED and refresh() sees it inactive.
        add(root, button(Visual.Glyph.LOCK, "结束采集", true,
                v -> startService(new Intent(this, CaptureService.class).setAction(CaptureService.STOP))), -2);
    }

    /**
     * Once the capture has ended, its newest ready folder goes to the editor; without one, the
     * service's message shows on the home screen.
     */
    private void refresh() {
        // While a capture runs, the status screen is redrawn only if it is the one showing.
        if (CaptureService.active) {
            if (watching) status();
            return;
        }
        File folder = CaptureService.pending(this);
        if (folder != null) {
            watching = false;
            new File(folder, "ready").delete();
            work("正在拼接", this::home, progress -> {
                // Only the PNG frames are taken. listFiles returns null if the folder cannot be
                // read, and sorting by name fixes the stitching order.
                File[] files = folder.listFiles((parent, name) -> name.endsWith(".png"));
                if (files == null) throw new IOException("无法完成本次采集文件。");
                Arrays.sort(files);
                return stitch(folder, Arrays.asList(files));
            });
        } else if (watching) {
            notice = CaptureService.message;
            home();
        }
    }

    /**
     * Runs on the worker. It reads each file as a frame, checking cancelled before every read,
     * then prepares the plan and returns the UI step that opens the editor in SEAM mode.
     * CancellationException is a RuntimeException, so a cancel also reaches the catch, deletes the
     * folder and is rethrown for work() to report.
     */
    private Runnable stitch(File folder, List<File> files) throws IOException {
        try {
            List<Stitch.Frame> frames = new ArrayList<>();
            for (File file : files) {
                if (cancelled) throw new CancellationException();
                frames.add(Stitch.Frame.read(file));
            }
            Stitch.Plan plan = Stitch.prepare(frames);
            return () -> edit(new Draft(folder, frames, plan, Visual.Glyph.SEAM));
        } catch (IOException | RuntimeException error) {
            Storage.deleteTree(folder);
            throw error;
        }
    }

    private void edit(Draft next) {
        // A new draft on a different folder deletes the old folder. The same folder is kept, so
        // re-editing never removes its own frames.
        if (draft != null && !draft.folder().equals(next.folder())) Storage.deleteTree(draft.folder());
        draft = next;
        // Selections are indexes into the previous plan, so they are reset.
        selectedMark = selectedMosaic = -1;
        seam = 1;
        // Walking down from the last segment to 1 leaves seam at the lowest-numbered segment that
        // needs review, or at 1 if none does. For example, with reviews at 2 and 4, seam becomes 4
        // and then 2.
        for (int i = next.plan().segments.size() - 1; i > 0; i--) {
            if (next.plan().segments.get(i).review) seam = i;
        }
        editor();
    }

    /**
     * This is also the editor's back action, so leaving the editor always ends the session and
     * deletes its frames.
     */
    private void discard() {
        if (draft != null) Storage.deleteTree(draft.folder());
        draft = null;
        home();
    }

    /**
     * Draft is immutable, so a copy carries the new mode. edit() is skipped so selections and the
     * current seam stay.
     */
    private void mode(Visual.Glyph mode) {
        draft = new Draft(draft.folder(), draft.frames(), draft.plan(), mode);
        editor();
    }

    /**
     * The whole screen is rebuilt from draft on each call, and every edit that changes the plan or
     * the mode ends by calling it.
     */
    private void editor() {
        Stitch.Plan plan = draft.plan();
        Visual.Glyph mode = draft.mode();
        LinearLayout root = screen("编辑长图", this::discard);
        LinearLayout tools = Visual.column(this);
        try {
            if (mode == Visual.Glyph.CROP) {
                // Crop mode previews the full plan height at screen width. CropImage and the
                // sliders both work on plan.crop itself, the same RectF.
                Bitmap whole = Stitch.preview(plan, new Rect(0, 0, plan.width, plan.height()), width(), false);
                Visual.CropImage view = new Visual.CropImage(this, whole, plan.crop);
                root.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));
                crop(tools, plan.crop, view);
                // No LongImage shows in crop mode, so the field is cleared.
                image = null;
            } else {
                image = new Visual.LongImage(this, Stitch.preview(plan, plan.bounds(), width(), false));
                root.addView(image, new LinearLayout.LayoutParams(-1, 0, 1));
                image.setMarks(plan, selectedMark);
                // Block size 0 and no selection here; mosaics() sets them again with the real
                // block size when mosaic mode is on.
                image.setMosaics(plan.mosaics, 0, -1);
            }
        } catch (IOException error) {
            notice = error.getMessage();
            discard();
            return;
        }
        // Undo, save and recognition keep the current mode. Only seam, text, mosaic and crop call
        // mode(), and crop's tools were already added above.
        if (mode == Visual.Glyph.SEAM) seams(tools, plan);
        else if (mode == Visual.Glyph.TEXT) marks(tools, plan);
        else if (mode == Visual.Glyph.MOSAIC) mosaics(tools, plan);
        root.addView(tools);
        LinearLayout bar = Visual.row(this);
        tool(bar, Visual.Glyph.SEAM, "接缝", mode, v -> mode(Visual.Glyph.SEAM));
        tool(bar, Visual.Glyph.TEXT, "文字", mode, v -> mode(Visual.Glyph.TEXT));
        tool(bar, Visual.Glyph.MOSAIC, "马赛克", mode, v -> mode(Visual.Glyph.MOSAIC));
        tool(bar, Visual.Glyph.UNDO, "撤销", mode, v -> undo());
        tool(bar, Visual.Glyph.CROP, "裁剪", mode, v -> mode(Visual.Glyph.CROP));
        tool(bar, Visual.Glyph.SAVE, "保存", mode, v -> save());
        // Recognition runs on the worker with this plan and polls cancelled through the supplier.
        // The result screen's back returns to the editor.
        tool(bar, Visual.Glyph.FILE, "识字", mode, v -> work("正在识别文字", this::editor,
                progress -> show(OfflineOCR.draft(plan, () -> cancelled, progress), this::editor)));
        add(root, bar, -2);
    }

    /**
     * Steps through the seams; a new skip is set on a geometry copy of the plan, which then takes
     * over the marks, mosaics, their history and the crop.
     */
    private void seams(LinearLayout tools, Stitch.Plan plan) {
        int reviews = plan.reviews();
        tools.addView(Visual.text(this, reviews == 0 ? "接缝均已自动对齐" : reviews + " 处接缝未能自动对齐，请检查",
                14, reviews == 0 ? Visual.MUTED : Visual.GREEN, true));
        // With a single segment there is no seam to step through, so only the summary shows.
        if (plan.segments.size() < 2) return;
        // Clamps seam to 1..size-1, so the step buttons need no bounds checks. For example, with 3
        // segments, a step to 3 becomes 2 and a step to 0 becomes 1.
        seam = Math.max(1, Math.min(seam, plan.segments.size() - 1));
        Stitch.Segment segment = plan.segments.get(seam);
        TextView label = Visual.text(this, "", 14, Visual.INK, false);
        // The label follows the slider while it is dragged; the plan changes only when the finger
        // lifts.
        Consumer<Integer> describe = skip -> label.setText("第 " + seam + "/" + (plan.segments.size() - 1) + " 处接缝"
                + (segment.review ? "（需检查）" : "") + "：隐藏重叠 " + skip + " 行");
        describe.accept(segment.skip);
        tools.addView(label);
        SeekBar slider = new SeekBar(this);
        slider.setContentDescription("重叠行数");
        // Skip ranges from 0 to height-1, so at least one row of the segment stays visible.
        slider.setMax(segment.height - 1);
        slider.setProgress(segment.skip);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) { describe.accept(value); }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {
                // The new skip goes on a copy, and the copy, with the crop and annotations carried
                // over, replaces the draft's plan before the screen is rebuilt.
                Stitch.Plan copy = plan.geometrySnapshot();
                copy.segments.get(seam).skip = bar.getProgress();
                copy.crop.set(plan.crop);
                copy.inheritAnnotations(plan);
                draft = new Draft(draft.folder(), draft.frames(), copy, draft.mode());
                editor();
            }
        });
        tools.addView(slider);
        LinearLayout steps = Visual.row(this);
        steps.addView(button(Visual.Glyph.BACK, "上一处", false, v -> { seam--; editor(); }), new LinearLayout.LayoutParams(0, -2, 1));
        steps.addView(button(Visual.Glyph.NEXT, "下一处", false, v -> { seam++; editor(); }), new LinearLayout.LayoutParams(0, -2, 1));
        tools.addView(steps);
    }

    private void marks(LinearLayout tools, Stitch.Plan plan) {
        // The callbacks go on the LongImage that editor() just built, so they are installed again
        // after every rebuild.
        image.onMarkSelect = index -> selectedMark = index;
        image.onMarkMove = (index, x, y) -> {
            // Moving a mark updates the plan and redraws only the marks, without rebuilding the
            // screen.
            plan.moveMark(index, x, y);
            selectedMark = index;
            image.setMarks(plan, index);
        };
        LinearLayout actions = Visual.row(this);
        actions.addView(button(Visual.Glyph.TEXT, "添加文字", false, v -> {
            // The next tap on the image passes its coordinates to ask(), which clears onPoint
            // again on either button.
            image.onPoint = this::ask;
            say("点按图片放置文字");
        }), new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(button(Visual.Glyph.PALETTE, "颜色", false, v -> colors(tools, plan)), new LinearLayout.LayoutParams(0, -2, 1));
        tools.addView(actions);
    }

    private void ask(float x, float y) {
        // The plan in use when the dialog opens is the one that receives the mark.
        Stitch.Plan plan = draft.plan();
        EditText input = new EditText(this);
        input.setHint("文字");
        new AlertDialog.Builder(this).setTitle("添加文字").setView(input)
                .setPositiveButton("添加", (dialog, which) -> {
                    image.onPoint = null;
                    String text = input.getText().toString().trim();
                    // Blank text closes the dialog without adding anything; onPoint is already
                    // cleared by then.
                    if (text.isEmpty()) return;
                    // A new mark starts in GREEN and becomes the selection, using the index
                    // addMark returns.
                    selectedMark = plan.addMark(x, y, text, Visual.GREEN);
                    image.setMarks(plan, selectedMark);
                })
                .setNegativeButton("取消", (dialog, which) -> image.onPoint = null)
                .show();
    }

    /**
     * MarkColors' eyedropper hands over only the alpha; the colour comes from the next tap on the
     * image.
     */
    private void colors(LinearLayout tools, Stitch.Plan plan) {
        // A colour needs a mark that is selected and still in range.
        if (selectedMark < 0 || selectedMark >= plan.marks.size()) {
            say("请先点选一条文字");
            return;
        }
        int index = selectedMark;
        // The colour panel replaces the tools. Any colour choice calls editor(), which restores
        // the normal tools.
        tools.removeAllViews();
        LinearLayout panel = Visual.column(this);
        Visual.card(panel, 14, false);
        Visual.pad(panel, 12, 8);
        MarkColors.build(this, panel, plan.marks.get(index).color(), color -> {
            plan.recolorMark(index, color);
            editor();
        }, alpha -> {
            say("点按图片取色");
            image.onSampleColor = color -> {
                image.onSampleColor = null;
                // The upper byte comes from the eyedropper's alpha and the lower 24 bits from the
                // sampled pixel. For example, alpha 0x80000000 with sample 0xFF336699 gives
                // 0x80336699.
                plan.recolorMark(index, alpha | (color & 0xFFFFFF));
                editor();
            };
        });
        tools.addView(panel);
    }

    private void mosaics(LinearLayout tools, Stitch.Plan plan) {
        // Block size is width/48, but never below 6. For example, width 1080 gives 22, and width
        // 240 gives 5, which is raised to 6.
        int block = Math.max(6, plan.width / 48);
        image.setMosaics(plan.mosaics, block, selectedMosaic);
        image.onMosaicSelect = index -> {
            selectedMosaic = index;
            image.setMosaics(plan.mosaics, block, index);
        };
        image.onMosaicChange = (index, value) -> {
            // changeMosaic returns the index that becomes the selection.
            selectedMosaic = plan.changeMosaic(index, value);
            try {
                // Mosaics change pixels, so the preview is rendered again. If that fails, a toast
                // shows and the old bitmap stays.
                image.setBitmap(Stitch.preview(plan, plan.bounds(), width(), false));
            } catch (IOException error) {
                say(error.getMessage());
            }
            image.setMarks(plan, selectedMark);
            image.setMosaics(plan.mosaics, block, selectedMosaic);
        };
        tools.addView(Visual.text(this, "拖动画出马赛克区域，拖动边角可调整", 14, Visual.MUTED, false));
    }

    private void undo() {
        Stitch.Plan plan = draft.plan();
        if (!plan.canUndoMark()) {
            say("没有可以撤销的操作");
            return;
        }
        // Undo rebuilds the screen and drops both selections.
        plan.undoMark();
        selectedMark = selectedMosaic = -1;
        editor();
    }

    /**
     * Four sliders move the crop's edges, keeping at least 2% between opposite edges.
     */
    private void crop(LinearLayout tools, RectF crop, View view) {
        String[] sides = {"左边", "上边", "右边", "下边"};
        // Crop edges are fractions of the image from 0 to 1, mapped onto a slider from 0 to 1000.
        float[] values = {crop.left, crop.top, crop.right, crop.bottom};
        for (int i = 0; i < 4; i++) {
            int side = i;
            SeekBar slider = new SeekBar(this);
            slider.setContentDescription(sides[i]);
            slider.setMax(1000);
            slider.setProgress(Math.round(values[i] * 1000));
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                    float edge = value / 1000f;
                    // Each edge keeps a 0.02 gap from the opposite one. For example, with right at
                    // 0.5, dragging left to 0.6 gives min(0.6, 0.48) = 0.48.
                    if (side == 0) crop.left = Math.min(edge, crop.right - .02f);
                    else if (side == 1) crop.top = Math.min(edge, crop.bottom - .02f);
                    else if (side == 2) crop.right = Math.max(edge, crop.left + .02f);
                    else crop.bottom = Math.max(edge, crop.top + .02f);
                    view.invalidate();
                }
                @Override public void onStartTrackingTouch(SeekBar bar) {}
                @Override public void onStopTrackingTouch(SeekBar bar) {}
            });
            LinearLayout row = Visual.row(this);
            row.addView(Visual.text(this, sides[i], 14, Visual.INK, true));
            row.addView(slider, new LinearLayout.LayoutParams(0, -2, 1));
            tools.addView(row);
        }
    }

    private void save() {
        Stitch.Plan plan = draft.plan();
        // A failure or cancel goes back to the editor, and the draft stays open after saving.
        work("正在保存", this::editor, progress -> {
            File folder = new File(getFilesDir(), "library");
            // The library folder is created on the first save.
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("长图库无法创建。");
            File file = new File(folder, System.currentTimeMillis() + ".png");
            // Renders the plan's bounds at scale 1. The bitmap is recycled in the finally block,
            // even if writing fails.
            Bitmap bitmap = Stitch.render(plan, plan.bounds(), 1);
            try {
                Storage.writeBitmap(bitmap, file, true);
            } finally {
                bitmap.recycle();
            }
            // On the UI thread the rebuilt editor shows the notice, and then the share chooser
            // opens.
            return () -> {
                notice = "已保存到长图库。";
                editor();
                share(file);
            };
        });
    }

    private void share(File file) {
        // The URI carries only the file name, which Shared resolves inside the library folder. The
        // flag grants the receiving app read access.
        Uri uri = new Uri.Builder().scheme("content").authority(Shared.AUTHORITY).appendPath(file.getName()).build();
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "分享长图"));
    }

    private List<Saved> saved() {
        List<Saved> items = new ArrayList<>();
        File[] files = new File(getFilesDir(), "library").listFiles((parent, name) -> name.endsWith(".png"));
        if (files != null) {
            // Every item gets "zh" as its language, and its time comes from the file's
            // last-modified time.
            for (File file : files) items.add(new Saved(file, "zh", file.lastModified()));
        }
        // Sorts by time, then by name, and reverses the whole order, so the newest comes first and
        // equal times come in descending name order.
        items.sort(Comparator.comparingLong(Saved::createdAt).thenComparing(item -> item.file().getName()).reversed());
        return items;
    }

    private void library() {
        LinearLayout list = scroll(screen("长图库", this::home));
        List<Saved> items = saved();
        if (items.isEmpty()) list.addView(Visual.text(this, "还没有保存的长图。", 15, Visual.MUTED, false));
        // Locale.ROOT keeps the date labels in fixed digits whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        for (Saved item : items) {
            LinearLayout row = Visual.row(this);
            row.setBackground(Visual.touch(this, false, false, 14));
            Visual.pad(row, 12, 8);
            String label = format.format(new Date(item.createdAt()));
            row.addView(Visual.text(this, label, 15, Visual.INK, true));
            row.setContentDescription(label);
            row.setOnClickListener(v -> open(item));
            add(list, row, -2);
        }
    }

    private void open(Saved item) {
        // The decode is limited to 3,600,000 pixels. A null result means the file could not be
        // decoded.
        Bitmap bitmap = decode(item.file(), 3_600_000);
        if (bitmap == null) {
            notice = "这张长图无法打开。";
            library();
            return;
        }
        LinearLayout root = screen("长图", this::library);
        root.addView(new Visual.LongImage(this, bitmap), new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout actions = Visual.row(this);
        actions.addView(button(Visual.Glyph.NEXT, "分享", false, v -> share(item.file())), new LinearLayout.LayoutParams(0, -2, 1));
        // Recognition runs on this one file, and both cancel and the result's back return to this
        // screen.
        actions.addView(button(Visual.Glyph.FILE, "识字", false, v -> work("正在识别文字", () -> open(item),
                progress -> show(OfflineOCR.saved(List.of(item.file()), () -> cancelled, progress), () -> open(item)))),
                new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(button(null, "删除", false, v -> {
            // The result of delete is not checked; the rebuilt library lists whatever files
            // remain.
            item.file().delete();
            notice = "已删除。";
            library();
        }), new LinearLayout.LayoutParams(0, -2, 1));
        add(root, actions, -2);
    }

    /**
     * Built on the worker but run later on the UI thread. previous becomes the result screen's
     * back action.
     */
    private Runnable show(OfflineOCR.Result result, Runnable previous) {
        return () -> {
            LinearLayout list = scroll(screen("识别结果", previous));
            if (result.failed() > 0) list.addView(Visual.text(this, "有 " + result.failed() + " 处未能识别", 14, Visual.GREEN, true));
            TextView text = Visual.text(this, result.text().isEmpty() ? "没有识别到文字。" : result.text(), 15, Visual.INK, false);
            text.setTextIsSelectable(true);
            Visual.card(text, 14, false);
            Visual.pad(text, 12, 10);
            add(list, text, -2);
            add(list, button(Visual.Glyph.FILE, "复制文字", false, v -> {
                getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("知了", result.text()));
                say("已复制");
            }), -2);
            // Without a table, the screen ends after the copy button. Otherwise each row's cells
            // share the width equally.
            if (result.table().isEmpty()) return;
            add(list, Visual.text(this, "表格", 17, Visual.INK, true), -2);
            for (List<String> cells : result.table()) {
                LinearLayout row = Visual.row(this);
                for (String cell : cells) {
                    TextView view = Visual.text(this, cell, 14, Visual.INK, false);
                    view.setTextIsSelectable(true);
                    Visual.pad(view, 4, 2);
                    row.addView(view, new LinearLayout.LayoutParams(0, -2, 1));
                }
                list.addView(row);
            }
        };
    }

    /**
     * Shows a progress screen and runs job on the worker; cancel sets the flag that the jobs poll,
     * and a cancelled or failed job returns to previous with its message.
     */
    private void work(String title, Runnable previous, Job job) {
        // cancelled is reset for each job, so a cancel from an earlier job cannot stop this one.
        cancelled = false;
        LinearLayout root = screen(title, null);
        // This assignment must come after screen(), which has just set back to null, so that the
        // back key cancels the job.
        back = () -> cancelled = true;
        TextView progress = Visual.text(this, "请稍候…", 16, Visual.MUTED, false);
        add(root, progress, -2);
        add(root, button(null, "取消", false, v -> cancelled = true), -2);
        worker.execute(() -> {
            Runnable next;
            try {
                // Progress text is posted to the UI thread, because the job calls it from the
                // worker.
                next = job.run(text -> runOnUiThread(() -> progress.setText(text)));
            } catch (CancellationException stopped) {
                next = () -> {
                    notice = "已取消。";
                    previous.run();
                };
            } catch (Exception | OutOfMemoryError error) {
                String message = error.getMessage() == null ? "处理失败，请重试。" : error.getMessage();
                next = () -> {
                    notice = message;
                    previous.run();
                };
            }
            // Whatever the outcome, the next screen is built on the UI thread.
            runOnUiThread(next);
        });
    }

    private LinearLayout screen(String title, Runnable previous) {
        // Each screen sets its own back action and replaces the content view. A notice is shown
        // once and then cleared.
        back = previous;
        LinearLayout root = Visual.column(this);
        root.setBackground(Visual.backdrop());
        Visual.pad(root, 16, 12);
        LinearLayout header = Visual.row(this);
        if (previous != null) {
            View icon = new Visual.Icon(this, Visual.Glyph.BACK, Visual.INK);
            icon.setContentDescription("返回");
            icon.setOnClickListener(v -> previous.run());
            header.addView(icon, new LinearLayout.LayoutParams(Visual.dp(this, 36), Visual.dp(this, 36)));
        }
        header.addView(Visual.text(this, title, 22, Visual.INK, true));
        root.addView(header);
        if (notice != null) {
            TextView text = Visual.text(this, notice, 14, Visual.GREEN, true);
            Visual.card(text, 12, false);
            Visual.pad(text, 12, 8);
            add(root, text, -2);
            notice = null;
        }
        setContentView(root);
        return root;
    }

    /**
     * The list sits inside a ScrollView that fills the height left in root.
     */
    private LinearLayout scroll(LinearLayout root) {
        ScrollView scroll = new ScrollView(this);
        LinearLayout list = Visual.column(this);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        return list;
    }

    private void add(LinearLayout parent, View child, int height) {
        // Full width with the given height, where -2 means wrap content, and a 10dp top margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height);
        params.topMargin = Visual.dp(this, 10);
        parent.addView(child, params);
    }

    /**
     * A row with an optional glyph and a label, which also names the button for accessibility.
     */
    private View button(Visual.Glyph glyph, String label, boolean primary, View.OnClickListener click) {
        LinearLayout view = Visual.row(this);
        view.setGravity(Gravity.CENTER);
        if (glyph != null) {
            view.addView(new Visual.Icon(this, glyph, primary ? Visual.PAPER : Visual.GREEN),
                    new LinearLayout.LayoutParams(Visual.dp(this, 22), Visual.dp(this, 22)));
        }
        TextView text = Visual.text(this, label, 15, primary ? Visual.PAPER : Visual.INK, true);
        Visual.pad(text, 6, 0);
        view.addView(text);
        view.setBackground(Visual.touch(this, primary, false, 14));
        Visual.pad(view, 10, 11);
        view.setContentDescription(label);
        view.setOnClickListener(click);
        return view;
    }

    /**
     * The tool is highlighted only when its glyph equals the current mode. mode() is only given
     * SEAM, TEXT, MOSAIC or CROP, so undo, save and recognition never light up.
     */
    private void tool(LinearLayout bar, Visual.Glyph glyph, String label, Visual.Glyph mode, View.OnClickListener click) {
        LinearLayout view = Visual.column(this);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.addView(new Visual.Icon(this, glyph, glyph == mode ? Visual.PAPER : Visual.GREEN),
                new LinearLayout.LayoutParams(Visual.dp(this, 22), Visual.dp(this, 22)));
        view.addView(Visual.text(this, label, 11, glyph == mode ? Visual.PAPER : Visual.INK, true));
        view.setBackground(Visual.touch(this, glyph == mode, false, 10));
        Visual.pad(view, 2, 6);
        view.setContentDescription(label);
        view.setOnClickListener(click);
        bar.addView(view, new LinearLayout.LayoutParams(0, -2, 1));
    }

    private void say(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The display width in pixels is the target width for every preview.
     */
    private int width() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Decodes at the smallest power-of-two reduction that keeps the pixel count within limit.
     */
    private static Bitmap decode(File file, long limit) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // The bounds-only pass reports no size when the file cannot be decoded.
        if (options.outWidth < 1 || options.outHeight < 1) return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Long arithmetic avoids overflow. For example, 1080×20000 is 21.6M pixels; a factor of 2
        // gives 5.4M, still over 3.6M, and 4 gives 1.35M, so 4 is used.
        while ((long) options.outWidth * options.outHeight / ((long) options.inSampleSize * options.inSampleSize) > limit) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * Hands the library's images, read-only, to the app that a share goes to.
     */
    public static final class Shared extends ContentProvider {
        /**
         * This must match the authority that share() builds into its URI.
         */
        static final String AUTHORITY = "com.elnobex.app.files";

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only the name part of the last path segment is used, so the file is looked up
            // directly inside the library folder.
            File file = new File(new File(getContext().getFilesDir(), "library"), new File(uri.getLastPathSegment()).getName());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only openFile and getType serve data; query and insert return null, and delete and
         * update return 0.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
