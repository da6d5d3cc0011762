/* Stand-in for the camera OCR SDK (com.microblink), which no registry here serves: only the members the app calls. */
package com.microblink.recognizers;

/** What one recognizer found. */
public abstract class BaseRecognitionResult {
}
