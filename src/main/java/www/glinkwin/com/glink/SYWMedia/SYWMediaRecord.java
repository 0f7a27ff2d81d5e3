package www.glinkwin.com.glink.SYWMedia;

import java.io.IOException;
import java.io.RandomAccessFile;

import www.glinkwin.com.glink.common.JCType;

/**
 * Writes a recording: the caller's 512-byte header, then one chunk per frame: "00dc" (key frame)
 * or "00db" (other frames), the payload length as a little-endian int32, then the payload, with no
 * pad byte. Close stamps "SYWR" into header bytes 0..3 and the frame count at 4.
 */
public class SYWMediaRecord {

	private RandomAccessFile fp;
	private int frameCount = 0;

	public SYWMediaRecord(String path) {
		try {
			fp = new RandomAccessFile(path, "rw");
			fp.setLength(0);
		} catch (IOException e) {
			fp = null;
		}
	}

	/** Returns 0 when the header was written, -1 otherwise. */
	public synchronized int writeHeader(byte[] h, int off, int len) {
		if (fp == null)
			return -1;
		try {
			fp.seek(0);
			fp.write(h, off, len);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * mediaType 3 is a key frame. Frames before the first key frame are skipped, so a recording
	 * can be decoded from its first chunk. Returns -1 when the write failed, 0 otherwise; after
	 * Close nothing is written and 0 is returned, because the decoder thread may still be holding
	 * this recorder for one more frame.
	 */
	public synchronized int writeFrame(byte[] buf, int off, int len, int mediaType) {
		if (fp == null)
			return 0;
		if (frameCount == 0 && mediaType != 3)
			return 0;
		byte[] chunk = new byte[8];
		chunk[0] = '0';
		chunk[1] = '0';
		chunk[2] = 'd';
		chunk[3] = (byte) (mediaType == 3 ? 'c' : 'b');
		JCType.int2byte(len, chunk, 4);
		try {
			fp.write(chunk);
			fp.write(buf, off, len);
		} catch (IOException e) {
			return -1;
		}
		frameCount++;
		return 0;
	}

	public synchronized void Close() {
		if (fp == null)
			return;
		try {
			byte[] stamp = new byte[8];
			stamp[0] = 'S';
			stamp[1] = 'Y';
			stamp[2] = 'W';
			stamp[3] = 'R';
			JCType.int2byte(frameCount, stamp, 4);
			fp.seek(0);
			fp.write(stamp);
			fp.close();
		} catch (IOException e) {
		}
		fp = null;
	}
}
