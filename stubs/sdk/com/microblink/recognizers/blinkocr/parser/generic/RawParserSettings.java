/* Stand-in for the camera OCR SDK (com.microblink), which no registry here serves: only the members the app calls. */
package com.microblink.recognizers.blinkocr.parser.generic;

import java.io.Serializable;

/** A parser that returns the raw text it reads. */
public class RawParserSettings implements Serializable {
}
