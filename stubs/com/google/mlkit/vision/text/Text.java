/*
 * Stand-in for ML Kit's Text result, which no registry here serves: blocks of lines of elements
 * (words), each with its text and its bounding box in the image.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;

public final class Text {
    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) {
        this.blocks = blocks;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    /**
     * Unlike ML Kit's TextBlock, which also gives its text and bounding box, this stub block gives
     * only its lines.
     */
    public static final class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) {
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static final class Line {
        private final String text;
        private final Rect box;
        private final List<Element> elements;

        Line(String text, Rect box, List<Element> elements) {
            this.text = text;
            this.box = box;
            this.elements = elements;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    public static final class Element {
        private final String text;
        private final Rect box;

        Element(String text, Rect box) {
            this.text = text;
            this.box = box;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }
    }
}
