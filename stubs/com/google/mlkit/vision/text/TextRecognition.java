/*
 * Stand-in for ML Kit's TextRecognition, which no registry here serves: it makes the stand-in
 * TextRecognizer for the given options.
 */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new TextRecognizer(options.languages());
    }
}
