/*
 * Holds the insurance state of one SIM line, keyed by its NDC and SN parts: payment status,
 * coverage start and end dates, and a current date, all as Strings that the class never parses or
 * compares.
 */
package com.example.tajnehme.lifeinsurance;

public class InsuredMSISDN {
    private String SIMNDC;
    private String SIMSN;
    private String paymentStatus;
    private String insuranceStartDate;
    private String insuranceEndDate;
    /**
     * Stored next to the coverage dates instead of being read from the clock, so any comparison
     * with start or end depends on whatever value was set here.
     */
    private String currentDate;

    public String getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    public InsuredMSISDN(String SIMNDC, String SIMSN) {
        this.SIMNDC = SIMNDC;
        this.SIMSN = SIMSN;
    }

    public String getSIMNDC() {
        return SIMNDC;
    }

    public void setSIMNDC(String SIMNDC) {
        this.SIMNDC = SIMNDC;
    }

    public String getSIMSN() {
        return SIMSN;
    }

    public void setSIMSN(String SIMSN) {
        this.SIMSN = SIMSN;
    }



    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public String getInsuranceStartDate() {
        return insuranceStartDate;
    }

    public void setInsuranceStartDate(String insuranceStartDate) {
        this.insuranceStartDate = insuranceStartDate;
    }

    public String getInsuranceEndDate() {
        return insuranceEndDate;
    }

    public void setInsuranceEndDate(String insuranceEndDate) {
        this.insuranceEndDate = insuranceEndDate;
    }
}
