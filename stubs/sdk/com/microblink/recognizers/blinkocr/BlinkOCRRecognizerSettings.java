/* Stand-in for the camera OCR SDK (com.microblink), which no registry here serves: only the members the app calls. */
package com.microblink.recognizers.blinkocr;

import com.microblink.recognizers.blinkocr.parser.generic.RawParserSettings;
import com.microblink.recognizers.settings.RecognizerSettings;

import java.util.LinkedHashMap;
import java.util.Map;

/** The OCR recognizer's settings: the parsers it runs, by name. */
public class BlinkOCRRecognizerSettings extends RecognizerSettings {

    private final Map<String, RawParserSettings> mParsers = new LinkedHashMap<>();

    public void addParser(String name, RawParserSettings settings) {
        mParsers.put(name, settings);
    }
}
