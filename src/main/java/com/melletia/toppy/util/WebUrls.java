/*
 * Builds every REST endpoint address by appending a path to one base address. Nested interfaces
 * hold the JSON field names for users, plans, subscriptions, top-level response nodes and payment
 * requests.
 */
package com.melletia.toppy.util;

public class WebUrls {

    // the backend's address; the system property toppy.server points the app at another one
    public static final String BASE_URL = System.getProperty("toppy.server", "https://203.0.113.10/airtime/index.php/");

    /**
     * Each URL below is concatenated from BASE_URL when the class is initialized, so the
     * toppy.server property must be set before WebUrls is first loaded; later changes to it are
     * not seen.
     */
    public static final String SIGN_UP_URL  = BASE_URL + "api/v1/users/";
    public static final String LOGIN_URL    = BASE_URL + "api/v1/login";
    /**
     * The %s is filled with the user id through String.format, as CheckRegistrationDetails does.
     */
    public static final String USER_URL     = BASE_URL + "api/v1/user/%s";
    public static final String CHANGE_IMEI_URL = BASE_URL + "api/v1/imei";
    public static final String PAYMENT_URL  = BASE_URL + "api/v1/payments/";
    public static final String RESET_PASSWORD_URL = BASE_URL + "api/v1/reset";
    public static final String ACCOUNT_URL   = BASE_URL + "account";
    public static final String TERMS         = BASE_URL + "terms";

    /**
     * Field names of a user object in the JSON.
     */
    public interface UserColumns {
        public static final String userId = "user_id";
        public static final String balance = "balance";
        public static final String phoneNumber = "phone_number";
        public static final String imei = "imei";
        public static final String apiToken = "api_token";
        public static final String email = "email";
        public static final String password = "password";
    }

    public interface PlanColumns {
        public static final String id = "id";
        public static final String name = "name";
        public static final String pricePerYear = "price_per_year";
    }

    public interface SubscriptionColumns {
        public static final String id = "id";
        public static final String userId = "user_id";
        public static final String planId = "plan_id";
        public static final String startDate = "start_date";
        public static final String endDate = "end_date";
    }

    /**
     * Names of the top-level nodes that hold the user, plan and subscription data.
     */
    public interface JsonNodes {
        public static final String user = "user";
        public static final String plans = "plans";
        public static final String subscriptions = "subscriptions";
    }

    /**
     * Field names sent with a payment.
     */
    public interface Payment {
        public static final String planId = "plan_id";
        public static final String userId = "user_id";
        public static final String paymentCode = "payment_code";
    }
}
