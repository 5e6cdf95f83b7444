/*
 * Replacement for Meituan Walle's WalleChannelReader (not served by a registry): the channel is
 * the "channel" key of the JSON that Walle stores in the APK Signing Block under ID 0x71777777.
 */
package com.meituan.android.walle;

import android.content.Context;

public final class WalleChannelReader {
    private static final int CHANNEL_BLOCK_ID = 0x71777777;

    private WalleChannelReader() {}

    /** The APK's channel, or null when it has none. */
    public static String getChannel(Context context) {
        return ApkSigningBlock.readChannel(context, CHANNEL_BLOCK_ID);
    }
}
