package www.glinkwin.com.glink.ssudp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * File transfer with the device's card over one client's link. Requests go out as stream frames
 * of type 0x50 and replies come back as type 0x51; both payloads start with op int32 and xid int32
 * (little-endian), the xid naming the transfer, so several transfers can run at once.
 * Callbacks arrive on background threads (the group's receive thread, an upload's sender thread
 * or the timeout timer).
 */
public class SSUDPFtp {
	private static final byte TYPE_REQ = 0x50;
	private static final byte TYPE_REPLY = 0x51;
	private static final int OP_LIST = 1, OP_GET = 2, OP_DATA = 3, OP_GET_END = 4;
	private static final int OP_PUT = 5, OP_PUT_DATA = 6, OP_PUT_END = 7, OP_DEL = 8, OP_CANCEL = 9;
	private static final int CHUNK = 32 * 1024;
	/** A transfer with no frame for this long ends with code -1. */
	private static final long TIMEOUT_MS = 10000;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final AtomicInteger nextXid = new AtomicInteger(1);
	private static final Timer timer = new Timer("SSUDPFtp-timeout", true);

	/** Codes: -1 error (the transfer ends), 0 progress, 1 complete; progress is a percent. */
	public interface OnProgressChangeListener {
		void OnProgressChange(int code, int progress);
	}

	/** One call per entry with code 0, then one call with attrib == null (code 0, or -1 on error). */
	public interface getFileNameListener {
		void getFileName(int code, FileAttrib attrib);
	}

	public static class FileAttrib {
		public String name;
		public int isdir;
		public long fsize;
		/** Seconds. */
		public long ctime;
	}

	/** Size of the remote file of the download whose callback is running. */
	public volatile long fileSize;

	private final SSUDPClient mClient;
	private final ConcurrentHashMap<Integer, Transfer> transfers = new ConcurrentHashMap<Integer, Transfer>();
	private volatile boolean destroyed;

	private class Transfer {
		final int xid;
		final int op;
		OnProgressChangeListener listener;
		getFileNameListener nameListener;
		File local;
		FileOutputStream out;
		long size = -1;
		long done;
		boolean created;
		volatile boolean finished;
		volatile long lastActive = System.currentTimeMillis();

		Transfer(int op) {
			this.op = op;
			this.xid = nextXid.getAndIncrement();
		}
	}

	private final SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecved = new SSUDPClientGroup.OnStreamRecvedListener() {
		@Override
		public void OnStreamRecved(SSUDPClient client) {
			if (client == mClient && client.stream.type == TYPE_REPLY && client.stream.length >= 8) {
				onReply(ByteBuffer.wrap(client.stream.buffer, 4, client.stream.length).order(ByteOrder.LITTLE_ENDIAN));
			}
		}
	};

