/*
 * Runs the app's device link against the dashcam from DashcamTest and checks the status line of
 * the main screen's device center as the dashcam stops, starts, refuses a password or sends a
 * notify. Each test decides when the device is saved. framesAndEvents drives SSUDPClient by hand
 * over a socket from listen, checking stream framing, link events and UDP channel packets. The
 * last three tests check CRC, byte order and the device table on their own.
 */
package www.glinkwin.com.glink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.common.Utils;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.ClientConfig;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.GLinkMainActivity;

import static org.junit.Assert.*;

public class DeviceLinkTest extends DashcamTest {

    /**
     * Returning false leaves the table empty at the start, so each test saves the device itself,
     * either before or after the main screen exists.
     */
    @Override
    protected boolean saveDevice() {
        return false;
    }

    /**
     * Saves the device with the given password before the screen is built, so the screen finds it
     * on start.
     */
    private Activity main(String pwd) {
        DataBase.getInstance().addDevice(app, CID, "我的记录仪", pwd);
        return Robolectric.buildActivity(GLinkMainActivity.class).setup().get();
    }

    /**
     * Polls with the main looper run between checks until the status line reads the given string
     * resource, and fails after 15 s.
     */
    private void shows(Activity m, int str) throws Exception {
        TextView sts = m.findViewById(R.id.fragment_equipment_device_sts);
        waitFor(15, () -> app.getString(str).equals(sts.getText().toString()));
    }

    /**
     * Stops the dashcam to free its address, then binds port 8000 on HOST, retrying every 20 ms
     * for up to 10 s while the port is still taken. A BindException closes the failed socket
     * before the next try. The one-slot array lets the lambda hand the socket out.
     */
    private ServerSocket listen() throws Exception {
        dashcam.stop();
        ServerSocket[] s = new ServerSocket[1];
        waitFor(10, () -> {
            s[0] = new ServerSocket();
            s[0].setReuseAddress(true);
            try {
                s[0].bind(new InetSocketAddress(HOST, 8000));
                return true;
            } catch (BindException e) {
                s[0].close();
                return false;
            }
        });
        return s[0];
    }

    @Test // the device center shows the name and a status that follows the link: connecting, connected, video ready
    public void statusFollowsLink() throws Exception {
        Activity m;
        // The listener never replies, so the status is expected to stay at connecting.
        // try-with-resources closes it before the dashcam starts again on the freed port.
        try (ServerSocket mute = listen()) {
            m = main(PWD);
            assertEquals("我的记录仪", ((TextView) m.findViewById(R.id.fragment_equipment_device_name)).getText().toString());
            shows(m, R.string.str_linking);
        }
        dashcam.start(CID, PWD, HOST);
        shows(m, R.string.str_linkidle);
        // Starting live video moves the status on to video ready.
        client().realVideoStart();
        shows(m, R.string.str_videoenable);
    }

    @Test // a wrong saved password shows the password error
    public void wrongPassword() throws Exception {
        // 54321 differs from PWD, so the dashcam refuses the link.
        shows(main("54321"), R.string.str_connect_pwd_err);
    }

    @Test // a device saved while the device center shows: offline when the dashcam stops, connected again when it is back
    public void offlineAndBack() throws Exception {
        // The screen is built before the device is saved, so it has to pick the device up from the
        // save.
        Activity m = Robolectric.buildActivity(GLinkMainActivity.class).setup().get();
        DataBase.getInstance().addDevice(app, CID, "我的记录仪", PWD);
        shows(m, R.string.str_linkidle);
        dashcam.stop();
        shows(m, R.string.str_linkoffline);
        dashcam.start(CID, PWD, HOST);
        shows(m, R.string.str_linkidle);
    }

    @Test // a device saved while the device center shows: the first device's notify still reaches the center
    public void notifyAfterSecondDevice() throws Exception {
        shows(main(PWD), R.string.str_linkidle);
        // This device has no dashcam behind it. A new device goes last, so client() still returns
        // the dashcam's client.
        DataBase.getInstance().addDevice(app, "GLNKFFFFFFFFFFFF", "b", "x");
        dashcam.version = "1.0.2";
        dashcam.sendNotify("停车碰撞");
        // Waiting on client(), the first device, shows that its notify is still handled after a
        // second device was saved.
        waitFor(10, () -> "VER:1.0.2".equals(client().device.version));
    }

