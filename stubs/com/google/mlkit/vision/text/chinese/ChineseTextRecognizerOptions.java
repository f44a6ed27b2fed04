/*
 * Stand-in for ML Kit's Chinese recognizer options, which no registry here serves: it names the
 * tesseract languages that the stand-in TextRecognizer reads, simplified Chinese and English.
 */
package com.google.mlkit.vision.text.chinese;

public final class ChineseTextRecognizerOptions {
    private ChineseTextRecognizerOptions() {}

    public String languages() {
        return "chi_sim+eng";
    }

    public static final class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
