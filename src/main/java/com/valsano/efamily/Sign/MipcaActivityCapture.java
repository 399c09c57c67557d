/*
 * Drives the camera through the surface lifecycle. onCreate asks for camera permission when it is
 * missing, and a grant recreates the activity. surfaceCreated opens the camera and starts the
 * preview with this activity as the frame callback. surfaceDestroyed and a successful decode both
 * call release. Each preview frame is rotated and handed to a ZXing MultiFormatReader; a frame
 * with no readable code throws, and the exception is ignored.
 */
package com.valsano.efamily.Sign;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.valsano.efamily.R;
import com.valsano.efamily.Util.ToastUtils;

/**
 * Scans the waybill's barcode: each frame of the back camera's portrait preview is decoded; a read
 * returns result 1 with the text in "code". No camera (or no permission) finishes it.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ((TextView) findViewById(R.id.tv_top_text)).setText("扫描运单号");
        findViewById(R.id.ll_top_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((SurfaceView) findViewById(R.id.sv_preview)).getHolder().addCallback(this);
        if (!granted()) {
            // Request code 0 is never checked later; the result is judged only by the permission
            // state at that moment.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }
    }

    private boolean granted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (granted()) {
            // recreate rebuilds the activity so surfaceCreated runs again, this time with the
            // permission held.
            recreate();
        } else {
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Without permission the surface stays unused until the permission result recreates or
        // finishes the activity.
        if (!granted()) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            // Turns only the on-screen preview to portrait; the frame bytes stay landscape, which
            // is why onPreviewFrame rotates them.
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            ToastUtils.s(this, "未能获取到相机！");
            // Frees a camera that was opened before the failing step, so it is not held after
            // finish.
            release();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // The frame is landscape: turn its luminance a quarter clockwise to match the preview.
        byte[] rotated = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Source pixel (x, y) moves to row x, column h-1-y of an image h pixels wide. For
                // example, with w=4 and h=3, pixel (0,0) goes to index 2, the top-right corner of
                // the rotated image.
                rotated[x * h + h - 1 - y] = data[y * w + x];
            }
        }
        try {
            // Width and height are passed swapped (h by w) to describe the rotated buffer, and the
            // crop covers the whole image.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(rotated, h, w, 0, 0, h, w, false))));
            // Releasing first clears the preview callback, so no later frame is decoded after the
            // result is set.
            release();
            Intent intent = new Intent();
            intent.putExtra("code", result.getText());
            setResult(1, intent);
            finish();
        } catch (Exception e) {
            // nothing read in this frame
        } finally {
            // Clears the reader's state between frames, whether the decode succeeded or not.
            reader.reset();
        }
    }

    private void release() {
        // The null check lets release run a second time, after a decode and again from
        // surfaceDestroyed, without touching a freed camera.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
