/*
 * The camera is held only while the screen is in front: onResume opens it and onPause releases it.
 * The preview needs both the camera and the surface, so whichever of openCamera and surfaceCreated
 * comes second starts it. Each frame passes through onPreviewFrame, where the decoding flag lets
 * only one decode run at a time. A hit is handed to the UI thread, where the done flag lets only
 * the first text finish the screen.
 */
package www.glinkwin.com.glink.QRCodeScan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import www.glinkwin.com.glink.R;

/**
 * Shows the back camera's preview and decodes its frames (NV21, preview size) as QR codes on a
 * worker thread, one frame at a time. The first code read is returned as result code 170 with
 * the text under "QRCODE"; back returns without a result.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final int RESULT_QRCODE = 170;

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface = false;
    /**
     * Set once per screen instance, so a refused request ends in the toast instead of asking
     * again.
     */
    private boolean permissionAsked = false;
    private int previewWidth;
    private int previewHeight;
    /**
     * Written by the worker thread and read in onPreviewFrame, hence volatile; it stays true after
     * a successful decode.
     */
    private volatile boolean decoding = false;
    /**
     * Only touched on the UI thread, so setResult and finish run once even if two decodes succeed.
     */
    private boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        surfaceHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        surfaceHolder.addCallback(this);
        findViewById(R.id.capture_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    /**
     * Asks once for the camera permission when opening fails without it; the screen closes when
     * the camera still cannot be opened.
     */
    private void openCamera() {
        // Guards against opening a second camera, and against opening one while the screen is
        // closing.
        if (camera != null || isFinishing()) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        // On Android 6 and later, the permission dialog pauses this screen, and the following
        // onResume calls openCamera again; a second failure lands in the toast branch because
        // permissionAsked is set.
        if (camera == null) {
            if (!permissionAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionAsked = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                Toast.makeText(this, R.string.str_capture_no_camera, Toast.LENGTH_LONG).show();
                finish();
            }
            return;
        }
        // The size is stored before the callback is set, so frames are never checked against stale
        // dimensions; the orientation below is 90 degrees at rotation 0 and 0 degrees at
        // ROTATION_90.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // Back cameras are mounted 90 degrees from the phone's natural orientation.
        camera.setDisplayOrientation((90 - getWindowManager().getDefaultDisplay().getRotation() * 90 + 360) % 360);
        camera.setPreviewCallback(this);
        if (hasSurface) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is removed first so no frame arrives during release; null lets the next
            // onResume open the camera again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open; surfaceCreated restarts the preview.
        hasSurface = false;
    }

    /**
     * Frames that arrive while one is being decoded are dropped.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // Frames are dropped once a result is in, while a decode runs, before a size is known, or
        // when shorter than the Y plane (307200 bytes for 640x480).
        if (done || decoding || previewWidth == 0 || data == null || data.length < previewWidth * previewHeight) {
            return;
        }
        decoding = true;
        // The worker keeps the dimensions of the frame it was given.
        final int width = previewWidth;
        final int height = previewHeight;
        new Thread() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                // A miss clears the flag so the next frame is tried; a hit leaves it set, so no
                // further decode starts.
                if (text == null) {
                    decoding = false;
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!done) {
                            done = true;
                            setResult(RESULT_QRCODE, new Intent().putExtra("QRCODE", text));
                            finish();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * The text of a QR code in the luminance (Y) plane of an NV21 frame, or null.
     */
    static String decode(byte[] data, int width, int height) {
        // Only the first width times height bytes, the Y plane, are read, over the whole frame
        // without mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                width, height, false);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (ReaderException | RuntimeException e) {
            return null;
        }
    }
}
