package www.glinkwin.com.glink.AudioPlay;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.tutk.webrtc.AEC;

import java.util.concurrent.LinkedBlockingQueue;

import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;

/**
 * Plays the device's PCM (16-bit mono) through one AudioTrack on the voice-call stream. sendAudio
 * is called on the group worker thread, so it only queues a copy; a player thread does the
 * blocking writes. After destroy, getSingleton and open give a working player again.
 */
public class AudioPlay {

	/** Mean absolute amplitude (0..32768) of the latest PCM handed to sendAudio. */
	public static int audioPlayVol = 0;

	private static AudioPlay singleton;

	/** About 1.5 s of 30 ms frames; newer frames are dropped while it is full. */
	private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>(50);
	private AudioTrack track;
	private Thread player;

	private AudioPlay() {
	}

	/** The recorder is not needed: echo is cancelled by the platform effects on its session. */
	public static synchronized AudioPlay getSingleton(SYWAudioRecord record) {
		if (singleton == null)
			singleton = new AudioPlay();
		return singleton;
	}

	public synchronized void open(int sampleRate) {
		close();
		int size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(size, sampleRate / 2), AudioTrack.MODE_STREAM);
		if (track.getState() != AudioTrack.STATE_INITIALIZED) {
			track.release();
			track = null;
		}
	}

	public void setAec(AEC aec) {
		// Not used: the platform effects cancel the echo.
	}

	public synchronized void play() {
		if (track == null || player != null)
			return;
		track.play();
		player = new Thread() {
			@Override
			public void run() {
				try {
					while (!isInterrupted()) {
						byte[] pcm = queue.take();
						synchronized (AudioPlay.this) {
							if (player != this)
								break;
							track.write(pcm, 0, pcm.length);
						}
					}
				} catch (InterruptedException e) {
				}
			}
		};
		player.start();
	}

	public void sendAudio(byte[] pcm, int len) {
		byte[] copy = new byte[len & ~1];
		System.arraycopy(pcm, 0, copy, 0, copy.length);
		long sum = 0;
		for (int i = 0; i < copy.length; i += 2)
			sum += Math.abs((short) ((copy[i] & 0xff) | (copy[i + 1] << 8)));
		queue(copy, sum);
	}

	public void sendAudio(short[] pcm, int len) {
		byte[] copy = new byte[len * 2];
		long sum = 0;
		for (int i = 0; i < len; i++) {
			copy[i * 2] = (byte) pcm[i];
			copy[i * 2 + 1] = (byte) (pcm[i] >> 8);
			sum += Math.abs(pcm[i]);
		}
		queue(copy, sum);
	}

	private void queue(byte[] pcm, long sum) {
		if (pcm.length == 0)
			return;
		audioPlayVol = (int) (sum / (pcm.length / 2));
		queue.offer(pcm);
	}

	public void destroy() {
		synchronized (AudioPlay.class) {
			if (singleton == this)
				singleton = null;
		}
		close();
		audioPlayVol = 0;
	}

	private synchronized void close() {
		if (player != null) {
			player.interrupt();
			player = null;
		}
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
		queue.clear();
	}
}
