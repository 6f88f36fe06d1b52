/* Stand-in for OpenCV's Android LoaderCallbackInterface (no JVM build is served). */
package org.opencv.android;

/**
 * Receives the result of loading the OpenCV library.
 */
public interface LoaderCallbackInterface {
    /** The library is loaded and usable. */
    int SUCCESS = 0;
    /** The library could not be loaded. */
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