    @Test // the main screen recreated (rotation): the closed one hears no more, the new one follows a dashcam stop, start and notify
    public void recreatedMainScreen() throws Exception {
        DataBase.getInstance().addDevice(app, CID, "我的记录仪", PWD);
        ActivityController<GLinkMainActivity> mc = Robolectric.buildActivity(GLinkMainActivity.class).setup();
        shows(mc.get(), R.string.str_linkidle);
        // recreate destroys the first activity and builds a new one, as a rotation does. Later
        // status changes must reach the new m.
        Activity m = mc.recreate().get();
        dashcam.stop();
        shows(m, R.string.str_linkoffline);
        dashcam.start(CID, PWD, HOST);
        shows(m, R.string.str_linkidle);
        dashcam.version = "1.0.2";
        dashcam.sendNotify("停车碰撞");
        waitFor(10, () -> "VER:1.0.2".equals(client().device.version));
        mc.pause().stop().destroy();
    }

    @Test // stream frames (3-byte LE length, partial reads), link events and UDP channel packets through SSUDPClient
    public void framesAndEvents() throws Exception {
        // A client on the saved CID and password, outside the group. The test calls its connect,
        // polling and event methods itself on one worker thread.
        ClientConfig cfg = new ClientConfig();
        cfg.strcid = CID;
        cfg.strpwd = PWD;
        SSUDPClient c = new SSUDPClient(cfg, null);
        ExecutorService ex = Executors.newSingleThreadExecutor();
        byte[] ev = new byte[8], hello = new byte[56], p = new byte[70000];
        try (ServerSocket ss = listen();
             DatagramSocket u = new DatagramSocket()) {
            // connect blocks until the handshake ends, so it runs on the executor while this
            // thread plays the dashcam.
            Future<Boolean> up = ex.submit(c::connect);
            Socket s = ss.accept();
            // The client opens with a 56-byte hello. Bytes 52 to 55 hold, little-endian, the UDP
            // port used further down.
            new DataInputStream(s.getInputStream()).readFully(hello);
            OutputStream o = s.getOutputStream();
            // This 8-byte reply makes connect return true. clientEvent then yields a link event
            // whose two ints take processStream to linkStatus 2.
            o.write(new byte[]{1, 0, 0, 0, 1, 0, 0, 0});
            assertTrue(up.get(10, TimeUnit.SECONDS));
            assertTrue(c.clientEvent(ev));
            c.processStream(SSUDPClient.CALLTYPE_LINK, JCType.byte2int(ev, 0), JCType.byte2int(ev, 4));
            assertEquals(2, c.device.linkStatus);

            // A varied payload, so a misplaced or dropped chunk shows in the compare.
            for (int i = 0; i < p.length; i++) p[i] = (byte) (i * 7);
            Future<Integer> n = ex.submit(c::pollingStream);
            // The header is a type byte and then a 3-byte little-endian length, split over two
            // writes to force partial reads. Type 14 with length 0x70 + 0x11·256 + 0x01·65536 =
            // 70000. The payload follows in pieces of 30000 and 40000 bytes.
            o.write(new byte[]{14, (byte) 0x70, (byte) 0x11});
            Thread.sleep(50);
            o.write(new byte[]{1});
            o.write(p, 0, 30000);
            Thread.sleep(50);
            o.write(p, 30000, 40000);
            assertEquals(70000, (int) n.get(10, TimeUnit.SECONDS));
            assertEquals(14, c.stream.type);
            // The stream buffer keeps the 4 header bytes in front, so the payload starts at index
            // 4.
            assertArrayEquals(p, Arrays.copyOfRange(c.stream.buffer, 4, 70004));

            // e is 21 bytes, starting with 0xEE and holding 0x0103 little-endian at offset 13, and
            // it is sent first. d carries channel 3 in byte 0, a 13-byte header, and then 'a','b'.
            byte[] e = new byte[21], d = {3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'a', 'b'};
            e[0] = (byte) 0xEE;
            JCType.int2byte(0x0103, e, 13);
            int port = JCType.byte2int(hello, 52);
            u.send(new DatagramPacket(e, 21, s.getInetAddress(), port));
            u.send(new DatagramPacket(d, 15, s.getInetAddress(), port));
            // udpRecv returns d's length of 15, not e's 21. The link event after it moves
            // linkStatus to 9.
            assertEquals(15, c.udpRecv());
            assertEquals(3, c.packet.channel);
            assertEquals('a', c.packet.buffer[c.packet.data_offset]);
            // 2 is the 15 bytes less the 13-byte header.
            assertEquals(2, c.packet.data_length);
            assertTrue(c.clientEvent(ev));
            c.processStream(SSUDPClient.CALLTYPE_LINK, JCType.byte2int(ev, 0), JCType.byte2int(ev, 4));
            assertEquals(9, c.device.linkStatus);

            // Closing the dashcam's end makes pollingStream return -1 and leaves a link event that
            // sets linkStatus to 10000002.
            s.close();
            assertEquals(-1, (int) ex.submit(c::pollingStream).get(10, TimeUnit.SECONDS));
            assertTrue(c.clientEvent(ev));
            c.processStream(SSUDPClient.CALLTYPE_LINK, JCType.byte2int(ev, 0), JCType.byte2int(ev, 4));
            assertEquals(10000002, c.device.linkStatus);
        } finally {
            // Runs even when an assert fails, so the client does not outlive the test.
            c.destroy();
            ex.shutdownNow();
        }
    }

