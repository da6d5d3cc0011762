/* Stand-in for the camera OCR SDK (com.microblink), which no registry here serves: only the members the app calls. */
package com.microblink.view.recognition;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.microblink.geometry.Rectangle;
import com.microblink.hardware.SuccessCallback;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;

/**
 * The camera view that recognizes text. The stand-in has no camera and no OCR: its preview
 * starts when the camera permission is granted, its settings and torch change nothing, and it
 * accepts no licence key.
 */
public class RecognizerView extends FrameLayout {

    private CameraEventsListener mCameraEventsListener;

    public RecognizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLicenseKey(String licenseKey) throws InvalidLicenceKeyException {
        throw new InvalidLicenceKeyException("The licence key is not valid for this application");
    }

    public void setCameraEventsListener(CameraEventsListener listener) {
        mCameraEventsListener = listener;
    }

    public void setScanResultListener(ScanResultListener listener) {
    }

    public void setAspectMode(CameraAspectMode aspectMode) {
    }

    public void setOptimizeCameraForNearScan(boolean optimize) {
    }

    public void setRecognitionSettings(RecognitionSettings settings) {
    }

    public void reconfigureRecognizers(RecognitionSettings settings) {
    }

    public void setScanningRegion(Rectangle region, boolean rotateWithDevice) {
    }

    public void setMeteringAreas(Rectangle[] areas, boolean rotateWithDevice) {
    }

    public void create() {
    }

    public void start() {
    }

    public void resume() {
        if (mCameraEventsListener == null) return;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            mCameraEventsListener.onCameraPreviewStarted();
        } else {
            mCameraEventsListener.onCameraPermissionDenied();
        }
    }

    public void pause() {
        if (mCameraEventsListener != null) mCameraEventsListener.onCameraPreviewStopped();
    }

    public void stop() {
    }

    public void destroy() {
    }

    public void changeConfiguration(Configuration configuration) {
    }

    public boolean isCameraTorchSupported() {
        return true;
    }

    public void setTorchState(boolean on, SuccessCallback callback) {
        callback.onOperationDone(true);
    }
}
