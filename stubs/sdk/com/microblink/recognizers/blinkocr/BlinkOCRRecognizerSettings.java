/* Stand-in for the camera OCR SDK (com.microblink), which no registry here serves: only the members the app calls. */
package com.microblink.recognizers.blinkocr;

import com.microblink.recognizers.blinkocr.parser.generic.RawParserSettings;
import com.microblink.recognizers.settings.RecognizerSettings;

/** The OCR recognizer's settings: the parsers it runs, by name. The stand-in runs none. */
public class BlinkOCRRecognizerSettings extends RecognizerSettings {

    public void addParser(String name, RawParserSettings settings) {
    }
}
