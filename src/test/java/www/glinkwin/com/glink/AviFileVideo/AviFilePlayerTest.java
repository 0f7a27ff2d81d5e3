/*
 * Robolectric tests of AviFilePlayer and SYWAviFileVideoView built on the AVI recording that
 * DashcamTest leaves on dashcam.card. chunkEnd walks that file's chunks so a test can cut it at
 * frame boundaries, either to rewrite frames through SYWMediaRecord or to write a partial file.
 * The tests cover playback position, pause, clamped seeks and the end of playback, the wake lock
 * and the uncaught-exception handler across the lifecycle, file closing on destroy, and playback
 * of a file that grows while it plays.
 */
package www.glinkwin.com.glink.AviFileVideo;

import android.content.Intent;
import android.os.PowerManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import www.glinkwin.com.glink.DashcamTest;
import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.SYWMedia.SYWMediaRecord;
import www.glinkwin.com.glink.ssudp.SSUDP3DGLES;

import static org.junit.Assert.*;

public class AviFilePlayerTest extends DashcamTest {

    /**
     * Returns the bytes of an .avi in usr/camvideo; the order of dir.list() decides which one when
     * there are several, and the test fails when there is none.
     */
    byte[] card() throws Exception {
        File dir = new File(dashcam.card, "usr/camvideo");
        for (String n : dir.list())
            if (n.endsWith(".avi"))
                return Files.readAllBytes(new File(dir, n).toPath());
        throw new AssertionError();
    }

    /**
     * Skips the 512-byte header, then steps over each chunk as 8 header bytes plus a 24-bit
     * little-endian size read from bytes 4 to 6. For chunk sizes 100 and 50, chunkEnd(b, 2) is
     * 512+108+58=678.
     */
    static int chunkEnd(byte[] b, int frames) {
        int p = 512;
        for (int i = 0; i < frames; i++)
            p += 8 + (b[p + 4] & 0xFF | (b[p + 5] & 0xFF) << 8 | (b[p + 6] & 0xFF) << 16);
        return p;
    }

    /**
     * setup() runs create, start and resume, so playback begins inside this call.
     */
    ActivityController<AviFilePlayer> play(File f, long size) {
        return Robolectric.buildActivity(AviFilePlayer.class,
                new Intent(app, AviFilePlayer.class).putExtra("fileName", f.getPath()).putExtra("fileSize", size)).setup();
    }

    @Test // playback: a recording's frame count and time, play/pause, the seek clamp and the end
    public void recordingPlaysPausesSeeksAndEnds() throws Exception {
        byte[] b = card();
        File f = new File(app.getCacheDir(), "rec.avi");
        SYWMediaRecord rec = new SYWMediaRecord(f.getPath());
        rec.writeHeader(new byte[512], 0, 512);
        // Copies the first 30 chunks into a new recording: each payload starts 8 bytes past the
        // chunk start p and ends at the next chunk boundary, and the type is 3 when the fourth id
        // byte is 'c', else 1.
        for (int i = 0, p = 512; i < 30; i++, p = chunkEnd(b, i))
            rec.writeFrame(b, p + 8, chunkEnd(b, i + 1) - p - 8, b[p + 3] == 'c' ? 3 : 1);
        rec.Close();
        ActivityController<AviFilePlayer> c = play(f, 0);
        AviFilePlayer a = c.get();
        SeekBar sb = a.findViewById(R.id.playerSeekBar);
        assertEquals(30, sb.getMax());
        // 1200 for 30 frames is 40 per frame.
        assertEquals(1200, a.mView.getTotalTimes());
        // Waits until playback has really moved before pausing.
        waitFor(10, () -> a.mView.getCurFrames() > 2);
        a.findViewById(R.id.imageButtonPlayPause).performClick();
        int at = a.mView.getCurFrames();
        Thread.sleep(200);
        // The frame count must not change during 200 ms of pause.
        assertEquals(at, a.mView.getCurFrames());
        // A seek past the end is clamped to the last frame, 30, while 10 is taken as given.
        assertEquals(30, a.mView.setCurFrames(100));
        assertEquals(10, a.mView.setCurFrames(10));
        assertEquals(10, a.mView.getCurFrames());
        a.findViewById(R.id.imageButtonPlayPause).performClick();
        // isPaused is expected to become true when playback reaches the end after being resumed.
        waitFor(10, () -> a.isPaused);
        assertTrue(a.mView.getCurFrames() >= 27);
        assertTrue(SSUDP3DGLES.DrawFrame(a.mView.mPlayer.getDecoder()) >= 27);
        assertEquals("  00:01  ", ((TextView) a.findViewById(R.id.currentPlayerSeconds)).getText().toString());
        c.pause().stop().destroy();
    }

