/*
 * Turns a series of screenshots into one tall image and draws it with user annotations. prepare
 * reads each frame as a small grayscale thumbnail and flips the order if the content moved
 * downward. It then estimates how far each frame scrolled past the previous one, refines that
 * overlap at full resolution when widths allow, and records each frame as a Segment whose top rows
 * are skipped. Plan holds those segments together with a crop, text marks and mosaics, and one
 * undo stack shared by marks and mosaics. render and preview decode only the needed region of each
 * source file, then paint segments, mosaics and marks inside the requested bounds.
 */
package com.elnobex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Stitch {
    private Stitch() {}

    /**
     * A source image and its pixel size; read decodes only the header, so no pixel memory is
     * allocated, and it throws when either dimension is missing.
     */
    record Frame(File file, int width, int height) {
        static Frame read(File file) throws IOException {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (options.outWidth < 1 || options.outHeight < 1) {
                throw new IOException("有一张图片无法读取。");
            }
            return new Frame(file, options.outWidth, options.outHeight);
        }

        Bitmap bitmap() throws IOException {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap == null) {
                throw new IOException("有一张图片无法读取。");
            }
            return bitmap;
        }
    }

    /**
     * One frame's share of the stitched image, measured in plan units: height is the frame height
     * scaled to the plan width, and skip is the number of top rows hidden because they repeat the
     * previous segment. proposed keeps the skip given at construction while skip itself stays
     * editable. review is set when the overlap could not be matched.
     */
    static final class Segment {
        final Frame frame;
        final int height;
        int skip;
        final int proposed;
        boolean review;

        Segment(Frame frame, int height, int skip, boolean review) {
            this.frame = frame;
            this.height = height;
            this.skip = skip;
            proposed = skip;
            this.review = review;
        }

        /**
         * Rows this segment contributes; for example, height 2000 with skip 600 gives 1400.
         */
        int length() {
            return height - skip;
        }
    }

    /**
     * rect is in stitched-image coordinates, and block is the edge length of each mosaic square in
     * those units.
     */
    record Mosaic(RectF rect, int block) {
    }

    /**
     * Anchored to a frame rather than to the stitched image: x is a fraction of the plan width and
     * y a fraction of the frame's scaled height, so a mark follows its frame when skips change.
     */
    record Mark(Frame frame, float x, float y, String text, int color) {
    }

    /**
     * Grayscale thumbnail stored as one unsigned byte per pixel in row-major order.
     */
    record Luma(int width, int height, byte[] bytes) {
        static Luma from(Bitmap source, int width, int height) {
            // createScaledBitmap may hand back the source itself when the size already matches,
            // which is why the finally block recycles only a distinct copy.
            Bitmap resized = Bitmap.createScaledBitmap(source, width, height, true);
            try {
                int[] pixels = new int[width * height];
                resized.getPixels(pixels, 0, width, 0, 0, width, height);
                byte[] values = new byte[pixels.length];
                for (int i = 0; i < pixels.length; i++) {
                    int pixel = pixels[i];
                    // The weights 77, 150 and 29 add up to 256, so the shift by 8 keeps the result
                    // within 0 to 255; pure white gives 255*256 >> 8 = 255.
                    values[i] = (byte) ((Color.red(pixel) * 77 + Color.green(pixel) * 150
                            + Color.blue(pixel) * 29) >> 8);
                }
                return new Luma(width, height, values);
            } finally {
                if (resized != source) {
                    resized.recycle();
                }
            }
        }

        int value(int index) {
            // Masking undoes Java's signed byte, so a stored 0xC8 reads back as 200 rather than
            // -56.
            return bytes[index] & 255;
        }

        /**
         * Mean absolute per-pixel difference; null input or different dimensions report the
         * maximum, 255.
         */
        double difference(Luma other) {
            if (other == null || height != other.height || width != other.width) {
                return 255;
            }
            int total = 0;
            for (int i = 0; i < bytes.length; i++) {
                total += Math.abs(value(i) - other.value(i));
            }
            return total / (double) bytes.length;
        }
    }

    /**
     * width is the narrowest frame width, and all segment, mosaic and bounds coordinates use that
     * scale; crop holds fractions of width and total height and starts as the whole image.
     */
    static final class Plan {
        final int width;
        final List<Segment> segments;
        final List<Mark> marks = new ArrayList<>();
        final List<Mosaic> mosaics = new ArrayList<>();
        private final ArrayDeque<MarkEdit> markHistory = new ArrayDeque<>();
        final RectF crop = new RectF(0, 0, 1, 1);

        Plan(int width, List<Segment> segments) {
            this.width = width;
            this.segments = segments;
        }

        int height() {
            int total = 0;
            for (Segment segment : segments) {
                total += segment.length();
            }
            return total;
        }

        int reviews() {
            int count = 0;
            for (Segment segment : segments) {
                if (segment.review) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Converts the fractional crop to pixels and clamps it so left and top stay inside the
         * image and the result is at least 1 by 1; with width 1080 and crop.left equal to 1, left
         * becomes 1079 and right 1080.
         */
        Rect bounds() {
            int height = height();
            int left = Math.min(width - 1, Math.round(crop.left * width));
            int top = Math.min(height - 1, Math.round(crop.top * height));
            return new Rect(left, top, Math.max(left + 1, Math.round(crop.right * width)),
                    Math.max(top + 1, Math.round(crop.bottom * height)));
        }

        /**
         * Y coordinate where segment index begins, found by summing the lengths of the segments
         * before it; seam(0) is 0.
         */
        int seam(int index) {
            int y = 0;
            for (int i = 0; i < index; i++) {
                y += segments.get(i).length();
            }
            return y;
        }

        /**
         * Returns -1 without touching history when the point lies below every segment; otherwise
         * it records an edit with no previous mark, so undo removes the new mark.
         */
        int addMark(float relativeX, float relativeY, String text, int color) {
            Mark mark = markAt(relativeX, relativeY, text, color);
            if (mark == null) {
                return -1;
            }
            int index = marks.size();
            markHistory.push(new MarkEdit(index, null));
            marks.add(mark);
            return index;
        }

        /**
         * The mark is resolved again from the new point, so it can move to a different frame; a
         * no-op move or a point off the image leaves history unchanged.
         */
        void moveMark(int index, float relativeX, float relativeY) {
            Mark previous = marks.get(index);
            Mark moved = markAt(relativeX, relativeY, previous.text, previous.color);
            if (moved == null || previous.equals(moved)) {
                return;
            }
            markHistory.push(new MarkEdit(index, previous));
            marks.set(index, moved);
        }

        void recolorMark(int index, int color) {
            Mark previous = marks.get(index);
            if (previous.color == color) {
                return;
            }
            markHistory.push(new MarkEdit(index, previous));
            marks.set(index, new Mark(previous.frame, previous.x, previous.y, previous.text, color));
        }

        /**
         * A negative index appends a new mosaic and returns its position; otherwise the mosaic is
         * replaced and history grows only when the value actually changes.
         */
        int changeMosaic(int index, Mosaic mosaic) {
            if (index < 0) {
                markHistory.push(new MarkEdit(mosaics.size(), null, true, null));
                mosaics.add(mosaic);
                return mosaics.size() - 1;
            }
            Mosaic previous = mosaics.get(index);
            if (!previous.equals(mosaic)) {
                markHistory.push(new MarkEdit(index, null, true, previous));
                mosaics.set(index, mosaic);
            }
            return index;
        }

        /**
         * Builds new Segment objects, so editing skips on the copy leaves this plan alone; each
         * copy's proposed becomes the current skip, and marks, mosaics, crop and history are not
         * carried over.
         */
        Plan geometrySnapshot() {
            List<Segment> copy = new ArrayList<>();
            for (Segment segment : segments) {
                copy.add(new Segment(segment.frame, segment.height, segment.skip, segment.review));
            }
            return new Plan(width, copy);
        }

        /**
         * Marks need no conversion because they are frame-relative, but mosaics are in stitched
         * coordinates and must be mapped onto this plan's layout.
         */
        void inheritAnnotations(Plan previous) {
            marks.addAll(previous.marks);
            mosaics.addAll(previous.mosaics);
            markHistory.addAll(previous.markHistory);
            reprojectMosaics(previous);
        }

        /**
         * Mosaics stored in undo history are also remapped, so an undo after a relayout restores a
         * rectangle in the current coordinates; mark edits are kept as they are.
         */
        void reprojectMosaics(Plan previous) {
            mosaics.replaceAll(mosaic -> reproject(mosaic, previous));
            ArrayDeque<MarkEdit> adjusted = new ArrayDeque<>();
            for (MarkEdit edit : markHistory) {
                adjusted.addLast(edit.previousMosaic == null ? edit
                        : new MarkEdit(edit.index, null, true, reproject(edit.previousMosaic, previous)));
            }
            markHistory.clear();
            markHistory.addAll(adjusted);
        }

        // Maps a mosaic drawn on the previous layout onto this layout, segment by segment.
        private Mosaic reproject(Mosaic mosaic, Plan previous) {
            // Each slice of the mosaic that falls on an old segment is moved to the same frame's
            // position in this layout, and the slices are merged; if nothing maps, the result is
            // an empty rectangle.
            RectF projected = new RectF();
            float xScale = width / (float) previous.width;
            int previousTop = 0;
            for (Segment oldSegment : previous.segments) {
                RectF oldVisible = new RectF(mosaic.rect);
                // intersect clips oldVisible in place to the part lying on this old segment and
                // returns false when they do not overlap.
                if (oldVisible.intersect(0, previousTop, previous.width, previousTop + oldSegment.length())) {
                    int newTop = 0;
                    for (Segment newSegment : segments) {
                        if (newSegment.frame.equals(oldSegment.frame)) {
                            float yScale = newSegment.height / (float) oldSegment.height;
                            // Converts to a row of the frame, rescales it, then moves into the new
                            // layout; old top 1000, skip 200 and a mosaic top of 1100 give frame
                            // row 300, which with new top 900, skip 250 and yScale 1 lands at 950.
                            float top = newTop - newSegment.skip + (oldVisible.top - previousTop + oldSegment.skip) * yScale;
                            RectF item = new RectF(oldVisible.left * xScale, top,
                                    oldVisible.right * xScale, top + oldVisible.height() * yScale);
                            if (item.intersect(0, newTop, width, newTop + newSegment.length())) {
                                projected.union(item);
                            }
                            // Only the first new segment that shows this frame receives the slice.
                            break;
                        }
                        newTop += newSegment.length();
                    }
                }
                previousTop += oldSegment.length();
            }
            return new Mosaic(projected, mosaic.block);
        }

        /**
         * push adds to the front, so peekFirst is the most recent edit and undo works last in,
         * first out.
         */
        boolean undoIsMosaic() {
            return markHistory.peekFirst() != null && markHistory.peekFirst().mosaic;
        }

        boolean canUndoMark() {
            return !markHistory.isEmpty();
        }

        /**
         * Returns the index of the restored item, or -1 when the undone edit was an addition and
         * the item was removed.
         */
        int undoMark() {
            MarkEdit edit = markHistory.pollFirst();
            if (edit == null) {
                return -1;
            }
            if (edit.mosaic) {
                if (edit.previousMosaic == null) {
                    mosaics.remove(edit.index);
                    return -1;
                }
                mosaics.set(edit.index, edit.previousMosaic);
                return edit.index;
            }
            if (edit.previous == null) {
                marks.remove(edit.index);
                return -1;
            }
            marks.set(edit.index, edit.previous);
            return edit.index;
        }

        /**
         * relativeX and relativeY are fractions of the crop bounds; the point is walked down
         * through segment lengths to find its frame. For example, bounds height 3001 and relativeY
         * 0.5 give y 1500; with lengths 1000 and 2001 it lands 500 rows into the second segment,
         * and with skip 300 and height 2301 the stored y is 800/2301.
         */
        private Mark markAt(float relativeX, float relativeY, String text, int color) {
            Rect bounds = bounds();
            float x = bounds.left + (bounds.width() - 1) * relativeX;
            float y = bounds.top + (bounds.height() - 1) * relativeY;
            for (Segment segment : segments) {
                if (y < segment.length()) {
                    return new Mark(segment.frame, x / width,
                            (segment.skip + y) / segment.height, text, color);
                }
                y -= segment.length();
            }
            return null;
        }
    }

    /**
     * Records one undoable change: for marks, previous null means the mark was added; for mosaics,
     * previousMosaic null means the mosaic was added.
     */
    private record MarkEdit(int index, Mark previous, boolean mosaic, Mosaic previousMosaic) {
        MarkEdit(int index, Mark previous) {
            this(index, previous, false, null);
        }
    }

    /**
     * Frames are assumed to be given in capture order; reverseReversedCapture may flip them before
     * the segments are built.
     */
    static Plan prepare(List<Frame> frames) throws IOException {
        if (frames.isEmpty()) {
            throw new IOException("请先导入截图或完成滚动采集。");
        }
        // The plan takes the narrowest frame width; orElse never applies because the list was
        // checked to be non-empty.
        int width = frames.stream().mapToInt(frame -> frame.width).min().orElse(1);
        int analysisWidth = Math.min(64, width);
        List<Frame> ordered = new ArrayList<>(frames);
        List<Luma> lumas = new ArrayList<>();
        for (Frame item : ordered) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Frames over 8 million pixels decode at half size; Luma.from resamples to a fixed
            // size afterward, so this changes only memory use, not the thumbnail size.
            if ((long) item.width * item.height > 8_000_000L) {
                options.inSampleSize = 2;
            }
            Bitmap source = BitmapFactory.decodeFile(item.file.getAbsolutePath(), options);
            if (source == null) {
                throw new IOException("有一张采集画面无法打开。");
            }
            try {
                // Thumbnail rows match plan units, with the frame height scaled to the plan width,
                // capped at 2600; only the width shrinks to 64. A 1080x2400 frame at plan width
                // 1080 becomes a 64x2400 thumbnail.
                int analysisHeight = Math.max(1, Math.min(2600,
                        Math.round((float) item.height * width / item.width)));
                lumas.add(Luma.from(source, analysisWidth, analysisHeight));
            } finally {
                source.recycle();
            }
        }
        // Thumbnails and frames are reversed together, so index i still pairs each frame with its
        // own Luma.
        reverseReversedCapture(ordered, lumas);

        List<Segment> segments = new ArrayList<>();
        Luma previous = null;
        for (int i = 0; i < ordered.size(); i++) {
            Frame frame = ordered.get(i);
            Luma now = lumas.get(i);
            int visibleHeight = Math.max(1, Math.round((float) frame.height * width / frame.width));
            int skip = 0;
            boolean review = false;
            // The first kept frame always shows in full with skip 0.
            if (previous != null) {
                Match match = match(previous, now);
                if (!match.valid) {
                    review = true;
                } else {
                    // Frames that did not move are dropped.
                    if (match.shift <= 1) {
                        continue;
                    }
                    Segment lastSegment = segments.get(segments.size() - 1);
                    // The new frame's first row lines up with row shift of the previous thumbnail,
                    // so boundary is the overlap height; previous height 2400 and shift 900 give
                    // 1500, which scales to the last segment's height and is capped at
                    // visibleHeight - 1.
                    float boundary = previous.height - match.shift;
                    skip = Math.min(visibleHeight - 1, Math.round(lastSegment.height * boundary / previous.height));
                    // Refinement runs only when both frames are already at plan width, so
                    // full-resolution pixels equal plan units.
                    if (lastSegment.frame.width == width && frame.width == width) {
                        int refined = refine(lastSegment.frame, frame, skip);
                        if (refined >= 0) {
                            skip = refined;
                        } else {
                            // When refinement fails, the frame is flagged and shown in full rather
                            // than with a guessed overlap.
                            review = true;
                            skip = 0;
                        }
                    }
                }
            }
            segments.add(new Segment(frame, visibleHeight, skip, review));
            previous = now;
        }
        return new Plan(width, segments);
    }

    /**
     * Only the first pair with a confident movement larger than 1 decides: a negative shift
     * reverses both lists, and any other result leaves them in order.
     */
    private static void reverseReversedCapture(List<Frame> frames, List<Luma> lumas) {
        for (int i = 1; i < lumas.size(); i++) {
            Match match = match(lumas.get(i - 1), lumas.get(i));
            if (match.valid && Math.abs(match.shift) > 1) {
                if (match.shift < 0) {
                    Collections.reverse(lumas);
                    Collections.reverse(frames);
                }
                return;
            }
        }
    }

    /**
     * shift is the row offset from the lower frame to the upper one; valid is false when no single
     * offset clearly wins.
     */
    private record Match(int shift, boolean valid) {
    }

    // Finds the vertical shift between two frames by comparing edge-rich samples; ambiguous results are rejected.
    private static Match match(Luma above, Luma below) {
        // Both thumbnails are assumed to share this width, since pixel indexes into below use it
        // too.
        int width = above.width;
        // Overlap must be at least 18 rows or a sixth of the shorter frame, whichever is larger;
        // two 2400-row frames need 400.
        int minimumOverlap = Math.max(18, Math.min(above.height, below.height) / 6);
        if (width < 12 || minimumOverlap >= Math.min(above.height, below.height)) {
            return new Match(0, false);
        }
        // Candidate shifts map a below row y to above row y + shift; two 2400-row frames with a
        // 400-row minimum try -2000 through 2000, 4001 scores.
        int minimumShift = minimumOverlap - below.height;
        int maximumShift = above.height - minimumOverlap;
        double[] scores = new double[maximumShift - minimumShift + 1];
        // Starting at the rejection threshold means only scores under 29 can become the best.
        double best = 29;
        int bestShift = 0;
        for (int shift = minimumShift; shift <= maximumShift; shift++) {
            // top and bottom limit below's rows to those that have a partner row inside above at
            // this shift.
            int top = Math.max(0, -shift);
            int bottom = Math.min(below.height, above.height - shift);
            // Samples about 42 rows for each shift, whatever the overlap size.
            int rowStep = Math.max(1, (bottom - top) / 42);
            double total = 0;
            int count = 0;
            // Skipping the first and last rows keeps the neighbors one row up and one row down
            // inside the arrays.
            for (int y = top + 1; y < bottom - 1; y += rowStep) {
                int aboveY = y + shift;
                // Rows in the top 3.6% or bottom 4% of either frame are excluded from the
                // comparison.
                if (aboveY < above.height * 0.036 || aboveY > above.height * 0.96
                        || y < below.height * 0.036 || y > below.height * 0.96) {
                    continue;
                }
                // Roughly 22 columns per row, starting at 3 so the x - 1 and x + 1 neighbors stay
                // in range; a 64-wide thumbnail steps by 2.
                int columnStep = Math.max(2, width / 22);
                for (int x = 3; x < width - 3; x += columnStep) {
                    int aboveIndex = aboveY * width + x;
                    int belowIndex = y * width + x;
                    // Edge strength is the sum of the horizontal and vertical central differences
                    // around the sample.
                    int aboveEdge = Math.abs(above.value(aboveIndex + 1) - above.value(aboveIndex - 1))
                            + Math.abs(above.value(aboveIndex + width) - above.value(aboveIndex - width));
                    int belowEdge = Math.abs(below.value(belowIndex + 1) - below.value(belowIndex - 1))
                            + Math.abs(below.value(belowIndex + width) - below.value(belowIndex - width));
                    // Samples that are flat in both frames are ignored, because they would match
                    // at almost any shift.
                    if (Math.max(aboveEdge, belowEdge) <= 14) {
                        continue;
                    }
                    // Each sample costs the brightness gap plus a quarter of the edge-strength
                    // gap, capped at 65 so one outlier cannot dominate.
                    total += Math.min(65, Math.abs(above.value(aboveIndex) - below.value(belowIndex))
                            + Math.abs(aboveEdge - belowEdge) * 0.25);
                    count++;
                }
            }
            // Fewer than 18 textured samples makes the shift unusable.
            double score = count < 18 ? Double.POSITIVE_INFINITY : total / count;
            scores[shift - minimumShift] = score;
            if (score < best) {
                best = score;
                bestShift = shift;
            }
        }
        if (best >= 29) {
            return new Match(0, false);
        }
        // Rejects the match when a shift more than max(4, shorter height / 60) away scores within
        // 3.5 of the best; for 2400-row frames that distance is 40 rows.
        for (int shift = minimumShift; shift <= maximumShift; shift++) {
            if (Math.abs(shift - bestShift) > Math.max(4, Math.min(above.height, below.height) / 60)
                    && scores[shift - minimumShift] < best + 3.5) {
                return new Match(0, false);
            }
        }
        return new Match(bestShift, true);
    }

    // Searches around the estimated overlap at full resolution; returns -1 when no overlap fits well.
    private static int refine(Frame above, Frame below, int estimate) throws IOException {
        // Search radius around the estimate, at least 8 pixels; a 1080-wide frame gives 19.
        int neighborhood = Math.max(8, above.width / 55);
        // estimate and the candidates are overlap heights in full-resolution rows, kept at least
        // 12 and at most below.height - 1.
        int minimum = Math.max(12, estimate - neighborhood);
        int maximum = Math.min(Math.min(above.height, below.height - 1), estimate + neighborhood);
        if (maximum < minimum) {
            return -1;
        }
        // Decodes only the bottom maximum rows of the upper frame and the top maximum rows of the
        // lower one, which covers every candidate overlap.
        Bitmap aboveBitmap = region(above, new Rect(0, above.height - maximum, above.width, above.height));
        Bitmap belowBitmap = null;
        try {
            belowBitmap = region(below, new Rect(0, 0, below.width, maximum));
            // Bands keep full height but shrink to at most 72 columns, so rows still line up pixel
            // for pixel.
            int imageWidth = Math.min(72, above.width);
            Luma topBand = Luma.from(aboveBitmap, imageWidth, maximum);
            Luma bottomBand = Luma.from(belowBitmap, imageWidth, maximum);
            int bestShift = -1;
            double best = 24;
            // For an overlap of shift rows, band row maximum - shift + row in the upper band pairs
            // with row in the lower band.
            for (int shift = minimum; shift <= maximum; shift++) {
                double total = 0;
                int count = 0;
                // Rows run from 2 to shift - 3, so vertical neighbors stay inside both bands; the
                // step grows so that about 460 rows at most are compared.
                for (int row = 2; row < shift - 2; row += Math.max(1, shift / 460)) {
                    // The same margins as in match, here converted to full-frame rows of each
                    // image.
                    if (row < below.height * 0.036
                            || above.height - shift + row > above.height * 0.96) {
                        continue;
                    }
                    for (int x = 2; x < imageWidth - 2; x += 2) {
                        int topIndex = (maximum - shift + row) * imageWidth + x;
                        int bottomIndex = row * imageWidth + x;
                        int edge = Math.abs(topBand.value(topIndex + imageWidth) - topBand.value(topIndex - imageWidth))
                                + Math.abs(bottomBand.value(bottomIndex + imageWidth)
                                - bottomBand.value(bottomIndex - imageWidth))
                                + Math.abs(topBand.value(topIndex + 1) - topBand.value(topIndex - 1))
                                + Math.abs(bottomBand.value(bottomIndex + 1) - bottomBand.value(bottomIndex - 1));
                        // Only textured samples count, and the sum of four gradients must exceed
                        // 8.
                        if (edge > 8) {
                            total += Math.min(75, Math.abs(topBand.value(topIndex) - bottomBand.value(bottomIndex)));
                            count++;
                        }
                    }
                }
                // A winner needs at least 20 samples and a mean under 24; if no shift qualifies,
                // -1 is returned.
                if (count >= 20 && total / count < best) {
                    best = total / count;
                    bestShift = shift;
                }
            }
            return bestShift;
        } finally {
            // aboveBitmap was decoded before the try, so it always exists here; belowBitmap may be
            // null if its own decode threw.
            aboveBitmap.recycle();
            if (belowBitmap != null) {
                belowBitmap.recycle();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static Bitmap region(Frame frame, Rect source) throws IOException {
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(frame.file.getAbsolutePath(), false);
        if (decoder == null) {
            throw new IOException("图片区域无法读取。");
        }
        try {
            Bitmap bitmap = decoder.decodeRegion(source, new BitmapFactory.Options());
            if (bitmap == null) {
                throw new IOException("图片区域无法读取。");
            }
            return bitmap;
        } finally {
            decoder.recycle();
        }
    }

    static Bitmap preview(Plan plan, Rect bounds, int imageWidth) throws IOException {
        return preview(plan, bounds, imageWidth, true);
    }

    /**
     * Picks the largest scale that fits imageWidth, keeps the height within 12000 and the pixel
     * count within 3.6 million, and never enlarges. Bounds of 1080x20000 at width 1080 give 1, 0.6
     * and about 0.408, so the scale is 0.408.
     */
    static Bitmap preview(Plan plan, Rect bounds, int imageWidth, boolean includeMarks) throws IOException {
        double byWidth = imageWidth / (double) bounds.width();
        double byHeight = 12000 / (double) bounds.height();
        double byPixels = Math.sqrt(3_600_000 / ((double) bounds.width() * bounds.height()));
        double scale = Math.min(1, Math.min(byWidth, Math.min(byHeight, byPixels)));
        return render(plan, bounds, scale, includeMarks);
    }

    static Bitmap render(Plan plan, Rect bounds, double scale) throws IOException {
        return render(plan, bounds, scale, true);
    }

    static Bitmap render(Plan plan, Rect bounds, double scale, boolean includeMarks) throws IOException {
        // Width is rounded but height is rounded up, so the last partial row of the bounds is
        // kept.
        int width = Math.max(1, (int) Math.round(bounds.width() * scale));
        int height = Math.max(1, (int) Math.ceil(bounds.height() * scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            // Scale then translate lets all later drawing use stitched-image coordinates directly.
            canvas.scale((float) scale, (float) scale);
            canvas.translate(-bounds.left, -bounds.top);
            // Bitmap filtering is turned on only when the output is resized.
            Paint paint = new Paint(scale == 1 ? 0 : Paint.FILTER_BITMAP_FLAG);
            int top = 0;
            for (Segment segment : plan.segments) {
                int bottom = top + segment.length();
                int clippedTop = Math.max(bounds.top, top);
                int clippedBottom = Math.min(bounds.bottom, bottom);
                if (clippedBottom > clippedTop) {
                    // Plan units are converted to source pixels by frame width over plan width;
                    // with skip 300 at the segment's first row and a ratio of 1.5, sourceTop
                    // becomes 450.
                    float sourceScale = segment.frame.width / (float) plan.width;
                    int sourceTop = Math.min(segment.frame.height - 1,
                            Math.round((segment.skip + clippedTop - top) * sourceScale));
                    int sourceBottom = Math.min(segment.frame.height,
                            Math.max(sourceTop + 1, Math.round((segment.skip + clippedBottom - top) * sourceScale)));
                    int sourceLeft = Math.min(segment.frame.width - 1, Math.round(bounds.left * sourceScale));
                    int sourceRight = Math.min(segment.frame.width,
                            Math.max(sourceLeft + 1, Math.round(bounds.right * sourceScale)));
                    Bitmap part = region(segment.frame, new Rect(sourceLeft, sourceTop, sourceRight, sourceBottom));
                    try {
                        Rect target = new Rect(bounds.left, clippedTop, bounds.right, clippedBottom);
                        canvas.drawBitmap(part, null, target, paint);
                    } finally {
                        part.recycle();
                    }
                }
                top = bottom;
            }
            // Clipping to bounds keeps mosaics and marks from painting outside the crop.
            canvas.clipRect(bounds);
            drawMosaics(plan, bounds, canvas);
            if (includeMarks) {
                Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                for (MarkPlacement placement : markPlacements(plan, bounds)) {
                    placement.draw(canvas, markPaint, 0, 0);
                }
            }
            return bitmap;
        } catch (IOException | RuntimeException error) {
            bitmap.recycle();
            throw error;
        }
    }

    // Paints each mosaic as blocks colored by the center pixel of the stitched image, decoded in bands.
    private static void drawMosaics(Plan plan, Rect bounds, Canvas canvas) throws IOException {
        // Each mosaic is processed in horizontal bands: the stitched pixels of a band are rebuilt
        // offscreen, then each block is filled with the color of its center pixel.
        if (plan.mosaics.isEmpty()) {
            return;
        }
        Paint pixelPaint = new Paint();
        for (Mosaic mosaic : plan.mosaics) {
            Rect full = new Rect();
            // roundOut grows the float rectangle to whole pixels, and the result is clipped to the
            // stitched image.
            mosaic.rect.roundOut(full);
            if (!full.intersect(0, 0, plan.width, plan.height())) {
                continue;
            }
            Rect paintable = new Rect(full);
            if (!paintable.intersect(bounds)) {
                continue;
            }
            int block = mosaic.block;
            // left and top snap to the block grid anchored at the mosaic's own corner, so a crop
            // shows the same blocks as a full render; full.left 100, block 20 and a visible left
            // of 135 give 120.
            int left = full.left + ((paintable.left - full.left) / block) * block;
            int top = full.top + ((paintable.top - full.top) / block) * block;
            // right is rounded up to the grid but never passes the mosaic's edge.
            int right = Math.min(full.right, ((paintable.right - left + block - 1) / block) * block + left);
            // Bands are about 512 rows and a whole number of blocks, so no block straddles two
            // bands; block 30 gives 17 * 30 = 510.
            int bandRows = Math.max(1, 512 / block) * block;
            for (int bandTop = top; bandTop < paintable.bottom; bandTop += bandRows) {
                int bandBottom = Math.min(full.bottom, bandTop + bandRows);
                Bitmap source = Bitmap.createBitmap(right - left, bandBottom - bandTop, Bitmap.Config.ARGB_8888);
                try {
                    Canvas sourceCanvas = new Canvas(source);
                    sourceCanvas.drawColor(Color.WHITE);
                    int seamY = 0;
                    for (Segment segment : plan.segments) {
                        int segmentBottom = seamY + segment.length();
                        if (bandTop < segmentBottom && bandBottom > seamY) {
                            float sourceScale = segment.frame.width / (float) plan.width;
                            // Band limits are converted to rows within the segment's scaled frame,
                            // then floored and ceiled into source pixels.
                            float localTop = segment.skip + Math.max(0, bandTop - seamY);
                            float localBottom = segment.skip + Math.min(segment.length(), bandBottom - seamY);
                            int sourceLeft = (int) Math.floor(left * sourceScale);
                            int sourceTop = (int) Math.floor(localTop * sourceScale);
                            int sourceRight = Math.min(segment.frame.width, (int) Math.ceil(right * sourceScale));
                            int sourceBottom = Math.min(segment.frame.height, (int) Math.ceil(localBottom * sourceScale));
                            Rect crop = new Rect(sourceLeft, sourceTop, sourceRight, sourceBottom);
                            if (!crop.isEmpty()) {
                                Bitmap piece = region(segment.frame, crop);
                                try {
                                    int clippedTop = Math.max(0, seamY - bandTop);
                                    int clippedBottom = Math.min(source.getHeight(), segmentBottom - bandTop);
                                    sourceCanvas.save();
                                    // Rounding the crop outward can decode a little extra;
                                    // clipping to this segment's rows keeps it from painting over
                                    // its neighbors.
                                    sourceCanvas.clipRect(0, clippedTop, source.getWidth(), clippedBottom);
                                    // Dividing by sourceScale brings the decoded pixels back to
                                    // plan units relative to the band's top-left corner.
                                    RectF target = new RectF(crop.left / sourceScale - left,
                                            seamY - bandTop - segment.skip + crop.top / sourceScale,
                                            crop.right / sourceScale - left,
                                            seamY - bandTop - segment.skip + crop.bottom / sourceScale);
                                    sourceCanvas.drawBitmap(piece, null, target, null);
                                    sourceCanvas.restore();
                                } finally {
                                    piece.recycle();
                                }
                            }
                        }
                        seamY = segmentBottom;
                    }
                    int paintBottom = Math.min(bandBottom, paintable.bottom);
                    for (int y = bandTop; y < paintBottom; y += block) {
                        // Blocks on the right and bottom edges shrink to stop at the mosaic
                        // border.
                        int blockHeight = Math.min(block, full.bottom - y);
                        for (int x = left; x < right; x += block) {
                            int blockWidth = Math.min(block, full.right - x);
                            int sampleX = x - left + blockWidth / 2;
                            int sampleY = y - bandTop + blockHeight / 2;
                            pixelPaint.setColor(source.getPixel(sampleX, sampleY));
                            canvas.drawRect(x, y, x + blockWidth, y + blockHeight, pixelPaint);
                        }
                    }
                } finally {
                    source.recycle();
                }
            }
        }
    }

    /**
     * rect is in stitched-image coordinates; draw adds the left and top offsets, and padding
     * serves as both the inset and the corner radius.
     */
    record MarkPlacement(int index, RectF rect, StaticLayout layout, float padding, int backgroundColor) {
        void draw(Canvas canvas, Paint paint, float left, float top) {
            paint.setColor(backgroundColor);
            canvas.save();
            canvas.translate(rect.left + left, rect.top + top);
            canvas.drawRoundRect(0, 0, rect.width(), rect.height(), padding, padding, paint);
            canvas.translate(padding, padding);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Text size is 4.2% of the plan width, at least 10; a 1080-wide plan gives about 45.4 with
     * padding near 17.7.
     */
    static List<MarkPlacement> markPlacements(Plan plan, Rect bounds) {
        TextPaint plainPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        plainPaint.setTextSize(Math.max(10, plan.width * 0.042f));
        plainPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        float padding = plainPaint.getTextSize() * 0.39f;
        List<MarkPlacement> placements = new ArrayList<>();
        RectF visible = new RectF(bounds);
        int totalHeight = plan.height();
        for (int index = 0; index < plan.marks.size(); index++) {
            Mark mark = plan.marks.get(index);
            TextPaint paint = new TextPaint(plainPaint);
            paint.setColor(mark.color);
            // Perceived brightness from the sRGB luminance weights picks the backdrop; its alpha
            // is 92% of the text alpha.
            float luminance = (Color.red(mark.color) * 0.2126f + Color.green(mark.color) * 0.7152f
                    + Color.blue(mark.color) * 0.0722f) / 255f;
            int alpha = Math.round(Color.alpha(mark.color) * 0.92f);
            // Dark text gets a light backdrop, light text a dark one.
            int backgroundColor = alpha << 24 | (luminance < 0.5 ? 0xFFFFFF : 0x213E26);
            int segmentTop = 0;
            for (Segment segment : plan.segments) {
                // A mark appears only in the first segment showing its frame; if its row lies in
                // the skipped overlap, it is not placed at all.
                if (!segment.frame.equals(mark.frame)) {
                    segmentTop += segment.length();
                    continue;
                }
                float localY = mark.y * segment.height - segment.skip;
                if (localY < 0 || localY >= segment.length()) {
                    break;
                }
                float maximumTextWidth = plan.width * 0.72f;
                // The box fits the unwrapped text up to 72% of the plan width, and longer text
                // wraps in the StaticLayout.
                int textWidth = Math.max(1,
                        (int) Math.min(maximumTextWidth, Math.ceil(
                                Layout.getDesiredWidth(mark.text, plainPaint)) + 1));
                StaticLayout layout = StaticLayout.Builder.obtain(mark.text, 0, mark.text.length(),
                        paint, textWidth).setIncludePad(false).build();
                float rectWidth = textWidth + padding * 2;
                float rectHeight = layout.getHeight() + padding * 2;
                // The box is pushed back inside the image, so marks near the right or bottom edge
                // stay whole.
                float left = Math.max(0, Math.min(mark.x * plan.width, plan.width - rectWidth));
                float top = Math.max(0, Math.min(segmentTop + localY, totalHeight - rectHeight));
                RectF rect = new RectF(left, top, left + rectWidth, top + rectHeight);
                // Only boxes touching bounds are returned; index still refers to the mark's
                // position in plan.marks.
                if (RectF.intersects(rect, visible)) {
                    placements.add(new MarkPlacement(index, rect, layout, padding, backgroundColor));
                }
                break;
            }
        }
        return placements;
    }
}
