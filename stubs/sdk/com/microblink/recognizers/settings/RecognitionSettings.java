/* Stand-in for the camera OCR SDK (com.microblink), which no registry here serves: only the members the app calls. */
package com.microblink.recognizers.settings;

/** The recognizers a RecognizerView runs. */
public class RecognitionSettings {

    public void setRecognizerSettingsArray(RecognizerSettings[] recognizerSettings) {
    }
}
