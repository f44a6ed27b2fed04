/*
 * Checks three steps of ScreenshotTable on hand-made input: finding rules in a bitmap band,
 * merging word fragments into cells, and grouping lines of fragments into table rows, with and
 * without rules.
 */
package com.elnobex.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTableTest {
    static ScreenshotTable.Fragment at(String text, int left, int top, int right) {
        // Every fragment is 20 pixels tall, so only the left edge, right edge and top set the
        // layout.
        return new ScreenshotTable.Fragment(text, new Rect(left, top, right, top + 20));
    }

    static void fill(Bitmap band, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) for (int x = left; x < right; x++) band.setPixel(x, y, Color.BLACK);
    }

    @Test public void rulesAreLongThinLinesOnly() {
        Bitmap band = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        band.eraseColor(Color.WHITE);
        fill(band, 10, 20, 190, 22);   // a rule across the band
        fill(band, 10, 50, 80, 52);    // a short line
        fill(band, 10, 70, 190, 95);   // a filled area
        Set<Integer> rules = new HashSet<>();
        ScreenshotTable.findHorizontalRules(band, 1000, rules);
        // Only the 180-wide, 2-high line counts; the 70-wide line and the 25-high block do not.
        // The 1000 passed in is added to the row, and the two-row rule is reported once, at its
        // top row 20.
        assertEquals(Set.of(1020), rules);
    }

    @Test public void cellsSplitOnWideGapsAndJoinScripts() {
        List<ScreenshotTable.Fragment> cells = ScreenshotTable.cells(List.of(
                at("Price", 200, 0, 250), at("Unit", 10, 0, 50), at("长", 55, 0, 75), at("图", 75, 0, 95),
                at("Old", 100, 0, 130), at("Oak", 135, 0, 160)), 0.85);
        assertEquals(2, cells.size());
        // Sorted by left edge, the gaps up to Oak are 0 to 5 pixels and join, while the 40-pixel
        // gap before Price splits; Han characters join without a space, Latin words keep one.
        assertEquals("Unit长图Old Oak", cells.get(0).text());
        assertEquals(new Rect(10, 0, 160, 20), cells.get(0).box());
        assertEquals("Price", cells.get(1).text());
        assertTrue(ScreenshotTable.cells(List.of(), 0.85).isEmpty());
    }

    @Test public void rowsKeepAlignedTablesRuledOrNotAndEndAtMisfits() {
        List<ScreenshotTable.Fragment> plain = List.of(at("plain text line", 10, 0, 300));
        List<List<ScreenshotTable.Fragment>> layout = List.of(plain,
                List.of(at("Item", 10, 40, 60), at("Qty", 200, 40, 240)),
                List.of(at("Pear", 12, 80, 62), at("20", 205, 80, 225)),
                List.of(at("Fig", 10, 120, 50), at("3", 205, 120, 215)),
                List.of(at("Kiwi", 10, 160, 50), at("9", 300, 160, 310)),
                List.of(at("Lime", 10, 200, 50), at("4", 300, 200, 310)),
                plain);
        assertEquals(List.of(List.of("Item", "Qty"), List.of("Pear", "20"), List.of("Fig", "3"),
                List.of("Kiwi", "9"), List.of("Lime", "4")), ScreenshotTable.rows(layout, Set.of()));
        List<List<ScreenshotTable.Fragment>> ruled = List.of(layout.get(1), layout.get(2),
                List.of(at("red", 12, 105, 50)), List.of(at("Fig", 10, 140, 50), at("3", 205, 140, 215)));
        // With rules at 70 and 130, Pear at top 80 and red at top 105 share one ruled band, so red
        // joins Pear's cell.
        assertEquals(List.of(List.of("Item", "Qty"), List.of("Pear red", "20"), List.of("Fig", "3")),
                ScreenshotTable.rows(ruled, Set.of(30, 70, 130, 170)));
        // Without rules the lone "red" fragment ends the table after Pear, so Fig is never
        // reached.
        assertEquals(List.of(List.of("Item", "Qty"), List.of("Pear", "20")), ScreenshotTable.rows(ruled, Set.of()));
        assertTrue(ScreenshotTable.rows(List.of(plain, plain), Set.of()).isEmpty());
    }
}
