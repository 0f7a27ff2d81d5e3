/*
 * Stand-in for the Wi-Fi dashcam device (not app code). Tests and the start run it in-process;
 * `java dashcam.Dashcam cid pwd [cardDir]` runs it alone. It speaks the protocol in README.md:
 * discovery on UDP 8000, the stream link on TCP 8000, the configuration service on
 * UDP 8008, and (after startFtp) an FTP server over its card folder.
 */
package dashcam;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import www.glinkwin.com.glink.common.Utils;

public class Dashcam {
    static final Charset UTF8 = Charset.forName("UTF-8");
    public static final int PORT = 8000;
    public static final int CONFIG_PORT = 8008;
    public static final int RECORD_LEN = 387;

    // State that tests read (and may set before start).
    public volatile String cid;
    public volatile String pwd;
    public volatile String name = "行车记录仪";
    public volatile String ssid = "dashcam-wifi";
    public volatile String wifiPwd = "12345678";
    public volatile String version = System.getProperty("dashcam.version", "1.0.0");
    public volatile boolean soundOn = true;      // 0x01001001 / 0x01001002
    public volatile boolean recordOn = true;     // 0x01001003 / 0x01001004 (sound recording)
    public final short[] roi = {4, 4, 8, 8, 16, 16, 1280, 720, 1280, 720};
    public volatile int reloadCount;             // command 30 (0x1E) received
    public volatile String uuid;                 // last 0x01 payload
    public volatile int[] time;                  // last 0x75: tv_sec, tz_minuteswest, tz_dsttime
    public volatile int motorDir;                // last 0x1D
    public volatile byte[] configRecord = new byte[RECORD_LEN]; // last record written over 8008 (or the initial one)
    public volatile int configWrites;
    public volatile boolean videoOn;             // last 0x15 / 0x17
    public volatile boolean voiceOn;             // last 0x41
    public volatile int voiceToken;              // last 0x42
    public final List<byte[]> voiceFrames = Collections.synchronizedList(new ArrayList<byte[]>()); // PCM of each 0x40
    public volatile int links;                   // accepted links now open
    public volatile int lastMsgid;
    public final File card;

    List<Card.Frame> frames;
    private String bindHost;
    volatile boolean running;
    private DatagramSocket discoverSock, configSock;
    DatagramSocket chanSock;
    private ServerSocket server;
    private FtpServer ftp;
    final List<Link> linkList = Collections.synchronizedList(new ArrayList<Link>());

    public Dashcam() throws IOException {
        this(null);
    }

    /** cardDir null: a new temp folder. */
    public Dashcam(File cardDir) throws IOException {
        card = cardDir != null ? cardDir : Files.createTempDirectory("dashcam-card").toFile();
        initRecord();
    }

