/*
 * Robolectric tests for the file browsers: DrivingFileActivityEx shows the dashcam card's folders
 * over the connection, and IocalFileActivityEx shows the phone's own copies. Screens are opened
 * with a label extra from 1 to 3, which cardDir maps to camvideo, hitvideo or camphoto on the
 * simulated card. The expected listing comes from avis(), the card's .avi names in reverse order.
 * tap() draws the MDView grid once so its cell rectangles exist, then sends a touch at a cell's
 * centre, and started() checks that AviFilePlayer was launched.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.DashcamTest;
import www.glinkwin.com.glink.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FileScreensTest extends DashcamTest {
    /**
     * Indexed by label minus one, so label 2 is hitvideo.
     */
    static final String[] DIRS = {"camvideo", "hitvideo", "camphoto"};

    <T extends Activity> T open(Class<T> c, int label) {
        // The label picks the folder; position 0 selects the first saved device.
        return Robolectric.buildActivity(c, new Intent().putExtra("label", label).putExtra("title", "t")
                .putExtra("position", 0)).setup().get();
    }

    static MDView grid(Activity a) {
        return a.findViewById(R.id.activity_driving_listviewex);
    }

    static void tap(MDView md, MDView.Cell c, boolean box) {
        // Cells get their rectangles while drawing, so the grid is drawn onto a throwaway bitmap
        // before it is touched; box picks the check box (selectRect) rather than the cell body
        // (showRect).
        md.draw(new Canvas(Bitmap.createBitmap(md.getWidth(), md.getHeight(), Bitmap.Config.ARGB_8888)));
        Rect r = box ? c.selectRect : c.showRect;
        long t = SystemClock.uptimeMillis();
        md.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        md.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
    }

    File cardDir(int label) {
        return new File(dashcam.card, "usr/" + DIRS[label - 1]);
    }

    static List<String> avis(File dir) {
        List<String> l = new ArrayList<String>();
        for (String s : dir.list())
            if (s.endsWith(".avi"))
                l.add(s);
        // Reverse lexical order of names, the order the grid is expected to show.
        Collections.sort(l, Collections.reverseOrder());
        return l;
    }

    MDView listed(Activity a, int label) throws Exception {
        MDView md = grid(a);
        File dir = cardDir(label);
        // Polls until there is one cell per .avi and each cell's thumbnail is as long as the
        // card's jpg named by the first 8 characters of the video name, e.g. ABCDEFGH_1.avi pairs
        // with ABCDEFGH.jpg, which shows that the thumbnails have finished downloading.
        waitFor(15, () -> {
            if (md.getCellSize() != avis(dir).size())
                return false;
            for (MDView.Cell c : md.cells)
                if (new File(c.imagePathName).length() != new File(dir, c.fileName.substring(0, 8) + ".jpg").length())
                    return false;
            return true;
        });
        return md;
    }

    static List<String> names(MDView md) {
        List<String> l = new ArrayList<String>();
        for (MDView.Cell c : md.cells)
            l.add(c.fileName);
        return l;
    }

    Intent started(Activity a) throws Exception {
        // The launch may be posted from another thread, so this waits for it and then takes the
        // intent off the queue.
        waitFor(10, () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(AviFilePlayer.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test // dashcam files: the three folders list newest first with thumbnails; a remote video streams, plays to its end, then shows green and plays locally
    public void remoteFoldersListAndTappedVideoStreams() throws Exception {
        connected();
        MDView md = null;
        DrivingFileActivityEx a = null;
        // After the loop, a and md belong to the label 3 screen (camphoto).
        for (int label = 1; label <= 3; label++) {
            a = open(DrivingFileActivityEx.class, label);
            md = listed(a, label);
            assertEquals(avis(cardDir(label)), names(md));
        }
        // name is the newest listed file; local is the device's cam photo folder, where fetched
        // remote videos land.
        String name = md.getCell(0).fileName, local = FilePathManager.getCamPhotoPath(CID);
        long size = new File(cardDir(3), name).length();
        tap(md, md.getCell(0), false);
        Intent play = started(a);
        // Playback starts at once from tempavi with the remote size, while the download goes on;
        // the wait then requires the whole file under its own name plus its jpg.
        assertEquals(local + "/tempavi", play.getStringExtra("fileName"));
        assertEquals(size, play.getLongExtra("fileSize", 0));
        waitFor(10, () -> new File(local, name).length() == size && new File(local, name.substring(0, 8) + ".jpg").exists());
        ActivityController<AviFilePlayer> p = Robolectric.buildActivity(AviFilePlayer.class, play).setup();
        SeekBar sb = p.get().findViewById(R.id.playerSeekBar);
        // A maximum of 50 with progress of at least 47 means playback reached the end of the file.
        waitFor(15, () -> sb.getMax() == 50 && sb.getProgress() >= 47);
        p.pause().stop().destroy();

        // Reopening label 3 colours the downloaded cell green and the rest white, and a tap now
        // plays the local copy by its path.
        a = open(DrivingFileActivityEx.class, 3);
        md = listed(a, 3);
        assertEquals(Color.GREEN, md.getCell(0).titleColor);
        assertEquals(Color.WHITE, md.getCell(1).titleColor);
        tap(md, md.getCell(0), false);
        assertEquals(local + "/" + name, started(a).getStringExtra("fileName"));
    }

    @Test // dashcam files, edit mode: download of the checked file, the "choose a video" toast after it, each time, delete in the emergency folder
    public void editModeDownloadsAndDeletesOnDashcam() throws Exception {
        connected();
        DrivingFileActivityEx a = open(DrivingFileActivityEx.class, 2);
        MDView md = listed(a, 2);
        // This button switches edit mode, shown by the bottom layout becoming visible.
        a.findViewById(R.id.activity_driving_bt).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_driving_buttom_layout).getVisibility());
        MDView.Cell c = md.getCell(1);
        tap(md, c, true);
        assertTrue(c.isCheck);
        View download = a.findViewById(R.id.activity_driving_download), delete = a.findViewById(R.id.activity_driving_delete);
        download.performClick();
        File dir = new File(FilePathManager.getHitVideoPath(CID)), got = new File(dir, c.fileName);
        long size = new File(cardDir(2), c.fileName).length();
        // Once the download ends, the cell is unchecked with progress -1, the thumbnail exists and
        // no tempavi is left behind.
        waitFor(15, () -> got.exists() && delete.isEnabled());
        assertEquals(size, got.length());
        assertTrue(new File(dir, c.fileName.substring(0, 8) + ".jpg").exists());
        assertFalse(new File(dir, "tempavi").exists());
        assertFalse(c.isCheck);
        assertEquals(-1, c.progress);

        // Download with nothing checked gives the toast; reset() clears it so the second click
        // must raise it again.
        download.performClick();
        shadowOf(a.getMainLooper()).idle();
        assertEquals("请选择要下载的视频", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        download.performClick();
        shadowOf(a.getMainLooper()).idle();
        assertEquals("请选择要下载的视频", ShadowToast.getTextOfLatestToast());

        // Deleting both checked cells empties the card's hitvideo folder and the grid, while the
        // local copy keeps its size and camvideo still holds its 3 videos.
        tap(md, md.getCell(0), true);
        tap(md, md.getCell(1), true);
        delete.performClick();
        waitFor(10, () -> cardDir(2).list().length == 0);
        assertEquals(0, md.getCellSize());
        assertEquals(size, got.length());
        assertEquals(3, avis(cardDir(1)).size());
    }

    @Test // local files: the label's local folder newest first with its thumbnails; tap plays; edit mode deletes
    public void localFolderListsPlaysAndDeletes() throws Exception {
        // Copies the two newest card videos and their jpgs into the local camvideo folder, plus an
        // empty tempavi that must not be listed.
        File dir = new File(FilePathManager.getCamVideoPath(CID));
        List<String> videos = avis(cardDir(1));
        for (String n : videos.subList(0, 2)) {
            Files.copy(new File(cardDir(1), n).toPath(), new File(dir, n).toPath());
            Files.copy(new File(cardDir(1), n.substring(0, 8) + ".jpg").toPath(), new File(dir, n.substring(0, 8) + ".jpg").toPath());
        }
        new File(dir, "tempavi").createNewFile();
        IocalFileActivityEx a = open(IocalFileActivityEx.class, 1);
        MDView md = grid(a);
        // The local listing is ready right after setup, so no waiting is needed.
        assertEquals(videos.subList(0, 2), names(md));
        assertEquals(new File(dir, videos.get(1).substring(0, 8) + ".jpg").getPath(), md.getCell(1).imagePathName);
        tap(md, md.getCell(1), false);
        Intent play = started(a);
        assertEquals(dir + "/" + videos.get(1), play.getStringExtra("fileName"));
        // Local playback passes a fileSize of 0, whereas remote playback passes the real size.
        assertEquals(0L, play.getLongExtra("fileSize", -1));

        a.findViewById(R.id.activity_driving_bt).performClick();
        tap(md, md.getCell(0), true);
        a.findViewById(R.id.activity_driving_delete).performClick();
        // In edit mode, delete removes the checked video and its jpg at once and leaves the other
        // file.
        assertEquals(Arrays.asList(videos.get(1)), names(md));
        assertFalse(new File(dir, videos.get(0)).exists());
        assertFalse(new File(dir, videos.get(0).substring(0, 8) + ".jpg").exists());
        assertTrue(new File(dir, videos.get(1)).exists());
    }
}
