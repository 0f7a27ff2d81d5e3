/*
 * Robolectric tests for the Device_Setting screen of the first saved dashcam. Each test starts
 * from open(), which calls connected() and builds the activity with device_position 0. The tests
 * then click its toggle, format, picture, remove and save controls and check the dashcam's state,
 * the files on its card and the device table, which rows() reads straight from the database file.
 * Actions that raise a confirmation dialog go through answer(), which clicks a button of the
 * latest alert dialog and drains the main looper so the handler's work is done before the
 * assertions run.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import www.glinkwin.com.glink.DashcamTest;
import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceSettingTest extends DashcamTest {

    /**
     * Builds the activity only after connected() returns, then polls (bound 5) until device_name
     * can be found, so callers may read the views at once.
     */
    private Device_Setting open() throws Exception {
        connected();
        Device_Setting ds = Robolectric.buildActivity(Device_Setting.class,
                new Intent().putExtra("device_position", 0)).setup().get();
        waitFor(5, () -> ds.findViewById(R.id.device_name) != null);
        return ds;
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Expects the cover view's background to be a BitmapDrawable; any other drawable type makes
     * the cast throw.
     */
    private Bitmap cover(Activity a) {
        return ((BitmapDrawable) a.findViewById(R.id.device_cover).getBackground()).getBitmap();
    }

    /**
     * Uses the most recently shown dialog, so it must follow the click that opens it; idle() runs
     * the queued main-looper work the click posted.
     */
    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The settings page shows the device's name, CID, password, version and the default cover.
    @Test
    public void showsDeviceValues() throws Exception {
        // The version is set before open() so the screen has it when it fills its views.
        connected().device.version = "VER:2.0.1";
        Device_Setting ds = open();
        assertEquals("我的记录仪", text(ds, R.id.device_name));
        assertEquals(CID, text(ds, R.id.device_cid));
        assertEquals(PWD, text(ds, R.id.device_pwd));
        assertEquals("VER:2.0.1", text(ds, R.id.textViewVersion));
        // 160 is the width expected of the default cover, before any picture has been picked.
        assertEquals(160, cover(ds).getWidth());
    }

    // The voice toggle follows the dashcam's user config and switches its sound.
    @Test
    public void voiceToggleFollowsAndSetsSound() throws Exception {
        // With sound off on the dashcam, the toggle must settle unchecked from the config it
        // reads; each click then flips dashcam.soundOn, first to true and then back to false.
        dashcam.soundOn = false;
        Device_Setting ds = open();
        ToggleButton voice = ds.findViewById(R.id.device_basic_setting_voice);
        waitFor(10, () -> !voice.isChecked());
        voice.performClick();
        waitFor(10, () -> dashcam.soundOn);
        voice.performClick();
        waitFor(10, () -> !dashcam.soundOn);
    }

    // Another device's user-config reply leaves this device's voice toggle alone.
    @Test
    public void otherDeviceConfigLeavesVoice() throws Exception {
        // A second saved device gives the client group a second client, reached at index 1 below.
        DataBase.getInstance().addDevice(app, DeviceAddTest.CID2, "二号", PWD);
        dashcam.soundOn = false;
        ToggleButton voice = open().findViewById(R.id.device_basic_setting_voice);
        waitFor(10, () -> !voice.isChecked());
        SSUDPClient c2 = SSUDPClientGroup.getInstance().clientArrayList.get(1);
        // Fills client 1's stream by hand: a type byte, a length of 32, and two ints written into
        // its buffer at offsets 4 and 32, so it is read as a user-config reply.
        c2.stream.type = (byte) 0x81;
        c2.stream.length = 32;
        JCType.int2byte(0x01001005, c2.stream.buffer, 4);
        JCType.int2byte(1, c2.stream.buffer, 32);
        // Hands the stream to every listener in the group's private streamListeners list, as if it
        // had arrived over the network; because it comes from client 1, the toggle of device 0
        // must stay unchecked.
        for (SSUDPClientGroup.OnStreamRecvedListener l : ReflectionHelpers.<List<SSUDPClientGroup.OnStreamRecvedListener>>getField(
                SSUDPClientGroup.getInstance(), "streamListeners")) {
            l.OnStreamRecved(c2);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(voice.isChecked());
    }

    // Format asks first; cancel keeps the card, OK wipes it.
    @Test
    public void formatAsksThenWipesCard() throws Exception {
        Device_Setting ds = open();
        // The card's camvideo folder holds files before the format; cancel must leave them, and
        // after OK the test polls because the wipe happens on the dashcam's side.
        File videos = new File(dashcam.card, "usr/camvideo");
        ds.findViewById(R.id.device_basic_setting_format).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(videos.list().length > 0);
        ds.findViewById(R.id.device_basic_setting_format).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(10, () -> videos.list().length == 0);
    }

    // The picture button picks a gallery image and keeps it scaled as the cover.
    @Test
    public void pickedPictureBecomesCover() throws Exception {
        Device_Setting ds = open();
        // A 1280x720 PNG in the cache directory stands for the image picked from the gallery.
        File png = new File(app.getCacheDir(), "pick.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ds.findViewById(R.id.pic_edit).performClick();
        // The click must start a pick-for-result on the external images URI; receiveResult returns
        // the PNG's file URI as the chosen image.
        ShadowActivity.IntentForResult pick = shadowOf(ds).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        shadowOf(ds).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The stored face photo is 1280x720 scaled by a quarter to 320x180, so the aspect ratio is
        // kept; a second open() still shows the 320-wide cover, so the picture outlives the
        // activity.
        Bitmap face = BitmapFactory.decodeFile(FilePathManager.getInstance().getFacePhotoName(CID));
        assertEquals(320, face.getWidth());
        assertEquals(180, face.getHeight());
        assertEquals(320, cover(open()).getWidth());
    }

    // Remove asks first, then deletes the saved device.
    @Test
    public void removeAsksThenDeletesDevice() throws Exception {
        Device_Setting ds = open();
        ds.findViewById(R.id.device_remove).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Cancel leaves the one client in place.
        assertEquals(1, SSUDPClientGroup.getInstance().clientArrayList.size());
        ds.findViewById(R.id.device_remove).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming finishes the screen, empties the client group and must leave rows("cid") at
        // 0.
        assertTrue(ds.isFinishing());
        assertTrue(SSUDPClientGroup.getInstance().clientArrayList.isEmpty());
        assertEquals(0, rows("cid"));
    }

    // Save stores name and password, and the new password reconnects to the dashcam.
    @Test
    public void saveStoresAndReconnects() throws Exception {
        Device_Setting ds = open();
        // The last message id is saved before saving so that a higher id later proves a fresh
        // exchange; the dashcam's password changes first, so only the new password can connect.
        int hellos = dashcam.lastMsgid;
        dashcam.pwd = "54321";
        ((TextView) ds.findViewById(R.id.device_name)).setText("新名字");
        ((TextView) ds.findViewById(R.id.device_pwd)).setText("54321");
        ds.findViewById(R.id.tv_save).performClick();
        assertTrue(ds.isFinishing());
        // Save must write both fields to the table, rename the in-memory client and reconnect with
        // a newer message id.
        assertEquals(1, rows("name='新名字' AND pwd='54321'"));
        assertEquals("新名字", client().device.name);
        waitFor(15, () -> dashcam.lastMsgid > hellos && client().isConnected);
    }

    /**
     * Opens the device database file and counts the rows that match a raw WHERE clause; callers
     * pass SQL text because it is joined into the query. The database is opened and closed on
     * every call.
     */
    private int rows(String where) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(FilePathManager.deviceDatabaseName, null, 0);
        Cursor c = db.rawQuery("SELECT cid FROM device WHERE " + where, null);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }
}
