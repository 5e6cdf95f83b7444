/*
 * Replacement for the part of Meituan's Walle library that this app uses (Walle is not served by
 * a registry): reads a channel from the APK Signing Block, where Walle writes channels as JSON
 * with a "channel" key.
 */
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class ApkSigningBlock {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final String MAGIC = "APK Sig Block 42";

    private ApkSigningBlock() {}

    /** The channel in the installed APK's pair with this ID, or null when it has none. */
    public static String readChannel(Context context, int id) {
        try {
            String json = read(new File(context.getApplicationInfo().sourceDir), id);
            return json == null ? null : new JSONObject(json).optString("channel", null);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** The value of the pair with this ID as UTF-8 text, or null when the APK has no such pair. */
    private static String read(File apk, int id) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long centralDirectory = centralDirectoryOffset(file);
            if (centralDirectory < 32) return null;
            ByteBuffer footer = load(file, centralDirectory - 24, 24);
            long blockSize = footer.getLong();
            byte[] magic = new byte[16];
            footer.get(magic);
            if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))
                    || blockSize < 24 || blockSize > centralDirectory - 8) return null;
            // The pairs lie between the block's leading size field and its footer.
            ByteBuffer pairs = load(file, centralDirectory - blockSize, (int) blockSize - 24);
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                if (length < 4 || length > pairs.remaining()) return null;
                int pairId = pairs.getInt();
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (pairId == id) return new String(value, StandardCharsets.UTF_8);
            }
            return null;
        }
    }

    private static long centralDirectoryOffset(RandomAccessFile file) throws IOException {
        long length = file.length();
        int tail = (int) Math.min(length, 22 + 0xffff);
        ByteBuffer end = load(file, length - tail, tail);
        for (int at = tail - 22; at >= 0; at--) {
            if (end.getInt(at) == EOCD_SIGNATURE) {
                return end.getInt(at + 16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static ByteBuffer load(RandomAccessFile file, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
