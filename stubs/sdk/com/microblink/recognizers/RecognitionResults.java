/* Stand-in for the camera OCR SDK (com.microblink), which no registry here serves: only the members the app calls. */
package com.microblink.recognizers;

/** The results of one scan, a result a recognizer. */
public class RecognitionResults {

    private final BaseRecognitionResult[] mResults;

    public RecognitionResults(BaseRecognitionResult[] results) {
        mResults = results;
    }

    public BaseRecognitionResult[] getRecognitionResults() {
        return mResults;
    }
}
