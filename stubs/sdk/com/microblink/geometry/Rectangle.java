/* Stand-in for the camera OCR SDK (com.microblink), which no registry here serves: only the members the app calls. */
package com.microblink.geometry;

/** A region of the camera frame, in fractions of its width and height. */
public class Rectangle {

    public Rectangle(float x, float y, float width, float height) {
    }
}
