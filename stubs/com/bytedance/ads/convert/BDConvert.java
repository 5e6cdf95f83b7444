/*
 * Stand-in for ByteDance's BDConvert ad-conversion SDK (an ad service, not served by a registry):
 * init only logs what it is given.
 */
package com.bytedance.ads.convert;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

public final class BDConvert {
    public static final BDConvert INSTANCE = new BDConvert();

    private BDConvert() {}

    public void init(Application application, Activity activity) {
        Log.i("BDConvert", "init " + application.getPackageName() + " from " + activity.getLocalClassName());
    }
}
