/*
 * Builds a minimal APK in a temp file and points the app's sourceDir at it. ChannelInfo then reads
 * channels from that file through the bridge. install() writes a zip and inserts a signing block
 * between its entries and its central directory. The block holds an id-only pair, then optional
 * WALLE and HUME pairs whose values are {"channel":...} JSON. It then moves the end record's
 * central-directory offset past the block. The tests check the "default" fallback, and check which
 * source resolveMemberId prefers.
 */
package com.yx05.games;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ChannelInfo reading channels from an APK built here, with Walle's and Hume's signing-block pairs. */
@RunWith(RobolectricTestRunner.class)
public class ChannelInfoTest {
    /**
     * Pair ids keying the two channel values inside the signing block.
     */
    private static final int WALLE = 0x71777777;
    private static final int HUME = 0x48554d45;
    private AppHost host;

    @Before
    public void start() {
        // A fresh MainActivity per test, so the ChannelInfo plugin is registered before any call.
        host = new AppHost(new Intent(Intent.ACTION_MAIN), script -> {});
    }

    /** Installs an APK with these channels (null: none) and an optional META-INF/coid_ entry. */
    private void install(String walle, String hume, String coid) throws Exception {
        // The entries are empty; only the zip layout matters, plus the coid_ entry name when one
        // is given.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            if (coid != null) out.putNextEntry(new ZipEntry("META-INF/coid_" + coid));
        }
        byte[] bytes = zip.toByteArray();
        // Each pair is an 8-byte length, a 4-byte id and the value, and the length counts the id
        // and the value.
        ByteBuffer pairs = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // A first pair with length 4 holds only an id and no value.
        pairs.putLong(4).putInt(0x7109871a);
        for (Object[] pair : new Object[][] {{WALLE, walle}, {HUME, hume}}) {
            if (pair[1] == null) continue;
            // For "walle_ch" the value {"channel":"walle_ch"} is 22 bytes, so its length field is
            // 26.
            byte[] value = new JSONObject().put("channel", pair[1]).toString().getBytes(StandardCharsets.UTF_8);
            pairs.putLong(4 + value.length).putInt((Integer) pair[0]).put(value);
        }
        // The size counts the pairs, the trailing 8-byte size and the 16-byte magic, hence +24.
        // The leading size field is not counted, so the buffer is size + 8 bytes.
        long size = pairs.position() + 24;
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(size).put(pairs.array(), 0, pairs.position()).putLong(size)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer apk = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // With no zip comment, the end-of-central-directory record is the last 22 bytes, and its
        // offset 16 holds where the central directory starts.
        int eocd = bytes.length - 22;
        int centralDirectory = apk.getInt(eocd + 16);
        // Shifted by the block's length, so the offset still points at the central directory once
        // the block sits before it.
        apk.putInt(eocd + 16, centralDirectory + block.capacity());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The block goes between the entries and the central directory, where a reader looks just
        // before the central-directory offset.
        out.write(bytes, 0, centralDirectory);
        out.write(block.array());
        out.write(bytes, centralDirectory, bytes.length - centralDirectory);
        File file = File.createTempFile("app", ".apk");
        Files.write(file.toPath(), out.toByteArray());
        // Points the app at this file, so each later call reads the APK just written.
        host.activity.getApplicationInfo().sourceDir = file.getPath();
    }

    private String channel(String methodName, String key) throws Exception {
        // Returns data[key] from the plugin's reply.
        return AppHost.message(host.call("ChannelInfo", methodName, "{}")).getJSONObject("data").getString(key);
    }

    @Test
    public void channelsAreReadOrDefault() throws Exception {
        install(null, null, null);
        // With no pairs in the block, both methods answer "default".
        assertEquals("default", channel("getChannel", "channel"));
        assertEquals("default", channel("getHumeChannel", "channel"));
        install("walle_ch", "hume_ch", null);
        assertEquals("walle_ch", channel("getChannel", "channel"));
        assertEquals("hume_ch", channel("getHumeChannel", "channel"));
    }

    @Test
    public void memberIdTakesHumeThenWalleThenTheCoidMarker() throws Exception {
        // With both pairs present, the HUME channel wins.
        install("walle_ch", "hume_ch", "0");
        assertEquals("hume_ch", channel("resolveMemberId", "member_id"));
        install("walle_ch", null, "0");
        assertEquals("walle_ch", channel("resolveMemberId", "member_id"));
        install(null, null, "0");
        // A coid_ entry named "0" with no pairs gives an empty member_id and an empty channel.
        assertEquals("", channel("resolveMemberId", "member_id"));
        assertEquals("", channel("resolveMemberId", "channel"));
        install(null, null, "7");
        // Any other coid, or none at all, gives "0".
        assertEquals("0", channel("resolveMemberId", "member_id"));
        install(null, null, null);
        assertEquals("0", channel("resolveMemberId", "member_id"));
    }
}
