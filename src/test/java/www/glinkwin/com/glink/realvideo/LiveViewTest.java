/*
 * Opens live view on the dashcam's video and checks decoding, photos, recording and playback, the
 * surface life cycle, the ROI adjust drag and touch gestures, for DeviceViewActivity and
 * RealView3D. Most tests call live first: it waits for the link, builds the activity for device 0,
 * picks the GL view and waits until the decoder reports 320x240. Photos and recording previews get
 * real pixels from ShadowYuvImageJpeg, and picture checks them. closeView destroys the view's
 * surface after each test.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.DashcamTest;
import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDP3DGLES;
import www.glinkwin.com.glink.ui.DeviceViewActivity;
import www.glinkwin.com.glink.ui.FilePathManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowYuvImageJpeg.class)
public class LiveViewTest extends DashcamTest {
	private Activity act;
	private SYWRealVideoViewSSUDP3DGL view;

	/**
	 * connected() comes first, so the activity finds a linked client at position 0.
	 */
	private void live(Class<? extends Activity> c) throws Exception {
		connected();
		act = Robolectric.buildActivity(c, new Intent(app, c).putExtra("device_position", 0)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The GL video view is the first child of the videoview container.
		view = (SYWRealVideoViewSSUDP3DGL) ((ViewGroup) act.findViewById(R.id.videoview)).getChildAt(0);
		waitFor(15, () -> view.mDecoder.videow == 320 && view.mDecoder.videoh == 240);
	}

	@After
	public void closeView() {
		// view stays null in tests that skip live, such as surfaceViewStopsWithItsSurface.
		if (view != null)
			view.surfaceDestroyed(view.getHolder());
	}

	/**
	 * Reads a private field declared on o's own runtime class. Fields inherited from a superclass
	 * are not found.
	 */
	private Object get(Object o, String f) throws Exception {
		Field fl = o.getClass().getDeclaredField(f);
		fl.setAccessible(true);
		return fl.get(o);
	}

	private Object realView() {
		return ((FragmentActivity) act).getSupportFragmentManager().findFragmentByTag("RealView");
	}

	/**
	 * listFiles order is unspecified. Sorting puts each .avi before the .jpg of the same name.
	 */
	private File[] files(String dir) {
		File[] f = new File(dir).listFiles();
		Arrays.sort(f);
		return f;
	}

	private static void picture(File f) throws Exception {
		BufferedImage img = ImageIO.read(f);
		assertEquals(320, img.getWidth());
		assertEquals(240, img.getHeight());
		Set<Integer> colours = new HashSet<>();
		// Samples a 20×15 grid. Masking the low nibble of each channel hides JPEG noise, so more
		// than 4 distinct colours means a real picture and not a flat fill.
		for (int y = 0; y < 240; y += 16)
			for (int x = 0; x < 320; x += 16)
				colours.add(img.getRGB(x, y) & 0xf0f0f0);
		assertTrue(colours.size() > 4);
	}

	private void touch(int action, float x, float y) {
		act.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void tap() {
		// Down and up at one point with no move, and then the main looper runs the posted tap
		// handling.
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(MotionEvent.ACTION_UP, 100, 200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test // live view: the dashcam's video is decoded as it arrives
	public void decodesVideo() throws Exception {
		live(DeviceViewActivity.class);
		assertTrue(dashcam.videoOn);
		int n = SSUDP3DGLES.DrawFrame(view.mDecoder.pobj);
		// The test expects DrawFrame's result to rise by more than 10 over n while video keeps
		// arriving.
		waitFor(10, () -> SSUDP3DGLES.DrawFrame(view.mDecoder.pobj) > n + 10);
	}

	@Test // photo: a JPEG of the picture in camphoto, with the shutter sound (its player released after it), or a vibration when silent
	public void photo() throws Exception {
		// Every media file reports a length of 100 ms and no preparation delay, so the shutter
		// sound ends within the 200 ms idled below.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		live(DeviceViewActivity.class);
		Vibrator vib = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		act.findViewById(R.id.real_view_bt1).performClick();
		File[] f = files(FilePathManager.getCamPhotoPath(CID));
		assertEquals(1, f.length);
		picture(f[0]);
		MediaPlayer mp = (MediaPlayer) get(realView(), "mediaPlayer01");
		assertTrue(mp.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// END means the player was released once the sound completed.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		assertFalse(shadowOf(vib).isVibrating());
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		act.findViewById(R.id.real_view_bt1).performClick();
		assertArrayEquals(new long[] {0, 50}, shadowOf(vib).getPattern());
	}

	@Test // record: a file in camvideo with a JPEG beside it, the REC timer counting; it plays back with its frame count
	public void recordAndPlayBack() throws Exception {
		live(DeviceViewActivity.class);
		TextView rec = act.findViewById(R.id.textRecordDate);
		View bt = act.findViewById(R.id.real_view_bt2);
		long t = System.currentTimeMillis();
		bt.performClick();
		waitFor(10, () -> rec.getVisibility() == View.VISIBLE && rec.getText().toString().equals("REC:00:00:01"));
		waitFor(10, () -> rec.getText().toString().equals("REC:00:00:02"));
		// The timer has to reach 00:00:02 in under 3.8 s from the click.
		assertTrue(System.currentTimeMillis() - t < 3800);
		bt.performClick();
		waitFor(10, () -> rec.getVisibility() == View.INVISIBLE);
		File[] f = files(FilePathManager.getCamVideoPath(CID));
		assertEquals(2, f.length);
		assertTrue(f[0].getName().endsWith(".avi"));
		assertEquals(f[0].getName().replace(".avi", ".jpg"), f[1].getName());
		picture(f[1]);
		byte[] b = Files.readAllBytes(f[0].toPath());
		assertEquals("SYWR", new String(b, 0, 4));
		// Records start after the 512-byte header. Each one is a 4-byte tag, a 4-byte
		// little-endian length and the payload, so o moves by 8 + length with no padding, and the
		// first record must be 00dc.
		int n = 0, o = 512;
		for (; o < b.length; n++) {
			String tag = new String(b, o, 4);
			assertTrue(tag.equals("00dc") || n > 0 && tag.equals("00db"));
			// Every payload starts with 0,0,0,1,9. Its byte at offset 10 is 0x67 in exactly the
			// 00dc records.
			assertArrayEquals(new byte[] {0, 0, 0, 1, 9}, Arrays.copyOfRange(b, o + 8, o + 13));
			assertEquals(tag.equals("00dc"), b[o + 18] == 0x67);
			o += 8 + JCType.byte2int(b, o + 4);
		}
		// The records end exactly at the file's end, and the count stamped at offset 4 matches
		// them.
		assertEquals(b.length, o);
		assertEquals(n, JCType.byte2int(b, 4));
		assertTrue(n > 25);
		ActivityController<AviFilePlayer> p = Robolectric.buildActivity(AviFilePlayer.class,
				new Intent().putExtra("fileName", f[0].getPath())).setup();
		// The player's seek bar has one step per record.
		assertEquals(n, ((SeekBar) p.get().findViewById(R.id.playerSeekBar)).getMax());
		p.pause().stop().destroy();
	}

	@Test // a destroyed surface reaches the GL thread, which then holds no surface
	public void surfaceDestroyedReachesGlThread() throws Exception {
		live(DeviceViewActivity.class);
		// After being created and then destroyed again, the GL thread must give up the surface it
		// was handed.
		view.surfaceCreated(view.getHolder());
		view.surfaceDestroyed(view.getHolder());
		assertFalse(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(view, "mGLThread"), "mHasSurface"));
	}

	@Test // the SurfaceView live view stops the stream and frees its decoder with its surface
	public void surfaceViewStopsWithItsSurface() throws Exception {
		// Built directly on the linked client, without an activity. The view's own constructor
		// starts the stream.
		SYWRealVideoView v = new SYWRealVideoView(app, connected(), 320, 240);
		waitFor(10, () -> dashcam.videoOn);
		v.surfaceDestroyed(v.getHolder());
		waitFor(5, () -> !dashcam.videoOn);
		// pobj being 0 shows the decoder was freed.
		assertEquals(0, v.mDecoder.pobj);
	}

	@Test // adjust mode: the dashcam's ROI comes, and a vertical drag sends the new ROI it keeps
	public void adjustRoi() throws Exception {
		live(DeviceViewActivity.class);
		// The third toolbar button enters adjust mode. The dashcam's ROI arrives later, hence the
		// wait on isp_roi_enable.
		act.findViewById(R.id.real_view_bt3).performClick();
		Object draw = get(realView(), "selfDraw");
		waitFor(10, () -> (Boolean) get(draw, "isp_roi_enable"));
		assertEquals(View.VISIBLE, act.findViewById(R.id.adjShowLyaout).getVisibility());
		// Starts 160 px below the drawn rawY and drags 40 px down. The dashcam must end with
		// roi[1] at 6 while roi[0] stays 4.
		int y = 160 + (Integer) get(draw, "rawY");
		touch(MotionEvent.ACTION_DOWN, 160, y);
		touch(MotionEvent.ACTION_MOVE, 160, y + 40);
		touch(MotionEvent.ACTION_UP, 160, y + 40);
		waitFor(10, () -> dashcam.roi[1] == 6);
		assertEquals(4, dashcam.roi[0]);
	}

	@Test // a double tap switches 3D and flat mode; a fast swipe is a rotation, not a tap
	public void gestures() throws Exception {
		live(DeviceViewActivity.class);
		tap();
		tap();
		// SetDrawMode(-1) is used here to read the mode: 1 after the double tap, then 0 after one
		// more tap.
		assertEquals(1, SSUDP3DGLES.SetDrawMode(-1));
		tap();
		assertEquals(0, SSUDP3DGLES.SetDrawMode(-1));
		View bar = act.findViewById(R.id.videoview_tool_layout);
		int shown = bar.getVisibility();
		// The pause keeps the swipe from pairing with the last tap. An unchanged toolbar
		// visibility shows the swipe was not taken as a tap.
		Thread.sleep(350);
		touch(MotionEvent.ACTION_DOWN, 300, 200);
		touch(MotionEvent.ACTION_MOVE, 100, 200);
		touch(MotionEvent.ACTION_UP, 100, 200);
		assertEquals(shown, bar.getVisibility());
	}

	@Test // DeviceViewActivity's live view toolbar: photo saves a JPEG, record writes a file in camvideo, exit closes
	public void deviceViewToolbar() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		live(DeviceViewActivity.class);
		act.findViewById(R.id.imageButtonPhoto).performClick();
		picture(files(FilePathManager.getCamPhotoPath(CID))[0]);
		View bt = act.findViewById(R.id.imageButtonRecord);
		bt.performClick();
		assertTrue(bt.isSelected());
		File f = files(FilePathManager.getCamVideoPath(CID))[0];
		// Waits until the file grows past 2 KiB so it holds frames. The count stamped at stop must
		// then be positive.
		waitFor(10, () -> f.length() > 2048);
		bt.performClick();
		assertFalse(bt.isSelected());
		assertTrue(JCType.byte2int(Files.readAllBytes(f.toPath()), 4) > 0);
		act.findViewById(R.id.imageButtonExit).performClick();
		assertTrue(act.isFinishing());
	}

	@Test // RealView3D: its photo button saves a JPEG and vibrates, its record button writes a file in camvideo
	public void realView3D() throws Exception {
		live(RealView3D.class);
		act.findViewById(R.id.imageButtonPhoto).performClick();
		File[] p = files(FilePathManager.getCamPhotoPath(CID));
		assertEquals(1, p.length);
		picture(p[0]);
		// RealView3D vibrates on a photo with the ringer left on.
		assertArrayEquals(new long[] {0, 50}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		View bt = act.findViewById(R.id.imageButtonRecord);
		bt.performClick();
		assertTrue(bt.isSelected());
		File[] v = files(FilePathManager.getCamVideoPath(CID));
		assertEquals(1, v.length);
		File f = v[0];
		waitFor(10, () -> f.length() > 2048);
		bt.performClick();
		assertFalse(bt.isSelected());
		assertTrue(JCType.byte2int(Files.readAllBytes(f.toPath()), 4) > 0);
	}
}
