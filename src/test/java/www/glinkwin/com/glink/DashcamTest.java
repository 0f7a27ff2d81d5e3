package www.glinkwin.com.glink;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import dashcam.Dashcam;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a dashcam stand-in on this machine (the glink.dashcam.host setting), the phone on
 * 127.0.0.1/8 for discovery, the app's paths, and the stand-in saved as the one device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DashcamTest {
    public static final String CID = "GLNK0123456789AB";
    public static final String PWD = "12345";
    public static final String HOST = System.getProperty("glink.dashcam.host", "127.0.0.1");

    protected Context app;
    protected Dashcam dashcam;

    @Before
    public void startDashcam() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DhcpInfo di = new DhcpInfo();
        di.ipAddress = 0x0100007F;   // 127.0.0.1, first octet in the low byte
        di.netmask = 0x000000FF;     // 255.0.0.0
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(di);
        dashcam = new Dashcam(Files.createTempDirectory("card").toFile());
        dashcam.start(CID, PWD, HOST);
        FilePathManager.getInstance();
        FilePathManager.initGlobalPath("GlinkCarCamera");
        if (saveDevice()) {
            DataBase.getInstance().addDevice(app, CID, "我的记录仪", PWD);
        }
    }

    /** Whether the stand-in is saved as a device before the test. */
    protected boolean saveDevice() {
        return true;
    }

    @After
    public void stopDashcam() throws Exception {
        for (SSUDPClient c : SSUDPClientGroup.getInstance().clientArrayList) {
            DataBase.getInstance().deleteDevice(c.clientCfg.strcid);
            // removeClient does not wait: the client's threads end before the dashcam stops.
            for (int i = 0; i < 500 && c.gObj != 0; i++) {
                Thread.sleep(20);
            }
        }
        SQLiteDatabase db = ReflectionHelpers.getField(DataBase.getInstance(), "db");
        if (db != null) {
            db.close();
        }
        ReflectionHelpers.setStaticField(DataBase.class, "singleton", null);
        // The screens of this test stay registered with the app's singletons: the next test starts clean.
        ((List<?>) ReflectionHelpers.getField(SSUDPClientGroup.getInstance(), "streamListeners")).clear();
        ((List<?>) ReflectionHelpers.getField(SSUDPClientGroup.getInstance(), "channelListeners")).clear();
        if (SSUDPClient.handlerArrayList != null) {
            SSUDPClient.handlerArrayList.clear();
        }
        dashcam.stop();
        FilePathManager.DeleteFile(dashcam.card);
    }

    protected SSUDPClient client() {
        return SSUDPClientGroup.getInstance().clientArrayList.get(0);
    }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    public static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits until the saved device's link is up. */
    protected SSUDPClient connected() throws Exception {
        waitFor(10, () -> client().isConnected && client().device.linkStatus >= 2);
        return client();
    }
}
