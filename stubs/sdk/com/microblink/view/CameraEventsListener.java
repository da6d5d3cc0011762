/* Stand-in for the camera OCR SDK (com.microblink), which no registry here serves: only the members the app calls. */
package com.microblink.view;

import android.graphics.Rect;

/** Told of the camera's events. */
public interface CameraEventsListener {
    void onCameraPreviewStarted();

    void onCameraPreviewStopped();

    void onError(Throwable throwable);

    void onCameraPermissionDenied();

    void onAutofocusFailed();

    void onAutofocusStarted(Rect[] rects);

    void onAutofocusStopped(Rect[] rects);
}
