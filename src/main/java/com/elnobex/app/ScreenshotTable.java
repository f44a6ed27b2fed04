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
     * A table starts at a line of two or more cells; each following line with as many cells, each
     * overlapping its column, is a row, whether or not a rule lies between it and the row above.
     * A line of fewer cells, each overlapping one column, is a cell's text wrapped onto another
     * line when it lies between the same two rules as its row: its cells join the row's cells of
     * their columns. Any other line ends the table. Only tables of two or more rows are kept.
     */
    static List<List<String>> rows(List<List<Fragment>> layout, Set<Integer> rules) {
        List<List<String>> result = new ArrayList<>();
        List<List<Fragment>> table = new ArrayList<>();
        List<Rect> columns = new ArrayList<>();
        int start = 0;
        for (int line = 0; line < layout.size(); line++) {
            List<Fragment> cells = sorted(layout.get(line));
            if (!table.isEmpty() && wrapped(layout, start, line, columns, rules)) {
                List<Fragment> row = table.get(table.size() - 1);
                for (Fragment cell : cells) {
                    int index = column(cell, columns);
                    StringBuilder text = new StringBuilder(row.get(index).text());
                    join(text, cell.text());
                    Rect box = new Rect(row.get(index).box());
                    box.union(cell.box());
                    row.set(index, new Fragment(text.toString(), box));
                    columns.get(index).union(box);
                }
                continue;
            }
            if (!table.isEmpty() && !fits(cells, columns)) {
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
            start = line;
            table.add(cells);
        }
        keep(table, result);
        return result;
    }

    private static List<Fragment> sorted(List<Fragment> line) {
        List<Fragment> cells = new ArrayList<>(line);
        cells.sort(Comparator.comparingInt(fragment -> fragment.box().left));
        return cells;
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

    /**
     * The row began at layout line start. A rule must lie above it, none between it and line, and
     * one below line before any line that is not itself part of a wrapped cell.
     */
    private static boolean wrapped(List<List<Fragment>> layout, int start, int line,
            List<Rect> columns, Set<Integer> rules) {
        if (!partial(layout.get(line), columns)
                || ruled(layout.get(line - 1), layout.get(line), rules)
                || !ruled(start == 0 ? List.of() : layout.get(start - 1), layout.get(start), rules)) {
            return false;
        }
        for (int next = line + 1; next < layout.size(); next++) {
            if (ruled(layout.get(next - 1), layout.get(next), rules)) return true;
            if (!partial(layout.get(next), columns)) return false;
        }
        return ruled(layout.get(layout.size() - 1), List.of(), rules);
    }

    private static boolean partial(List<Fragment> line, List<Rect> columns) {
        if (line.isEmpty() || line.size() >= columns.size()) return false;
        int last = -1;
        for (Fragment cell : sorted(line)) {
            int index = column(cell, columns);
            if (index <= last) return false;
            last = index;
        }
        return true;
    }

    /**
     * The one column that the cell overlaps, or -1 when it overlaps none or several.
     */
    private static int column(Fragment cell, List<Rect> columns) {
        int found = -1;
        for (int index = 0; index < columns.size(); index++) {
            Rect column = columns.get(index);
            if (cell.box().right > column.left && cell.box().left < column.right) {
                if (found >= 0) return -1;
                found = index;
            }
        }
        return found;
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
