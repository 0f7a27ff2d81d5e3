package www.glinkwin.com.glink.ssudp;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Firmware update check. A notify message reads "version\ntext"; the app carries a firmware file
 * in its assets whose first line is that firmware's version. EquipmentCenter sets context and
 * mClient before each check, and UpdateApp reads them.
 */
public class SSUDPUpdate {

    /**
     * The carried firmware, in src/main/assets.
     */
    public static final String FIRMWARE_ASSET = "firmware.bin";

    private static SSUDPUpdate singleton = null;

    public Context context;

    public SSUDPClient mClient;

    public static synchronized SSUDPUpdate getInstance() {
        if (singleton == null) {
            singleton = new SSUDPUpdate();
        }
        return singleton;
    }

    /**
     * True when the message's version is older than the carried firmware's. A message without a
     * dotted-number version, or no readable firmware, gives false.
     */
    public boolean isNeedUpdate(byte[] buf, int off, int len) {
        String version = getVersion(buf, off, len);
        String carried = getFirmwareVersion(context);
        if (carried == null || !version.matches("\\d+(\\.\\d+)*") || !carried.matches("\\d+(\\.\\d+)*")) {
            return false;
        }
        return compareVersion(version, carried) < 0;
    }

    /**
     * The part of the message before its first line break, e.g. "1.0.0" for "1.0.0\n设备已上线".
     */
    public String getVersion(byte[] buf, int off, int len) {
        String msg = new String(buf, off, len, Charset.forName("UTF-8"));
        int end = msg.indexOf('\n');
        return (end >= 0 ? msg.substring(0, end) : msg).trim();
    }

    /**
     * First line of the carried firmware, or null when it cannot be read.
     */
    public static String getFirmwareVersion(Context ctx) {
        if (ctx == null) {
            return null;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    ctx.getAssets().open(FIRMWARE_ASSET), "UTF-8"));
            try {
                String line = reader.readLine();
                return line == null ? null : line.trim();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Compares dotted numbers (digits only) part by part; a missing part counts as 0, so "1.0" equals "1.0.0"
     * and "1.0.9" is older than "1.0.10". Returns a negative number, 0 or a positive number.
     */
    static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? Long.parseLong(pa[i]) : 0;
            long vb = i < pb.length ? Long.parseLong(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }
}
