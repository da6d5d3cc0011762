/*
 * Locally stored account record, persisted through SugarRecord, holding the user's identifiers,
 * contact details, account balance, device id and API token.
 */
package com.melletia.toppy.model;

import com.orm.SugarRecord;

public class User extends SugarRecord {

    private String userId;
    private String email;
    private String phoneNumber;
    /**
     * Money on the account, compared with the plan price: in the tests a balance of 999 sends the
     * user to payment, while 1500 offers a renewal.
     */
    private double balance;
    /**
     * Write-only: it has a setter but no getter.
     */
    private String imei;
    private String apiToken;

    public User() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }
}
