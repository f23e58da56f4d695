// Stand-in for OpenCV's Android Bitmap bridge (org.opencv.android.Utils of the OpenCV Android AAR), which needs the
// Android-only native part. Same result in Java: a Bitmap becomes an 8-bit 4-channel RGBA Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    private Utils() {
    }

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            rgba[4 * i] = (byte) ((p >> 16) & 0xff);
            rgba[4 * i + 1] = (byte) ((p >> 8) & 0xff);
            rgba[4 * i + 2] = (byte) (p & 0xff);
            rgba[4 * i + 3] = (byte) ((p >>> 24) & 0xff);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }
}
