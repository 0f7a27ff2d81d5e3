/*
 * Checks the app's start. The launcher resolves to Load, which opens the main screen after one
 * second and passes uncaught exceptions on to the earlier handler. The main screen then shows the
 * saved device, switches to the guide tab and unzips the bundled sounds on first start. The
 * dashcam and the saved device come from DashcamTest.
 */
package www.glinkwin.com.glink;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.GLinkMainActivity;
import www.glinkwin.com.glink.ui.Load;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends DashcamTest {

    private GLinkMainActivity main() {
        return Robolectric.buildActivity(GLinkMainActivity.class).setup().get();
    }

    @Test // the start: the launcher intent opens Load, which hands over to the main screen after 1 s
    public void splashHandsOver() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        assertEquals(Load.class.getName(), app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        Activity load = Robolectric.buildActivity(Load.class, launcher).setup().get();
        // Nothing has started at 900 ms. Another 100 ms reaches the 1 s delay, after which the
        // main screen is started and Load finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(load).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(GLinkMainActivity.class.getName(),
                shadowOf(load).getNextStartedActivity().getComponent().getClassName());
        assertTrue(load.isFinishing());
    }

    @Test // an uncaught exception after the splash still reaches the handler that was set before it (on a phone, the one that ends the process)
    public void uncaughtExceptionGoesOn() throws Exception {
        // The capturing handler is made the default before Load starts, so Load finds it as the
        // handler to pass exceptions on to. The finally block restores the runner's handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] got = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> got[0] = e);
        try {
            Robolectric.buildActivity(Load.class).setup();
            // The exception is thrown on a new thread so that it is uncaught. join makes sure the
            // handler has run before the check.
            Thread t = new Thread(() -> {
                throw new IllegalStateException("x");
            });
            t.start();
            t.join();
            assertEquals("x", got[0].getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test // the main screen's device center shows the saved device and its link
    public void deviceCenterShowsSavedDevice() throws Exception {
        Activity m = main();
        TextView name = m.findViewById(R.id.fragment_equipment_device_name);
        TextView sts = m.findViewById(R.id.fragment_equipment_device_sts);
        assertEquals("我的记录仪", name.getText().toString());
        waitFor(15, () -> app.getString(R.string.str_linkidle).equals(sts.getText().toString()));
    }

    @Test // the guide tab shows UseGuide in place of the device center
    public void guideTab() {
        GLinkMainActivity m = main();
        m.findViewById(R.id.activity_index_radio2).performClick();
        // Runs the fragment transaction posted by the click before visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m.getSupportFragmentManager().findFragmentByTag("UseGuide").isVisible());
        assertTrue(m.findViewById(R.id.use_guide_title).isShown());
        assertFalse(m.findViewById(R.id.fragment_equipment_device_name).isShown());
    }

    @Test // the first start unzips the alarm sounds into FilePathManager.soundPath
    public void firstStartUnzipsSounds() throws Exception {
        // soundPath starts empty, so every file found later comes from this start.
        assertEquals(0, new File(FilePathManager.soundPath).list().length);
        main();
        ZipInputStream z = new ZipInputStream(app.getAssets().open("SoundFile.zip"));
        byte[] b = new byte[8192];
        int files = 0;
        // Each entry's size is counted by reading it, because a streamed ZipEntry may not know its
        // size. The unpacked file must have the same length.
        for (ZipEntry e; (e = z.getNextEntry()) != null; files++) {
            long n = 0;
            for (int r; (r = z.read(b)) > 0; n += r) ;
            assertEquals(e.getName(), n, new File(FilePathManager.soundPath, e.getName()).length());
        }
        z.close();
        // Keeps an empty archive from passing the loop without any check.
        assertTrue(files > 0);
    }
}
