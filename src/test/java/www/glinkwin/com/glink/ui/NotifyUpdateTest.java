/*
 * Tests how the app acts on the dashcam's firmware version compared with the firmware carried in
 * its assets, which UpdateApp shows as 1.0.1. main() saves the device itself, builds
 * GLinkMainActivity, connects, and waits until the client holds a version with the "VER:" prefix.
 * An equal or newer version starts no screen and shows on the settings page. An older one starts
 * UpdateApp, whose confirm uploads the carried file to the card.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import www.glinkwin.com.glink.DashcamTest;
import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.database.DataBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotifyUpdateTest extends DashcamTest {

    /**
     * Returning false leaves saving the device to main(), so the main screen starts with exactly
     * the device added there.
     */
    @Override
    protected boolean saveDevice() {
        return false;
    }

    private Activity main(String version) throws Exception {
        // Order matters: the version is set before connecting, and the main activity exists before
        // connected(), so it sees the first version reply.
        dashcam.version = version;
        DataBase.getInstance().addDevice(app, CID, "我的记录仪", PWD);
        Activity main = Robolectric.buildActivity(GLinkMainActivity.class).setup().get();
        connected();
        waitFor(10, () -> client().device.version.startsWith("VER:"));
        return main;
    }

    // An equal or newer version puts "VER:..." on the settings page and opens nothing.
    @Test
    public void equalOrNewerVersionShownOnSettings() throws Exception {
        Activity main = main("1.0.1");
        assertEquals("VER:1.0.1", client().device.version);
        // An equal version must not start any screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.image_setting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Device_Setting.class.getName(), settings.getComponent().getClassName());
        FragmentActivity set = Robolectric.buildActivity(Device_Setting.class, settings).setup().get();
        waitFor(10, () -> set.findViewById(R.id.textViewVersion) != null);
        assertEquals("VER:1.0.1", ((TextView) set.findViewById(R.id.textViewVersion)).getText().toString());
        // A later notify carries the new version into the client, and still no screen is started.
        dashcam.version = "1.0.2";
        dashcam.sendNotify("新消息");
        waitFor(10, () -> "VER:1.0.2".equals(client().device.version));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // An older version opens UpdateApp; back leaves the dashcam, confirm uploads and installs the carried firmware.
    @Test
    public void olderVersionUpdates() throws Exception {
        Activity main = main("1.0.0");
        // Version 1.0.0 is older, so UpdateApp is started as soon as the version arrives.
        Intent update = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateApp.class.getName(), update.getComponent().getClassName());
        Activity back = Robolectric.buildActivity(UpdateApp.class, update).setup().get();
        assertEquals("记录仪版本：VER:1.0.0", ((TextView) back.findViewById(R.id.update_device_version)).getText().toString());
        assertEquals("升级固件版本：1.0.1", ((TextView) back.findViewById(R.id.update_app_version)).getText().toString());
        // Back finishes the screen without uploading anything, so the card has no firmware.bin.
        back.findViewById(R.id.update_back).performClick();
        assertTrue(back.isFinishing());
        File remote = new File(dashcam.card, "update/firmware.bin");
        assertFalse(remote.exists());

        // A second UpdateApp from the same intent: confirm disables itself during the upload, and
        // the wait needs the dashcam at 1.0.1 and the screen finishing at 100 percent.
        Activity ua = Robolectric.buildActivity(UpdateApp.class, update).setup().get();
        ua.findViewById(R.id.update_confirm).performClick();
        assertFalse(ua.findViewById(R.id.update_confirm).isEnabled());
        waitFor(20, () -> "1.0.1".equals(dashcam.version) && ua.isFinishing());
        assertEquals(100, ((ProgressBar) ua.findViewById(R.id.update_progress)).getProgress());
        InputStream in = app.getAssets().open("firmware.bin");
        // The asset is read in one read() sized by available(), and its bytes must match the
        // uploaded file exactly.
        byte[] carried = new byte[in.available()];
        assertEquals(carried.length, in.read(carried));
        assertArrayEquals(carried, Files.readAllBytes(remote.toPath()));
        // Once the client reports the new version, no further UpdateApp is started.
        waitFor(10, () -> "VER:1.0.1".equals(client().device.version));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
