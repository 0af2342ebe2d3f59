package com.belvodor.phwando.model.payment.provider;

/**
 * A provider's commission band: prices from lowerBound to upperBound pay commission percent more.
 */
public class Commission {

    private double commission;
    private int commissionId;
    private int providerId;
    private int lowerBound;
    private int upperBound;

    public double getCommission() {
        return commission;
    }

    public void setCommission(double commission) {
        this.commission = commission;
    }

    public int getCommissionId() {
        return commissionId;
    }

    public void setCommissionId(int commissionId) {
        this.commissionId = commissionId;
    }

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(int lowerBound) {
        this.lowerBound = lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }

    /** True when the ticket price lies in this band, bounds included. */
    public boolean isCommission(int ticketPrice) {
        return ticketPrice >= lowerBound && ticketPrice <= upperBound;
    }

    /** The price to pay: the ticket price with this band's commission (a percentage) added. */
    public int calculateCommission(int ticketPrice) {
        return (int) Math.round(ticketPrice * (1 + commission / 100));
    }

    public static double convertToUSD(int priceMwk, int mwkPerUsd) {
        return (double) priceMwk / mwkPerUsd;
    }
}
