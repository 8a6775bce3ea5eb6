/*
 * Stand-in for Firebase ML Vision's FirebaseVisionText, which no package registry here serves.
 * Only what the project calls: the recognized text as blocks of lines of words (elements), each
 * word with its bounding box. A line's text is its words joined by " ", a block's its lines joined
 * by "\n", and the whole text its blocks joined by "\n".
 */
package com.google.firebase.ml.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionText {

    private final List<TextBlock> mTextBlocks;
    private final String mText;

    public FirebaseVisionText(List<TextBlock> textBlocks) {
        mTextBlocks = textBlocks;
        List<String> texts = new ArrayList<>();
        for (TextBlock block : textBlocks) {
            texts.add(block.getText());
        }
        mText = String.join("\n", texts);
    }

    public String getText() {
        return mText;
    }

    public List<TextBlock> getTextBlocks() {
        return mTextBlocks;
    }

    public static class TextBlock {
        private final List<Line> mLines;
        private final String mText;

        public TextBlock(List<Line> lines) {
            mLines = lines;
            List<String> texts = new ArrayList<>();
            for (Line line : lines) {
                texts.add(line.getText());
            }
            mText = String.join("\n", texts);
        }

        public String getText() {
            return mText;
        }

        public List<Line> getLines() {
            return mLines;
        }
    }

    public static class Line {
        private final List<Element> mElements;
        private final String mText;

        public Line(List<Element> elements) {
            mElements = elements;
            List<String> texts = new ArrayList<>();
            for (Element element : elements) {
                texts.add(element.getText());
            }
            mText = String.join(" ", texts);
        }

        public String getText() {
            return mText;
        }

        public List<Element> getElements() {
            return mElements;
        }
    }

    public static class Element {
        private final String mText;
        private final Rect mBoundingBox;

        public Element(String text, Rect boundingBox) {
            mText = text;
            mBoundingBox = boundingBox;
        }

        public String getText() {
            return mText;
        }

        public Rect getBoundingBox() {
            return mBoundingBox;
        }
    }
}
