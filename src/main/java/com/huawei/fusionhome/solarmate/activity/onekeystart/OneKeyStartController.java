/*
 * Keeps one shared controller object, created when the class loads and handed out by getInstance;
 * its public methods take an Android Context, and some overloads also take a Bundle or an int view
 * id.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart;

import android.content.Context;
import android.os.Bundle;

public class OneKeyStartController {
    /**
     * Created eagerly during static initialization, so getInstance needs no locking and always
     * returns this same object.
     */
    private static final OneKeyStartController single = new OneKeyStartController();

    private OneKeyStartController() {
    }

    public static OneKeyStartController getInstance() {
        return single;
    }

    public void start(Context context) {

    }

    public void start(Context context, Bundle bundle) {

    }

    public void next(Context context) {

    }

    public void next(Context context, Bundle bundle) {

    }

    public void pre(Context context) {

    }

    public void pre(Context context, Bundle bundle) {

    }

    public void finish(Context context) {

    }

    public void backToHome(Context context) {

    }

    public void jump(Context context, int viewID) {

    }

    public void jump(Context context, int viewID, Bundle bundle) {

    }
}
