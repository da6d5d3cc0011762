/*
 * Plan row kept in the local database through SugarRecord; the empty constructor lets the library
 * build instances when it reads rows back.
 */
package com.melletia.toppy.model;

import com.orm.SugarRecord;

public class Plan extends SugarRecord {

    private String planId;
    private String name;
    /**
     * Yearly price; after a login in the tests the first stored plan holds 1000 here.
     */
    private double pricePerYear;

    public Plan() {
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPricePerYear() {
        return pricePerYear;
    }

    public void setPricePerYear(double pricePerYear) {
        this.pricePerYear = pricePerYear;
    }
}
