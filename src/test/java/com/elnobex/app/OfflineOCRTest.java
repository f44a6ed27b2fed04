/*
 * Builds screenshots with Pages, runs OfflineOCR on a worker thread and checks the text, table and
 * failure count it returns. One test stitches two overlapping slices into a plan and reads it as a
 * draft; the other reads a list of files in which one is not an image.
 */
package com.elnobex.app;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OfflineOCRTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Thirty-seven numbered lines with a rule at line 27, then a small table ruled between its rows. */
    static List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 37; i++) lines.add(i == 27 ? "-" : "第" + i + "行 知了长图 Line " + i);
        lines.addAll(List.of("-", "Item        Qty        Price", "-", "Pear        20        1.80", "-",
                "Apple        15        2.25", "-"));
        return lines;
    }

    @Test public void draftReadsTheStitchedPlanOnceInOrderWithItsTable() throws Exception {
        List<String> lines = lines();
        // At 60 pixels per line the page is 2700 rows tall; the slices [0, 1500) and [1000, 2700)
        // share 500 rows, so 1500 + 1700 - 500 gives the 2700 asserted next.
        Stitch.Plan plan = Stitch.prepare(List.of(
                Stitch.Frame.read(Pages.slice(lines, 0, 1500, folder.newFile("0.png"))),
                Stitch.Frame.read(Pages.slice(lines, 1000, 2700, folder.newFile("1.png")))));
        assertEquals(2700, plan.height());
        OfflineOCR.Result result = offMain(() -> OfflineOCR.draft(plan, () -> false, progress -> {}));
        String text = result.text();
        assertTrue(text, text.contains("知了长图"));
        assertTrue(text, text.indexOf("Line 5") >= 0 && text.indexOf("Line 5") < text.indexOf("Line 35"));
        assertEquals(text, text.indexOf("Line 22"), text.lastIndexOf("Line 22"));
        assertTrue(result.table().toString(), result.table().contains(List.of("Pear", "20", "1.80")));
        assertEquals(0, result.failed());
    }

    @Test public void savedCountsAnUnreadableFileAndReadsTheRest() throws Exception {
        File broken = folder.newFile("broken.png");
        Files.writeString(broken.toPath(), "not an image");
        File page = Pages.slice(lines(), 0, 600, folder.newFile("page.png"));
        OfflineOCR.Result result = offMain(() -> OfflineOCR.saved(List.of(broken, page), () -> false, progress -> {}));
        assertEquals(1, result.failed());
        assertTrue(result.text(), result.text().contains("Line 3"));
    }

    /** Tasks.await refuses the main thread, so the reads run on a worker as in the app. */
    static OfflineOCR.Result offMain(Callable<OfflineOCR.Result> read) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // get blocks until the read ends and wraps anything it throws in ExecutionException;
            // shutdown in finally lets the worker thread end even then.
            return worker.submit(read).get();
        } finally {
            worker.shutdown();
        }
    }
}
