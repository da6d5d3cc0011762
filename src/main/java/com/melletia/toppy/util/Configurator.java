/*
 * Supplies the scan setups that the scanner screen pages through.
 */
package com.melletia.toppy.util;

import com.melletia.toppy.R;
import com.microblink.ocr.ScanConfiguration;
import com.microblink.recognizers.blinkocr.parser.generic.RawParserSettings;

public class Configurator {

    /**
     * The scan configurations that the scanner's tabs page through
     */
    public static ScanConfiguration[] createScanConfigurations() {
        // A single setup that reads raw text; its result comes back under the key "Pin", which the
        // tests read the scanned PIN from.
        return new ScanConfiguration[]{
                new ScanConfiguration(R.string.raw_title, R.string.raw_msg, "Pin", new RawParserSettings())
        };
    }
}
