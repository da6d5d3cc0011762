/* Stand-in for the camera OCR SDK (com.microblink), which no registry here serves: only the members the app calls. */
package com.microblink.hardware;

/** Told whether a camera operation succeeded. */
public interface SuccessCallback {
    void onOperationDone(boolean success);
}
