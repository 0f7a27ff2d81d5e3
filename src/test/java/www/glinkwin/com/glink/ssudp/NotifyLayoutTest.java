/*
 * Builds notification packets by hand, then checks how SSUDPClientNotify parses them and how
 * SSUDPUpdate reads and compares the version they carry.
 */
package www.glinkwin.com.glink.ssudp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;

import www.glinkwin.com.glink.common.JCType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotifyLayoutTest {

    /**
     * Layout: byte 0 is 0x60, msgid is at 4, the claimed message length is at 8, and the message
     * starts at 12. pastEnd makes the claim longer than the bytes present. For "1.2.3\n上线" the
     * message is 12 UTF-8 bytes (5 + 1 + 2×3), so the packet is 24 bytes.
     */
    private static byte[] notify(int msgid, int pastEnd, String msg) {
        byte[] m = msg.getBytes(Charset.forName("UTF-8"));
        byte[] b = new byte[12 + m.length];
        b[0] = 0x60;
        JCType.int2byte(msgid, b, 4);
        JCType.int2byte(m.length + pastEnd, b, 8);
        System.arraycopy(m, 0, b, 12, m.length);
        return b;
    }

    // Version comparison: older, equal and newer, part by part, against the carried firmware.
    @Test
    public void versionComparison() {
        assertTrue(SSUDPUpdate.compareVersion("1.0.9", "1.0.10") < 0);
        assertTrue(SSUDPUpdate.compareVersion("2.0", "1.9.9") > 0);
        // Missing parts count as zero, so "1.0" equals "1.0.0".
        assertEquals(0, SSUDPUpdate.compareVersion("1.0", "1.0.0"));
        SSUDPUpdate u = SSUDPUpdate.getInstance();
        u.context = RuntimeEnvironment.getApplication();
        // The carried firmware is 1.0.1, so each value in older is below it, and notOlder holds
        // equal, newer and unparsable values.
        assertEquals("1.0.1", SSUDPUpdate.getFirmwareVersion(u.context));
        String[] older = {"1.0.0", "0.9.99", "1"}, notOlder = {"1.0.1", "1.0.1.0", "1.0.2", "1.1", "abc", ""};
        for (String v : older) {
            byte[] b = notify(1, 0, v + "\n新版");
            // The message is the version, a newline and some text. isNeedUpdate gets offset 12 and
            // the message length.
            assertTrue(v, u.isNeedUpdate(b, 12, b.length - 12));
        }
        for (String v : notOlder) {
            byte[] b = notify(1, 0, v + "\n新版");
            assertFalse(v, u.isNeedUpdate(b, 12, b.length - 12));
        }
    }

    // Notification layout: msgid, message offset and length; a length past the end is cut.
    @Test
    public void notifyLayout() {
        SSUDPClientNotify n = new SSUDPClientNotify();
        byte[] b = notify(7, 0, "1.2.3\n上线");
        // A claimed length of 12 fits the 24-byte buffer exactly, so msgLens stays 12.
        n.byte2member(b, b.length);
        assertEquals(7, n.msgid);
        assertEquals(12, n.msgOffset);
        assertEquals(12, n.msgLens);
        assertEquals("1.2.3", SSUDPUpdate.getInstance().getVersion(n.buffer, n.msgOffset, n.msgLens));
        // The packet claims 13 bytes, but the length passed is 24, so only 12 message bytes are
        // available and msgLens is cut to 12.
        n.byte2member(notify(8, 1, "1.2.3\n上线"), b.length);
        assertEquals(8, n.msgid);
        assertEquals(12, n.msgLens);
        // A 10-byte buffer is shorter than the 12-byte header, so no message length is taken.
        n.byte2member(new byte[10], 10);
        assertEquals(0, n.msgLens);
    }
}
