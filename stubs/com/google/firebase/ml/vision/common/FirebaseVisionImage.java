/*
 * Stand-in for Firebase ML Vision's FirebaseVisionImage, which no package registry here serves.
 * Only what the project calls: an image made from an NV21 frame. It keeps the frame's luminance
 * plane, turned upright by the metadata's rotation, since text recognition reads gray levels only.
 */
package com.google.firebase.ml.vision.common;

import java.nio.ByteBuffer;

public class FirebaseVisionImage {

    private final byte[] mLuminance;
    private final int mWidth;
    private final int mHeight;

    private FirebaseVisionImage(byte[] luminance, int width, int height) {
        mLuminance = luminance;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Copies the Y plane of the frame, so the caller may reuse the buffer at once.
     */
    public static FirebaseVisionImage fromByteBuffer(ByteBuffer byteBuffer, FirebaseVisionImageMetadata metadata) {
        if (metadata.getFormat() != FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21) {
            throw new IllegalArgumentException("Only NV21 frames are supported.");
        }
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        byte[] plane = new byte[width * height];
        byteBuffer.duplicate().get(plane);

        int quarterTurns = metadata.getRotation() & 3;
        if (quarterTurns == 0) {
            return new FirebaseVisionImage(plane, width, height);
        }
        int outWidth = quarterTurns == 2 ? width : height;
        int outHeight = quarterTurns == 2 ? height : width;
        byte[] rotated = new byte[plane.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int outX = quarterTurns == 1 ? height - 1 - y : quarterTurns == 2 ? width - 1 - x : y;
                int outY = quarterTurns == 1 ? x : quarterTurns == 2 ? height - 1 - y : width - 1 - x;
                rotated[outY * outWidth + outX] = plane[y * width + x];
            }
        }
        return new FirebaseVisionImage(rotated, outWidth, outHeight);
    }

    /** The upright image as a binary PGM (P5) file's bytes. */
    public byte[] toPgm() {
        byte[] header = ("P5\n" + mWidth + " " + mHeight + "\n255\n").getBytes();
        byte[] pgm = new byte[header.length + mLuminance.length];
        System.arraycopy(header, 0, pgm, 0, header.length);
        System.arraycopy(mLuminance, 0, pgm, header.length, mLuminance.length);
        return pgm;
    }
}
