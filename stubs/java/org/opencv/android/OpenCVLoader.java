/* Stand-in for OpenCV's Android OpenCVLoader (no JVM build is served); loads org.openpnp:opencv. */
package org.opencv.android;

import android.content.Context;

/**
 * Loads the OpenCV natives bundled in the org.openpnp:opencv jar (Linux, macOS, Windows) from a
 * temporary copy. There is no separate OpenCV Manager app here, so the asynchronous start tries
 * the same local load and reports its result to the callback at once.
 */
public class OpenCVLoader {
    private OpenCVLoader() {
    }

    /** Loads the bundled natives; false when this platform has none or loading fails. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Loads the natives and reports SUCCESS or INIT_FAILED to the callback; version is the
     * requested library version, which the bundled build does not check.
     *
     * @return whether the library is loaded
     */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        boolean loaded = initDebug();
        callback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return loaded;
    }
}
