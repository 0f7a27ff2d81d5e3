/*
 * Reads and writes a device's 387-byte configuration record over UDP. getConfig starts two
 * threads: one sends an 18-byte read request to port 8008 every 2 s, and the other receives
 * replies. A 405-byte reply (18-byte header plus record) is parsed into the fields through
 * updateConfig and posts READ_CONFIG to the handler; an 18-byte reply carrying the write ID posts
 * WRITE_CONFIG. Callers edit the fields with modifyConfig, and setConfig then serializes them with
 * saveConfig, adds a checksum and sends them once. Both directions share mSock and the field set,
 * and destroy closes the socket and clears the loop flags.
 */
package www.glinkwin.com.glink.ui;

import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.TimeZone;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.common.Utils;

public class DeviceConfig {


    /**
     * One socket bound to any free local port serves all three threads: the request loop and the
     * write thread send on it, and the receive thread reads every reply from it.
     */
    private DatagramSocket mSock = null;

    /**
     * Shared by every pass of the receive loop; getData returns the same 1024-byte array each
     * time, so a record is copied out of it before parsing.
     */
    private DatagramPacket receivePacket;

    private boolean run;

    /**
     * These fields mirror the record in wire order: updateConfig fills them from offsets 0 through
     * 386, and saveConfig writes them back at the same offsets. modifyConfig sets each length byte
     * to the number of leading bytes it copied into the matching fixed buffer.
     */
    short id;
    short lens;
    short dev_ver;
    public byte wifi_ssid_lens;
    public byte wifi_pwd_lens;
    public byte[] wifi_ssid = new byte[64];
    public byte[] wifi_pwd = new byte[64];
    public byte dhcp;
    public int ip, gw, mask, dns;
    byte name_lens;
    byte[] name = new byte[32];
    byte[] cid = new byte[16];
    public byte pwd_lens;
    public byte[] pwd = new byte[32];
    int srvip;
    short srvport;
    byte[] utc_name = new byte[16];
    byte[] rev = new byte[128];
    short crc16;

    /**
     * Set by the first parsed record and never cleared; saveConfig refuses to build a record until
     * it is true.
     */
    private boolean readok = false;

    private int configMode;
    /**
     * Handler message codes: READ_CONFIG is posted after each parsed record, and WRITE_CONFIG when
     * the device replies with the write ID.
     */
    public static final int READ_CONFIG = -1727918046;
    public static final int WRITE_CONFIG = -1727918045;

    /**
     * Command IDs are sent low byte first in the first two header bytes: 0x0101 goes out as 0x01
     * 0x01, and 0x0102 as 0x02 0x01.
     */
    private short DEVCONFIG_ID_WRITE = 0x0101;
    private short DEVCONFIG_ID_READ = 0x0102;
    private short DEVCONFIG_ID_ERR = (short) 0x8101;

    /**
     * The read request: bytes 0-1 carry the read ID and the other 16 stay zero.
     */
    byte[] command = new byte[18];


    private Handler mHandle;
    private boolean readrun = false;
    private boolean writerun = false;

    InetAddress deviceAddr;
    private boolean getConfigEnalbe = true; // when false, the read thread stops sending read requests

