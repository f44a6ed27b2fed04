/*
 * Tests two CaptureService behaviours. First, a session that is started and then stopped without
 * any frames must leave its message set and no folder under the cache's captures directory.
 * Second, pending must return only a folder that holds a ready marker, and the test expects the
 * folder with the later marker. Each test builds its folders with Storage, so the same run also
 * checks Storage's folder creation, PNG writing and read-back through Stitch.Frame, and tree
 * deletion, including deletion of null.
 */
package com.elnobex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CaptureServiceTest {
    final Context context = RuntimeEnvironment.getApplication();
    final File captures = new File(context.getCacheDir(), "captures");

    @Test public void aSessionWithNoFramesLeavesNoFolder() throws Exception {
        // CaptureService keeps frameCount and active in statics, and these outlive a test, so both
        // are set before the session starts.
        CaptureService.frameCount = 0;
        CaptureService.active = true;
        // The CONSENT extra holds an empty Intent, which is enough to start a session. Start id 1
        // begins it, and the STOP command with id 2 then ends it before any frame arrives.
        ServiceController<CaptureService> service = Robolectric.buildService(CaptureService.class,
                new Intent().putExtra(CaptureService.CONSENT, new Intent())).create().startCommand(0, 1);
        service.get().onStartCommand(new Intent(CaptureService.STOP), 0, 2);
        // The session does not end at once, so this polls every 50 ms for up to 5 s until active
        // drops.
        for (int wait = 0; wait < 100 && CaptureService.active; wait++) Thread.sleep(50);
        service.destroy();
        assertFalse(CaptureService.active);
        assertNotNull(CaptureService.message);
        String[] left = captures.list();
        assertTrue(left == null || left.length == 0);
    }

    @Test public void pendingFindsTheNewestReadyFolderOfFrames() throws Exception {
        assertNull(CaptureService.pending(context));
        Bitmap frame = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        File older = Storage.newFolder(captures);
        Storage.writeBitmap(frame, new File(older, "0000.png"), true);
        assertTrue(new File(older, "ready").createNewFile());
        // The marker is backdated by 60 s so that the marker written later for newer is sure to
        // count as the more recent one.
        new File(older, "ready").setLastModified(System.currentTimeMillis() - 60_000);
        File newer = Storage.newFolder(captures);
        Storage.writeBitmap(frame, new File(newer, "0000.png"), true);
        Storage.writeBitmap(frame, new File(newer, "0001.png"), true);
        // This folder gets neither frames nor a marker, so pending must skip it.
        File unfinished = Storage.newFolder(captures);
        assertEquals(older, CaptureService.pending(context));
        assertTrue(new File(newer, "ready").createNewFile());
        assertEquals(newer, CaptureService.pending(context));
        assertArrayEquals(new String[] {"0000.png", "0001.png", "ready"},
                java.util.Arrays.stream(newer.list()).sorted().toArray());
        // The height read back must equal the 60-pixel frame, which shows the file was renamed
        // into place whole.
        assertEquals(60, Stitch.Frame.read(new File(newer, "0001.png")).height());
        Storage.deleteTree(unfinished);
        Storage.deleteTree(null);
        assertFalse(unfinished.exists());
    }
}
