package www.glinkwin.com.glink.ssudp;

/**
 * Settings of one client. ssudpNewClient reads these fields through JNI, so their names and
 * types are part of the native contract.
 */
public class ClientConfig {
	/** Device id, 16 ASCII characters. */
	public String strcid;
	/** Device password. */
	public String strpwd;
	/** This app's id; at least 16 bytes are sent to the device. */
	public String struuid;
	/** Local address in DhcpInfo order, set by SSUDPClient from Wi-Fi. */
	public int self_addr_ip;
	/** Address of the dashcam. */
	public String host = System.getProperty("glink.dashcam.host", "192.168.8.1");
}
