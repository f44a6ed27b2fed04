/*
 * Keeps the app's files: new uniquely named folders, bitmaps and copies written through a
 * temporary file that is renamed into place, so a half-written file never stands under its final
 * name, and whole folders deleted.
 */
package com.elnobex.app;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class Storage {
    private Storage() {}

    /**
     * Creates parent when needed; the name starts with the current time, so folders sort by age.
     */
    static File newFolder(File parent) throws IOException {
        Files.createDirectories(parent.toPath());
        return Files.createTempDirectory(parent.toPath(), System.currentTimeMillis() + "-").toFile();
    }

    /**
     * lossless writes a PNG, otherwise a JPEG of quality 92.
     */
    static void writeBitmap(Bitmap bitmap, File file, boolean lossless) throws IOException {
        write(file, output -> {
            if (!bitmap.compress(lossless ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    lossless ? 100 : 92, output)) {
                throw new IOException("图片无法保存。");
            }
        });
    }

    static void copy(InputStream input, File file) throws IOException {
        write(file, input::transferTo);
    }

    /**
     * Ignores null and missing folders.
     */
    static void deleteTree(File folder) {
        if (folder == null) return;
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        folder.delete();
    }

    private interface Writer { void write(OutputStream output) throws IOException; }

    private static void write(File file, Writer writer) throws IOException {
        File temporary = new File(file.getParentFile(), file.getName() + ".part");
        try {
            try (OutputStream output = new FileOutputStream(temporary)) {
                writer.write(output);
            }
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            temporary.delete();
        }
    }
}
