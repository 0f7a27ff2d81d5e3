package www.glinkwin.com.glink.Utils;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;

/**
 * The one FTP client to the dashcam's card. Host: system property glink.dashcam.host (default
 * 192.168.8.1); port: glink.dashcam.ftpport (default 21).
 */
public class FTPUtils {
	private static FTPUtils singleton = null;

	private final FTPClient ftp = new FTPClient();

	private FTPUtils() {
		ftp.setControlEncoding("UTF-8");
		ftp.setConnectTimeout(5000);
		ftp.setDefaultTimeout(10000);
	}

	public static synchronized FTPUtils getInstance() {
		if (singleton == null) {
			singleton = new FTPUtils();
		}
		return singleton;
	}

	public FTPClient getftp() {
		return ftp;
	}

	/**
	 * Connects and logs in anonymously, in passive mode with binary transfers. True when ready.
	 * Blocks: call it off the UI thread.
	 */
	public synchronized boolean connect() {
		try {
			ftp.connect(System.getProperty("glink.dashcam.host", "192.168.8.1"),
					Integer.getInteger("glink.dashcam.ftpport", FTP.DEFAULT_PORT));
			if (FTPReply.isPositiveCompletion(ftp.getReplyCode())
					&& ftp.login("anonymous", "glink@")) {
				ftp.enterLocalPassiveMode();
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
				return true;
			}
		} catch (IOException e) {
		}
		disconnect();
		return false;
	}

	/** Logs out and closes the connection, if there is one. */
	public synchronized void disconnect() {
		if (ftp.isConnected()) {
			try {
				ftp.logout();
			} catch (IOException e) {
			}
			try {
				ftp.disconnect();
			} catch (IOException e) {
			}
		}
	}
}
