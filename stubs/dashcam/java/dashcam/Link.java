/*
 * Stand-in for the Wi-Fi dashcam device (not app code): one TCP stream link with the app. Hello
 * check, then [type:1][len:3 LE][payload] frames both ways; video, voice echo, file transfer.
 */
package dashcam;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class Link {
    private final Dashcam cam;
    private final Socket sock;
    private OutputStream out;
    private InetAddress peer;
    private int udpPort;
    private volatile boolean alive;
    private volatile boolean voice;
    private volatile int videoGen;
    private final Set<Integer> cancelled = Collections.synchronizedSet(new HashSet<Integer>());
    private final Map<Integer, FileOutputStream> puts = new HashMap<Integer, FileOutputStream>();

    Link(Dashcam cam, Socket sock) {
        this.cam = cam;
        this.sock = sock;
    }

    void run() {
        try {
            sock.setTcpNoDelay(true);
            sock.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            out = sock.getOutputStream();
            byte[] hello = new byte[56];
            in.readFully(hello);
            udpPort = le32(hello, 52);
            int major = !"SSUD".equals(new String(hello, 0, 4, Dashcam.UTF8)) || !str(hello, 4, 20).equals(cam.cid) ? 0
                    : !str(hello, 20, 52).equals(cam.pwd) ? 7 : 1;
            byte[] reply = new byte[8];
            Card.putInt(reply, 0, 1);
            Card.putInt(reply, 4, major);
            out.write(reply);
            if (major != 1) {
                return;
            }
            sock.setSoTimeout(0);
            peer = sock.getInetAddress();
            alive = true;
            synchronized (cam.linkList) {
                cam.linkList.add(this);
                cam.links = cam.linkList.size();
            }
            if (!cam.running) {
                return; // stopped during the hello
            }
            sendNotify("设备已上线");
            byte[] head = new byte[4];
            while (true) {
                in.readFully(head);
                byte[] p = new byte[(head[1] & 0xFF) | (head[2] & 0xFF) << 8 | (head[3] & 0xFF) << 16];
                in.readFully(p);
                try {
                    command(head[0] & 0xFF, p);
                } catch (RuntimeException e) {
                    // a short or malformed payload: ignored, as a device would
                }
            }
        } catch (IOException e) {
            // link gone
        } finally {
            close();
            synchronized (cam.linkList) {
                cam.linkList.remove(this);
                cam.links = cam.linkList.size();
            }
        }
    }

    void close() {
        alive = false;
        videoGen++;
        Dashcam.close(sock);
        synchronized (puts) {
            for (FileOutputStream o : puts.values()) {
                Dashcam.close(o);
            }
            puts.clear();
        }
    }

    private void command(int type, byte[] p) throws IOException {
        switch (type) {
            case 0x01:
                cam.uuid = new String(p, Dashcam.UTF8);
                break;
            case 0x15:
                startVideo();
                break;
            case 0x17:
                videoGen++;
                cam.videoOn = false;
                event(1, 1);
                break;
            case 0x1D:
                cam.motorDir = le32(p, 0);
                break;
            case 0x1E:
                synchronized (cam) {
                    cam.reloadCount++;
                }
                break;
            case 0x75:
                cam.time = new int[]{le32(p, 0), le32(p, 4), le32(p, 8)};
                break;
            case 0x81:
                ext(le32(p, 0), p);
                break;
            case 0x40: {
                byte[] pcm = Arrays.copyOfRange(p, 4, p.length);
                cam.voiceFrames.add(pcm);
                if (voice) {
                    byte[] d = new byte[13 + pcm.length];
                    System.arraycopy(p, 0, d, 1, 4);
                    System.arraycopy(pcm, 0, d, 13, pcm.length);
                    udp(d);
                }
                break;
            }
            case 0x41:
                voice = cam.voiceOn = p[0] != 0;
                break;
            case 0x42:
                cam.voiceToken = le32(p, 0);
                break;
            case 0x50:
                file(le32(p, 0), le32(p, 4), p);
                break;
            default:
                break;
        }
    }

    private void ext(int code, byte[] p) throws IOException {
        byte[] r;
        switch (code) {
            case 0x01000001:
                r = new byte[24];
                Card.putInt(r, 0, code);
                for (int i = 0; i < 10; i++) {
                    Dashcam.putShort(r, 4 + 2 * i, cam.roi[i]);
                }
                send(0x81, r, r.length);
                break;
            case 0x01000002:
                for (int i = 0; i < 10; i++) {
                    cam.roi[i] = (short) ((p[4 + 2 * i] & 0xFF) | p[5 + 2 * i] << 8);
                }
                break;
            case 0x01001001:
            case 0x01001002:
                cam.soundOn = code == 0x01001001;
                break;
            case 0x01001003:
            case 0x01001004:
                cam.recordOn = code == 0x01001003;
                break;
            case 0x01001005:
                r = new byte[32];
                Card.putInt(r, 0, code);
                Card.putInt(r, 24, cam.recordOn ? 1 : 0);
                Card.putInt(r, 28, cam.soundOn ? 1 : 0);
                send(0x81, r, r.length);
                break;
            case 0x02001003:
                Card.wipe(cam.card);
                break;
            case 0x02001004:
                String text = "固件升级失败";
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            new FileInputStream(new File(cam.card, "update/firmware.bin")), Dashcam.UTF8));
                    String line = br.readLine();
                    br.close();
                    if (line != null && line.trim().length() > 0) {
                        cam.version = line.trim();
                        text = "固件升级完成";
                    }
                } catch (IOException e) {
                    // no firmware uploaded: report the failure
                }
                cam.sendNotify(text);
                break;
            default:
                break;
        }
    }

    void sendNotify(String text) {
        byte[] msg = (cam.version + "\n" + text).getBytes(Dashcam.UTF8);
        byte[] p = new byte[8 + msg.length];
        Card.putInt(p, 0, cam.nextMsgid());
        Card.putInt(p, 4, msg.length);
        System.arraycopy(msg, 0, p, 8, msg.length);
        try {
            send(0x60, p, p.length);
        } catch (IOException e) {
            close();
        }
    }

    // ---- video ----

    private void startVideo() {
        final int gen = ++videoGen;
        cam.videoOn = true;
        Dashcam.thread("video", new Runnable() {
            public void run() {
                long next = System.nanoTime();
                for (int i = 0; alive && videoGen == gen && !cam.frames.isEmpty(); i = (i + 1) % cam.frames.size()) {
                    Card.Frame f = cam.frames.get(i);
                    try {
                        synchronized (Link.this) {
                            if (videoGen != gen) {
                                return;
                            }
                            send(f.type, f.data, f.data.length);
                        }
                        next += 40000000L; // 25 fps
                        long wait = next - System.nanoTime();
                        if (wait > 0) {
                            Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        });
        event(0x0103, 0);
    }

    // ---- file transfer (0x50 requests, 0x51 replies: op int32, xid int32, body) ----

    private void file(int op, final int xid, byte[] p) throws IOException {
        switch (op) {
            case 1: {
                File dir = cam.remote(str(p, 8, p.length));
                File[] files = dir == null ? null : dir.listFiles();
                if (files != null) {
                    Arrays.sort(files);
                    for (File f : files) {
                        fileReply(1, xid, f.isDirectory() ? 1 : 0, f.length(), f.lastModified() / 1000, f.getName());
                    }
                }
                fileReply(1, xid, files == null ? -2 : -1, 0, 0, "");
                break;
            }
            case 2: {
                final File f = cam.remote(str(p, 8, p.length));
                cancelled.remove(xid);
                Dashcam.thread("get", new Runnable() {
                    public void run() {
                        get(xid, f);
                    }
                });
                break;
            }
            case 5: {
                File f = cam.remote(str(p, 16, p.length));
                FileOutputStream o = null;
                try {
                    f.getParentFile().mkdirs();
                    o = new FileOutputStream(f);
                } catch (Exception e) {
                    // stays null: op 7 answers -1
                }
                synchronized (puts) {
                    puts.put(xid, o);
                }
                break;
            }
            case 6:
                synchronized (puts) {
                    FileOutputStream o = puts.get(xid);
                    try {
                        if (o != null) {
                            o.write(p, 8, p.length - 8);
                        }
                    } catch (IOException e) {
                        Dashcam.close(o);
                        puts.put(xid, null);
                    }
                }
                break;
            case 7: {
                int st = -1;
                synchronized (puts) {
                    FileOutputStream o = puts.remove(xid);
                    try {
                        if (o != null) {
                            o.close();
                            st = 0;
                        }
                    } catch (IOException e) {
                        // st stays -1
                    }
                }
                fileStatus(7, xid, st);
                break;
            }
            case 8: {
                File f = cam.remote(str(p, 8, p.length));
                fileStatus(8, xid, f != null && f.delete() ? 0 : -1);
                break;
            }
            case 9:
                cancelled.add(p.length >= 12 ? le32(p, 8) : xid);
                break;
            default:
                break;
        }
    }

    private void get(int xid, File f) {
        FileInputStream in = null;
        try {
            byte[] b = new byte[8 + 32768];
            Card.putInt(b, 0, 2);
            Card.putInt(b, 4, xid);
            if (f == null || !f.isFile()) {
                putLong(b, 8, -1);
                send(0x51, b, 16);
                return;
            }
            in = new FileInputStream(f);
            putLong(b, 8, f.length());
            send(0x51, b, 16);
            Card.putInt(b, 0, 3);
            for (int n; (n = in.read(b, 8, 32768)) > 0; ) {
                if (!alive || cancelled.contains(xid)) {
                    return;
                }
                send(0x51, b, 8 + n);
            }
            fileStatus(4, xid, 0);
        } catch (IOException e) {
            // link gone
        } finally {
            Dashcam.close(in);
            cancelled.remove(xid);
        }
    }

    private void fileReply(int op, int xid, int isdir, long fsize, long ctime, String name) throws IOException {
        byte[] n = name.getBytes(Dashcam.UTF8);
        byte[] b = new byte[28 + n.length];
        Card.putInt(b, 0, op);
        Card.putInt(b, 4, xid);
        Card.putInt(b, 8, isdir);
        putLong(b, 12, fsize);
        putLong(b, 20, ctime);
        System.arraycopy(n, 0, b, 28, n.length);
        send(0x51, b, b.length);
    }

    private void fileStatus(int op, int xid, int status) throws IOException {
        byte[] b = new byte[12];
        Card.putInt(b, 0, op);
        Card.putInt(b, 4, xid);
        Card.putInt(b, 8, status);
        send(0x51, b, 12);
    }

    // ---- output ----

    private synchronized void send(int type, byte[] p, int len) throws IOException {
        byte[] f = new byte[4 + len];
        f[0] = (byte) type;
        f[1] = (byte) len;
        f[2] = (byte) (len >> 8);
        f[3] = (byte) (len >> 16);
        System.arraycopy(p, 0, f, 4, len);
        out.write(f);
    }

    /** Event datagram: 0xEE, 12 zero bytes, then status and major int32 LE. */
    private void event(int status, int major) {
        byte[] d = new byte[21];
        d[0] = (byte) 0xEE;
        Card.putInt(d, 13, status);
        Card.putInt(d, 17, major);
        udp(d);
    }

    private void udp(byte[] d) {
        try {
            if (udpPort > 0) {
                cam.chanSock.send(new DatagramPacket(d, d.length, peer, udpPort));
            }
        } catch (IOException e) {
            // the app's channel socket is gone; the TCP link notices
        }
    }

    // ---- little-endian helpers ----

    static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
    }

    private static void putLong(byte[] b, int off, long v) {
        Card.putInt(b, off, (int) v);
        Card.putInt(b, off + 4, (int) (v >> 32));
    }

    /** UTF-8 text of b[from..to) up to the first NUL. */
    private static String str(byte[] b, int from, int to) {
        int end = from;
        while (end < to && b[end] != 0) {
            end++;
        }
        return new String(b, from, end - from, Dashcam.UTF8);
    }
}
