/*
 * Stand-in for ML Kit's on-device TextRecognizer, which no registry here serves. It hands the
 * recognition on to Debian's tesseract: the bitmap is written as a PNG, tesseract reads it as one
 * block of lines (a screenshot's single column) and prints its word boxes as TSV, and those become
 * Text blocks, lines and elements. Work runs on the recognizer's own thread, so the returned Task
 * can be awaited; close ends that thread.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TextRecognizer implements Closeable {
    private final String languages;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tesseract");
        thread.setDaemon(true);
        return thread;
    });

    TextRecognizer(String languages) {
        this.languages = languages;
    }

    public Task<Text> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        return Tasks.call(worker, () -> recognize(bitmap));
    }

    @Override
    public void close() {
        worker.shutdown();
    }

    private Text recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File input = File.createTempFile("ocr", ".png");
        try {
            try (OutputStream output = new FileOutputStream(input)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IOException("bitmap not encoded");
                }
            }
            Process process = new ProcessBuilder("tesseract", input.getPath(), "stdout",
                    "-l", languages, "--psm", "6", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream tsv = new ByteArrayOutputStream();
            process.getInputStream().transferTo(tsv);
            if (process.waitFor() != 0) throw new IOException("tesseract failed");
            return parse(tsv.toString(StandardCharsets.UTF_8));
        } finally {
            input.delete();
        }
    }

    /**
     * Columns: level, page, block, paragraph, line, word, left, top, width, height, confidence,
     * text. Level 5 rows are words; a line is keyed by block, paragraph and line.
     */
    private static Text parse(String tsv) {
        Map<String, Map<String, List<Text.Element>>> blocks = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] column = row.split("\t", -1);
            if (column.length < 12 || !column[0].equals("5") || column[11].isBlank()) continue;
            int left = Integer.parseInt(column[6]);
            int top = Integer.parseInt(column[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(column[8]),
                    top + Integer.parseInt(column[9]));
            blocks.computeIfAbsent(column[2], key -> new LinkedHashMap<>())
                    .computeIfAbsent(column[3] + "/" + column[4], key -> new ArrayList<>())
                    .add(new Text.Element(column[11].trim(), box));
        }
        List<Text.TextBlock> result = new ArrayList<>();
        for (Map<String, List<Text.Element>> block : blocks.values()) {
            List<Text.Line> lines = new ArrayList<>();
            for (List<Text.Element> words : block.values()) {
                StringBuilder text = new StringBuilder();
                Rect box = new Rect(words.get(0).getBoundingBox());
                for (Text.Element word : words) {
                    if (text.length() > 0 && spaced(text.charAt(text.length() - 1))
                            && spaced(word.getText().charAt(0))) {
                        text.append(' ');
                    }
                    text.append(word.getText());
                    box.union(word.getBoundingBox());
                }
                lines.add(new Text.Line(text.toString(), box, words));
            }
            result.add(new Text.TextBlock(lines));
        }
        return new Text(result);
    }

    /**
     * Tesseract parts Chinese characters like words; only Latin words and numbers keep a space.
     */
    private static boolean spaced(char character) {
        return Character.UnicodeScript.of(character) != Character.UnicodeScript.HAN
                && Character.isLetterOrDigit(character);
    }
}
