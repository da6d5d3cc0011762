/* Stand-in for the camera OCR SDK (com.microblink), which no registry here serves: only the members the app calls. */
package com.microblink.view.recognition;

import com.microblink.recognizers.RecognitionResults;

/** Given the results of each scan. */
public interface ScanResultListener {
    void onScanningDone(RecognitionResults results);
}
