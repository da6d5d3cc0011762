/*
 * Holds the SOAP endpoint and namespace for the verification service. The Verification interface
 * adds the operation name, the SOAP action, the request parameter name and the response tag to
 * read.
 */
package com.melletia.toppy.util;

public class WebServiceUtil {

    public static final String URL = "http://203.0.113.20:8082/toppyverify/Toppy";
    public static final String NAMESPACE = "http://toppy.example/";

    public interface Verification {
        public static final String METHOD_NAME = "checkverificationcode";
        public static final String code = "code";
        public static final String SOAP_ACTION = "http://toppy.example/Toppy/checkverificationcodeRequest";
        public static final String REQUEST_PARAMETER = "code";
        public static final String RESPONSE_TAG = "verifyMsg";
    }


}