	private final TimerTask timeoutTask = new TimerTask() {
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			for (Transfer t : transfers.values()) {
				if (now - t.lastActive > TIMEOUT_MS) {
					try {
						cancelRemote(t);
						finish(t, -1);
					} catch (RuntimeException e) {
						// keeps the shared timer alive
					}
				}
			}
		}
	};

	public SSUDPFtp(SSUDPClient client) {
		mClient = client;
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecved);
		timer.schedule(timeoutTask, 1000, 1000);
	}

	public int lsdir(String remoteDir, getFileNameListener listener) {
		Transfer t = new Transfer(OP_LIST);
		t.nameListener = listener;
		return start(t, request(OP_LIST, t.xid, 0, remoteDir));
	}

	/** Returns 0 when started. The local file is written as the data arrives. */
	public int downLoadFile(String localPath, String remotePath, int mode, OnProgressChangeListener listener) {
		File local = new File(localPath);
		Transfer t = new Transfer(OP_GET);
		t.listener = listener;
		t.local = local;
		return start(t, request(OP_GET, t.xid, 0, remotePath));
	}

	/** Returns 0 when started; the data is sent on a thread of its own. */
	public int uploadFile(String localPath, String remotePath, int mode, OnProgressChangeListener listener) {
		final File local = new File(localPath);
		if (!local.isFile()) {
			return -1;
		}
		final Transfer t = new Transfer(OP_PUT);
		t.listener = listener;
		t.size = local.length();
		ByteBuffer req = request(OP_PUT, t.xid, 8, remotePath);
		req.putLong(8, t.size);
		if (start(t, req) != 0) {
			return -1;
		}
		new Thread("SSUDPFtp-upload") {
			@Override
			public void run() {
				sendFile(t, local);
			}
		}.start();
		return 0;
	}

	/** Asks the device to delete a file; there is no wait for its answer. */
	public int deleteFile(String remotePath) {
		ByteBuffer req = request(OP_DEL, nextXid.getAndIncrement(), 0, remotePath);
		return send(req) ? 0 : -1;
	}

	/**
	 * Stops the download that has been running longest (the one the caller waits on; thumbnails
	 * fetched meanwhile go on). It ends without a further callback.
	 */
	public void cancelDownlaod() {
		Transfer first = null;
		for (Transfer t : transfers.values()) {
			if (t.op == OP_GET && (first == null || t.xid < first.xid)) {
				first = t;
			}
		}
		if (first != null) {
			cancelRemote(first);
			stop(first);
		}
	}

	public void destroy() {
		if (destroyed) {
			return;
		}
		destroyed = true;
		timeoutTask.cancel();
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecved);
		for (Transfer t : transfers.values()) {
			if (t.op == OP_GET) {
				cancelRemote(t);
			}
			stop(t);
		}
	}

	private ByteBuffer request(int op, int xid, int extra, String path) {
		byte[] name = path.getBytes(UTF8);
		ByteBuffer b = ByteBuffer.allocate(8 + extra + name.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0, op);
		b.putInt(4, xid);
		System.arraycopy(name, 0, b.array(), 8 + extra, name.length);
		return b;
	}

	private boolean send(ByteBuffer req) {
		return !destroyed && mClient.sendPacket(TYPE_REQ, req.array(), req.capacity()) == req.capacity() + 4;
	}

	private int start(Transfer t, ByteBuffer req) {
		if (destroyed) {
			return -1;
		}
		transfers.put(t.xid, t);
		if (!send(req)) {
			transfers.remove(t.xid);
			return -1;
		}
		return 0;
	}

	private void cancelRemote(Transfer t) {
		if (t.op == OP_GET) {
			ByteBuffer req = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
			req.putInt(0, OP_CANCEL);
			req.putInt(4, t.xid);
			req.putInt(8, t.xid);
			mClient.sendPacket(TYPE_REQ, req.array(), req.capacity());
		}
	}

	/** Ends a transfer without a callback. */
	private void stop(Transfer t) {
		end(t, false);
	}

	/** Marks a transfer ended once; a partly written local file is removed. */
	private boolean end(Transfer t, boolean complete) {
		synchronized (t) {
			if (t.finished) {
				return false;
			}
			t.finished = true;
			if (t.out != null) {
				try {
					t.out.close();
				} catch (IOException e) {
				}
				t.out = null;
			}
			if (!complete && t.created) {
				t.local.delete();
			}
		}
		transfers.remove(t.xid);
		return true;
	}

	/** Ends a transfer once and reports code (1 or -1) to its listener. */
	private void finish(Transfer t, int code) {
		if (!end(t, code == 1)) {
			return;
		}
		if (t.nameListener != null) {
			t.nameListener.getFileName(code == 1 ? 0 : -1, null);
		} else if (t.listener != null) {
			if (t.op == OP_GET) {
				fileSize = t.size;
			}
			t.listener.OnProgressChange(code, code == 1 ? 100 : 0);
		}
	}

	private int percent(Transfer t) {
		if (t.size <= 0) {
			return 100;
		}
		return (int) Math.min(100, t.done * 100 / t.size);
	}

	/** After a size reply or a data frame: a failed download ends with -1, else progress. */
	private void received(Transfer t) {
		if (t.size < 0) {
			cancelRemote(t);
			finish(t, -1);
		} else {
			progress(t);
		}
	}

	private void progress(Transfer t) {
		if (t.op == OP_GET) {
			fileSize = t.size;
		}
		if (t.listener != null) {
			t.listener.OnProgressChange(0, percent(t));
		}
	}

	private void sendFile(Transfer t, File local) {
		byte[] buf = new byte[8 + CHUNK];
		ByteBuffer frame = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt(0, OP_PUT_DATA);
		frame.putInt(4, t.xid);
		FileInputStream in = null;
		try {
			in = new FileInputStream(local);
			int n;
			while ((n = in.read(buf, 8, CHUNK)) > 0) {
				if (t.finished || mClient.sendPacket(TYPE_REQ, buf, 8 + n) != 12 + n) {
					finish(t, -1);
					return;
				}
				t.done += n;
				t.lastActive = System.currentTimeMillis();
				progress(t);
			}
			frame.putInt(0, OP_PUT_END);
			if (t.finished || mClient.sendPacket(TYPE_REQ, buf, 8) != 12) {
				finish(t, -1);
			}
		} catch (IOException e) {
			finish(t, -1);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void onReply(ByteBuffer b) {
		int op = b.getInt();
		Transfer t = transfers.get(b.getInt());
		if (t == null) {
			return;
		}
		t.lastActive = System.currentTimeMillis();
		switch (op) {
		case OP_LIST:
			if (t.op != OP_LIST || b.remaining() < 20) {
				return;
			}
			FileAttrib a = new FileAttrib();
			a.isdir = b.getInt();
			a.fsize = b.getLong();
			a.ctime = b.getLong();
			if (a.isdir < 0) {
				finish(t, a.isdir == -1 ? 1 : -1);
			} else {
				a.name = new String(b.array(), b.arrayOffset() + b.position(), b.remaining(), UTF8).trim();
				t.nameListener.getFileName(0, a);
			}
			break;
		case OP_GET:
			if (t.op != OP_GET || b.remaining() < 8) {
				return;
			}
			synchronized (t) {
				if (t.finished) {
					return;
				}
				t.size = b.getLong();
				if (t.size >= 0) {
					try {
						t.out = new FileOutputStream(t.local);
						t.created = true;
					} catch (IOException e) {
						t.size = -1;
					}
				}
			}
			received(t);
			break;
		case OP_DATA:
			synchronized (t) {
				if (t.finished || t.out == null) {
					return;
				}
				try {
					t.out.write(b.array(), b.arrayOffset() + b.position(), b.remaining());
					t.done += b.remaining();
				} catch (IOException e) {
					t.size = -1;
				}
			}
			received(t);
			break;
		case OP_GET_END:
		case OP_PUT_END:
			if (t.op == op - 2) {
				finish(t, b.remaining() >= 4 && b.getInt() == 0 ? 1 : -1);
			}
			break;
		}
	}
}
