/*
 * Wraps the native ssudp library for one remote device and adds static LAN discovery. The
 * constructor creates a native client handle (gObj) and sets its route. connect() then opens a
 * link handle (pcsLink), and every send and receive goes through that link. Outgoing commands and
 * incoming streams share one frame layout: byte 0 is the type, bytes 1 to 3 hold a little-endian
 * 24-bit payload length, and the payload follows. processStream turns link and stream events into
 * Device state and posts Messages to a static Handler list that all clients share. Teardown is
 * disconnect() and then destroy().
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.common.JCType;

public class SSUDPClient {
	public int devtype;
	public int ip;
	public int gw;
	public int mask;

	/**
	 * callType values for processStream: a stream call only acts on stream.type 96, a link call
	 * updates device.linkStatus, and a push-message call only flushes queued notifications.
	 */
	public static final int CALLTYPE_STREAM = 1;
	public static final int CALLTYPE_LINK = 2;
	public static final int CALLTYPE_PUSH_MSG = 3;
	
	
	static {
		// Runs once when the class initializes, so every native method below binds to this
		// library.
		System.loadLibrary("ssudp");
	}

	public native int ssudpHelp();
	/**
	 * The returned handle is kept in gObj, and the rest of the class treats 0 as "no client".
	 */
	public native int ssudpNewClient(ClientConfig cfg);
	private native int ssudpClose(int gobj);
	
	public native int ssudpSetRoute(int gobj, int ip, int gw, int mask);
	public native int ssudpUdpRecv(int gobj, byte[] buffer, int length, int flags);
	public native int ssudpGetEvent(int gobj, byte[] buffer, int length, int flags);
	private native int ssudpGetLinkMode(int gobj);
	private native int ssudpGetLinkSts(int gobj);
	private native int ssudpGetLoginDate(int gobj);
	private native int ssudpConnectReset(int gobj);
	private native int ssudpClientReConfig(int link, byte[] cid, byte[] pwd);
	
	
	/**
	 * The returned link handle is kept in pcsLink, and 0 means the connect failed.
	 */
	public native int ssudpConnect(int gobj);
	private native int ssudpDisconnect(int link);
	private native int ssudpSend(int link, byte[] buffer, int length, int flags);
	private native int ssudpRecv(int link, byte[] buffer, int offset, int length, int flags);
	
	private static native int ssudpDiscoverInit();
	private static native int ssudpDiscoverFree(int handle);
	private static native int ssudpDiscoverTimeout(int handle, int timeout);
	private static native int ssudpDiscoverScan(int handle, int port, int netmask, int localIP);
	private static native int ssudpDiscoverResult(int handle, byte[] cid, byte[] ip, byte[] optPacket);
	
	private static native int ssudpGettimeofday(byte[] tm);


	/**
	 * Discovery state is static, so all callers in the process share one scan session;
	 * discoverClose marks it closed with -1.
	 */
	private static int discoverip;
	private static int discovermask;
	private static int discoverHandle;

	private Context mctx = null;

	public ClientConfig clientCfg;

	public boolean isExit;
	public boolean isActive;
	public boolean isConnected;

	public int gObj;
	public int pcsLink;
	public int retainCounts;

	public Packet packet;
	public Stream stream;
	public BleDevice bleDevice = new BleDevice();
	public Device device = new Device();
	public static ArrayList<Handler> handlerArrayList;
	
	
	public SSUDPClient(ClientConfig pclientCfg, Context pctx) {
		mctx = pctx;
		packet = new Packet();
		stream = new Stream();
		clientCfg = pclientCfg;
		
		if(mctx != null){
			WifiManager wm = (WifiManager) pctx.getSystemService("wifi");
			DhcpInfo di = wm.getDhcpInfo();
			// Set before ssudpNewClient at the end of the constructor, so the native client is
			// created with the current local address.
			clientCfg.self_addr_ip = di.ipAddress;
		}
		
		natvieInit();
		// The handler list is static and shared by all clients: only the first client creates it,
		// so handlers registered through an earlier client stay.
		if (handlerArrayList == null) {
			handlerArrayList = new ArrayList<Handler>();
		}
		// setLoaclNetinfo must come after this line because it passes gObj to ssudpSetRoute.
		this.gObj = this.ssudpNewClient(clientCfg);
		setLoaclNetinfo();
	}
	
	/**
	 * Reads bytes 1 to 3 as a little-endian 24-bit length and ignores the type in byte 0. Example:
	 * {0x60, 0x10, 0x02, 0x00} gives 0 → 2 → (2 << 8) | 0x10 = 528.
	 */
	public static int getStreamLength(byte[] buffer) {
		int frameLen = 0;
		frameLen |=  JCType.ubyteToInt(buffer[3]);
		frameLen <<= 8;
		frameLen |=  JCType.ubyteToInt(buffer[2]);
		frameLen <<= 8;
		frameLen |= JCType.ubyteToInt(buffer[1]);
		return frameLen;
	}

	public static int discoverOpen(Context pctx){
		int ret = -1;
		DhcpInfo di;
		WifiManager wm;
		wm = (WifiManager) pctx.getSystemService("wifi");
		di = wm.getDhcpInfo();
		// A zero netmask falls back to 0x00FFFFFF, which has the three low bytes set.
		if(0 == di.netmask){
			discovermask = 255 << 16 | 255 << 8 | 255;
		}else{
			discovermask = di.netmask;
		}
		discoverip = di.ipAddress;
		
		discoverHandle = ssudpDiscoverInit();
		if(discoverHandle != -1){
			ssudpDiscoverTimeout(discoverHandle, 300);
			ret = 0;
		}
		return ret;
	}


	public static int discoverClose(){
		if(discoverHandle != -1){
			ssudpDiscoverFree(discoverHandle);
			discoverHandle = -1;
		}
		return 0;
	}

	public static int discoverScan(){
		int ret = -1;
		if(discoverHandle != -1){
			// Scans port 8000 with the mask and address saved by discoverOpen, and returns -1 if
			// discovery is not open.
			ret = ssudpDiscoverScan(discoverHandle, 8000, discovermask, discoverip);
		}
		return ret;
	}

	public static int discoverResult(byte[]pcid){
		byte[] IP;
		byte[] optMsg;
		int ret = -1;
		if(discoverHandle != -1){
			IP = new byte[64];
			optMsg = new byte[4];
			// Only pcid and the return value reach the caller; the IP and option buffers are local
			// and are dropped after the call.
			ret = ssudpDiscoverResult(discoverHandle, pcid, IP, optMsg);
		}
		return ret;
	}
	private int delayConnectMs = 0;
	private void natvieInit() {
		isActive = false;
		isExit = false;
		isConnected = false;
		gObj = 0;
		pcsLink = 0;
	}

	/**
	 * Builds the status text from linkStatus. The two sentinel codes are checked first, then
	 * ranges: 0, 1 and negatives give "linking", 2 to 7 give "idle" (each logindate branch picks
	 * the same string), 8 gives its own string, and 9 or more gives "video enabled". A BLE status
	 * is appended when isBle is set.
	 */
	public String getShowMsg(Context ctx) {
		String strsts;
		// 10000001: password error, 10000002: offline
		if (device.linkStatus == 10000001) {
			strsts = ctx.getString(R.string.str_connect_pwd_err);
		} else if (device.linkStatus == 10000002) {
			strsts = ctx.getString(R.string.str_linkoffline);
		} else if (device.linkStatus == 0) {
			strsts = ctx.getString(R.string.str_linking);
		} else if (device.linkStatus < 2) {
			strsts = ctx.getString(R.string.str_linking);
		} else if (device.linkStatus < 8) {
			int h = device.logindate / 3600;
			if (h > 0) {
				strsts = ctx.getString(R.string.str_linkidle);
			} else if ((device.logindate / 60) > 0) {
				strsts = ctx.getString(R.string.str_linkidle);
			} else {
				strsts = ctx.getString(R.string.str_linkidle);
			}
		}else if (device.linkStatus == 8) {
			strsts = ctx.getString(R.string.str_linkidfing);
		} else if (device.linkStatus >= 9) {
			strsts = ctx.getString(R.string.str_videoenable);
		}else{
			strsts = ctx.getString(R.string.str_linkidle);
		}

		if (bleDevice.isBle) {
			strsts += bleDevice.strstatus;
		}

		return strsts;
	}
	
	/**
	 * Drains notifyList oldest first and sends each entry to every handler as what=2, with the
	 * bytes under "notify" and arg1 set to this client's index in the group list (-1 if it is not
	 * there). With no handler registered, the list is left as it is, so entries wait for a later
	 * flush.
	 */
	private void sendNotify(){
		synchronized (this) {
			if(handlerArrayList.size() >= 1){
				//notify
				int i, cId;
				try{
					while(device.notifyList.size() > 0){
						//Send the oldest notification to every handler
						for(i = 0; i < handlerArrayList.size(); i++){
							Message msg = Message.obtain();
							Bundle b = new Bundle();
							
							b.putByteArray("notify", device.notifyList.get(0));
							msg.setData(b);
							msg.what = 2;
							cId = SSUDPClientGroup.getInstance().clientArrayList.indexOf(this);
							msg.arg1 = cId;
							handlerArrayList.get(i).sendMessage(msg);
						}
						
						// An entry is removed only after every handler has a copy.
						device.notifyList.remove(0);
					}
				}catch(java.lang.IndexOutOfBoundsException e){
					//Do nothing
				}
			}
		}
	}
	
	/**
	 * Sends what=0x0101 with no data, carrying only the client index, so receivers must read the
	 * new state from the client itself.
	 */
	private void sendMsgEvent(){
		synchronized (this) {
			for (int i = 0; i < handlerArrayList.size(); i++) {
				Message msg = Message.obtain();
				msg.what = 0x0101;
				int cId = SSUDPClientGroup.getInstance().clientArrayList
						.indexOf(this);
				msg.arg1 = cId;
				handlerArrayList.get(i).sendMessage(msg);
			}
		}
	}
	
	/**
	 * Returns true for push messages and for type-96 stream frames, false otherwise. A link event
	 * with status 1 maps major_code to linkStatus: 0 means offline, 1 queries the native status
	 * and login time, 4 resets to 0, and 7 or 8 means a password error. Status 0x0103 sets 9.
	 * Every link event notifies the handlers, even when linkStatus does not change.
	 */
	public boolean processStream(int callType, int status, int major_code){
		boolean ret = callType == CALLTYPE_PUSH_MSG;
		if(callType == CALLTYPE_PUSH_MSG){
			sendNotify();
		}else if(callType == CALLTYPE_STREAM){
			switch(stream.type){
			case 96:
				// The oldest entry is dropped only when more than 10 are queued, so after the add
				// the list holds at most 11 entries.
				if(device.notifyList.size() > 10){
					device.notifyList.remove(0);;
				}
	
				// Copies the 4-byte header plus the payload, which is the layout pollingStream
				// leaves in stream.buffer.
				byte[] tbuffer = new byte[stream.length + 4];
				System.arraycopy(stream.buffer, 0, tbuffer, 0, tbuffer.length);
				
				device.notifyList.add(tbuffer);
				ret = true;
				sendNotify();
				break;
			}
		}else if(callType == CALLTYPE_LINK){
			if(status == 1){
				switch(major_code){
				case 0:
					device.linkStatus = 10000002;
					break;
				case 1:
					device.linkStatus = getLinkSts();
					device.logindate = getLoginDate();
					break;
				case 4:
					device.linkStatus = 0;
					break;
				case 7:
				case 8:
					device.linkStatus = 10000001;
					break;
				default:
					break;
				}
			}else if(status == 0x0103){
				device.linkStatus = 9;
			}
			sendMsgEvent();
		}
		
		return ret;
	}
	
	/**
	 * Passes status 0, so for a link call no linkStatus case matches, but handlers are still
	 * notified.
	 */
	public boolean processStream(int callType){
		return processStream(callType, 0, 0);
	}

	public int getLinkSts() {
		return this.ssudpGetLinkSts(this.gObj);
	}
	public int getLoginDate() {
		return this.ssudpGetLoginDate(this.gObj);
	}

	/**
	 * Returns true only when a non-null handler not already in the shared list is added.
	 */
	public boolean registerMsgHandle(Handler pmsghandle) {
		boolean ret = false;
		synchronized (this) {
			if (pmsghandle != null && ((handlerArrayList == null) || !handlerArrayList.contains(pmsghandle))) {
				ret = handlerArrayList.add(pmsghandle);
			}
		}
		return ret;
	}

	
	public boolean unregisterMsgHandle(Handler pmsghandle) {
		boolean ret = false;
		synchronized (this) {
			if (pmsghandle != null && (handlerArrayList != null && handlerArrayList.contains(pmsghandle))) {
				handlerArrayList.remove(pmsghandle);
				ret = true;
			}
		}
		return ret;
	}
	
	public int reConfig(String pagentId, String pcode) {
		int ret = -1;
		if (this.gObj != 0) {
			// The id and code are converted with the platform default charset; returns -1 when
			// there is no client.
			ret = this.ssudpClientReConfig(this.gObj, pagentId.getBytes(),
					pcode.getBytes());
		}
		return ret;
	}

	/**
	 * If the native reset returns -1, gObj is cleared without calling ssudpClose. Any other result
	 * becomes 0, and having no client also counts as success.
	 */
	public int connectReset() {
		int ret = -1;
		if (this.gObj != 0) {
			ret = this.ssudpConnectReset(this.gObj);
			if (ret == -1){
				this.gObj = 0;
			}else{
				ret = 0;
			}
		} else {
			ret = 0;
		}
		return ret;
	}
	
	/**
	 * Sends a bare 4-byte frame with a zero payload length.
	 */
	public int sendCommand(byte acmd) {
		byte[] sendbuf = new byte[] { acmd, 0, 0, 0 };
		return this.send(sendbuf, 4, 0);
	}
	
	/**
	 * Filled by udpRecv: channel is the first byte, and the payload starts after a 13-byte prefix.
	 */
	public class Packet {
		public byte channel;
		public byte[] buffer = new byte[4096];
		public int length = 0;
		public int data_length;
		public int data_offset;

		private Packet() {}
	}

	public class Stream {
		public byte type;
		/**
		 * A 1 MiB buffer; pollingStream rejects frames whose payload will not fit after the 4-byte
		 * header.
		 */
		public byte[] buffer = new byte[1048576];
		public int length = 0;

		private Stream() {}
	}

	public class BleDevice {
		public boolean isBle;
		public boolean bleFined;
		public boolean bleConnected;
		public String strstatus = " ";
	}
	
	public class Device {
		public String version = " ";
		public String strAlarmTitle = " ";
		public String strcid = " ";
		public String strpwd = " ";
		public int remoteMsgid = 0;
		public int localMsgid = 0;
		public int logindate;
		public String name = " ";
		public String bleShowMessage = " ";
		public String camShowMessage = " ";
		public int linkStatus = 0;
		public int lensAngle = 0;
		public ArrayList<byte[]> notifyList = new ArrayList<byte[]>();
	}

	/**
	 * The length goes into the header as 24-bit little-endian. Example: 300 becomes 0x2C, 0x01,
	 * 0x00. buf must hold at least length bytes.
	 */
	public int sendPacket(byte type, byte[] buf, int length) {
		byte[] buffer = new byte[4 + length];
		buffer[0] = type;
		buffer[1] = (byte) (length & 0xFF);
		buffer[2] = (byte) ((length >> 8) & 0xFF);
		buffer[3] = (byte) ((length >> 16) & 0xFF);
		System.arraycopy(buf, 0, buffer, 4, length);
		return this.send(buffer, buffer.length, 0);
	}

	public int realVideoStart() {
		int ret = 0;
		// Frame type 0x15 with a 1-byte payload; the payload byte is the native link mode, or 0
		// when there is no client or the query returns -1.
		byte[] sendbuf = new byte[] { 0x15, 1, 0, 0, 0x0 };
		if (this.gObj > 0) {
			ret = this.ssudpGetLinkMode(this.gObj);
		}
		if (ret == -1) {
			ret = 0;
		}
		sendbuf[4] = (byte) ret;
		return this.send(sendbuf, sendbuf.length, 0);
	}

	public int realVideoStop() {
		byte[] sendbuf = new byte[] { 0x17, 0, 0, 0 };
		return this.send(sendbuf, 4, 0);
	}

	public int motorMotion(int dir, byte opt) {
		// A 5-byte payload: the direction as an int at offset 4 and opt at offset 8.
		byte[] sendbuf = new byte[] { 0x1d, 5, 0, 0, 0, 0, 0, 0, 0 };
		JCType.int2byte(dir, sendbuf, 4);
		sendbuf[8] = opt;
		return this.send(sendbuf, sendbuf.length, 0);
	}

	public void setContext(Context pctx) {
		this.mctx = pctx;
	}

	public void setLoaclNetinfo() {
		if(mctx != null){
			DhcpInfo di;
			WifiManager wm;
			wm = (WifiManager) mctx.getSystemService("wifi");
			di = wm.getDhcpInfo();
			if (di.netmask == 0) {
				// Only the local DhcpInfo copy is changed, to give the route the same fallback
				// mask that discovery uses.
				di.netmask = 255 << 16 | 255 << 8 | 255;
			}
			ssudpSetRoute(this.gObj, di.ipAddress, di.gateway, di.netmask);
		}
	}

	/**
	 * Zeroing gObj makes repeated calls do nothing. pcsLink is not touched here.
	 */
	public void destroy() {
		if (this.gObj != 0) {
			this.ssudpClose(this.gObj);
			this.gObj = 0;
			this.isConnected = false;
		}
	}

	private void delayms(int ms){
	    try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag so the caller can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}
	
	public void setDisconnect() {
		disconnect();
	}

	/**
	 * Does nothing without a link; otherwise linkStatus drops to 0, which getShowMsg shows as
	 * "linking".
	 */
	public void disconnect() {
		if (this.pcsLink != 0) {
			this.device.linkStatus = 0;
			this.ssudpDisconnect(this.pcsLink);
			this.isConnected = false;
			this.pcsLink = 0;
		}
	}

	public void setDelayConnectMs(int ms){
		this.delayConnectMs  = ms;
	}
	
	/**
	 * Refreshes the route on each attempt, then spends the one-shot delay by sleeping on the
	 * calling thread. Returns false when there is no client.
	 */
	public boolean connect() {
		// UDPlink
		boolean ret = false;
		if (this.gObj != 0) {
			setLoaclNetinfo();
			if(this.delayConnectMs > 0){
				delayms(this.delayConnectMs);
				this.delayConnectMs  = 0;
			}
			
			this.pcsLink = this.ssudpConnect(this.gObj);
			if (this.pcsLink != 0) {
				this.isConnected = true;
			} else {
				this.isConnected = false;
			}
			ret = this.isConnected;
		}
		return ret;
	}

	/**
	 * All send variants return -1 when there is no link. A native -1 clears isConnected but keeps
	 * pcsLink.
	 */
	public int send(byte[] sndbuffer) {
		int sndlen = -1;
		if (this.pcsLink == 0) {
			return -1;
		}
		sndlen = this.ssudpSend(this.pcsLink, sndbuffer, sndbuffer.length, 0);
		if (sndlen == -1) {
			this.isConnected = false;
		}
		return sndlen;
	}

	public int send(byte[] sndbuffer, int sndlen) {
		int ret = -1;
		if (this.pcsLink != 0) {
			ret = this.ssudpSend(this.pcsLink, sndbuffer, sndlen, 0);
			if (ret == -1) {
				this.isConnected = false;
			}
		}
		return ret;
	}

	public int send(byte[] sndbuffer, int sndlen, int flag) {
		int ret = -1;
		if (this.pcsLink != 0) {
			ret = this.ssudpSend(this.pcsLink, sndbuffer, sndlen, flag);
			if (ret == -1) {
				this.isConnected = false;
			}
		}
		return ret;
	}

	public int recv(byte[] rcvbuffer, int offset, int rcvlen, int flag) {
		int ret = -1;
		if (this.pcsLink == 0) {
			return -1;
		}
		ret = this.ssudpRecv(this.pcsLink, rcvbuffer, offset, rcvlen, flag);
		if (ret == -1) {
			this.isConnected = false;
		}
		return ret;
	}

	/**
	 * Frame 0x81 with a 4-byte payload holding (1 << 24) | 1 = 0x01000001.
	 */
	public int getROI() {
		byte[] buf = new byte[8];
		buf[0] = (byte) 0x81;
		buf[1] = 4;
		buf[2] = 0;
		buf[3] = 0;
		int usr = 1;
		usr <<= 24;
		usr |= 1;
		JCType.int2byte(usr, buf, 4);
		return this.send(buf, buf.length, 0);
	}


	/**
	 * The payload is 0x01000002 followed by view_block. Only buf[1] holds the length, so len above
	 * 251 wraps; len 16 gives buf[1] = 20 and 24 bytes in all.
	 */
	public int setROI(byte[] view_block, int len) {
		byte[] buf = new byte[8 + len];
		buf[0] = (byte) 0x81;
		buf[1] = (byte) (4 + len);
		buf[2] = 0;
		buf[3] = 0;
		int usr = 1;
		usr <<= 24;
		usr |= 2;
		JCType.int2byte(usr, buf, 4);
		System.arraycopy(view_block, 0, buf, 8, len);
		return this.send(buf, buf.length, 0);
	}

	public int getCarcamUserConfig() {
		byte[] buf = new byte[8];
		buf[0] = (byte) 0x81;
		buf[1] = 4;
		buf[2] = 0;
		buf[3] = 0;
		int usr = 1;
		usr <<= 24;
		// The payload value is 0x01001005.
		usr |= 0x1005;
		JCType.int2byte(usr, buf, 4);
		return this.send(buf, buf.length, 0);
	}

	public int setCarcamSoundEnable(boolean enable) {
		byte[] buf = new byte[8];
		buf[0] = (byte) 0x81;
		buf[1] = 4;
		buf[2] = 0;
		buf[3] = 0;
		int usr = 1;
		usr <<= 24;
		// The payload value is 0x01001001 to enable and 0x01001002 to disable.
		if(enable){
			usr |= 0x1001;
		}else{
			usr |= 0x1002;
		}
		JCType.int2byte(usr, buf, 4);
		return this.send(buf, buf.length, 0);
	}

	public int setCarcamSoundRecordEnable(boolean enable) {
		byte[] buf = new byte[8];
		buf[0] = (byte) 0x81;
		buf[1] = 4;
		buf[2] = 0;
		buf[3] = 0;
		int usr = 1;
		usr <<= 24;
		// The payload value is 0x01001003 to enable and 0x01001004 to disable.
		if(enable){
			usr |= 0x1003;
		}else{
			usr |= 0x1004;
		}
		JCType.int2byte(usr, buf, 4);
		return this.send(buf, buf.length, 0);
	}

	public int formatDisk() {
		byte[] buf = new byte[8];
		buf[0] = (byte) 0x81;
		buf[1] = 4;
		buf[2] = 0;
		buf[3] = 0;
		// (2 << 24) | 0x1003 = 0x02001003, which differs from the record-enable value only in the
		// top byte.
		int usr = 2;
		usr  <<= 24;
		usr |= 0x1003;
		JCType.int2byte(usr, buf, 4);
		return this.send(buf, buf.length, 0);
	}
	
	public int syncDate() {
		byte[] tm = new byte[12];
		// Reads the 12 bytes filled by the native call as three ints at offsets 0, 4 and 8, then
		// packs them in the same order into a 0x75 frame with a 12-byte payload.
		ssudpGettimeofday(tm);
		int date = JCType.byte2int(tm, 0);
		int tz_minuteswest = JCType.byte2int(tm, 4);
		int tz_dsttime = JCType.byte2int(tm, 8);

		byte[] buf = new byte[16];
		buf[0] = (byte) 0x75;
		buf[1] = 12;
		buf[2] = 0;
		buf[3] = 0;
		JCType.int2byte(date, buf, 4);
		JCType.int2byte(tz_minuteswest, buf, 8);
		JCType.int2byte(tz_dsttime, buf, 12);

		return this.send(buf, buf.length, 0);
	}

	public int sendUUID() {
		byte[] buf = new byte[20];
		buf[0] = 1;
		buf[1] = 16;
		buf[2] = 0;
		buf[3] = 0;
		// Copies the first 16 bytes of the default-charset encoding of struuid; a shorter encoding
		// throws ArrayIndexOutOfBoundsException.
		System.arraycopy(this.clientCfg.struuid.getBytes(), 0, buf, 4, 16);
		return this.send(buf, buf.length, 0);
	}
	
	
	/**
	 * recv may return fewer bytes than asked for, so both reads loop until the count is met, and
	 * any negative result returns -1. The header and payload land next to each other in
	 * stream.buffer, with the payload at offset 4. An oversized frame is logged and returns -1
	 * without reading its payload. A header-only frame returns 0.
	 */
	public int pollingStream() {
		int rcvlen, rcvpos, revValid, ret, header;
		rcvlen = 4;
		rcvpos = 0;
		ret = -1;
		while (rcvlen != 0) {
			revValid = recv(this.stream.buffer, rcvpos, rcvlen, 0);
			if (revValid < 0) {
				return ret;
			}
			rcvlen -= revValid;
			rcvpos += revValid;
		}
		header = JCType.byte2int(this.stream.buffer, 0);
		// Shifting off the low byte, which holds the type, leaves the length.
		this.stream.length = (header >> 8);
		this.stream.type = this.stream.buffer[0];
		if (this.stream.length > (this.stream.buffer.length - 4)) {
			Log.i("stream", "stream buffer small");
		} else {
			if (this.stream.length > 0) {
				rcvlen = this.stream.length;
				while (rcvlen != 0) {
					revValid = recv(this.stream.buffer, rcvpos, rcvlen, 0);
					if (revValid < 0) {
						return ret;
					}
					rcvlen -= revValid;
					rcvpos += revValid;
				}
			}
			ret = this.stream.length;
		}
		return ret;
	}
	

	public int udpRecv() {
		// Uses gObj, not the link, so this works without connect().
		int ret = this.ssudpUdpRecv(this.gObj, this.packet.buffer, this.packet.buffer.length, 0);
		// On a zero or negative result the packet fields keep their previous values and 0 is
		// returned.
		if(ret > 0){
			this.packet.channel = this.packet.buffer[0];
			this.packet.data_offset = 13;
			this.packet.data_length = ret - 13;
			this.packet.length = ret;
		}
		else{
			ret = 0;
		}
		return ret;
	}

	public boolean clientEvent(byte[] buffer) {
		int ret = this.ssudpGetEvent(this.gObj, buffer, 8, 0);
		// True only when the native call returned exactly 8 bytes, so buffer must hold at least 8.
		return (8 == ret) ? true : false;
	}
}
