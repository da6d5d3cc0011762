/* Stand-in for the camera OCR SDK (com.microblink), which no registry here serves: only the members the app calls. */
package com.microblink.ocr;

import android.content.Context;

import com.microblink.recognizers.blinkocr.parser.generic.RawParserSettings;

import java.io.Serializable;

/** One scan mode: its title and message (string resources) and the parser it runs. */
public class ScanConfiguration implements Serializable {

    private final int mTitleRes;
    private final int mTextRes;
    private final String mParserName;
    private final RawParserSettings mParserSettings;

    public ScanConfiguration(int titleRes, int textRes, String parserName, RawParserSettings parserSettings) {
        mTitleRes = titleRes;
        mTextRes = textRes;
        mParserName = parserName;
        mParserSettings = parserSettings;
    }

    public String getTitle(Context context) {
        return context.getString(mTitleRes);
    }

    public String getText(Context context) {
        return context.getString(mTextRes);
    }

    public String getParserName() {
        return mParserName;
    }

    public RawParserSettings getParserSettings() {
        return mParserSettings;
    }
}