    @Test // the screen is kept on only while the player is shown; uncaught exceptions go on to the handler set before, restored at the end
    public void wakeLockAndExceptionHandler() throws Exception {
        // The previous default handler is saved so the finally block can restore it.
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> got = new ArrayList<>();
        Thread.UncaughtExceptionHandler h = (t, e) -> got.add(e);
        Thread.setDefaultUncaughtExceptionHandler(h);
        try {
            File f = new File(app.getCacheDir(), "v.avi");
            Files.write(f.toPath(), card());
            ActivityController<AviFilePlayer> c = play(f, 0);
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            // Pausing and stopping must release the lock, and restart with resume must take it
            // again.
            c.pause().stop();
            assertFalse(lock.isHeld());
            c.restart().resume();
            assertTrue(lock.isHeld());
            // The exception thrown in this thread must reach h exactly once while the player is
            // shown.
            Thread t = new Thread(() -> { throw new IllegalStateException(); });
            t.start();
            t.join();
            assertEquals(1, got.size());
            c.pause().stop().destroy();
            // After destroy the default handler must be h again.
            assertSame(h, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }

    @Test // SYWAviFileVideoView: destroy closes the file, and a read error then ends a seek
    public void fileViewClosesItsFile() throws Exception {
        File f = new File(app.getCacheDir(), "v.avi");
        Files.write(f.toPath(), card());
        SYWAviFileVideoView v = new SYWAviFileVideoView(app, f.getPath(), app.getResources().getDisplayMetrics());
        // Reads the private file handle by reflection so its descriptor can be checked after
        // destroy.
        RandomAccessFile fp = ReflectionHelpers.getField(v, "fp");
        v.destroy();
        assertFalse(fp.getFD().valid());
        // The seek runs on its own thread and is awaited for at most 5 seconds, so a hang fails
        // the test instead of blocking it.
        FutureTask<Integer> seek = new FutureTask<>(() -> v.seekToFrame(10));
        new Thread(seek).start();
        assertEquals(-1, (int) seek.get(5, TimeUnit.SECONDS));
    }

    @Test // playback of a file still downloading: the frames available, the seek clamp to them, waiting, and going on as it grows
    public void growingFilePlaysWhatIsThereAndGoesOn() throws Exception {
        byte[] b = card();
        File f = new File(app.getCacheDir(), "tempavi");
        FileOutputStream out = new FileOutputStream(f);
        // Only the first 20 chunks are written and the stream stays open for the rest.
        out.write(b, 0, chunkEnd(b, 20));
        // Passing the full length as fileSize lets the seek bar use all 50 frames while only 20
        // can be read.
        ActivityController<AviFilePlayer> c = play(f, b.length);
        AviFilePlayer a = c.get();
        SeekBar sb = a.findViewById(R.id.playerSeekBar);
        assertEquals(50, sb.getMax());
        assertEquals(20, a.mView.getValuedFrames());
        // A seek to 45 is clamped to the 20 frames available.
        assertEquals(20, a.mView.setCurFrames(45));
        // The secondary progress marks how far the file has arrived.
        waitFor(10, () -> sb.getSecondaryProgress() == 20 && sb.getProgress() == 20);
        Thread.sleep(200);
        assertEquals(20, a.mView.getCurFrames());
        // Writing the rest must let playback continue past frame 20 to the end.
        out.write(b, chunkEnd(b, 20), b.length - chunkEnd(b, 20));
        out.close();
        waitFor(10, () -> a.isPaused);
        assertEquals(50, a.mView.getValuedFrames());
        assertTrue(a.mView.getCurFrames() >= 47);
        c.pause().stop().destroy();
    }
}
