package www.glinkwin.com.glink.AlarmConfig;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;

import www.glinkwin.com.glink.common.JCType;

/**
 * Header record of rtmsg.cfg, followed in the file by the AlarmRule records. Buffer layout, all
 * little-endian ints: the four corners of the detection area as x,y pairs (top-left, top-right,
 * bottom-right, bottom-left, in 1280-wide video coordinates) at offsets 0-31, checksum at 32-35.
 * The checksum is AlarmRule's: the sum of signed byte times offset, with the checksum field zero.
 */
public class IVSConfig {
    /**
     * Always the same four Point objects: MonitorAreaRealView writes into them in place.
     * The defaults cover a whole 1280x720 frame.
     */
    public ArrayList<Point> ivs_region = new ArrayList<Point>(Arrays.asList(
            new Point(0, 0), new Point(1280, 0), new Point(1280, 720), new Point(0, 720)));
    public byte[] buffer = new byte[36];
    private static final int CRC_OFFSET = 32;

    /**
     * The points are taken only when the checksum matches; otherwise they keep their values and
     * false is returned.
     */
    public boolean byte2member() {
        if (JCType.byte2int(buffer, CRC_OFFSET) != checksum()) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            ivs_region.get(i).x = JCType.byte2int(buffer, i * 8);
            ivs_region.get(i).y = JCType.byte2int(buffer, i * 8 + 4);
        }
        return true;
    }

    public void member2byte() {
        for (int i = 0; i < 4; i++) {
            JCType.int2byte(ivs_region.get(i).x, buffer, i * 8);
            JCType.int2byte(ivs_region.get(i).y, buffer, i * 8 + 4);
        }
        JCType.int2byte(checksum(), buffer, CRC_OFFSET);
    }

    private int checksum() {
        int sum = 0;
        for (int i = 0; i < CRC_OFFSET; i++)
            sum += buffer[i] * i;
        return sum;
    }
}
