package www.glinkwin.com.glink.ui_adapter;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.DashcamTest;
import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.SYWMedia.SYWMediaPlayer;
import www.glinkwin.com.glink.realvideo.RealView3D;
import www.glinkwin.com.glink.ui.Cloud_disk;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.GLinkMainActivity;
import www.glinkwin.com.glink.ui.PushMessageList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraListScreensTest extends DashcamTest {
    private Activity host;

    private View row() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        ListView lv = new ListView(host);
        Map<String, Object> m = new HashMap<>();
        m.put("name", "我的记录仪");
        lv.setAdapter(new CameraListAdapter(host, Collections.singletonList(m)));
        host.setContentView(lv);
        return lv.getAdapter().getView(0, null, lv);
    }

    private <T extends Activity> T open(View row, int id, Class<T> screen) {
        row.findViewById(id).performClick();
        Intent i = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        assertEquals(0, i.getIntExtra("device_position", -1));
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    private static View item(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String text(ListView lv, int i, int id) {
        return ((TextView) item(lv, i).findViewById(id)).getText().toString();
    }

    // The row's video entry starts RealView3D.
    @Test
    public void videoEntryStartsRealView3D() {
        row().findViewById(R.id.image_play).performClick();
        assertEquals(RealView3D.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    // PushMessageList lists the notifications received, newest first, and clears the unread count.
    @Test
    public void pushMessageList() throws Exception {
        Robolectric.buildActivity(GLinkMainActivity.class).setup();
        connected();
        waitFor(10, () -> client().device.remoteMsgid == 1);
        dashcam.sendNotify("停车碰撞");
        waitFor(10, () -> client().device.remoteMsgid == 2);
        View row = row();
        assertEquals(" 2", ((TextView) row.findViewById(R.id.textViewMsg)).getText().toString());
        ListView lv = open(row, R.id.textViewMsg, PushMessageList.class).findViewById(R.id.push_message_list);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("停车碰撞", text(lv, 0, android.R.id.text1));
        assertEquals("设备已上线", text(lv, 1, android.R.id.text1));
        assertEquals(2, client().device.localMsgid);
        assertEquals(" 0", ((TextView) row().findViewById(R.id.textViewMsg)).getText().toString());
    }

    // Cloud_disk reports no FTP, then lists the card over FTP, enters and leaves a folder, downloads two checked files with progress.
    @Test
    public void cloudDisk() throws Exception {
        open(row(), R.id.cloud_disk, Cloud_disk.class);
        waitFor(20, () -> "连接记录仪失败".equals(ShadowToast.getTextOfLatestToast()));
        dashcam.startFtp();
        Cloud_disk cd = open(row(), R.id.cloud_disk, Cloud_disk.class);
        ListView lv = cd.findViewById(R.id.cloud_disk_list);
        ListAdapter a = lv.getAdapter();
        waitFor(20, () -> a.getCount() == 3);
        assertEquals("抓拍照片", text(lv, 0, R.id.tv_filename));
        assertEquals("录像视频", text(lv, 1, R.id.tv_filename));
        assertEquals("hitvideo", text(lv, 2, R.id.tv_filename));
        item(lv, 1).performClick();
        waitFor(20, () -> a.getCount() == 7);
        assertEquals("..", text(lv, 0, R.id.tv_filename));
        cd.findViewById(R.id.cloud_disk_download).performClick();
        assertEquals("请选择要下载的文件", ShadowToast.getTextOfLatestToast());
        List<Integer> rows = new ArrayList<>();
        for (int i = 1; i < 7 && rows.size() < 2; i++) {
            if (text(lv, i, R.id.tv_filename).endsWith(".avi")) {
                assertTrue(text(lv, i, R.id.tv_fcreate_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  \\d+KB"));
                item(lv, i).findViewById(R.id.id_checkBox).performClick();
                rows.add(i);
            }
        }
        List<String> shown = new ArrayList<>();
        a.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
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
            waitFor(20, () -> local.length() > 0 && (int) ((Map) a.getItem(i)).get("process") == 100);
            assertArrayEquals(Files.readAllBytes(dashcam.remote("/usr/camvideo/" + name).toPath()),
                    Files.readAllBytes(local.toPath()));
            assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches(i + " \\d+%")));
        }
        item(lv, 0).performClick();
        waitFor(20, () -> a.getCount() == 3);
        assertEquals("录像视频", text(lv, 1, R.id.tv_filename));
    }

    // SYWMediaPlayer lists the local folders, opens one and plays a video in AviFilePlayer.
    @Test
    public void mediaPlayer() throws Exception {
        File avi = dashcam.remote("/usr/camvideo").listFiles((d, n) -> n.endsWith(".avi"))[0];
        File local = new File(FilePathManager.getCamVideoPath(CID), avi.getName());
        Files.copy(avi.toPath(), local.toPath());
        SYWMediaPlayer mp = open(row(), R.id.monitor_info, SYWMediaPlayer.class);
        ListView lv = mp.findViewById(R.id.media_player_list);
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals("录像视频", text(lv, 2, R.id.tv_filename));
        item(lv, 2).performClick();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(avi.getName(), text(lv, 1, R.id.tv_filename));
        item(lv, 1).performClick();
        Intent play = shadowOf(mp).getNextStartedActivity();
        assertEquals(AviFilePlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(local.getPath(), play.getStringExtra("fileName"));
        SeekBar sb = Robolectric.buildActivity(AviFilePlayer.class, play).setup().get().findViewById(R.id.playerSeekBar);
        assertTrue(sb.getMax() > 0);
        waitFor(10, () -> sb.getProgress() > 0);
        item(lv, 0).performClick();
        assertEquals(10, lv.getAdapter().getCount());
    }
}
