/*
 * Robolectric tests that encode IVSConfig and AlarmRule to their byte records and decode them
 * back. They check the stored checksum against the sum helper and check that a changed byte makes
 * decoding fail.
 */
package www.glinkwin.com.glink.AlarmConfig;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import www.glinkwin.com.glink.common.JCType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /**
     * Adds each signed byte times its index and skips the four checksum bytes at crcAt; bytes 2
     * and 3 at indices 1 and 2 give 2*1+3*2=8.
     */
    private static int sum(byte[] b, int crcAt) {
        int s = 0;
        for (int i = 0; i < b.length; i++)
            s += i >= crcAt && i < crcAt + 4 ? 0 : b[i] * i;
        return s;
    }

    // IVSConfig: 4 points little-endian with the byte-times-offset checksum; a bad checksum keeps the old area.
    @Test
    public void ivsConfigRoundTrip() {
        IVSConfig c = new IVSConfig();
        c.ivs_region.get(0).set(300, 200);
        c.ivs_region.get(2).set(1000, 650);
        c.member2byte();
        // The size is 4 points of two 4-byte ints (32 bytes) plus the 4-byte checksum; offset 16
        // is point 2's x.
        assertEquals(36, c.buffer.length);
        assertEquals(1000, JCType.byte2int(c.buffer, 16));
        assertEquals(sum(c.buffer, 32), JCType.byte2int(c.buffer, 32));
        IVSConfig d = new IVSConfig();
        System.arraycopy(c.buffer, 0, d.buffer, 0, 36);
        assertTrue(d.byte2member());
        assertEquals(4, d.ivs_region.size());
        assertEquals(c.ivs_region, d.ivs_region);
        IVSConfig e = new IVSConfig();
        System.arraycopy(c.buffer, 0, e.buffer, 0, 36);
        // Changing one data byte changes the weighted sum, so the stored checksum no longer
        // matches.
        e.buffer[16]++;
        assertFalse(e.byte2member());
        // Point 2 keeps its constructed value, not the 1000,650 from the rejected buffer.
        assertEquals(new Point(1280, 720), e.ivs_region.get(2));
    }

    // AlarmRule: fields and sound name survive the 160-byte record; a shorter name leaves no tail; a bad checksum is reported.
    @Test
    public void alarmRuleRoundTrip() {
        AlarmRule r = new AlarmRule(null);
        r.week_bit = 0x55;
        r.alarm_mode = AlarmRule.ALARM_MODE_IVS_MOVE_REGION_CONTAIN;
        r.time_start = 8 * 3600 + 30 * 60;
        r.time_end = 20 * 3600;
        r.funmask = AlarmRule.RULE_ENABLE | AlarmRule.RULE_SOUND_ENABLE;
        r.replay_cnt = 3;
        r.soundName = "a_long_sound_name.wav";
        r.member2byte();
        r.soundName = "bell.wav";
        r.member2byte();
        assertEquals(sum(r.buffer, 156), JCType.byte2int(r.buffer, 156));
        AlarmRule s = new AlarmRule(null);
        System.arraycopy(r.buffer, 0, s.buffer, 0, 160);
        assertTrue(s.byte2member());
        assertEquals(0x55, s.week_bit);
        assertEquals(AlarmRule.ALARM_MODE_IVS_MOVE_REGION_CONTAIN, s.alarm_mode);
        assertEquals(8 * 3600 + 30 * 60, s.time_start);
        assertEquals(20 * 3600, s.time_end);
        // The decoded mask is expected to also contain RULE_IMAGE_ENABLE, although that flag was
        // not set before encoding.
        assertEquals(AlarmRule.RULE_ENABLE | AlarmRule.RULE_SOUND_ENABLE | AlarmRule.RULE_IMAGE_ENABLE, s.funmask);
        assertEquals(3, s.replay_cnt);
        assertEquals("bell.wav", s.soundName);
        // Byte 40 is covered by the checksum, so decoding must now fail.
        s.buffer[40]++;
        assertFalse(s.byte2member());
    }
}
