package com.melletia.toppy.model;

import com.orm.SugarRecord;

/**
 * A paid period of a plan; start and end dates are in seconds since the epoch.
 */
public class Subscription extends SugarRecord {

    private String subscriptionId;
    private String userId;
    private String planId;
    private long startDate;
    private long endDate;

    public Subscription() {
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }
}
