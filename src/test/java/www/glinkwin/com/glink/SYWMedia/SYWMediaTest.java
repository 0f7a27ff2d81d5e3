/*
 * Checks two media pieces without Android: the frame queue's capacity, order and oversize rules,
 * and the exact bytes of a recorded file.
 */
package www.glinkwin.com.glink.SYWMedia;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

public class SYWMediaTest {

	/**
	 * Queues len bytes from offset 1, with the first payload byte set to the type, so buffer[0]
	 * tells frames apart.
	 */
	private static boolean in(SYWFrameBuffer fb, int len, int type) {
		byte[] b = new byte[len + 1];
		b[1] = (byte) type;
		return fb.in(b, 1, len, 0, (byte) type);
	}

	@Test // SYWFrameBuffer: full refuses until a frame is freed, in order; an oversize frame is dropped, not retried
	public void frameBuffer() {
		// The asserts show that frames of up to 8 bytes are taken and that 2 frames fill the
		// buffer.
		SYWFrameBuffer fb = new SYWFrameBuffer(8, 2);
		assertTrue(in(fb, 8, 14));
		assertTrue(in(fb, 1, 15));
		assertFalse(in(fb, 1, 16));
		assertEquals(14, fb.get().type);
		assertEquals(8, fb.get().data_lens);
		assertEquals(14, fb.get().buffer[0]);
		fb.free();
		assertTrue(in(fb, 2, 16));
		// This 9-byte frame returns true although both slots are taken, yet it is never queued.
		// After the next free, only the type-16 frame is left.
		assertTrue(in(fb, 9, 14));
		fb.free();
		assertEquals(16, fb.get().buffer[0]);
		assertEquals(2, fb.get().data_lens);
		fb.free();
		assertNull(fb.get());
		assertTrue(in(fb, 9, 14));
		assertNull(fb.get());
	}

	@Test // SYWMediaRecord: from the first key frame, "00dc"/"00db" + LE length + payload, no pad; Close stamps the header
	public void recordLayout() throws Exception {
		File f = File.createTempFile("rec", ".avi");
		SYWMediaRecord r = new SYWMediaRecord(f.getPath());
		assertEquals(0, r.writeHeader(new byte[512], 0, 512));
		// The type-4 frame before the first type-3 frame is not written. After that, type 3 is
		// stored as 00dc and type 4 as 00db.
		r.writeFrame(new byte[] {9, 9}, 0, 2, 4);
		r.writeFrame(new byte[] {0, 1, 2, 3}, 1, 3, 3);
		r.writeFrame(new byte[] {7}, 0, 1, 4);
		r.Close();
		assertEquals(0, r.writeFrame(new byte[] {7}, 0, 1, 4));
		byte[] want = new byte[512 + 11 + 9];
		// Close writes SYWR and the frame count 2 into the start of the 512-byte header.
		System.arraycopy(new byte[] {'S', 'Y', 'W', 'R', 2}, 0, want, 0, 5);
		System.arraycopy(new byte[] {'0', '0', 'd', 'c', 3, 0, 0, 0, 1, 2, 3, '0', '0', 'd', 'b', 1, 0, 0, 0, 7}, 0, want, 512, 20);
		assertArrayEquals(want, Files.readAllBytes(f.toPath()));
		f.delete();
		// A path under the deleted file cannot be created, so writeHeader returns -1.
		assertEquals(-1, new SYWMediaRecord(f.getPath() + "/x.avi").writeHeader(want, 0, 512));
	}
}
