/* Stand-in for the camera OCR SDK (com.microblink), which no registry here serves: only the members the app calls. */
package com.microblink.view;

/** How the camera preview fills its view. */
public enum CameraAspectMode {
    ASPECT_FIT, ASPECT_FILL
}
