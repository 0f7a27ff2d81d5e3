/*
 * Robolectric tests for the main screen's camera list tab and for the screens a list row opens:
 * live view, voice call, settings, push messages, cloud disk and media player, plus
 * LGListViewAdapter on its own. row() builds GLinkMainActivity once per test, switches to the list
 * tab, drains the main looper and returns the first row laid out. closeMain tears the activity
 * down after each test. started() clicks a control in a row and checks the launched screen and its
 * device_position of 0, and open() builds that screen from the intent.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.DashcamTest;
import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.SYWMedia.SYWMediaPlayer;
import www.glinkwin.com.glink.mode.LGGridViewItemMode;
import www.glinkwin.com.glink.mode.LGListViewItemMose;
import www.glinkwin.com.glink.realvideo.RealView3D;
import www.glinkwin.com.glink.ui.CameraListFragment;
import www.glinkwin.com.glink.ui.Cloud_disk;
import www.glinkwin.com.glink.ui.Device_Setting;
import www.glinkwin.com.glink.ui.EquipmentCenter;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.GLinkMainActivity;
import www.glinkwin.com.glink.ui.PushMessageList;
import www.glinkwin.com.glink.ui.Voice_call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraListScreensTest extends DashcamTest {
    /**
     * Stays null until the first row() call; closeMain only destroys it once it is set.
     */
    private ActivityController<GLinkMainActivity> main;
    /**
     * The main activity; rotatedMainScreen replaces it after recreate().
     */
    private Activity host;

    /** The first row of the main screen's list tab, as laid out. */
    private View row() {
        if (main == null) {
            main = Robolectric.buildActivity(GLinkMainActivity.class).setup();
            host = main.get();
            host.findViewById(R.id.activity_index_radio3).performClick();
        }
        // Idles on every call so that list updates posted from network threads are laid out before
        // the row is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) host.findViewById(R.id.camera_list)).getChildAt(0);
    }

    @After
    public void closeMain() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    private Intent started(View row, int id, Class<? extends Activity> screen) {
        row.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next started intent off the queue; a click that starts nothing fails at
        // getComponent().
        Intent i = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        assertEquals(0, i.getIntExtra("device_position", -1));
        return i;
    }

    private <T extends Activity> T open(View row, int id, Class<T> screen) {
        return Robolectric.buildActivity(screen, started(row, id, screen)).setup().get();
    }

    private static View item(ListView lv, int i) {
        // Asks the adapter for a new item view with no view to reuse, so it shows the current data
        // even if the ListView has not laid out again.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String text(ListView lv, int i, int id) {
        return text(item(lv, i), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // The list tab shows the saved dashcam's name and live status; the row opens the 3D live view, the voice call and the settings.
    @Test
    public void listTab() throws Exception {
        connected();
        // Waits for the idle status; after dashcam.stop() the same row must switch to the offline
        // string.
        waitFor(10, () -> app.getString(R.string.str_linkidle).equals(text(row(), R.id.camera_sts)));
        assertTrue(row().isShown());
        assertEquals("我的记录仪", text(row(), R.id.camera_name));
        started(row(), R.id.image_play, RealView3D.class);
        started(row(), R.id.voice_call, Voice_call.class);
        started(row(), R.id.device_setting, Device_Setting.class);
        dashcam.stop();
        waitFor(15, () -> app.getString(R.string.str_linkoffline).equals(text(row(), R.id.camera_sts)));
    }

    // PushMessageList lists the notifications received, newest first, and clears the unread count.
    @Test
    public void pushMessageList() throws Exception {
        // The main screen is built before connecting; the first notify after connecting gives
        // remoteMsgid 1, a second one gives 2, and the row shows the unread count " 2" with a
        // leading space.
        row();
        connected();
        waitFor(10, () -> client().device.remoteMsgid == 1);
        dashcam.sendNotify("停车碰撞");
        waitFor(10, () -> client().device.remoteMsgid == 2);
        View row = row();
        assertEquals(" 2", text(row, R.id.textViewMsg));
        ListView lv = open(row, R.id.textViewMsg, PushMessageList.class).findViewById(R.id.push_message_list);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("停车碰撞", text(lv, 0, android.R.id.text1));
        assertEquals("设备已上线", text(lv, 1, android.R.id.text1));
        // Opening the list marks both messages read, so after pause and resume the count reads "
        // 0".
        assertEquals(2, client().device.localMsgid);
        main.pause().resume();
        assertEquals(" 0", text(row(), R.id.textViewMsg));
    }

    // The main screen recreated (rotation) keeps one device center and one list: a later notify is stored and listed once.
    @Test
    public void rotatedMainScreen() throws Exception {
        row();
        connected();
        waitFor(10, () -> client().device.remoteMsgid == 1);
        // recreate() stands in for a rotation; the fragment counts must stay at one each, and a
        // later notify is listed once, for 2 entries in total.
        host = main.recreate().get();
        List<Fragment> fragments = main.get().getSupportFragmentManager().getFragments();
        assertEquals(1, fragments.stream().filter(f -> f instanceof EquipmentCenter).count());
        assertEquals(1, fragments.stream().filter(f -> f instanceof CameraListFragment).count());
        dashcam.sendNotify("转弯灯已开启");
        waitFor(10, () -> client().device.remoteMsgid == 2);
        View row = row();
        assertEquals("我的记录仪", text(row, R.id.camera_name));
        // The equipment status lives in another fragment, so it is looked up from the decor view.
        assertEquals(app.getString(R.string.str_linkidle), text(host.getWindow().getDecorView(), R.id.fragment_equipment_device_sts));
        ListView lv = open(row, R.id.textViewMsg, PushMessageList.class).findViewById(R.id.push_message_list);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("转弯灯已开启", text(lv, 0, android.R.id.text1));
    }

    // LGListViewAdapter: a tapped cell's own box reaches the callback, in any row; a row without items keeps no cells of the row it reuses.
    @Test
    public void gridRowsPassTheTappedBox() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<LGListViewItemMose> rows = new ArrayList<>();
        // Three content rows: the first two hold two grid items each, the third holds none.
        for (int i = 0; i < 3; i++) {
            rows.add(new LGListViewItemMose());
            rows.get(i).setmType(LGListViewItemMose.Type.content);
            if (i < 2)
                rows.get(i).setContentList(new ArrayList<>(Arrays.asList(new LGGridViewItemMode(), new LGGridViewItemMode())));
        }
        LGListViewAdapter adapter = new LGListViewAdapter(a, rows);
        CheckBox[] got = new CheckBox[1];
        // The callback stores the box it receives so the test can check which check box was
        // passed.
        adapter.setOnItemAdapterClickList((box, mode, position) -> got[0] = box);
        ListView lv = new ListView(a);
        lv.setAdapter(adapter);
        a.setContentView(lv);
        shadowOf(Looper.getMainLooper()).idle();
        GridView gv = lv.getChildAt(0).findViewById(R.id.gridview);
        View cell = gv.getChildAt(1);
        // Clicking the second cell of the first row must pass that cell's own grid_item_check.
        gv.performItemClick(cell, 1, 1);
        assertSame(cell.findViewById(R.id.grid_item_check), got[0]);
        // Reusing row 0's view for the empty row 2 must leave its grid with no adapter, so no old
        // cells remain.
        adapter.getView(2, lv.getChildAt(0), lv);
        assertNull(gv.getAdapter());
    }

    // Cloud_disk reports no FTP, then lists the card over FTP, enters and leaves a folder, downloads two checked files with progress.
    @Test
    public void cloudDisk() throws Exception {
        open(row(), R.id.cloud_disk, Cloud_disk.class);
        // Before startFtp() the screen can only fail and shows its failure toast; after that, a
        // new Cloud_disk lists 3 root entries.
        waitFor(20, () -> "连接记录仪失败".equals(ShadowToast.getTextOfLatestToast()));
        dashcam.startFtp();
        Cloud_disk cd = open(row(), R.id.cloud_disk, Cloud_disk.class);
        ListView lv = cd.findViewById(R.id.cloud_disk_list);
        ListAdapter a = lv.getAdapter();
        waitFor(20, () -> a.getCount() == 3);
        assertEquals("抓拍照片", text(lv, 0, R.id.tv_filename));
        assertEquals("录像视频", text(lv, 1, R.id.tv_filename));
        assertEquals("hitvideo", text(lv, 2, R.id.tv_filename));
        // Entering entry 1 lists 7 entries with ".." first; download with nothing checked only
        // shows a toast.
        item(lv, 1).performClick();
        waitFor(20, () -> a.getCount() == 7);
        assertEquals("..", text(lv, 0, R.id.tv_filename));
        cd.findViewById(R.id.cloud_disk_download).performClick();
        assertEquals("请选择要下载的文件", ShadowToast.getTextOfLatestToast());
        List<Integer> rows = new ArrayList<>();
        // Checks the first two .avi rows among entries 1 to 6, each showing a date, time and size
        // such as "2024-01-02 03:04:05  12KB", with two spaces before the size.
        for (int i = 1; i < 7 && rows.size() < 2; i++) {
            if (text(lv, i, R.id.tv_filename).endsWith(".avi")) {
                assertTrue(text(lv, i, R.id.tv_fcreate_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  \\d+KB"));
                item(lv, i).findViewById(R.id.id_checkBox).performClick();
                rows.add(i);
            }
        }
        List<String> shown = new ArrayList<>();
        // On each data change, records "index percent" for rows whose progress view is visible;
        // every downloaded row must later appear at least once as, for example, "3 45%".
        a.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The count check stops recording once the list leaves the 7-entry folder.
                for (int i = 0; i < a.getCount() && a.getCount() == 7; i++) {
                    View v = item(lv, i);
                    if (v.findViewById(R.id.process).getVisibility() == View.VISIBLE) {
                        shown.add(i + " " + ((TextView) v.findViewById(R.id.tv_process)).getText().toString());
                    }
                }
            }
        });
        cd.findViewById(R.id.cloud_disk_download).performClick();
        File dir = new File(FilePathManager.getCamVideoPath(CID));
        for (int i : rows) {
            String name = text(lv, i, R.id.tv_filename);
            File local = new File(dir, name);
            // Waits until the local file is non-empty and the row's process value is 100, then
            // compares it byte for byte with the remote file.
            waitFor(20, () -> local.length() > 0 && (int) ((Map) a.getItem(i)).get("process") == 100);
            assertArrayEquals(Files.readAllBytes(dashcam.remote("/usr/camvideo/" + name).toPath()),
                    Files.readAllBytes(local.toPath()));
            assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches(i + " \\d+%")));
        }
        // ".." returns to the 3 root entries.
        item(lv, 0).performClick();
        waitFor(20, () -> a.getCount() == 3);
        assertEquals("录像视频", text(lv, 1, R.id.tv_filename));
    }

    // SYWMediaPlayer lists the local folders, opens one and plays a video in AviFilePlayer.
    @Test
    public void mediaPlayer() throws Exception {
        // Copies the first remote camvideo .avi into the local folder so the player has one video
        // to list.
        File avi = dashcam.remote("/usr/camvideo").listFiles((d, n) -> n.endsWith(".avi"))[0];
        File local = new File(FilePathManager.getCamVideoPath(CID), avi.getName());
        Files.copy(avi.toPath(), local.toPath());
        SYWMediaPlayer mp = open(row(), R.id.monitor_info, SYWMediaPlayer.class);
        ListView lv = mp.findViewById(R.id.media_player_list);
        // The root lists 10 entries; entry 2 opens a folder of 2, whose entry 0 goes back and
        // entry 1 is the copied video.
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals("录像视频", text(lv, 2, R.id.tv_filename));
        item(lv, 2).performClick();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(avi.getName(), text(lv, 1, R.id.tv_filename));
        item(lv, 1).performClick();
        Intent play = shadowOf(mp).getNextStartedActivity();
        assertEquals(AviFilePlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(local.getPath(), play.getStringExtra("fileName"));
        // The player must get a positive seek bar maximum and then move its progress above 0.
        SeekBar sb = Robolectric.buildActivity(AviFilePlayer.class, play).setup().get().findViewById(R.id.playerSeekBar);
        assertTrue(sb.getMax() > 0);
        waitFor(10, () -> sb.getProgress() > 0);
        item(lv, 0).performClick();
        assertEquals(10, lv.getAdapter().getCount());
    }
}
