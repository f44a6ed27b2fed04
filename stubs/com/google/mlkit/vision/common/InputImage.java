/*
 * Stand-in for ML Kit's InputImage, which no registry here serves: it holds the bitmap that the
 * stand-in TextRecognizer hands to tesseract.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Only upright images are read; a rotation other than 0 is refused.
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees != 0) throw new IllegalArgumentException("rotation " + rotationDegrees);
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
