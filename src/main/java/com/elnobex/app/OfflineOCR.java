/*
 * Recognises Chinese text on-device in images that may be very tall, by cutting each image into
 * overlapping full-width horizontal bands, reading each band with ML Kit and merging the lines
 * into one text plus table rows. draft renders its bands from a Stitch.Plan, while saved decodes
 * bands from image files page by page, and both go through read. read drops lines that were seen
 * again in the overlap with the previous band, collects horizontal rules through ScreenshotTable
 * and passes everything to readingOrder, which rebuilds rows. Cancellation is polled before each
 * band and throws CancellationException, whereas a failed band only raises the failure count.
 */
package com.elnobex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class OfflineOCR {
    /**
     * Band sizing: TARGET_BAND caps the band height, MAX_BAND_PIXELS caps width times height, and
     * MIN_BAND is a floor that wins even when it exceeds the pixel cap.
     */
    private static final int TARGET_BAND = 1800;
    private static final int MAX_BAND_PIXELS = 6_000_000;
    private static final int MIN_BAND = 256;
    private static final int OVERLAP = 240;
    /**
     * Both overlap ratios are fractions of the smaller of the two boxes being compared, not of
     * their union.
     */
    private static final double DUPLICATE_HORIZONTAL_OVERLAP = 0.65;
    private static final double DUPLICATE_VERTICAL_OVERLAP = 0.60;
    private static final double SAME_ROW_HEIGHT_RATIO = 0.45;

    /**
     * failed counts bands that could not be read, plus whole pages in saved; text joins the rows
     * with newlines.
     */
    record Result(String text, int failed, List<List<String>> table) {
    }

    /**
     * Band tops from read are relative to the plan's bounds, so they are shifted by bounds.top
     * before the full-width strip is rendered. The recognizer is closed when try-with-resources
     * ends.
     */
    static Result draft(Stitch.Plan plan, BooleanSupplier cancelled, Consumer<String> progress) {
        Rect bounds = plan.bounds();
        try (var recognizer = engine()) {
            return read(
                    recognizer,
                    bounds.width(),
                    bounds.height(),
                    cancelled,
                    progress,
                    (top, height) -> Stitch.render(
                            plan,
                            new Rect(
                                    bounds.left,
                                    bounds.top + top,
                                    bounds.right,
                                    bounds.top + top + height
                            ),
                            1d,
                            false
                    )
            );
        }
    }

    /**
     * Each file is one page, and the pages' results are concatenated in list order. A page whose
     * decoder cannot be created, or that throws IOException or IllegalArgumentException, counts as
     * one failure and the loop moves on to the next file.
     */
    static Result saved(
            List<File> files,
            BooleanSupplier cancelled,
            Consumer<String> progress
    ) {
        StringBuilder text = new StringBuilder();
        var table = new ArrayList<List<String>>();
        int failed = 0;
        try (TextRecognizer recognizer = engine()) {
            for (int page = 0; page < files.size(); page++) {
                int pageNumber = page + 1;
                check(cancelled);
                BitmapRegionDecoder decoder = null;
                try {
                    decoder = BitmapRegionDecoder.newInstance(files.get(page).getPath(), false);
                    if (decoder == null) {
                        throw new IOException();
                    }
                    // The decoder is copied to a local that is never reassigned so the band lambda
                    // can capture it.
                    BitmapRegionDecoder image = decoder;
                    Result result = read(
                            recognizer,
                            image.getWidth(),
                            image.getHeight(),
                            cancelled,
                            message -> progress.accept(
                                    "第 " + pageNumber + "/" + files.size() + " 张 · " + message
                            ),
                            (top, height) -> image.decodeRegion(
                                    new Rect(0, top, image.getWidth(), top + height),
                                    new BitmapFactory.Options()
                            )
                    );
                    // Pages with no text add no blank line.
                    if (!result.text().isEmpty()) {
                        if (text.length() > 0) {
                            text.append('\n');
                        }
                        text.append(result.text());
                    }
                    failed += result.failed();
                    table.addAll(result.table());
                } catch (IOException | IllegalArgumentException error) {
                    failed++;
                } finally {
                    // Recycling in finally frees the decoder even when a CancellationException
                    // escapes.
                    if (decoder != null) {
                        decoder.recycle();
                    }
                }
            }
        }
        return new Result(text.toString(), failed, table);
    }

    private static TextRecognizer engine() {
        return TextRecognition.getClient(
                new ChineseTextRecognizerOptions.Builder().build()
        );
    }

    private static Result read(
            TextRecognizer recognizer,
            int width,
            int height,
            BooleanSupplier cancelled,
            Consumer<String> progress,
            Band source
    ) {
        // Worked example: width 1080 gives a band of min(1800, max(256, 5555)) = 1800, an overlap
        // of 240 and a step of 1560. For a height of 5000, total is (5000-1800+1559)/1560 + 1 = 4,
        // with tops at 0, 1560, 3120 and 4680.
        int band = bandHeight(width);
        int overlap = Math.min(OVERLAP, band / 4);
        int step = band - overlap;
        // This is a ceiling division. Math.max keeps total at 1 when the image is shorter than one
        // band, because the numerator can then be negative.
        int total = Math.max(0, (height - band + step - 1) / step) + 1;
        var selected = new ArrayList<Line>();
        var rules = new HashSet<Integer>();
        int failed = 0;

        // selected indexes from previousStart up to previousEnd hold the lines from the last band
        // that was read, and only those are checked for repeats. A failed band does not advance
        // previousStart.
        int previousStart = 0;
        for (int index = 0; index < total; index++) {
            check(cancelled);
            progress.accept("正在提取文字… " + (index + 1) + "/" + total);
            int top = index * step;
            Bitmap bitmap = null;
            try {
                // The last band is cut short to end at the image's bottom edge.
                bitmap = source.read(top, Math.min(band, height - top));
                if (bitmap == null) {
                    throw new IOException();
                }
                // Tasks.await blocks the calling thread until recognition of this band finishes.
                Text text = Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0)));
                // Rules are reported in absolute image coordinates because the band's top is
                // passed along.
                ScreenshotTable.findHorizontalRules(bitmap, top, rules);
                int previousEnd = selected.size();

                for (Text.TextBlock block : text.getTextBlocks()) {
                    for (Text.Line line : block.getLines()) {
                        if (line.getBoundingBox() == null || line.getText().trim().isEmpty()) {
                            continue;
                        }
                        Rect lineBox = new Rect(line.getBoundingBox());
                        // Distance from the line to the nearer top or bottom edge of the band,
                        // measured before shifting. A larger margin means the line is less likely
                        // to be clipped by the band edge.
                        int edgeMargin = Math.min(lineBox.top, bitmap.getHeight() - lineBox.bottom);
                        lineBox.offset(0, top);
                        String value = line.getText().trim();
                        // The comparison key ignores width variants, whitespace and case, so two
                        // reads of the same line can match.
                        String key = Normalizer.normalize(value, Normalizer.Form.NFKC)
                                .replaceAll("\\s+", "")
                                .toLowerCase(Locale.ROOT);
                        List<ScreenshotTable.Fragment> fragments = new ArrayList<>();
                        for (Text.Element element : line.getElements()) {
                            if (element.getBoundingBox() == null || element.getText().trim().isEmpty()) {
                                continue;
                            }
                            Rect box = new Rect(element.getBoundingBox());
                            box.offset(0, top);
                            fragments.add(new ScreenshotTable.Fragment(element.getText().trim(), box));
                        }
                        List<ScreenshotTable.Fragment> cells = ScreenshotTable.cells(
                                fragments,
                                0.85
                        );
                        // When the line does not split into at least two cells, the whole line
                        // becomes a single fragment.
                        if (cells.size() < 2) {
                            cells = List.of(new ScreenshotTable.Fragment(value, lineBox));
                        }
                        Line current = new Line(value, key, lineBox, edgeMargin, cells);

                        // Lines in the overlap may repeat lines read in the previous band.
                        int existingIndex = -1;
                        // Only a line that starts inside the overlap at the top of this band can
                        // repeat one from the band above. In the first band the index range is
                        // empty.
                        if (lineBox.top < top + overlap) {
                            for (int earlier = previousStart; earlier < previousEnd; earlier++) {
                                if (duplicate(selected.get(earlier), current)) {
                                    existingIndex = earlier;
                                    break;
                                }
                            }
                        }
                        if (existingIndex == -1) {
                            selected.add(current);
                        } else {
                            Line existing = selected.get(existingIndex);
                            // Of two copies, the one farther from a band edge is kept. On a tie
                            // the longer key wins.
                            boolean replace = edgeMargin > existing.edgeMargin()
                                    || edgeMargin == existing.edgeMargin()
                                    && key.length() > existing.key().length();
                            if (replace) {
                                selected.set(existingIndex, current);
                            }
                        }
                    }
                }
                previousStart = previousEnd;
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                bitmap = null;
                throw new CancellationException();
            } catch (Exception error) {
                Log.w("Cicada", "OCR band " + (index + 1), error);
                failed++;
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        check(cancelled);
        return readingOrder(selected, failed, rules);
    }

    /**
     * Example: width 4000 gives 6,000,000/4000 = 1500, and width 30000 gives 200, which is raised
     * to 256.
     */
    private static int bandHeight(int width) {
        int byMemory = Math.max(
                MIN_BAND,
                MAX_BAND_PIXELS / width
        );
        return Math.min(TARGET_BAND, byMemory);
    }

    /**
     * The boxes must share at least 65% of the narrower width and 60% of the shorter height. The
     * keys must then be equal, or one must contain the other when the shorter has at least 4
     * characters, or they may differ by one edit when the shorter has at least 6.
     */
    private static boolean duplicate(Line first, Line second) {
        Rect shared = new Rect(first.box());
        if (!shared.intersect(second.box())) {
            return false;
        }
        if (shared.width() < Math.min(first.box().width(), second.box().width())
                * DUPLICATE_HORIZONTAL_OVERLAP
                || shared.height() < Math.min(first.box().height(), second.box().height())
                * DUPLICATE_VERTICAL_OVERLAP) {
            return false;
        }
        int shorter = Math.min(first.key().length(), second.key().length());
        return first.key().equals(second.key())
                || shorter >= 4
                && (first.key().contains(second.key()) || second.key().contains(first.key()))
                || shorter >= 6
                && differsByOneEdit(first.key(), second.key());
    }

    /**
     * Counts the common prefix and then the common suffix, keeping the suffix within the rest of
     * the shorter string so the two never overlap. At most one character of the longer string may
     * be left over. Example: "abcdef" and "abxdef" give prefix 2 and suffix 3, so 6-2-3 = 1 and
     * the result is true.
     */
    private static boolean differsByOneEdit(String first, String second) {
        if (Math.abs(first.length() - second.length()) > 1) {
            return false;
        }
        int shorter = Math.min(first.length(), second.length());
        int prefix = 0;
        while (prefix < shorter && first.charAt(prefix) == second.charAt(prefix)) {
            prefix++;
        }
        int suffix = 0;
        while (suffix < shorter - prefix
                && first.charAt(first.length() - 1 - suffix)
                == second.charAt(second.length() - 1 - suffix)) {
            suffix++;
        }
        return Math.max(first.length(), second.length()) - prefix - suffix <= 1;
    }

    private static Result readingOrder(List<Line> lines, int failed, Set<Integer> rules) {
        // Lines are grouped top to bottom by centre. A line joins the current row when its centre
        // lies within 45% of the smaller height of itself and the row's first line. Example:
        // heights 40 and 30 allow a difference of 13.5 pixels.
        lines.sort(Comparator.comparingInt(line -> line.box().centerY()));
        var text = new StringBuilder();
        var row = new ArrayList<Line>();
        var layout = new ArrayList<List<ScreenshotTable.Fragment>>();
        for (Line line : lines) {
            if (!row.isEmpty()) {
                Rect first = row.get(0).box();
                double height = Math.min(first.height(), line.box().height());
                if (Math.abs(first.centerY() - line.box().centerY()) > height * SAME_ROW_HEIGHT_RATIO) {
                    appendRow(text, row, layout);
                    row.clear();
                }
            }
            row.add(line);
        }
        // Flushes the final row. appendRow ignores it when no lines were found.
        appendRow(text, row, layout);
        return new Result(
                text.toString(),
                failed,
                ScreenshotTable.rows(layout, rules)
        );
    }

    private static void appendRow(
            StringBuilder text,
            List<Line> row,
            List<List<ScreenshotTable.Fragment>> layout
    ) {
        if (row.isEmpty()) {
            return;
        }
        // Within a row, lines are joined left to right with single spaces, and their fragments are
        // gathered in the same order for table layout.
        row.sort(Comparator.comparingInt(line -> line.box().left));
        if (text.length() > 0) {
            text.append('\n');
        }
        var fragments = new ArrayList<ScreenshotTable.Fragment>();
        for (int index = 0; index < row.size(); index++) {
            if (index > 0) {
                text.append(' ');
            }
            text.append(row.get(index).text());
            fragments.addAll(row.get(index).fragments());
        }
        layout.add(fragments);
    }

    private static void check(BooleanSupplier cancelled) {
        if (cancelled.getAsBoolean()) {
            throw new CancellationException();
        }
    }

    /**
     * Supplies a full-width strip of the image, starting at top, with the given height. read
     * treats a null result as a failed band.
     */
    private interface Band {
        Bitmap read(int top, int height) throws IOException;
    }

    /**
     * key is the normalised form used only for matching, and fragments are the table cells taken
     * from the line.
     */
    private record Line(
            String text,
            String key,
            Rect box,
            int edgeMargin,
            List<ScreenshotTable.Fragment> fragments
    ) {
    }
}
