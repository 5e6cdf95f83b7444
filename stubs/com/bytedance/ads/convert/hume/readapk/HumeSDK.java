/*
 * Stand-in for ByteDance's HumeSDK channel reader (not served by a registry). It reads the
 * channel like Walle's, as the "channel" key of JSON in the APK Signing Block, but under this
 * stand-in's own ID, 0x48554d45 ("HUME").
 */
package com.bytedance.ads.convert.hume.readapk;

import android.content.Context;

import com.meituan.android.walle.ApkSigningBlock;

public final class HumeSDK {
    private static final int CHANNEL_BLOCK_ID = 0x48554d45;

    private HumeSDK() {}

    /** The APK's Hume channel, or null when it has none. */
    public static String getChannel(Context context) {
        return ApkSigningBlock.readChannel(context, CHANNEL_BLOCK_ID);
    }
}
