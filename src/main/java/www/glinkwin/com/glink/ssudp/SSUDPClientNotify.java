package www.glinkwin.com.glink.ssudp;

import www.glinkwin.com.glink.common.JCType;

/**
 * Parses a type-96 notify as SSUDPClient posts it under "notify": the 4-byte stream header, then
 * msgid int32, the message length int32 and the message bytes ("version\ntext", UTF-8), all
 * little-endian. After byte2member the message is buffer[msgOffset .. msgOffset + msgLens).
 */
public class SSUDPClientNotify {

    public byte[] buffer;

    public int msgOffset = 12;

    public int msgLens;

    public int msgid;

    /**
     * A buffer shorter than the 12 bytes before the message leaves msgid and msgLens 0; a length
     * field past the end of buf is cut to the bytes present.
     */
    public void byte2member(byte[] buf, int len) {
        buffer = buf;
        msgid = 0;
        msgLens = 0;
        if (buf == null || len < msgOffset) {
            return;
        }
        msgid = JCType.byte2int(buf, 4);
        msgLens = JCType.byte2int(buf, 8);
        if (msgLens < 0 || msgLens > len - msgOffset) {
            msgLens = len - msgOffset;
        }
    }
}
