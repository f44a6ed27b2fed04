/*
 * Stand-in for the screen projection, a device that this machine lacks: Robolectric shadows of
 * MediaProjectionManager, MediaProjection and ImageReader. getMediaProjection gives a projection
 * whose virtual display mirrors a "screen" into the ImageReader behind the display's surface;
 * show puts a picture on that screen, and the reader hands it out as an RGBA_8888 image, rows
 * padded to 64 pixels as graphics buffers are, through its listener and acquireLatestImage.
 */
package com.elnobex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

public final class ProjectionStandIn {
    /**
     * Maps each reader's surface to its shadow so createVirtualDisplay can tell which reader a
     * display mirrors into. Weak keys let an entry drop once its surface is no longer held, and
     * the synchronized wrapper guards concurrent puts and gets.
     */
    private static final Map<Surface, Reader> SURFACES = Collections.synchronizedMap(new WeakHashMap<>());
    /** The reader that the live virtual display mirrors into, or null. */
    private static volatile Reader screen;

    private ProjectionStandIn() {}

    /**
     * Shows page on the screen from its top left corner, white where it does not reach, and
     * returns once the reader's listener has run.
     */
    static void show(Bitmap page) {
        // screen is read once, so a stop or close that clears it meanwhile cannot change the
        // reader partway through a frame.
        Reader reader = screen;
        if (reader == null) throw new IllegalStateException("no screen is mirrored");
        // The white fill stays wherever the page does not reach. A 300×400 page on a 600×800
        // screen fills only the top-left 300×400.
        int[] pixels = new int[reader.width * reader.height];
        Arrays.fill(pixels, Color.WHITE);
        page.getPixels(pixels, 0, reader.width, 0, 0, Math.min(page.getWidth(), reader.width),
                Math.min(page.getHeight(), reader.height));
        // Row length is the width rounded up to a multiple of 64 pixels, at 4 bytes each. A width
        // of 600 gives 640 × 4 = 2560 bytes.
        int stride = (reader.width + 63) / 64 * 64 * 4;
        // The last row carries no padding. For 600×800 this is 2560 × 799 + 2400 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(stride * (reader.height - 1) + reader.width * 4);
        for (int y = 0; y < reader.height; y++) {
            // Each row starts at y × stride, so the padding bytes stay zero.
            buffer.position(y * stride);
            for (int x = 0; x < reader.width; x++) {
                int color = pixels[y * reader.width + x];
                // The bytes go in R, G, B, A order, matching RGBA_8888.
                buffer.put((byte) Color.red(color)).put((byte) Color.green(color))
                        .put((byte) Color.blue(color)).put((byte) Color.alpha(color));
            }
        }
        // rewind lets the reader consume the buffer from its first byte.
        buffer.rewind();
        // A frame not yet acquired is replaced, since only the newest is handed out.
        reader.latest = new Frame(reader.width, reader.height, stride, buffer);
        // The listener runs on its own handler, and idling that looper makes show return only
        // after it has run. A listener must already be set.
        reader.handler.post(() -> reader.listener.onImageAvailable(reader.real));
        shadowOf(reader.handler.getLooper()).idle();
    }

    @Implements(MediaProjectionManager.class)
    public static class Manager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // Only a granted consent with result data yields a projection. Anything else gets
            // null, as a refusal does.
            return resultCode == Activity.RESULT_OK && resultData != null
                    ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        /**
         * The callback and handler are kept so stop can notify the callback on its handler.
         */
        private MediaProjection.Callback callback;
        private Handler handler;

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi,
                int flags, Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // The size arguments are ignored, and the screen takes its size from the reader behind
            // the surface. A surface not made by Reader.newInstance leaves screen null.
            screen = SURFACES.get(surface);
            return Shadow.newInstanceOf(VirtualDisplay.class);
        }

        /** Ends the mirror and tells the registered callback, as the system does. */
        @Implementation
        protected void stop() {
            // Clearing screen first makes any later show fail rather than deliver a frame.
            screen = null;
            if (callback != null) handler.post(callback::onStop);
        }
    }

    @Implements(ImageReader.class)
    public static class Reader {
        /**
         * real is the ImageReader this shadow belongs to, and the listener receives it.
         */
        @RealObject private ImageReader real;
        private int width;
        private int height;
        private Surface surface;
        private ImageReader.OnImageAvailableListener listener;
        private Handler handler;
        private Image latest;

        @Implementation
        protected static ImageReader newInstance(int width, int height, int format, int maxImages) {
            // format and maxImages are ignored, and every image comes out as RGBA_8888.
            ImageReader reader = Shadow.newInstanceOf(ImageReader.class);
            Reader shadow = Shadow.extract(reader);
            shadow.width = width;
            shadow.height = height;
            shadow.surface = new Surface();
            // Registering the new surface lets a later createVirtualDisplay find this reader.
            SURFACES.put(shadow.surface, shadow);
            return reader;
        }

        @Implementation
        protected Surface getSurface() {
            return surface;
        }

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }

        @Implementation
        protected Image acquireLatestImage() {
            // A frame is handed out once. Calls after that return null until the next show.
            Image image = latest;
            latest = null;
            return image;
        }

        @Implementation
        protected void close() {
            // Closing a reader other than the mirrored one leaves the screen untouched.
            if (screen == this) screen = null;
        }
    }

    /**
     * A single-plane image with 4 bytes per pixel and padded rows. Its timestamp is zero and its
     * close does nothing.
     */
    private static final class Frame extends Image {
        private final int width;
        private final int height;
        private final Plane plane;

        Frame(int width, int height, int stride, ByteBuffer buffer) {
            this.width = width;
            this.height = height;
            plane = new Plane() {
                @Override public int getRowStride() { return stride; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }

        @Override public int getFormat() { return android.graphics.PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        /**
         * Each call returns a new array holding the same plane.
         */
        @Override public Plane[] getPlanes() { return new Plane[] {plane}; }
        @Override public void close() {}
    }
}
