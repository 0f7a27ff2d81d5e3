package www.glinkwin.com.glink.SYWMedia;

/**
 * Bounded frame queue between the group worker (in) and the decoder thread (get, then free).
 * Every slot owns a buffer of maxFrameBytes bytes, so no memory is allocated per frame.
 */
public class SYWFrameBuffer {

	public class Frame {
		public byte[] buffer;
		/** Bytes held in buffer, the 4-byte stream header included. */
		public int data_lens;
		public int type;
	}

	private final Frame[] frames;
	private final int maxFrameBytes;
	private int head = 0;
	private int count = 0;

	public SYWFrameBuffer(int maxFrameBytes, int frames) {
		this.maxFrameBytes = maxFrameBytes;
		this.frames = new Frame[frames];
		for (int i = 0; i < frames; i++) {
			this.frames[i] = new Frame();
			this.frames[i].buffer = new byte[maxFrameBytes];
		}
	}

	/**
	 * Copies len bytes of src from off into the newest slot. Returns false while the queue is
	 * full, so the caller retries. A frame larger than a slot is dropped and true is returned,
	 * because a retry could never succeed. flag is not used.
	 */
	public synchronized boolean in(byte[] src, int off, int len, int flag, byte type) {
		if (len > maxFrameBytes)
			return true;
		if (count == frames.length)
			return false;
		Frame f = frames[(head + count) % frames.length];
		System.arraycopy(src, off, f.buffer, 0, len);
		f.data_lens = len;
		f.type = type;
		count++;
		return true;
	}

	/** The oldest frame, left in the queue until free(); null when the queue is empty. */
	public synchronized Frame get() {
		return count == 0 ? null : frames[head];
	}

	/** Releases the frame get() returned. */
	public synchronized void free() {
		if (count > 0) {
			head = (head + 1) % frames.length;
			count--;
		}
	}
}
