/*
 * Opens the camera in onResume and releases it in onPause. The preview display is attached only
 * once both the camera and the SurfaceView's surface exist, and these can appear in either order,
 * so hasSurface and the surface callbacks track the surface. Each preview frame goes through a
 * ZXing MultiFormatReader, and the first frame that decodes stops further frames and finishes the
 * activity with RESULT_OK. An optional amount extra is shown above the preview.
 */
package com.tellanor.zhihuimendian.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.app.App;

import java.io.IOException;

/**
 * 扫码页面: decodes camera preview frames and returns the first code found as "codedContent".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";
    /**
     * Set in onCreate and used every time the preview display is attached.
     */
    private SurfaceHolder holder;
    private boolean hasSurface = false;
    private Camera camera;
    /**
     * Holds the preview frame size, which is needed to read each frame's bytes as a luminance
     * image.
     */
    private int width, height;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        App.getInstance().addActivity(this);
        holder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        holder.addCallback(this);
        findViewById(R.id.capture_back).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        // A String from the cashier, a double from the binding screens, absent for station scans.
        Object num = getIntent().getExtras().get("num");
        // The amount shows only when it is not zero: "0" or 0.0 keeps it hidden, while "12.5"
        // shows 收款金额: ￥12.5.
        if (num != null && Double.parseDouble(num.toString()) != 0) {
            TextView amount = (TextView) findViewById(R.id.capture_num);
            amount.setText("收款金额: ￥" + num);
            amount.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        width = size.width;
        height = size.height;
        // On returning from pause, the surface may already exist and surfaceCreated won't run
        // again, so the display is attached here.
        if (hasSurface) {
            showPreview();
        }
        // The callback is set before startPreview so that the first frames are decoded.
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared before release so that no frame is delivered for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void showPreview() {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Reads the whole frame at its full preview size, with no cropping.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No code was found in this frame, so the reader waits for the next one.
            return;
        } finally {
            // reset clears the reader's state after every attempt, whether or not a code was
            // found.
            reader.reset();
        }
        if (camera != null) {
            // Stops further frames so that a second result can't be delivered while the activity
            // finishes.
            camera.setPreviewCallback(null);
        }
        Intent intent = new Intent();
        intent.putExtra("codedContent", result.getText());
        // codeType returns whatever stationType the caller sent, or null when none was sent.
        intent.putExtra("codeType", getIntent().getStringExtra("stationType"));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        if (camera != null) {
            showPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        // Each size change attaches the preview display again.
        surfaceCreated(surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared so that onResume waits for surfaceCreated before attaching the display.
        hasSurface = false;
    }
}
