package www.glinkwin.com.glink.ssudp;

import java.util.Random;

import www.glinkwin.com.glink.common.JCType;

/**
 * Two-way voice over one client's link. The microphone goes out as stream type 0x40 (token int32
 * + PCM s16le, 8 kHz mono); the device's audio comes back as UDP channel 0 packets: byte 0 the
 * channel, bytes 1..4 the token, PCM from byte 13.
 */
public class SSUDPVoip {

	private static final byte TYPE_AUDIO = 0x40;
	private static final byte TYPE_REMOTE_AUDIO = 0x41;
	private static final byte TYPE_TOKEN = 0x42;
	private static final int HEADER_LEN = 13;

	private final SSUDPClient client;
	private final Random random = new Random();
	private volatile int tokenid;

	public SSUDPVoip(SSUDPClient client) {
		this.client = client;
		tokenid = random.nextInt();
	}

	/**
	 * Sends nSamples samples of pcm. level (the playback level SYWAudioRecord passes for echo
	 * gating) is not used: echo is left to the platform canceller on the recorder, so 1 (echo
	 * found) is never returned. Returns -1 when the link is gone, 0 otherwise.
	 */
	public int AecEncoder(short[] pcm, int nSamples, int level) {
		if (!client.isConnected)
			return -1;
		byte[] buf = new byte[4 + nSamples * 2];
		JCType.int2byte(tokenid, buf, 0);
		for (int i = 0; i < nSamples; i++) {
			buf[4 + i * 2] = (byte) pcm[i];
			buf[5 + i * 2] = (byte) (pcm[i] >> 8);
		}
		return client.sendPacket(TYPE_AUDIO, buf, buf.length) < 0 ? -1 : 0;
	}

	/** Copies the PCM of a channel 0 packet into pcmOut; returns its length in bytes, else 0. */
	public int Decoder(byte[] pkt, int pktLen, byte[] pcmOut) {
		int n = Math.min(pcmBytes(pkt, pktLen), pcmOut.length) & ~1;
		if (n > 0)
			System.arraycopy(pkt, HEADER_LEN, pcmOut, 0, n);
		return n;
	}

	/** Like the byte[] form, but returns the length in samples. */
	public int Decoder(byte[] pkt, int pktLen, short[] pcmOut) {
		int n = Math.min(pcmBytes(pkt, pktLen) / 2, pcmOut.length);
		for (int i = 0; i < n; i++)
			pcmOut[i] = (short) ((pkt[HEADER_LEN + i * 2] & 0xff) | (pkt[HEADER_LEN + i * 2 + 1] << 8));
		return n;
	}

	/** PCM bytes in a channel 0 packet carrying the current token; 0 for any other packet. */
	private int pcmBytes(byte[] pkt, int pktLen) {
		if (pkt == null || pktLen <= HEADER_LEN || pktLen > pkt.length || pkt[0] != 0)
			return 0;
		if (JCType.byte2int(pkt, 1) != tokenid)
			return 0;
		return pktLen - HEADER_LEN;
	}

	/** Starts a new token, so audio echoed for the old one is no longer played. */
	public void syncVoipTokenid() {
		int old = tokenid;
		do {
			tokenid = random.nextInt();
		} while (tokenid == old);
		byte[] buf = new byte[4];
		JCType.int2byte(tokenid, buf, 0);
		client.sendPacket(TYPE_TOKEN, buf, buf.length);
	}

	/** Asks the device to start or stop sending audio. */
	public void setRemoteAudioEnable(boolean enable) {
		client.sendPacket(TYPE_REMOTE_AUDIO, new byte[] { (byte) (enable ? 1 : 0) }, 1);
	}
}
