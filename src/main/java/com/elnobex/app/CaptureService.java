/*
 * Runs a foreground service that mirrors the screen through a media projection into an ImageReader
 * and saves selected frames as numbered PNGs in a new folder under the cache's captures directory.
 * Per-capture work runs on one HandlerThread: the image listener, projection callbacks, the
 * three-minute limit and stop requests are all posted to the same handler. Each frame is sampled
 * at most every 240 ms and saved only when it differs enough from the last saved one. finish tears
 * everything down once, marks a folder that has frames as ready, and broadcasts the change;
 * pending later picks the newest ready folder.
 */
package com.elnobex.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public final class CaptureService extends Service {
    static final String CHANGED = "com.elnobex.app.CAPTURE";
    static final String PERMISSION = "com.elnobex.app.INTERNAL_CAPTURE";
    static final String CONSENT = "consent";
    static final String STOP = "com.elnobex.app.STOP";
    /**
     * These static volatile fields are shared across threads. finish clears active and sets
     * message, frameCount counts saved frames and names the next file, and sampling pauses while
     * appVisible is true.
     */
    static volatile boolean active;
    static volatile boolean appVisible;
    static volatile String message;
    static volatile int frameCount;
    static volatile boolean leftApp;

    /**
     * Timing and thresholds used by read. A frame is sampled at most every 240 ms. A difference
     * above 2.1 from the previous sample counts as motion, and during motion saves are at least
     * 640 ms apart. A frame closer than 1.25 to the last saved sample is skipped. LIMIT_MS is 3 ×
     * 60 × 1000 = 180000 ms.
     */
    private static final long MIN_INTERVAL_MS = 240;
    private static final long FORCED_INTERVAL_MS = 640;
    private static final double MOTION = 2.1;
    private static final double CONTENT = 1.25;
    private static final long LIMIT_MS = 3 * 60 * 1000L;

    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private Handler worker;
    private HandlerThread thread;
    /**
     * previous is the last sampled frame and is used to judge motion; saved is the last written
     * frame and is used to skip near duplicates.
     */
    private Stitch.Luma previous;
    private Stitch.Luma saved;
    private File folder;
    private int width;
    private int height;
    private int density;
    private long lastSaved;
    private long lastSample;
    /**
     * Set once by finish, so teardown, the marker file and the final broadcast happen only once,
     * and late images are ignored.
     */
    private boolean finished;

    /**
     * Returns the capture folder whose ready marker was modified last. It returns null when the
     * captures directory cannot be listed or when no folder has a marker; folders that are still
     * being filled lack the marker.
     */
    static File pending(Context context) {
        File[] all = new File(context.getCacheDir(), "captures").listFiles(item ->
                item.isDirectory() && new File(item, "ready").isFile());
        if (all == null) return null;
        return Arrays.stream(all).max(Comparator.comparingLong(item ->
                new File(item, "ready").lastModified())).orElse(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int id) {
        if (startIntent == null) return START_NOT_STICKY;
        // The notification's stop action is posted to the worker so teardown runs on the capture
        // thread; if no capture thread exists yet, the service just stops.
        if (STOP.equals(startIntent.getAction())) {
            if (worker != null) worker.post(() -> finish(null));
            else stopSelf();
            return START_NOT_STICKY;
        }
        // A second start while a capture is running is ignored, so only the first consent is used.
        if (worker != null) return START_NOT_STICKY;

        // API 33 and later use the typed getParcelableExtra; older versions use the untyped
        // overload.
        Intent consent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? startIntent.getParcelableExtra(CONSENT, Intent.class)
                : startIntent.getParcelableExtra(CONSENT);
        // Without the consent intent no projection can be obtained, so active is cleared and the
        // service stops.
        if (consent == null) {
            active = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // The service must be in the foreground with the media projection type before
            // startCapture asks for the projection. startCapture is posted only after the worker
            // thread has started, so it runs on that thread.
            startForeground(42, notification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            thread = new HandlerThread("Cicada capture");
            thread.start();
            worker = new Handler(thread.getLooper());
            worker.post(() -> startCapture(consent));
        } catch (RuntimeException error) {
            // If going to the foreground fails, the error is logged, the user message is set and a
            // broadcast is sent before the service stops.
            Log.w("CicadaCapture", "Foreground capture could not start", error);
            active = false;
            message = "无法启动屏幕共享，请重新授权后再试。";
            changed();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Builds the ongoing low-importance notification. Tapping it opens MainActivity on top of its
     * task, and its action sends STOP back to onStartCommand. Calling createNotificationChannel
     * again for an existing id does not add a second channel.
     */
    private Notification notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("capture",
                "滚动截图", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent finish = PendingIntent.getService(this, 2,
                new Intent(this, CaptureService.class).setAction(STOP),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "capture")
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("知了正在采集屏幕")
                .setContentText("手动滚动，返回知了查看长图")
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_menu_close_clear_cancel,
                        "结束采集", finish).build())
                .build();
    }

    /**
     * Records the screen size, obtains the projection from the consent, and starts mirroring into
     * an ImageReader; any failure ends the session through finish with a user message.
     */
    private void startCapture(Intent consent) {
        try {
            folder = Storage.newFolder(new File(getCacheDir(), "captures"));
            WindowManager windows = getSystemService(WindowManager.class);
            DisplayMetrics screen = getResources().getDisplayMetrics();
            density = screen.densityDpi;
            // On API 30 and later the maximum window bounds give the full display size; earlier
            // versions read the real display metrics, which include the system bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Rect bounds = windows.getMaximumWindowMetrics().getBounds();
                width = bounds.width();
                height = bounds.height();
            } else {
                DisplayMetrics physical = new DisplayMetrics();
                windows.getDefaultDisplay().getRealMetrics(physical);
                width = physical.widthPixels;
                height = physical.heightPixels;
            }

            projection = getSystemService(MediaProjectionManager.class)
                    .getMediaProjection(Activity.RESULT_OK, consent);
            if (projection == null) throw new IOException("系统没有返回屏幕共享权限。");
            // Callbacks run on the worker handler and are registered before the virtual display is
            // created, as recent Android versions require. A projection stopped from outside ends
            // the session, and a content resize is passed to resize.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    finish(null);
                }

                @Override
                public void onCapturedContentResize(int nextWidth, int nextHeight) {
                    resize(nextWidth, nextHeight);
                }
            }, worker);
            reader = newReader(width, height);
            display = projection.createVirtualDisplay("Cicada scroll capture",
                    width, height, density,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    reader.getSurface(), null, worker);
            if (display == null) throw new IOException("系统无法创建录屏画面。");
            // Schedules the three-minute cap; finish cancels it by clearing the handler's queue.
            worker.postDelayed(() -> finish("已达到 3 分钟采集上限。"), LIMIT_MS);
            changed();
        } catch (IOException | RuntimeException error) {
            Log.w("CicadaCapture", "Projection start failed", error);
            finish("屏幕共享启动失败，请重新授权。");
        }
    }

    /**
     * Creates an RGBA reader that buffers up to 3 images and delivers them to read on the worker
     * thread; read ignores images from any reader that is no longer current.
     */
    private ImageReader newReader(int nextWidth, int nextHeight) {
        ImageReader next = ImageReader.newInstance(nextWidth, nextHeight,
                PixelFormat.RGBA_8888, 3);
        next.setOnImageAvailableListener(this::read, worker);
        return next;
    }

    /**
     * Before any frame is saved, the mirror is switched to a reader of the new size; after that
     * the session ends, so every saved frame keeps one size. For example, with frameCount 0 a
     * change from 1080×2400 to 2400×1080 swaps readers, while with frameCount 3 finish is called
     * instead.
     */
    private void resize(int nextWidth, int nextHeight) {
        if (finished || display == null || nextWidth < 1 || nextHeight < 1
                || (nextWidth == width && nextHeight == height)) return;
        if (frameCount > 0) {
            finish("采集区域尺寸改变，已保留之前的画面。");
            return;
        }
        try {
            // The new reader is created first and closed if the display rejects the size or
            // surface, so the old reader stays current until the swap succeeds; the rethrown error
            // then ends the session.
            ImageReader next = newReader(nextWidth, nextHeight);
            try {
                display.resize(nextWidth, nextHeight, density);
                display.setSurface(next.getSurface());
            } catch (RuntimeException error) {
                next.close();
                throw error;
            }
            reader.close();
            reader = next;
            width = nextWidth;
            height = nextHeight;
            // Clearing previous makes the next sample count as steady, because no earlier frame of
            // the new size exists to compare against.
            previous = null;
        } catch (RuntimeException error) {
            finish("屏幕尺寸改变，采集已结束。");
        }
    }

    /**
     * Turns the latest image into a bitmap, samples it, and writes it as the next numbered PNG
     * when it passes the interval and difference checks.
     */
    private void read(ImageReader source) {
        if (finished || reader != source) return;
        // acquireLatestImage discards older queued images, and try-with-resources closes the image
        // on every return so the reader's three buffers are freed.
        try (Image image = source.acquireLatestImage()) {
            long now = SystemClock.elapsedRealtime();
            // Frames are dropped while appVisible is set and whenever less than 240 ms have passed
            // since the last sample.
            if (image == null || appVisible || now - lastSample < MIN_INTERVAL_MS) return;
            lastSample = now;

            Image.Plane plane = image.getPlanes()[0];
            // The row stride can exceed width × 4 bytes, so the bitmap is made as wide as the
            // padded row. For example, width 1080 with rowStride 4352 and pixelStride 4 gives a
            // 1088-pixel-wide bitmap, which is later cropped to 1080.
            Bitmap padded = Bitmap.createBitmap(
                    plane.getRowStride() / plane.getPixelStride(), image.getHeight(),
                    Bitmap.Config.ARGB_8888);
            try {
                ByteBuffer pixels = plane.getBuffer();
                // copyPixelsFromBuffer throws when the buffer is shorter than the bitmap, which
                // happens when the last row has no padding. The data is therefore copied into a
                // zero-filled buffer of full size, with its position reset to 0.
                if (pixels.remaining() < padded.getByteCount()) {
                    ByteBuffer copy = ByteBuffer.allocate(padded.getByteCount());
                    copy.put(pixels);
                    copy.position(0);
                    pixels = copy;
                }
                padded.copyPixelsFromBuffer(pixels);
                Bitmap current = Bitmap.createBitmap(padded, 0, 0,
                        image.getWidth(), image.getHeight());
                try {
                    Stitch.Luma sample = Stitch.Luma.from(current, 70, 120);
                    // With no previous sample, the frame is treated as steady.
                    boolean steady = previous == null
                            || sample.difference(previous) <= MOTION;
                    previous = sample;
                    // 与上次保存的画面几乎相同则跳过；画面仍在移动时限制保存频率。
                    if (sample.difference(saved) < CONTENT
                            || (!steady && now - lastSaved < FORCED_INTERVAL_MS)) return;
                    // Example: a frame that differs by 3.0 from the previous sample counts as
                    // moving; if the last save was 500 ms ago it is skipped. At 700 ms it is
                    // written, provided it differs from the saved sample by at least 1.25.
                    File output = new File(folder,
                            String.format(Locale.ROOT, "%04d.png", frameCount));
                    Storage.writeBitmap(current, output, true);
                    saved = sample;
                    lastSaved = now;
                    // frameCount names the next file, so names run from 0000.png to 0149.png
                    // before the 150-frame cap ends the session; saved and lastSaved advance only
                    // after the write returns.
                    frameCount++;
                    if (frameCount >= 150) finish("已达到单次采集帧数上限。");
                } finally {
                    // The crop is recycled only when it is a separate bitmap from padded, which
                    // the outer finally recycles, so no bitmap is recycled twice.
                    if (current != padded) current.recycle();
                }
            } finally {
                padded.recycle();
            }
        } catch (IOException | RuntimeException error) {
            // Any decode or save error ends the session, and finish keeps the frames already
            // written.
            Log.w("CicadaCapture", "Frame could not be saved", error);
            finish("采集提前结束，已保留可用画面。");
        }
    }

    /**
     * Idempotent teardown on the worker thread. It clears all posted work, including the time
     * limit, and releases the display, reader and projection. It then marks the folder ready, or
     * deletes it when no frame was saved, and broadcasts the result. A null reason leaves message
     * null when frames exist; with no frames a default message is used.
     */
    private void finish(String reason) {
        if (finished) return;
        finished = true;
        worker.removeCallbacksAndMessages(null);
        if (display != null) display.release();
        if (reader != null) reader.close();
        // Stopping the projection triggers onStop, whose call to finish returns at once because
        // finished is already set.
        if (projection != null) projection.stop();
        message = reason;
        if (frameCount > 0 && folder != null) {
            try {
                // The ready marker is what pending looks for; createNewFile returning false
                // because the file already exists is handled as a failure and replaces the
                // message.
                if (!new File(folder, "ready").createNewFile()) throw new IOException("ready");
            } catch (IOException error) {
                message = "无法完成本次采集文件。";
            }
        } else {
            Storage.deleteTree(folder);
            if (message == null) message = "这次没有采集到画面。请切换到目标应用后再滚动。";
        }
        active = false;
        changed();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * The broadcast is limited to this package and to receivers that hold PERMISSION.
     */
    private void changed() {
        sendBroadcast(new Intent(CHANGED).setPackage(getPackageName()), PERMISSION);
    }

    /**
     * If a capture thread exists, finish runs on it unless it has already run, and the looper then
     * quits with quitSafely, which lets messages that are already due run first.
     */
    @Override
    public void onDestroy() {
        if (thread != null) {
            worker.post(() -> {
                if (!finished) finish("屏幕共享已结束。");
                thread.quitSafely();
            });
        }
        super.onDestroy();
    }
}
