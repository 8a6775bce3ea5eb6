/*
 * Stand-in for Firebase ML Vision's on-device text recognizer, which no package registry here
 * serves. Only what the project calls: processImage and close. The recognition is real: the
 * image goes, as a PGM file, to Debian's tesseract (package tesseract-ocr with tesseract-ocr-spa),
 * whose TSV output of blocks, lines and words becomes the FirebaseVisionText.
 */
package com.google.firebase.ml.vision.text;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.common.FirebaseMLException;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseVisionTextRecognizer {

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        return Tasks.call(mExecutor, () -> recognize(image));
    }

    public void close() {
        mExecutor.shutdown();
    }

    private FirebaseVisionText recognize(FirebaseVisionImage image) throws IOException, InterruptedException, FirebaseMLException {
        File pgm = File.createTempFile("frame", ".pgm");
        try {
            Files.write(pgm.toPath(), image.toPgm());
            Process tesseract = new ProcessBuilder("tesseract", pgm.getPath(), "stdout", "-l", "spa", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            FirebaseVisionText text;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(tesseract.getInputStream(), StandardCharsets.UTF_8))) {
                text = parseTsv(reader);
            }
            if (tesseract.waitFor() != 0) {
                throw new FirebaseMLException("tesseract failed with exit code " + tesseract.exitValue());
            }
            return text;
        } finally {
            pgm.delete();
        }
    }

    /**
     * Reads the word rows (level 5) of tesseract's TSV: level, page, block, paragraph, line, word,
     * left, top, width, height, confidence, text. Lines are keyed by block, paragraph and line.
     */
    private static FirebaseVisionText parseTsv(BufferedReader reader) throws IOException {
        Map<String, Map<String, List<FirebaseVisionText.Element>>> blocks = new LinkedHashMap<>();
        String row;
        while ((row = reader.readLine()) != null) {
            String[] cols = row.split("\t", -1);
            if (cols.length < 12 || !cols[0].equals("5") || cols[11].trim().isEmpty()) {
                continue;
            }
            int left = Integer.parseInt(cols[6]);
            int top = Integer.parseInt(cols[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(cols[8]), top + Integer.parseInt(cols[9]));
            blocks.computeIfAbsent(cols[2], k -> new LinkedHashMap<>())
                    .computeIfAbsent(cols[3] + "." + cols[4], k -> new ArrayList<>())
                    .add(new FirebaseVisionText.Element(cols[11].trim(), box));
        }
        List<FirebaseVisionText.TextBlock> textBlocks = new ArrayList<>();
        for (Map<String, List<FirebaseVisionText.Element>> lines : blocks.values()) {
            List<FirebaseVisionText.Line> textLines = new ArrayList<>();
            for (List<FirebaseVisionText.Element> elements : lines.values()) {
                textLines.add(new FirebaseVisionText.Line(elements));
            }
            textBlocks.add(new FirebaseVisionText.TextBlock(textLines));
        }
        return new FirebaseVisionText(textBlocks);
    }
}
