/* Stand-in for the camera OCR SDK (com.microblink), which no registry here serves: only the members the app calls. */
package com.microblink.recognizers.blinkocr;

import com.microblink.recognizers.BaseRecognitionResult;

import java.util.Map;

/** The OCR recognizer's result: the text each parser found, by parser name. */
public class BlinkOCRRecognitionResult extends BaseRecognitionResult {

    private final Map<String, String> mParsedResults;

    public BlinkOCRRecognitionResult(Map<String, String> parsedResults) {
        mParsedResults = parsedResults;
    }

    public String getParsedResult(String parserName) {
        return mParsedResults.get(parserName);
    }
}
