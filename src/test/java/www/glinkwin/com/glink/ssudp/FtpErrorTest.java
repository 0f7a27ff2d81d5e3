/*
 * Checks the SSUDPFtp error paths against the emulated dashcam. A download or listing returns 0 at
 * once and then reports -1 through its callback, an upload of a missing local file returns -1
 * directly, and after destroy lsdir returns -1 straight away.
 */
package www.glinkwin.com.glink.ssudp;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import www.glinkwin.com.glink.DashcamTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class FtpErrorTest extends DashcamTest {

    // SSUDPFtp error paths: missing remote file gives -1 and no local file, missing folder ends the list with -1.
    @Test
    public void missingRemoteFileAndFolderEndWithMinusOne() throws Exception {
        SSUDPFtp ftp = new SSUDPFtp(connected());
        File local = new File(app.getCacheDir(), "none.avi");
        // Starts at 9, so the wait passes only once the callback has stored -1.
        AtomicInteger got = new AtomicInteger(9);
        assertEquals(0, ftp.downLoadFile(local.getPath(), "/mnt/sdmmc/usr/camvideo/none.avi", 0,
                (code, progress) -> got.set(code)));
        waitFor(10, () -> got.get() == -1);
        assertFalse(local.exists());

        AtomicInteger end = new AtomicInteger(9);
        AtomicInteger entries = new AtomicInteger();
        // A null attrib marks the end of the listing and carries the final code, while each
        // non-null attrib counts as one entry.
        assertEquals(0, ftp.lsdir("/mnt/sdmmc/nofolder", (code, attrib) -> {
            if (attrib == null) end.set(code); else entries.incrementAndGet();
        }));
        waitFor(10, () -> end.get() == -1);
        assertEquals(0, entries.get());

        // The local file was never created, so the upload fails before any transfer starts.
        assertEquals(-1, ftp.uploadFile(local.getPath(), "/mnt/sdmmc/sound/none.wav", 1, (code, progress) -> got.set(code)));
        ftp.destroy();
        // After destroy, any callback the listing makes must carry no entry.
        assertEquals(-1, ftp.lsdir("/mnt/sdmmc/usr", (code, attrib) -> assertNull(attrib)));
    }
}
