/*
 * Finds tables in recognised screenshot text: horizontal rules found in the pixels, a line's
 * elements joined into cells where wide gaps part them, and rows whose cells line up in columns
 * gathered into table rows.
 */
package com.elnobex.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

final class ScreenshotTable {
    /**
     * A rule row differs from the rows RULE_REACH above and below it by more than RULE_CONTRAST in
     * brightness along one unbroken run of at least RULE_WIDTH of the band's width, so lines up to
     * about four pixels thick count and the edges of filled areas and text do not.
     */
    private static final int RULE_REACH = 3;
    private static final int RULE_CONTRAST = 24;
    private static final double RULE_WIDTH = 0.6;

    private ScreenshotTable() {}

    /**
     * text is the recognised text and box its bounds in whole-image coordinates.
     */
    record Fragment(String text, Rect box) {
    }

    /**
     * Adds top plus the middle row of each run of rule rows to rules.
     */
    static void findHorizontalRules(Bitmap band, int top, Set<Integer> rules) {
        int width = band.getWidth();
        int height = band.getHeight();
        int[] above = new int[width];
        int[] row = new int[width];
        int[] below = new int[width];
        int first = -1;
        for (int y = RULE_REACH; y <= height - RULE_REACH; y++) {
            boolean rule = false;
            if (y < height - RULE_REACH) {
                band.getPixels(above, 0, width, 0, y - RULE_REACH, width, 1);
                band.getPixels(row, 0, width, 0, y, width, 1);
                band.getPixels(below, 0, width, 0, y + RULE_REACH, width, 1);
                int run = 0;
                int longest = 0;
                for (int x = 0; x < width; x++) {
                    int value = luma(row[x]);
                    run = Math.abs(value - luma(above[x])) > RULE_CONTRAST
                            && Math.abs(value - luma(below[x])) > RULE_CONTRAST ? run + 1 : 0;
                    longest = Math.max(longest, run);
                }
                rule = longest >= width * RULE_WIDTH;
            }
            if (rule && first < 0) {
                first = y;
            } else if (!rule && first >= 0) {
                rules.add(top + (first + y - 1) / 2);
                first = -1;
            }
        }
    }

    private static int luma(int color) {
        return (Color.red(color) * 77 + Color.green(color) * 150 + Color.blue(color) * 29) >> 8;
    }

    /**
     * The line's text height is the height of all the fragments' union; an empty line gives no
     * cell.
     */
    static List<Fragment> cells(List<Fragment> fragments, double gap) {
        List<Fragment> sorted = new ArrayList<>(fragments);
        sorted.sort(Comparator.comparingInt(fragment -> fragment.box().left));
        Rect line = new Rect();
        for (Fragment fragment : sorted) line.union(fragment.box());
        List<Fragment> cells = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        Rect box = null;
        for (Fragment fragment : sorted) {
            if (box != null && fragment.box().left - box.right > gap * line.height()) {
                cells.add(new Fragment(text.toString(), box));
                box = null;
            }
            if (box == null) {
                text.setLength(0);
                box = new Rect(fragment.box());
            } else {
                box.union(fragment.box());
            }
            join(text, fragment.text());
        }
        if (box != null) cells.add(new Fragment(text.toString(), box));
        return cells;
    }

    /**
     * Words of Latin script or digits are parted by a space; Chinese characters are not.
     */
    private static void join(StringBuilder text, String next) {
        if (text.length() > 0 && !next.isEmpty() && spaced(text.charAt(text.length() - 1))
                && spaced(next.charAt(0))) {
            text.append(' ');
        }
        text.append(next);
    }

    private static boolean spaced(char character) {
        return Character.UnicodeScript.of(character) != Character.UnicodeScript.HAN
                && Character.isLetterOrDigit(character);
    }

    /**
     * A table starts at a row of two or more cells; each following row must have as many cells,
     * each overlapping its column, with no rule between it and the row above. Only tables of two
     * or more rows are kept.
     */
    static List<List<String>> rows(List<List<Fragment>> layout, Set<Integer> rules) {
        List<List<String>> result = new ArrayList<>();
        List<List<Fragment>> table = new ArrayList<>();
        List<Rect> columns = new ArrayList<>();
        for (List<Fragment> row : layout) {
            List<Fragment> cells = new ArrayList<>(row);
            cells.sort(Comparator.comparingInt(fragment -> fragment.box().left));
            if (!table.isEmpty() && !(fits(cells, columns)
                    && !ruled(table.get(table.size() - 1), cells, rules))) {
                keep(table, result);
                columns.clear();
            }
            if (cells.size() < 2) continue;
            if (table.isEmpty()) {
                for (Fragment cell : cells) columns.add(new Rect(cell.box()));
            } else {
                for (int index = 0; index < cells.size(); index++) {
                    columns.get(index).union(cells.get(index).box());
                }
            }
            table.add(cells);
        }
        keep(table, result);
        return result;
    }

    private static boolean fits(List<Fragment> cells, List<Rect> columns) {
        if (cells.size() != columns.size()) return false;
        for (int index = 0; index < cells.size(); index++) {
            Rect box = cells.get(index).box();
            Rect column = columns.get(index);
            if (box.right <= column.left || box.left >= column.right) return false;
        }
        return true;
    }

    private static boolean ruled(List<Fragment> upper, List<Fragment> lower, Set<Integer> rules) {
        int bottom = Integer.MIN_VALUE;
        int top = Integer.MAX_VALUE;
        for (Fragment cell : upper) bottom = Math.max(bottom, cell.box().centerY());
        for (Fragment cell : lower) top = Math.min(top, cell.box().centerY());
        for (int rule : rules) {
            if (rule > bottom && rule < top) return true;
        }
        return false;
    }

    private static void keep(List<List<Fragment>> table, List<List<String>> result) {
        if (table.size() >= 2) {
            for (List<Fragment> row : table) {
                List<String> texts = new ArrayList<>();
                for (Fragment cell : row) texts.add(cell.text());
                result.add(texts);
            }
        }
        table.clear();
    }
}
