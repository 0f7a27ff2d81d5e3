package www.glinkwin.com.glink.ui;

/** A wait indicator; only the type of MonitorAreaRealView's field. */
public class SYWWaitProgress {
}
