/* Stand-in for OpenCV's Android BaseLoaderCallback (no JVM build is served). */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

/**
 * Default handling of a load result: subclasses handle SUCCESS and pass the rest here, which
 * logs the failure.
 */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    private static final String TAG = "OpenCVLoader";
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e(TAG, "OpenCV library could not be loaded, status " + status);
        }
    }
}
