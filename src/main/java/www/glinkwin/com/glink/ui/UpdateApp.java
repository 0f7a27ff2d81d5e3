/*
 * Uploads the firmware packed in the app's assets to the dashcam held by SSUDPUpdate, then sends
 * the command that installs it. onCreate wraps that client in an SSUDPFtp and shows both version
 * strings. A confirm click copies the asset into the cache directory and starts the upload. The
 * progress listener runs on SSUDPFtp's thread: it sends the install packet there and passes UI
 * changes to the main thread. onDestroy sets closed and then destroys the SSUDPFtp, so callbacks
 * that arrive late do nothing.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import www.glinkwin.com.glink.R;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ssudp.SSUDPUpdate;

/**
 * Firmware update of SSUDPUpdate's client: shows the dashcam's and the carried version; confirm
 * uploads the carried firmware and then tells the dashcam to install it. Back leaves the dashcam
 * as it is, also during the upload.
 */
public class UpdateApp extends Activity implements View.OnClickListener {

    /**
     * Where the dashcam looks for the firmware to install.
     */
    private static final String REMOTE_FIRMWARE = "/mnt/sdmmc/update/firmware.bin";

    /**
     * Stream-type 0x81 code that makes the dashcam install REMOTE_FIRMWARE.
     */
    private static final int CMD_INSTALL_FIRMWARE = 0x02001004;

    private SSUDPClient mClient;
    private SSUDPFtp mFtp;
    private ProgressBar progressBar;
    private TextView tv_status;
    private Button bt_confirm;
    /**
     * volatile because onDestroy writes it on the UI thread while the listener reads it on
     * SSUDPFtp's thread.
     */
    private volatile boolean closed = false;

    /**
     * Runs on SSUDPFtp's thread: -1 error, 0 progress in percent, 1 upload done (then install).
     */
    private SSUDPFtp.OnProgressChangeListener mOnUploadProgress = new SSUDPFtp.OnProgressChangeListener() {
        @Override
        public void OnProgressChange(final int code, final int progress) {
            // After onDestroy the callback neither sends the install command nor touches views of
            // a finished activity.
            if (closed) {
                return;
            }
            // The install packet goes out directly from the upload thread, before the UI update is
            // posted.
            if (code == 1) {
                byte[] payload = new byte[4];
                // Fills all four payload bytes with the command code at offset 0, in JCType's byte
                // order.
                JCType.int2byte(CMD_INSTALL_FIRMWARE, payload, 0);
                mClient.sendPacket((byte) 0x81, payload, 4);
            }
            // Views may only be changed on the main thread, so each code is handled in a posted
            // Runnable.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (code) {
                        case -1:
                            Toast.makeText(UpdateApp.this, R.string.str_update_failed, Toast.LENGTH_LONG).show();
                            tv_status.setText(R.string.str_update_failed);
                            // Enabling confirm again lets the user retry after a failed upload.
                            bt_confirm.setEnabled(true);
                            break;
                        case 0:
                            progressBar.setProgress(progress);
                            // A progress of 42 shows as "42%" next to the bar.
                            tv_status.setText(progress + "%");
                            break;
                        case 1:
                            progressBar.setProgress(100);
                            Toast.makeText(UpdateApp.this, R.string.str_update_installing, Toast.LENGTH_LONG).show();
                            // Finishing triggers onDestroy, which sets closed and destroys the
                            // SSUDPFtp.
                            finish();
                            break;
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);
        // Expects SSUDPUpdate to hold a client before this screen starts.
        mClient = SSUDPUpdate.getInstance().mClient;
        mFtp = new SSUDPFtp(mClient);
        ((TextView) findViewById(R.id.update_device_version)).setText(
                getString(R.string.str_update_device_version, mClient.device.version));
        // A null version shows as an empty string instead of "null".
        String carried = SSUDPUpdate.getFirmwareVersion(this);
        ((TextView) findViewById(R.id.update_app_version)).setText(
                getString(R.string.str_update_app_version, carried == null ? "" : carried));
        progressBar = (ProgressBar) findViewById(R.id.update_progress);
        tv_status = (TextView) findViewById(R.id.update_status);
        bt_confirm = (Button) findViewById(R.id.update_confirm);
        bt_confirm.setOnClickListener(this);
        findViewById(R.id.update_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_back:
                finish();
                break;
            case R.id.update_confirm:
                // The copy keeps the asset's name in the cache directory and is rewritten on each
                // confirm.
                File local = new File(getCacheDir(), SSUDPUpdate.FIRMWARE_ASSET);
                if (!copyFirmware(local)) {
                    Toast.makeText(this, R.string.str_update_no_firmware, Toast.LENGTH_LONG).show();
                    break;
                }
                progressBar.setProgress(0);
                // A result of 0 means the upload started, so confirm is disabled to block a second
                // one; any other value only shows a toast and leaves confirm enabled.
                if (mFtp.uploadFile(local.getAbsolutePath(), REMOTE_FIRMWARE, 1, mOnUploadProgress) == 0) {
                    bt_confirm.setEnabled(false);
                    tv_status.setText(R.string.str_update_uploading);
                } else {
                    Toast.makeText(this, R.string.str_update_failed, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Copies the carried firmware out of the assets, since the upload reads a file.
     */
    private boolean copyFirmware(File local) {
        try {
            InputStream in = getAssets().open(SSUDPUpdate.FIRMWARE_ASSET);
            OutputStream out = new FileOutputStream(local);
            try {
                byte[] buf = new byte[8192];
                int n;
                // Copies until read reports end of stream.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                // Both streams are closed even when a read or write throws, before the exception
                // reaches the catch.
                in.close();
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // closed is set before the SSUDPFtp is destroyed, so a callback racing with destroy is
        // already ignored.
        closed = true;
        mFtp.destroy();
    }
}
