/*
 * Checks how the dashcam's device record is edited. One set of tests uses the dialog that
 * GLinkMainActivity opens, and the other calls DeviceConfig directly. DeviceConfig reports through
 * a main-looper Handler that stores each message's what in got[0]. The tests wait on that value,
 * on dashcam.configWrites, or on the dashcam's fields.
 */
package www.glinkwin.com.glink.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.TimeZone;

import www.glinkwin.com.glink.DashcamTest;
import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceConfigTest extends DashcamTest {

    @Test // the device center's dialog shows the dashcam's record; OK writes name and password and the client relinks with it
    public void changeNameAndPassword() throws Exception {
        final SSUDPClient c = connected();
        ActivityController<GLinkMainActivity> mc = Robolectric.buildActivity(GLinkMainActivity.class).setup();
        // The dialog opens on its own once the main screen is up and linked.
        waitFor(15, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(CID, ((TextView) d.findViewById(R.id.textViewCID)).getText().toString());
        assertEquals(dashcam.name, ((TextView) d.findViewById(R.id.textViewName)).getText().toString());
        assertEquals(PWD, ((TextView) d.findViewById(R.id.textViewPWD)).getText().toString());
        ((TextView) d.findViewById(R.id.textViewName)).setText("新记录仪");
        ((TextView) d.findViewById(R.id.textViewPWD)).setText("67890");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the main looper runs what OK posted, the client reports status 0 and must return
        // to 2 once it links with the new password.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, c.getLinkSts());
        assertEquals("新记录仪", c.device.name);
        waitFor(15, () -> "新记录仪".equals(dashcam.name) && "67890".equals(dashcam.pwd));
        waitFor(20, () -> c.getLinkSts() == 2);
        mc.pause().stop().destroy();
    }

    @Test // a name that does not fit the record's 32 bytes is refused with a toast, not written, and the link stays
    public void tooLongNameRefused() throws Exception {
        final SSUDPClient c = connected();
        ActivityController<GLinkMainActivity> mc = Robolectric.buildActivity(GLinkMainActivity.class).setup();
        waitFor(15, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) d.findViewById(R.id.textViewName)).setText("我家那辆白色小汽车的行车记录仪");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("名称和密码不能超过32字节", ShadowToast.getTextOfLatestToast());
        assertEquals(2, c.getLinkSts());
        assertEquals("我的记录仪", c.device.name);
        mc.pause().stop().destroy();
    }

    /** A DeviceConfig that has read the dashcam's record; got[0] follows its messages. */
    private DeviceConfig read(final int[] got) throws Exception {
        DeviceConfig dc = new DeviceConfig(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) {
                got[0] = m.what;
            }
        });
        dc.getConfig();
        waitFor(15, () -> got[0] == DeviceConfig.READ_CONFIG);
        dc.setGetConfigEnable(false);
        return dc;
    }

    @Test // DeviceConfig read then write keeps the record bytes and whole non-ASCII SSID and password
    public void recordRoundTrip() throws Exception {
        // Bytes 257 to 384 get the low byte of i, so 257 becomes 0x01 and 300 becomes 0x2C. A
        // write that zeroed them would then fail the comparison.
        for (int i = 257; i < 385; i++) {
            dashcam.configRecord[i] = (byte) i;
        }
        final byte[] before = dashcam.record();
        final int[] got = new int[1];
        DeviceConfig dc = read(got);
        dc.setConfig();
        waitFor(15, () -> got[0] == DeviceConfig.WRITE_CONFIG);
        byte[] after = dashcam.configRecord;
        assertArrayEquals(Arrays.copyOf(before, 257), Arrays.copyOf(after, 257));
        // Only bytes 257 to 260 may change, and they carry the phone's raw time zone offset in
        // milliseconds.
        assertEquals(TimeZone.getDefault().getRawOffset(), JCType.byte2int(after, 257));
        assertArrayEquals(Arrays.copyOfRange(before, 261, 385), Arrays.copyOfRange(after, 261, 385));
        // In UTF-8 the values take 11, 15 and 16 bytes, all within 32, so each must arrive whole.
        dc.modifyConfig(CID, "密码12345", "我家的网络", "无线密码8888");
        dc.setConfig();
        // configWrites counts the earlier write too, so 2 means this write has landed.
        waitFor(15, () -> dashcam.configWrites == 2);
        assertEquals("我家的网络", dashcam.ssid);
        assertEquals("无线密码8888", dashcam.wifiPwd);
        assertEquals("密码12345", dashcam.pwd);
        dc.destroy();
    }

    @Test // modifyConfig: a login password over its 32 bytes is refused; a new CID reaches the dashcam
    public void longPasswordAndNewCid() throws Exception {
        DeviceConfig dc = read(new int[1]);
        // 33 ASCII characters are 33 bytes, one over the limit.
        assertFalse(dc.modifyConfig(CID, "123456789012345678901234567890123", "ssid", "wifipass"));
        assertTrue(dc.modifyConfig(DeviceAddTest.CID2, PWD, "ssid", "wifipass"));
        dc.setConfig();
        waitFor(15, () -> dashcam.configWrites == 1);
        assertEquals(DeviceAddTest.CID2, dashcam.cid);
        assertEquals(PWD, dashcam.pwd);
        dc.destroy();
    }
}