    public DeviceConfig(Handler mHandle) {
        run = true;
        this.mHandle = mHandle;
        try {
            // The glink.dashcam.host system property can replace the device host; the 1024-byte
            // buffer is large enough for the 405-byte reply.
            deviceAddr = InetAddress.getByName(System.getProperty("glink.dashcam.host", "192.168.8.1"));
            receivePacket = new DatagramPacket(new byte[1024], 1024);
        } catch (UnknownHostException e) {

        }
        try {
            mSock = new DatagramSocket();
            mSock.setReuseAddress(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies one record field by field, with offsets that follow from the sizes: SSID 8-71, Wi-Fi
     * password 72-135, the four addresses 137-152, name 154-185, cid 186-201, login password
     * 203-234, zone name 241-256, rev 257-384, and the checksum at 385-386. It always returns
     * true.
     */
    private boolean updateConfig(byte[] recvBuf, int Size) {

        id = JCType.byte2short(recvBuf, 0);
        lens = JCType.byte2short(recvBuf, 2);
        dev_ver = JCType.byte2short(recvBuf, 4);
        wifi_ssid_lens = recvBuf[6];
        wifi_pwd_lens = recvBuf[7];
        System.arraycopy(recvBuf, 8, wifi_ssid, 0, 64);

        System.arraycopy(recvBuf, 72, wifi_pwd, 0, 64);

        dhcp = recvBuf[136];
        ip = JCType.byte2int(recvBuf, 137);
        gw = JCType.byte2int(recvBuf, 141);
        mask = JCType.byte2int(recvBuf, 145);
        dns = JCType.byte2int(recvBuf, 149);


        name_lens = recvBuf[153];
        System.arraycopy(recvBuf, 154, name, 0, 32);
        System.arraycopy(recvBuf, 186, cid, 0, 16);

        // User Info
        pwd_lens = recvBuf[202];
        System.arraycopy(recvBuf, 203, pwd, 0, 32);

        // Server Info
        srvip = JCType.byte2int(recvBuf, 235);
        srvport = JCType.byte2short(recvBuf, 239);

        // UTC
        System.arraycopy(recvBuf, 241, utc_name, 0, 16);


        System.arraycopy(recvBuf, 257, rev, 0, 128);

        // The checksum is kept as received; saveConfig computes a new one before sending.
        crc16 = JCType.byte2short(recvBuf, 385);

        readok = true;
        return true;

    }

    /**
     * 修改设备里的配置
     *
     * @param strcid     设备的CID - 16位
     * @param usrpwd     设备的登录密码
     * @param strSsid    路由器的SSID
     * @param strWifiPwd 路由器的密码
     * @return 参数有效并已写入时为true
     */
    public boolean modifyConfig(String strcid, String usrpwd, String strSsid, String strWifiPwd) {

        boolean is_ok = false;
        if (strcid == null || strSsid == null || usrpwd == null || strWifiPwd == null) {
            return is_ok;
        }

        // cid must be exactly 16 characters, and the other values must be non-empty. Lengths are
        // the encoded byte counts; a cid that does not encode to 16 bytes, or a value that does
        // not fit its buffer (64, 64 and 32 bytes), returns false and changes nothing.
        if (strcid.length() == 16 && strSsid.length() >= 1 && usrpwd.length() >= 1 && strWifiPwd.length() >= 1) {
            // getBytes uses the platform default charset, so a non-ASCII value can take more bytes
            // than it has characters.
            byte[] bSsid = strSsid.getBytes(), bWifiPwd = strWifiPwd.getBytes(), bPwd = usrpwd.getBytes();
            byte[] bCid = strcid.getBytes();
            if (bCid.length != cid.length || bSsid.length > wifi_ssid.length || bWifiPwd.length > wifi_pwd.length
                    || bPwd.length > pwd.length) {
                return is_ok;
            }

            // Each length fits in a byte, since the checks above cap them at 64, 64 and 32.
            wifi_pwd_lens = (byte) bWifiPwd.length;
            wifi_ssid_lens = (byte) bSsid.length;
            pwd_lens = (byte) bPwd.length;


            // Zeroing first means a shorter new value leaves no tail of the old one: replacing a
            // 10-byte SSID with a 6-byte one leaves bytes 6-9 zero. The cid needs no clearing
            // because all 16 of its bytes are overwritten.
            Arrays.fill(pwd, (byte) 0);
            Arrays.fill(wifi_ssid, (byte) 0);
            Arrays.fill(wifi_pwd, (byte) 0);

            System.arraycopy(bSsid, 0, wifi_ssid, 0, bSsid.length);
            System.arraycopy(bWifiPwd, 0, wifi_pwd, 0, bWifiPwd.length);
            System.arraycopy(bPwd, 0, pwd, 0, bPwd.length);
            System.arraycopy(bCid, 0, cid, 0, bCid.length);

            // Only the in-memory fields change, and setConfig must be called to send them. While
            // the read loop is still requesting, any later 405-byte reply overwrites them through
            // updateConfig; setGetConfigEnable(false) stops those requests.
            is_ok = true;

        }
        return is_ok;
    }


    /**
     * Serializes the fields into pkBuf at the offsets updateConfig reads, so pkBuf must hold at
     * least 387 bytes. Until a record has been read it returns false and writes nothing.
     */
    private boolean saveConfig(byte[] pkBuf, int Size) {

        if (readok) {

            JCType.short2byte(id, pkBuf, 0);
            JCType.short2byte(lens, pkBuf, 2);

            JCType.short2byte(dev_ver, pkBuf, 4);

            pkBuf[6] = wifi_ssid_lens;
            pkBuf[7] = wifi_pwd_lens;

            System.arraycopy(wifi_ssid, 0, pkBuf, 8, 64);

            System.arraycopy(wifi_pwd, 0, pkBuf, 72, 64);


            pkBuf[136] = dhcp;
            JCType.int2byte(ip, pkBuf, 137);
            JCType.int2byte(gw, pkBuf, 141);
            JCType.int2byte(mask, pkBuf, 145);
            JCType.int2byte(dns, pkBuf, 149);

            pkBuf[153] = name_lens;
            System.arraycopy(name, 0, pkBuf, 154, 32);
            System.arraycopy(cid, 0, pkBuf, 186, 16);


            pkBuf[202] = pwd_lens;
            System.arraycopy(pwd, 0, pkBuf, 203, 32);

            // Server Info
            JCType.int2byte(srvip, pkBuf, 235);
            JCType.short2byte(srvport, pkBuf, 239);


            // The first three bytes of the zone name are set to the letters GMT before copying,
            // and the change stays in utc_name.
            utc_name[0] = 'G';
            utc_name[1] = 'M';
            utc_name[2] = 'T';
            System.arraycopy(utc_name, 0, pkBuf, 241, 16);

            // UTC

            TimeZone tz = TimeZone.getDefault();
            // Bytes 257-260 hold the phone's raw UTC offset in milliseconds; for example, UTC+8
            // gives 28800000. They replace rev[0..3]; rev[4..127] follows in place, so the record
            // still ends at byte 384.
            JCType.int2byte(tz.getRawOffset(), pkBuf, 257);
            System.arraycopy(rev, 4, pkBuf, 261, 128 - 4);

            // The length 387 - 2 = 385 leaves out the two checksum bytes at 385 and 386, which the
            // next line fills with the result.
            crc16 = Utils.crc16(pkBuf, 0, 387 - 2); //0-385

            JCType.short2byte(crc16, pkBuf, 385);  // 385-386

            return true;
        }
        return false;
    }

    /**
     * Sends the write command once on a background thread, and only once a record has been read.
     * The loop clears writerun after the first send and a 1 s pause, or on a send error. The only
     * acknowledgement is the WRITE_CONFIG message from getConfig's receive thread, so getConfig
     * must already be running.
     */
    public int setConfig() {
        configMode = 2;
        writerun = true;
        new Thread() {
            public void run() {


                // The record is built inside the thread, so saveConfig reads the fields as they
                // are when the thread runs, not when setConfig was called.
                byte[] data = new byte[387];
                // Nothing is sent before a record has been read: an all-zero record would wipe
                // the device's configuration.
                if (!saveConfig(data, 0)) {
                    return;
                }
                byte[] sendBuf;
                // Send Write CMD.
                sendBuf = new byte[387 + 18];
                // The record follows an 18-byte header; only the first two header bytes are set,
                // and the other 16 stay zero.
                System.arraycopy(data, 0, sendBuf, 18, data.length);

                sendBuf[0] = (byte) (DEVCONFIG_ID_WRITE & 0xff);
                sendBuf[1] = (byte) ((DEVCONFIG_ID_WRITE >> 8) & 0xff);


                DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length,
                        deviceAddr, 8008);
                while (writerun) {

                    try {
                        mSock.send(sendPacket);
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        writerun = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        writerun = false;
                    }
                }
            }
        }.start();
        // Always returns 0; the outcome arrives only as a WRITE_CONFIG message.
        return 0;
    }

    /**
     * Closing the socket makes a blocked receive or a later send throw, and the cleared flags end
     * the request, receive and write loops on their next check.
     */
    public void destroy() {
        mSock.close();
        this.run = false;
        readrun = false;
        writerun = false;
    }

    /**
     * This only gates sending: the request thread keeps running and sleeping 2 s, so passing true
     * again resumes requests without another getConfig call.
     */
    public void setGetConfigEnable(boolean is_get) {
        this.getConfigEnalbe = is_get;
    }

    /**
     * Each call starts a new request thread and a new receive thread, both on mSock, and returns 0
     * at once.
     */
    public int getConfig() {
        configMode = 1;

        new Thread() {
            public void run() {


                command[0] = (byte) (DEVCONFIG_ID_READ & 0xff);
                command[1] = (byte) ((DEVCONFIG_ID_READ >> 8) & 0xff);
                readrun = true;
                while (readrun) {


                    DatagramPacket sendPacket = new DatagramPacket(command, command.length,
                            deviceAddr, 8008);
                    try {
                        if (getConfigEnalbe && mSock != null) {
                            mSock.send(sendPacket);
                        }

                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                        }

                    } catch (IOException e) {
                        // A failed send ends the request loop for good; only another getConfig
                        // call restarts it.
                        readrun = false;
                    }
                }
            }
        }.start();
        new Thread() {
            public void run() {
                // Runs until destroy clears run; each receive blocks until a datagram arrives.
                while (true && run && mSock != null) {
                    try {
                        mSock.receive(receivePacket);
                        byte[] recvData = receivePacket.getData();

                        // Only two lengths are handled: 405 bytes is a full record after the
                        // 18-byte header, and 18 bytes is a bare command reply. Any other datagram
                        // is dropped.
                        if (receivePacket.getLength() == (387 + 18)) {
                            /* 解析数据 */
                            byte[] data = new byte[387];
                            System.arraycopy(recvData, 18, data, 0, 387);

                            if (updateConfig(data, 0)) {
                                // Because updateConfig always returns true, READ_CONFIG follows
                                // every 405-byte reply, which comes about every 2 s while requests
                                // continue.
                                mHandle.sendEmptyMessage(READ_CONFIG);
                            }


                        } else if (receivePacket.getLength() == 18) {
                            short cmd = JCType.byte2short(recvData, 0);
                            // Only the write ID produces a message; an 18-byte reply with any
                            // other ID, including DEVCONFIG_ID_ERR, is ignored.
                            if (cmd == DEVCONFIG_ID_WRITE) {
                                mHandle.sendEmptyMessage(WRITE_CONFIG);
                            }
                        }

                    } catch (IOException e) {

                        // A receive error stops the request and write loops, but this loop goes on
                        // while run is true.
                        readrun = false;
                        writerun = false;
                    }

                }
            }
        }.start();
        return 0;

    }

}