    public synchronized void start(String cid, String pwd, String bindHost) throws IOException {
        this.cid = cid;
        this.pwd = pwd;
        this.bindHost = bindHost;
        if (frames == null) {
            File clip = new File(System.getProperty("dashcam.clip", "stubs/dashcam/clip.h264"));
            frames = Card.splitClip(Files.readAllBytes(clip.toPath()));
            File thumb = new File(System.getProperty("dashcam.thumb", new File(clip.getAbsoluteFile().getParentFile(), "thumb.jpg").getPath()));
            Card.populate(card, frames, thumb);
        }
        InetAddress bind = InetAddress.getByName(bindHost);
        running = true;
        try {
            // Discovery first: every stand-in shares 0.0.0.0:8000, so all of them get a broadcast probe.
            discoverSock = new DatagramSocket(null);
            discoverSock.setReuseAddress(true);
            discoverSock.bind(new InetSocketAddress(PORT));
            configSock = new DatagramSocket(null);
            configSock.bind(new InetSocketAddress(bind, CONFIG_PORT));
            chanSock = new DatagramSocket(0, bind);
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(bind, PORT));
        } catch (IOException e) {
            stop();
            throw e;
        }
        thread("discover", new Runnable() {
            public void run() {
                discoverLoop(discoverSock);
            }
        });
        thread("config", new Runnable() {
            public void run() {
                configLoop(configSock);
            }
        });
        thread("accept", new Runnable() {
            public void run() {
                acceptLoop(server);
            }
        });
    }

    public synchronized void stop() {
        running = false;
        close(discoverSock);
        close(configSock);
        close(chanSock);
        close(server);
        for (Link l : links()) {
            l.close();
        }
        if (ftp != null) {
            ftp.stop();
            ftp = null;
        }
    }

    /**
     * FTP over the card folder for Cloud_disk, on the bind address at glink.dashcam.ftpport (default
     * 2121). Users: "anonymous" (any password) and "admin" with the dashcam password, both read/write.
     */
    public synchronized void startFtp() throws Exception {
        if (ftp != null) {
            return;
        }
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress(bindHost);
        lf.setPort(Integer.parseInt(System.getProperty("glink.dashcam.ftpport", "2121")));
        sf.addListener("default", lf.createListener());
        UserManager um = new PropertiesUserManagerFactory().createUserManager();
        String[][] users = {{"anonymous", null}, {"admin", pwd}};
        for (String[] u : users) {
            BaseUser user = new BaseUser();
            user.setName(u[0]);
            user.setPassword(u[1]);
            user.setHomeDirectory(card.getAbsolutePath());
            user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
            um.save(user);
        }
        sf.setUserManager(um);
        ftp = sf.createServer();
        ftp.start();
    }

    /** Sends a notify ("<version>\n<text>") on every open link. */
    public void sendNotify(String text) {
        for (Link l : links()) {
            l.sendNotify(text);
        }
    }

    private Link[] links() {
        synchronized (linkList) {
            return linkList.toArray(new Link[0]);
        }
    }

    synchronized int nextMsgid() {
        return ++lastMsgid;
    }

    /** Maps a remote path ("/mnt/sdmmc/x") to the card folder; null if it leaves the card. */
    public File remote(String path) {
        String p = path.startsWith("/mnt/sdmmc") ? path.substring(10) : path;
        File f = new File(card, p);
        try {
            String c = card.getCanonicalPath(), fc = f.getCanonicalPath();
            return fc.equals(c) || fc.startsWith(c + File.separator) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    private void discoverLoop(DatagramSocket s) {
        byte[] buf = new byte[64];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                if (p.getLength() == 6 && "SSUDP?".equals(new String(buf, 0, 6, UTF8))) {
                    byte[] reply = Arrays.copyOf(cid.getBytes(UTF8), 16);
                    s.send(new DatagramPacket(reply, 16, p.getSocketAddress()));
                }
            } catch (IOException e) {
                if (s.isClosed()) {
                    return;
                }
            }
        }
    }

    private void acceptLoop(ServerSocket ss) {
        while (running) {
            try {
                final Socket sock = ss.accept();
                thread("link", new Runnable() {
                    public void run() {
                        new Link(Dashcam.this, sock).run();
                    }
                });
            } catch (IOException e) {
                if (ss.isClosed()) {
                    return;
                }
            }
        }
    }

    // ---- UDP 8008: the configuration record ----

    private void initRecord() {
        byte[] r = configRecord;
        putShort(r, 2, RECORD_LEN);
        putShort(r, 4, 1);
        r[136] = 1; // dhcp
        byte[][] addrs = {{(byte) 192, (byte) 168, 8, 1}, {(byte) 192, (byte) 168, 8, 1}, {-1, -1, -1, 0}, {(byte) 192, (byte) 168, 8, 1}};
        for (int i = 0; i < 4; i++) {
            System.arraycopy(addrs[i], 0, r, 137 + 4 * i, 4);
        }
        System.arraycopy("GMT+08:00".getBytes(UTF8), 0, r, 241, 9);
    }

    /** The record as the read reply carries it: the kept record with the current fields and CRC. */
    public synchronized byte[] record() {
        byte[] r = configRecord.clone();
        putString(r, 6, 8, 64, ssid);
        putString(r, 7, 72, 64, wifiPwd);
        putString(r, 153, 154, 32, name);
        putString(r, -1, 186, 16, cid);
        putString(r, 202, 203, 32, pwd);
        putShort(r, 385, Utils.crc16(r, 0, 385));
        return r;
    }

    synchronized boolean writeRecord(byte[] buf, int off) {
        byte[] r = Arrays.copyOfRange(buf, off, off + RECORD_LEN);
        if ((short) ((r[385] & 0xFF) | (r[386] << 8)) != Utils.crc16(r, 0, 385)) {
            return false;
        }
        configRecord = r;
        configWrites++;
        ssid = getString(r, 6, 8, 64);
        wifiPwd = getString(r, 7, 72, 64);
        name = getString(r, 153, 154, 32);
        cid = getString(r, -1, 186, 16);
        pwd = getString(r, 202, 203, 32);
        return true;
    }

    private void configLoop(DatagramSocket s) {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                int id = (buf[0] & 0xFF) | (buf[1] & 0xFF) << 8;
                byte[] reply = null;
                if (id == 0x0102 && p.getLength() == 18) {
                    reply = new byte[18 + RECORD_LEN];
                    System.arraycopy(record(), 0, reply, 18, RECORD_LEN);
                } else if (id == 0x0101 && p.getLength() == 18 + RECORD_LEN) {
                    reply = new byte[18];
                    id = writeRecord(buf, 18) ? 0x0101 : 0x8101;
                }
                if (reply != null) {
                    putShort(reply, 0, id);
                    s.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                if (s.isClosed()) {
                    return;
                }
            }
        }
    }

    // ---- helpers ----

    static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    /** Zero-filled string field with its byte length at lenOff (lenOff -1: no length byte). */
    private static void putString(byte[] r, int lenOff, int off, int max, String s) {
        byte[] b = s.getBytes(UTF8);
        int n = Math.min(b.length, max);
        Arrays.fill(r, off, off + max, (byte) 0);
        System.arraycopy(b, 0, r, off, n);
        if (lenOff >= 0) {
            r[lenOff] = (byte) n;
        }
    }

    private static String getString(byte[] r, int lenOff, int off, int max) {
        int n = lenOff >= 0 ? r[lenOff] & 0xFF : 0;
        if (n == 0 || n > max) {
            for (n = 0; n < max && r[off + n] != 0; n++) ;
        }
        return new String(r, off, n, UTF8);
    }

    static void thread(String name, Runnable r) {
        Thread t = new Thread(r, "dashcam-" + name);
        t.setDaemon(true);
        t.start();
    }

    static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** Runs a dashcam alone: args cid pwd [cardDir]; bind address from -Ddashcam.bind (0.0.0.0). */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: dashcam.Dashcam cid pwd [cardDir]");
            System.exit(2);
        }
        Dashcam d = new Dashcam(args.length > 2 ? new File(args[2]) : null);
        d.start(args[0], args[1], System.getProperty("dashcam.bind", "0.0.0.0"));
        d.startFtp();
        System.out.println("dashcam " + d.cid + " up, card " + d.card);
        Thread.sleep(Long.MAX_VALUE);
    }
}