    @Test // CRC: the record DeviceConfig reads from the dashcam goes back with a CRC the dashcam accepts
    public void configRecordCrc() throws Exception {
        // Saving the device and opening the main screen leads to a dialog that shows the CID read
        // from the dashcam. The test waits for that dialog.
        main(PWD);
        waitFor(15, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(CID, ((TextView) d.findViewById(R.id.textViewCID)).getText().toString());
        ((TextView) d.findViewById(R.id.textViewName)).setText("新名字");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Exactly one write must reach the dashcam, and it must carry the new name.
        waitFor(15, () -> dashcam.configWrites == 1 && "新名字".equals(dashcam.name));
        byte[] b = "x123456789".getBytes();
        // Offset 1 and length 9 skip the 'x', so only "123456789" is hashed. This checks that
        // crc16 honours both arguments.
        assertEquals((short) 0x29B1, Utils.crc16(b, 1, 9));
    }

    @Test // JCType: little-endian ints and shorts; byte2short keeps the sign
    public void jcTypeByteOrder() {
        byte[] b = new byte[7];
        JCType.int2byte(0x12345678, b, 1);
        JCType.short2byte((short) -2, b, 5);
        // Little-endian: 0x12345678 becomes 78 56 34 12 at index 1, and -2 becomes FE FF at index
        // 5.
        assertArrayEquals(new byte[]{0, 0x78, 0x56, 0x34, 0x12, (byte) 0xFE, (byte) 0xFF}, b);
        assertEquals(0x12345678, JCType.byte2int(b, 1));
        assertEquals(-2, JCType.byte2short(b, 5));
        // These reads straddle the two values: bytes 34 12 give 0x1234, and 34 12 FE FF give
        // 0xFFFE1234.
        assertEquals(0x1234, JCType.byte2short(b, 3));
        assertEquals(0xFFFE1234, JCType.byte2int(b, 3));
        // The byte is read as unsigned, so -1 gives 255.
        assertEquals(255, JCType.ubyteToInt((byte) -1));
    }

    @Test // DataBase: a new device goes last, deviceInit twice adds nothing, update and delete
    public void dataBaseRules() {
        String cid2 = "GLNKFFFFFFFFFFFF";
        DataBase db = DataBase.getInstance();
        List<SSUDPClient> list = SSUDPClientGroup.getInstance().clientArrayList;
        db.addDevice(app, CID, "a", PWD);
        db.addDevice(app, cid2, "b", "x");
        // Calling deviceInit twice after the adds must not duplicate clients, so the list stays at
        // 2 with the later add last.
        db.deviceInit(app);
        db.deviceInit(app);
        assertEquals(2, list.size());
        assertEquals(cid2, list.get(1).clientCfg.strcid);
        // Adding a device also creates its video directory.
        assertTrue(new File(FilePathManager.getCamVideoPath(cid2)).isDirectory());
        // updateDevice takes a raw SQL SET fragment. The doubled quote is SQL's escape and is
        // stored as it's.
        db.updateDevice(cid2, "name='it''s'");
        assertEquals("it's", DatabaseUtils.stringForQuery(ReflectionHelpers.<SQLiteDatabase>getField(db, "db"),
                "SELECT name FROM device WHERE cid=?", new String[]{cid2}));
        // Deleting also removes the client from the shared list, and a later deviceInit does not
        // bring it back.
        db.deleteDevice(cid2);
        assertEquals(1, list.size());
        db.deviceInit(app);
        assertEquals(1, list.size());
        assertEquals(CID, list.get(0).clientCfg.strcid);
    }
}
