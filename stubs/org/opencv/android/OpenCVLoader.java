// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader of the OpenCV Android AAR), whose
// native library does not load on a desktop JVM. It loads the natives of org.openpnp:opencv (Linux x86_64 / arm64
// and other desktop platforms) instead; the Java API itself comes from that package.
package org.opencv.android;

public class OpenCVLoader {
    private OpenCVLoader() {
    }

    /** Loads the OpenCV native library; false when it cannot be loaded on this platform. */
    public static boolean initDebug(boolean initCuda) {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
