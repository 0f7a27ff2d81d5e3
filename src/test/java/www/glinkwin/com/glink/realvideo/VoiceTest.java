/*
 * Runs two-way voice against the emulated dashcam and checks what reaches it and what comes back.
 * In tone, each shadow microphone is given a source that produces a sine tone, and every buffer
 * written to a shadow AudioTrack is recorded. A screen counts as working when echoed finds a
 * played buffer equal to a frame in dashcam.voiceFrames. Each test opens a screen on device 0
 * after linking and presses its buttons. stops then checks that a counter has stopped growing, and
 * released waits for the speaker and a microphone to be freed. tone runs before each test, so the
 * sources and the listener are in place before any activity opens audio.
 */
package www.glinkwin.com.glink.realvideo;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;
import www.glinkwin.com.glink.DashcamTest;
import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.ui.DeviceViewActivity;
import www.glinkwin.com.glink.ui.Voice_call;

import static org.junit.Assert.*;

public class VoiceTest extends DashcamTest {
	/**
	 * The audio listener appends to this list, and echoed reads it on the test thread, so it is
	 * synchronized and echoed iterates over a copy.
	 */
	private final List<byte[]> played = Collections.synchronizedList(new ArrayList<byte[]>());
	/**
	 * Holds each AudioRecord that has been handed a tone source, so released can check that at
	 * least one of them was closed.
	 */
	private final Set<AudioRecord> mics = ConcurrentHashMap.newKeySet();
	private AudioTrack speaker;

	@Before
	public void tone() {
		// Each read sleeps n/8 ms, so 1600 shorts take 200 ms, which paces the mic at 8000 samples
		// a second. An interrupt only cuts that pause short.
		ShadowAudioRecord.setSourceProvider(r -> {
			mics.add(r);
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] a, int off, int n, boolean blocking) {
					try {
						Thread.sleep(n / 8);
					} catch (InterruptedException e) {
					}
					// The amplitude is 8000 with a step of 0.4 rad, so the samples are non-zero
					// and an echo can be told apart from silence.
					for (int i = 0; i < n; i++)
						a[off + i] = (short) (8000 * Math.sin(i * 0.4));
					return n;
				}
			};
		});
		// Keeps the last track that played and every buffer written to it, so released can check
		// the track's state.
		ShadowAudioTrack.addAudioDataListener((t, data, f) -> {
			speaker = t;
			played.add(data);
		});
	}

	/**
	 * Both lists are copied before the nested scan because they keep growing. A played buffer that
	 * is all zeros never counts, even if a silent frame with the same bytes was sent.
	 */
	private boolean echoed() {
		List<byte[]> sent = new ArrayList<>(dashcam.voiceFrames);
		for (byte[] p : new ArrayList<>(played))
			for (byte[] s : sent)
				if (Arrays.equals(p, s) && !Arrays.equals(p, new byte[p.length]))
					return true;
		return false;
	}

	/**
	 * Lets in-flight buffers drain for 300 ms, then asserts the count is the same 500 ms later,
	 * meaning the stream has stopped.
	 */
	private static void stops(Callable<Integer> count) throws Exception {
		Thread.sleep(300);
		int n = count.call();
		Thread.sleep(500);
		assertEquals(n, (int) count.call());
	}

	/**
	 * Needs the track to be uninitialized and at least one recorder to be uninitialized, since a
	 * screen may have opened more than one.
	 */
	private void released() throws Exception {
		waitFor(10, () -> speaker.getState() == AudioTrack.STATE_UNINITIALIZED
				&& mics.stream().anyMatch(r -> r.getState() == AudioRecord.STATE_UNINITIALIZED));
	}

	/**
	 * Links device 0 first, because the screen looks its client up through device_position 0.
	 */
	private <T extends Activity> ActivityController<T> open(Class<T> c) throws Exception {
		connected();
		return Robolectric.buildActivity(c, new Intent(app, c).putExtra("device_position", 0)).setup();
	}

	@Test // Voice_call: the tone comes back, again after a pause and resume; mute stops what is played, mic off what is sent, hang-up releases
	public void voiceCall() throws Exception {
		ActivityController<Voice_call> c = open(Voice_call.class);
		Activity a = c.get();
		waitFor(10, this::echoed);
		// Both lists are cleared while paused, so the second echoed can pass only on audio sent
		// and played after resume.
		c.pause();
		played.clear();
		dashcam.voiceFrames.clear();
		c.resume();
		waitFor(10, this::echoed);
		// Mute ends playback and clears voiceOn, but sending goes on: more than 10 new frames must
		// arrive during the 800 ms that stops waits.
		a.findViewById(R.id.image_mute).performClick();
		waitFor(10, () -> !dashcam.voiceOn);
		int sent = dashcam.voiceFrames.size();
		stops(played::size);
		assertTrue(dashcam.voiceFrames.size() > sent + 10);
		// Turning the mic off must then stop the frames sent as well.
		a.findViewById(R.id.image_mic).performClick();
		stops(dashcam.voiceFrames::size);
		// Hang-up finishes the activity, and the pause that follows is when audio is expected to
		// be released.
		a.findViewById(R.id.image_ring).performClick();
		assertTrue(a.isFinishing());
		c.pause();
		released();
	}

	@Test // RealView3D: with its mic and playback buttons on the tone comes back; off, nothing is sent or played
	public void realView3DVoice() throws Exception {
		toolbarVoice(RealView3D.class);
	}

	@Test // the same buttons on the live view that the device center opens (RealView in DeviceViewActivity)
	public void deviceViewVoice() throws Exception {
		toolbarVoice(DeviceViewActivity.class);
	}

	@Test // SYWAudioRecord started again after its thread closed the recorder opens a new one
	public void recorderStartsAgain() throws Exception {
		// destroy hands the recorder to its thread to close. The wait for getRecorder to become
		// null makes the second startVoip run against a closed recorder.
		SYWAudioRecord r = new SYWAudioRecord(8000);
		r.startVoip(null);
		r.destroy();
		waitFor(5, () -> r.getRecorder() == null);
		r.startVoip(null);
		waitFor(5, () -> {
			AudioRecord a = r.getRecorder();
			return a != null && a.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
		});
		r.destroy();
	}

	/**
	 * Shared by both toolbar screens. Playback is turned off before the mic, so each stop can be
	 * checked on its own counter.
	 */
	private void toolbarVoice(Class<? extends Activity> screen) throws Exception {
		Activity a = open(screen).get();
		// The 300 ms pause shows that nothing is sent before the mic button is pressed.
		Thread.sleep(300);
		assertEquals(0, dashcam.voiceFrames.size());
		a.findViewById(R.id.imageButtonMic).performClick();
		a.findViewById(R.id.imageButtonPlayback).performClick();
		waitFor(10, this::echoed);
		a.findViewById(R.id.imageButtonPlayback).performClick();
		waitFor(10, () -> !dashcam.voiceOn);
		stops(played::size);
		a.findViewById(R.id.imageButtonMic).performClick();
		stops(dashcam.voiceFrames::size);
		// The video view is the first child of videoview, and destroying its surface is what the
		// test expects to free audio on these screens.
		SYWRealVideoViewSSUDP3DGL v = (SYWRealVideoViewSSUDP3DGL) ((ViewGroup) a.findViewById(R.id.videoview)).getChildAt(0);
		v.surfaceDestroyed(v.getHolder());
		released();
	}
}
