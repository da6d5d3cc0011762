/* Stand-in for the camera OCR SDK (com.microblink), which no registry here serves: only the members the app calls. */
package com.microblink.recognition;

/** The licence key was refused. */
public class InvalidLicenceKeyException extends Exception {

    public InvalidLicenceKeyException(String message) {
        super(message);
    }
}
