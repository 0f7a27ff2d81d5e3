/*
 * Drives the alarm page against the emulated dashcam's card. The page is Device_safety_setting,
 * item 1 of Device_Setting's pager. Rules and an IVS area edited through the dialogs are uploaded
 * as rtmsg/rtmsg.cfg, and sounds are copied to the card's sound folder. The tests treat
 * dashcam.reloadCount reaching 1 as the save going through. The config file is a 36-byte IVSConfig
 * header followed by 160-byte AlarmRule records. Dialogs run as separate activities built from the
 * intent the page started, and their result is handed back by hand.
 */
package www.glinkwin.com.glink.ui;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.locks.LockSupport;

import www.glinkwin.com.glink.AlarmConfig.AlarmRule;
import www.glinkwin.com.glink.AlarmConfig.IVSConfig;
import www.glinkwin.com.glink.DashcamTest;
import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.realvideo.MonitorAreaRealView;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmPageTest extends DashcamTest {
    private ActivityController<Device_Setting> dc;
    private Device_safety_setting page;
    private Intent started;

    /**
     * Each poll scans the fragment manager until the page and its list exist and the list shows
     * the expected number of rules.
     */
    private void openPage(int rules) throws Exception {
        connected();
        dc = Robolectric.buildActivity(Device_Setting.class, new Intent().putExtra("device_position", 0)).setup();
        ((ViewPager) dc.get().findViewById(R.id.vPager)).setCurrentItem(1);
        waitFor(10, () -> {
            for (Fragment f : dc.get().getSupportFragmentManager().getFragments())
                if (f instanceof Device_safety_setting) page = (Device_safety_setting) f;
            return page != null && page.listView != null && page.listView.getCount() == rules;
        });
    }

    private View pageView(int id) {
        return page.getView().findViewById(id);
    }

    /**
     * Builds a new row view from the adapter, so a click reaches the listeners the adapter sets
     * for that position.
     */
    private View row(int i, int id) {
        return page.listView.getAdapter().getView(i, null, page.listView).findViewById(id);
    }

    /**
     * Saves the started intent so ok can return the result for the same request.
     */
    private AlarmRuleSetDlg dlg(View button) {
        button.performClick();
        started = shadowOf(dc.get()).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AlarmRuleSetDlg.class, started).setup().get();
    }

    /**
     * Only the dialog's result code goes back, with no data intent.
     */
    private void ok(AlarmRuleSetDlg d) {
        d.findViewById(R.id.alarm_rule_ok).performClick();
        shadowOf(dc.get()).receiveResult(started, shadowOf(d).getResultCode(), null);
    }

    /**
     * Sends down at the start point, then one move and up at the target.
     */
    private void drag(View v, int fx, int fy, int tx, int ty) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fx, fy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, tx, ty, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, tx, ty, 0));
    }

    private File cardCfg() {
        return new File(dashcam.card, "rtmsg/rtmsg.cfg");
    }

    /**
     * Record i starts at 36 + 160·i, so record 1 is at 196.
     */
    private AlarmRule rule(byte[] file, int i) {
        AlarmRule r = new AlarmRule(app);
        System.arraycopy(file, 36 + 160 * i, r.buffer, 0, 160);
        assertTrue(r.byte2member());
        return r;
    }

    // Rules made, edited and deleted on the alarm page plus a dragged area are saved to the dashcam and listed again.
    @Test
    public void rulesAndAreaReachDashcamAndComeBack() throws Exception {
        // Seeds the card with a default header and one IVS rule with week_bit 1, so the page opens
        // with one row.
        IVSConfig head = new IVSConfig();
        head.member2byte();
        AlarmRule first = new AlarmRule(app);
        first.week_bit = 1;
        first.alarm_mode = AlarmRule.ALARM_MODE_IVS;
        first.soundName = "";
        first.member2byte();
        Files.write(cardCfg().toPath(), head.buffer);
        Files.write(cardCfg().toPath(), first.buffer, StandardOpenOption.APPEND);
        // The sound sits in the local sound folder, so the new rule can pick it at spinner index
        // 0, and the save must copy its bytes to the card.
        byte[] sound = "RIFF ding".getBytes();
        Files.write(new File(FilePathManager.soundPath, "ding.wav").toPath(), sound);
        openPage(1);

        // The record saved for this rule later shows week_bit 0x7E, ALARM_MODE_IVS_MOVE, replay
        // count 3 and the sound ding.wav.
        AlarmRuleSetDlg d = dlg(pageView(R.id.alarmRuleAdd));
        d.findViewById(R.id.alarm_rule_week1).performClick();
        ((Spinner) d.findViewById(R.id.alarm_rule_mode)).setSelection(3);
        ((Spinner) d.findViewById(R.id.alarm_rule_sound)).setSelection(0);
        ((EditText) d.findViewById(R.id.alarm_rule_repeat)).setText("3");
        ok(d);
        // A second rule with default values makes three rows.
        ok(dlg(pageView(R.id.alarmRuleAdd)));
        waitFor(10, () -> page.listView.getCount() == 3);
        // Row 1 is the first added rule. Start hour 8 is saved as time_start 8·3600 = 28800.
        d = dlg(row(1, R.id.textViewEdit));
        ((TimePicker) d.findViewById(R.id.alarm_rule_start)).setHour(8);
        ok(d);
        // Deleting row 2, the default rule, leaves two rows.
        row(2, R.id.textViewDelete).performClick();
        waitFor(10, () -> page.listView.getCount() == 2);

        pageView(R.id.alarmAreaSet).performClick();
        MonitorAreaRealView m = Robolectric.buildActivity(MonitorAreaRealView.class,
                shadowOf(dc.get()).getNextStartedActivityForResult().intent).setup().get();
        // The main looper runs what is pending, so the area view has its size before the drags.
        shadowOf(Looper.getMainLooper()).idle();
        MonitorAreaRealView.AreaView area = (MonitorAreaRealView.AreaView)
                ((ViewGroup) m.findViewById(R.id.areaView)).getChildAt(0);
        // The saved points are the drag targets scaled by 1280/w: w/4 gives 320, w/8 gives 160,
        // 3w/4 gives 960 and 7w/16 gives 560.
        int w = area.view_w;
        drag(area, 1, 1, w / 4, w / 8);
        drag(area, w - 1, w * 9 / 16 - 1, w * 3 / 4, w * 7 / 16);
        m.findViewById(R.id.textViewSave).performClick();
        SurfaceHolder.Callback video = (SurfaceHolder.Callback) ((ViewGroup) m.findViewById(R.id.videoview)).getChildAt(0);
        video.surfaceDestroyed(null);

        // Saving from Device_Setting on the alarm page uploads the file and triggers one reload,
        // and the activity stays open.
        dc.get().findViewById(R.id.tv_save).performClick();
        waitFor(15, () -> dashcam.reloadCount == 1);
        assertFalse(dc.get().isFinishing());
        byte[] f = Files.readAllBytes(cardCfg().toPath());
        // A header plus two records is 36 + 320 = 356 bytes.
        assertEquals(36 + 2 * 160, f.length);
        System.arraycopy(f, 0, head.buffer, 0, 36);
        assertTrue(head.byte2member());
        assertEquals(new Point(320, 160), head.ivs_region.get(0));
        assertEquals(new Point(960, 560), head.ivs_region.get(2));
        assertEquals(1, rule(f, 0).week_bit);
        AlarmRule made = rule(f, 1);
        assertEquals(0x7E, made.week_bit);
        assertEquals(8 * 3600, made.time_start);
        assertEquals(AlarmRule.ALARM_MODE_IVS_MOVE, made.alarm_mode);
        assertEquals(3, made.replay_cnt);
        assertEquals("ding.wav", made.soundName);
        assertArrayEquals(sound, Files.readAllBytes(new File(dashcam.card, "sound/ding.wav").toPath()));

        // Reopening the page reads the card file again. It must list two rules and keep the edited
        // start time. A save from page 0 then finishes the activity.
        dc.pause().stop().destroy();
        openPage(2);
        assertEquals(8 * 3600, Device_safety_setting.getAlarmRule(1).time_start);
        ((ViewPager) dc.get().findViewById(R.id.vPager)).setCurrentItem(0);
        dc.get().findViewById(R.id.tv_save).performClick();
        assertTrue(dc.get().isFinishing());
    }

    // The save dialog shows before the upload starts: it closes when the upload cannot start, and when the upload ends before the page goes on.
    @Test
    public void saveDialogCloses() throws Exception {
        openPage(0);
        int[] calls = {0};
        // The first upload fails at once. A later upload runs for real and then waits up to 500 ×
        // 20 ms = 10 s while isuploading is still set, so the upload ends before the page moves
        // on.
        page.mftp = new SSUDPFtp(page.mClient) {
            @Override
            public int uploadFile(String local, String remote, int mode, OnProgressChangeListener l) {
                if (calls[0]++ == 0) {
                    return -1;
                }
                int r = super.uploadFile(local, remote, mode, l);
                for (int i = 0; i < 500 && page.isuploading; i++) {
                    LockSupport.parkNanos(20000000);
                }
                return r;
            }
        };
        dc.get().findViewById(R.id.tv_save).performClick();
        // The main looper runs what the failed save posted, after which the flag and the dialog
        // must both be cleared.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isuploading);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        dc.get().findViewById(R.id.tv_save).performClick();
        waitFor(15, () -> dashcam.reloadCount == 1 && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // A sound upload that cannot start ends the save without command 30, and a later save still runs.
    @Test
    public void failedSoundUploadLeavesSaveUsable() throws Exception {
        // The sound exists when the rule is added, so it is selected, and it is deleted before
        // saving, so its upload cannot start.
        File gone = new File(FilePathManager.soundPath, "gone.wav");
        Files.write(gone.toPath(), new byte[4]);
        openPage(0);
        ok(dlg(pageView(R.id.alarmRuleAdd)));
        gone.delete();
        dc.get().findViewById(R.id.tv_save).performClick();
        // The config file still reaches the card, but no reload happens and the sound is not
        // copied.
        waitFor(15, () -> cardCfg().isFile() && !page.isuploading);
        assertEquals(0, dashcam.reloadCount);
        assertFalse(new File(dashcam.card, "sound/gone.wav").exists());
        dc.get().findViewById(R.id.tv_save).performClick();
        waitFor(15, () -> dashcam.reloadCount == 1);
    }

    // A save whose upload cannot start leaves the changed sound queued for the next save.
    @Test
    public void failedSaveKeepsSoundForRetry() throws Exception {
        Files.write(new File(FilePathManager.soundPath, "ding.wav").toPath(), new byte[4]);
        openPage(0);
        ok(dlg(pageView(R.id.alarmRuleAdd)));
        int[] calls = {0};
        // Only the first upload fails, so the second save must upload the sound that the failed
        // one left queued.
        page.mftp = new SSUDPFtp(page.mClient) {
            @Override
            public int uploadFile(String local, String remote, int mode, OnProgressChangeListener l) {
                return calls[0]++ == 0 ? -1 : super.uploadFile(local, remote, mode, l);
            }
        };
        dc.get().findViewById(R.id.tv_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dc.get().findViewById(R.id.tv_save).performClick();
        waitFor(15, () -> dashcam.reloadCount == 1);
        assertTrue(new File(dashcam.card, "sound/ding.wav").exists());
    }
}
