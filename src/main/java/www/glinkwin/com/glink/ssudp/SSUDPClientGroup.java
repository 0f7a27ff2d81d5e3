package www.glinkwin.com.glink.ssudp;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import www.glinkwin.com.glink.common.JCType;

/**
 * Holds every client and drives each one with two threads: one connects (retrying) and reads
 * the stream, the other drains link events and reads UDP channel packets. Listener callbacks run
 * on these threads, synchronously, before the next read reuses the client's buffer.
 */
public class SSUDPClientGroup {
	public interface OnStreamRecvedListener {
		/** client is null after a link event: only a refresh of the shown status. */
		void OnStreamRecved(SSUDPClient client);
	}

	public interface OnChannelRecvedListener {
		void OnChannelRecved(SSUDPClient client);
	}

	private static SSUDPClientGroup singleton = null;

	/** Read from worker threads and changed on the UI thread, so it is copy-on-write. */
	public final List<SSUDPClient> clientArrayList = new CopyOnWriteArrayList<SSUDPClient>();

	private final CopyOnWriteArrayList<OnStreamRecvedListener> streamListeners = new CopyOnWriteArrayList<OnStreamRecvedListener>();
	private final CopyOnWriteArrayList<OnChannelRecvedListener> channelListeners = new CopyOnWriteArrayList<OnChannelRecvedListener>();

	private final Map<SSUDPClient, Worker> workers = new ConcurrentHashMap<SSUDPClient, Worker>();

	/** Used to fill device.camShowMessage; may stay null. */
	private volatile Context appContext;

	private SSUDPClientGroup() {
	}

	public static synchronized SSUDPClientGroup getInstance() {
		if (singleton == null) {
			singleton = new SSUDPClientGroup();
		}
		return singleton;
	}

	public int clientCounts() {
		return clientArrayList.size();
	}

	public void addOnStreamRecvedListener(OnStreamRecvedListener l) {
		streamListeners.addIfAbsent(l);
	}

	public void removeOnStreamRecvedListener(OnStreamRecvedListener l) {
		streamListeners.remove(l);
	}

	public void addOnChannelRecvedListener(OnChannelRecvedListener l) {
		channelListeners.addIfAbsent(l);
	}

	public void removeOnChannelRecvedListener(OnChannelRecvedListener l) {
		channelListeners.remove(l);
	}

	/**
	 * Appends the client at the end of the list and starts its threads. ctx (may be null) is only
	 * used for the status text.
	 */
	public void addClient(SSUDPClient client, Context ctx) {
		if (ctx != null) {
			appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		}
		clientArrayList.add(client);
		Worker w = new Worker(client);
		w.channelThread.start();
		w.streamThread.start();
	}

	/**
	 * Takes the client out of the list and stops its threads without waiting for them; the
	 * stream thread destroys the client when it ends. Does nothing for a client the group does
	 * not hold.
	 */
	public void removeClient(SSUDPClient client) {
		if (!clientArrayList.remove(client)) {
			return;
		}
		client.isExit = true;
		// Breaks a blocked stream read so the stream thread sees isExit.
		client.connectReset();
		workers.remove(client);
	}

	private static void joinQuietly(Thread t, long ms) {
		try {
			t.join(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void delayms(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	private void postStream(SSUDPClient client) {
		for (OnStreamRecvedListener l : streamListeners) {
			l.OnStreamRecved(client);
		}
	}

	private void postChannel(SSUDPClient client) {
		for (OnChannelRecvedListener l : channelListeners) {
			l.OnChannelRecved(client);
		}
	}

	/** Hands every queued link event to processStream; events come in while not connected too. */
	private void drainEvents(SSUDPClient client, byte[] ev) {
		while (!client.isExit && client.gObj != 0 && client.clientEvent(ev)) {
			int status = JCType.byte2int(ev, 0);
			int major = JCType.byte2int(ev, 4);
			client.processStream(SSUDPClient.CALLTYPE_LINK, status, major);
			Context ctx = appContext;
			if (ctx != null) {
				client.device.camShowMessage = client.getShowMsg(ctx);
			}
			postStream(null);
		}
	}

	private class Worker {
		final SSUDPClient client;
		final Thread streamThread;
		final Thread channelThread;

		Worker(SSUDPClient c) {
			client = c;
			String cid = c.clientCfg != null ? c.clientCfg.strcid : "";
			streamThread = new Thread("ssudp-stream-" + cid) {
				@Override
				public void run() {
					streamLoop();
					joinQuietly(channelThread, 1000);
					client.destroy();
				}
			};
			channelThread = new Thread("ssudp-channel-" + cid) {
				@Override
				public void run() {
					channelLoop();
				}
			};
			streamThread.setDaemon(true);
			channelThread.setDaemon(true);
			workers.put(c, this);
		}

		/** Connects (again after a failure or a lost link) and reads frames until the client exits. */
		void streamLoop() {
			while (!client.isExit) {
				if (!client.isConnected) {
					if (!client.connect()) {
						delayms(1000);
						continue;
					}
					if (client.isExit) {
						break;
					}
					client.sendUUID();
					client.syncDate();
				}
				int ret = client.pollingStream();
				if (client.isExit) {
					break;
				}
				if (ret >= 0) {
					client.processStream(SSUDPClient.CALLTYPE_STREAM);
					// Every listener sees this frame before the next read overwrites stream.buffer.
					postStream(client);
				} else {
					// Lost link, connectReset or an oversize frame: close and reconnect.
					client.disconnect();
				}
			}
		}

		/** Drains link events and reads UDP channel packets until the client exits. */
		void channelLoop() {
			byte[] ev = new byte[8];
			while (!client.isExit) {
				drainEvents(client, ev);
				if (client.gObj == 0) {
					delayms(200);
					continue;
				}
				if (client.udpRecv() > 0) {
					postChannel(client);
				}
			}
		}
	}
}
