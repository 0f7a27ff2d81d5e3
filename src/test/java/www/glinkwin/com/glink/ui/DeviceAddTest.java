/*
 * Adds devices through four paths: the discovery list, typed fields, Device_netset's Wi-Fi form
 * and a QR scan in CaptureActivity. Activities started for a result are built from the recorded
 * intent, and their results are handed back by hand. The class returns false from saveDevice, and
 * fieldChecks relies on the client group starting empty. After each test, discoveryClosed waits
 * for the static discovery handle to close, so the next test does not inherit it.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import dashcam.Dashcam;
import www.glinkwin.com.glink.DashcamTest;
import www.glinkwin.com.glink.QRCodeScan.CaptureActivity;
import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceAddTest extends DashcamTest {

    /** The discovery handle is static: a paused add screen's scan thread closes it up to 0.5 s later. */
    @After
    public void discoveryClosed() throws Exception {
        // Polls for up to 100 × 20 ms = 2 s, while the handle is above 0.
        for (int i = 0; i < 100 && ReflectionHelpers.<Integer>getStaticField(SSUDPClient.class, "discoverHandle") > 0; i++) {
            Thread.sleep(20);
        }
    }
    /**
     * CID of the second emulated dashcam. It is also the CID carried by the QR payload.
     */
    static final String CID2 = "GLNK00000000T4B2";

    @Override
    protected boolean saveDevice() {
        return false;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void set(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    @Test // add by discovery: both dashcams listed once, a row fills the CID, save stores it, the center shows it last and links
    public void addByDiscovery() throws Exception {
        String h = HOST.substring(0, HOST.lastIndexOf('.') + 1) + (Integer.parseInt(HOST.substring(HOST.lastIndexOf('.') + 1)) + 1);
        Dashcam cam2 = new Dashcam(dashcam.card);
        cam2.start(CID2, PWD, h);
        try {
            // The second device is stored first, so the one added later lands at index 1 and shows
            // last.
            DataBase.getInstance().addDevice(app, CID2, "二号", PWD);
            ActivityController<GLinkMainActivity> mc = Robolectric.buildActivity(GLinkMainActivity.class).setup();
            GLinkMainActivity main = mc.get();
            main.findViewById(R.id.device_add).performClick();
            ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
            // The main screen is paused before the add screen is built, as when one screen
            // replaces another.
            mc.pause();
            ActivityController<Device_add> ac = Robolectric.buildActivity(Device_add.class, req.intent).setup();
            final Device_add a = ac.get();
            final ListView lv = a.findViewById(R.id.scanListView);
            final String[] rows = new String[2];
            // Waits until both CIDs appear among the visible rows. assertNull fails if either CID
            // is listed twice in one pass.
            waitFor(15, () -> {
                Arrays.fill(rows, null);
                for (int i = 0; i < lv.getChildCount(); i++) {
                    String c = ((TextView) lv.getChildAt(i).findViewById(R.id.cid_name)).getText().toString();
                    int k = c.equals(CID) ? 0 : c.equals(CID2) ? 1 : -1;
                    if (k >= 0) {
                        assertNull(c, rows[k]);
                        rows[k] = c;
                    }
                }
                return rows[0] != null && rows[1] != null;
            });
            // Clicking add_cid on the row for CID fills edit_cid with it.
            for (int i = 0; i < lv.getChildCount(); i++) {
                if (CID.contentEquals(((TextView) lv.getChildAt(i).findViewById(R.id.cid_name)).getText())) {
                    lv.getChildAt(i).findViewById(R.id.add_cid).performClick();
                }
            }
            assertEquals(CID, text(a, R.id.edit_cid));
            set(a, R.id.edit_name, "前车");
            set(a, R.id.edit_pwd, PWD);
            a.findViewById(R.id.device_save).performClick();
            assertTrue(a.isFinishing());
            ac.pause();
            final SSUDPClient c = SSUDPClientGroup.getInstance().clientArrayList.get(1);
            assertEquals(CID, c.clientCfg.strcid);
            assertEquals("前车", c.device.name);
            // The add screen's result goes back as cancelled, and on resume the center must show
            // the new device, link it once and show the idle status.
            shadowOf(main).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
            mc.resume();
            waitFor(15, () -> dashcam.links == 1 && main.getString(R.string.str_linkidle).equals(text(main, R.id.fragment_equipment_device_sts)));
            assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
            assertEquals("前车", text(main, R.id.fragment_equipment_device_name));
            mc.pause().stop().destroy();
        } finally {
            cam2.stop();
        }
    }

    @Test // Device_add field checks: each bad field its own toast and the screen stays; the CID is upper-cased
    public void fieldChecks() {
        ActivityController<Device_add> ac = Robolectric.buildActivity(Device_add.class).setup();
        Device_add a = ac.get();
        // Each case breaks one field: a CID one character short, the password "1234", or an empty
        // name. msg holds the matching toast.
        String[][] bad = {{CID.substring(1), PWD, "车"}, {CID, "1234", "车"}, {CID, PWD, ""}};
        int[] msg = {R.string.str_cid_lens_err, R.string.str_userpwd_lens_err, R.string.str_devicename_null};
        for (int i = 0; i < 3; i++) {
            set(a, R.id.edit_cid, bad[i][0]);
            set(a, R.id.edit_pwd, bad[i][1]);
            set(a, R.id.edit_name, bad[i][2]);
            a.findViewById(R.id.device_save).performClick();
            assertEquals(a.getString(msg[i]), ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
        }
        // None of the refused saves may add a client.
        assertEquals(0, SSUDPClientGroup.getInstance().clientCounts());
        set(a, R.id.edit_cid, CID.toLowerCase());
        set(a, R.id.edit_name, "车");
        a.findViewById(R.id.device_save).performClick();
        assertTrue(a.isFinishing());
        assertEquals(CID, client().clientCfg.strcid);
        ac.pause();
    }

    @Test // the add screen's Wi-Fi button opens Device_netset: it fills from the record, takes a scanned SSID, writes it, saves the device and closes on the ack
    public void wifiSetup() throws Exception {
        // One scanned network, so the SSID spinner has an entry besides the current one.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("车库", "00:11:22:33:44:55", "", -40, 2412)));
        DataBase.getInstance().addDevice(app, CID, "我的记录仪", PWD);
        final SSUDPClient c = connected();
        ActivityController<Device_add> add = Robolectric.buildActivity(Device_add.class).setup();
        add.get().findViewById(R.id.device_netset).performClick();
        Intent i = shadowOf(add.get()).getNextStartedActivity();
        assertEquals(Device_netset.class.getName(), i.getComponent().getClassName());
        add.pause();
        ActivityController<Device_netset> ac = Robolectric.buildActivity(Device_netset.class, i).setup();
        final Device_netset a = ac.get();
        // The form fills from the dashcam's record, so the SSID and Wi-Fi password come from the
        // emulated device.
        waitFor(15, () -> "dashcam-wifi".equals(text(a, R.id.edit_ssid)));
        assertEquals(CID, text(a, R.id.edit_cid));
        assertEquals(PWD, text(a, R.id.edit_pwd));
        assertEquals("12345678", text(a, R.id.edit_wifipwd));
        set(a, R.id.edit_wifipwd, "");
        a.findViewById(R.id.device_save).performClick();
        assertEquals(a.getString(R.string.str_inputerror) + "!", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        ((Spinner) a.findViewById(R.id.edit_ssidlist)).setSelection(1);
        waitFor(15, () -> "车库".equals(text(a, R.id.edit_ssid)));
        set(a, R.id.edit_wifipwd, "abcdefgh");
        a.findViewById(R.id.device_save).performClick();
        // Status 2 is the value the other tests wait for after a link, and the client must still
        // report it right after the write is sent.
        assertEquals(2, c.getLinkSts());
        waitFor(15, a::isFinishing);
        assertEquals("车库", dashcam.ssid);
        assertEquals("abcdefgh", dashcam.wifiPwd);
        assertEquals("Cam789AB", c.device.name);
        ac.pause();
    }

    @Test // add by QR code: a camera frame's QR code comes back as result 170 and fills the CID; back gives no result
    public void addByQrCode() throws Exception {
        ActivityController<Device_add> ac = Robolectric.buildActivity(Device_add.class).setup();
        Device_add a = ac.get();
        a.findViewById(R.id.imageViewqrcode).performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), req.intent.getComponent().getClassName());
        final CaptureActivity cap = Robolectric.buildActivity(CaptureActivity.class, req.intent).setup().get();
        Camera cam = ReflectionHelpers.getField(cap, "camera");
        Camera.Size s = cam.getParameters().getPreviewSize();
        // The payload is CID2 followed by 17 characters. The whole string comes back in QRCODE,
        // and Device_add takes only CID2 from it.
        String qr = CID2 + "0123456789ABCDEFG";
        BitMatrix m = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, s.width, s.height);
        // An NV21 frame is w·h luma bytes plus w·h/2 chroma bytes, so 640×480 takes 460800. Chroma
        // is filled with 128, which is neutral.
        byte[] nv21 = new byte[s.width * s.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < s.height; y++) {
            for (int x = 0; x < s.width; x++) {
                // Dark modules become luma 0 and light ones become 255.
                nv21[y * s.width + x] = (byte) (m.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(cam).invokePreviewCallback(nv21);
        waitFor(15, cap::isFinishing);
        assertEquals(170, shadowOf(cap).getResultCode());
        Intent r = shadowOf(cap).getResultIntent();
        assertEquals(qr, r.getStringExtra("QRCODE"));
        shadowOf(a).receiveResult(req.intent, 170, r);
        assertEquals(CID2, text(a, R.id.edit_cid));
        // Built without an intent: pressing back must give RESULT_CANCELED and no result intent.
        CaptureActivity back = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        back.findViewById(R.id.capture_back).performClick();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertNull(shadowOf(back).getResultIntent());
        ac.pause();
    }
}
