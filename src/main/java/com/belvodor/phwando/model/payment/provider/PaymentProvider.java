package com.belvodor.phwando.model.payment.provider;

/**
 * A payment provider as the server lists it; ussdId is the SDK action that pays with it.
 */
public class PaymentProvider {

    private int providerId;
    private String provider;
    private String imgURL;
    private String link;
    private String hexCode;
    private String ussdCode;
    private String ussdId;

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getImgURL() {
        return imgURL;
    }

    public void setImgURL(String imgURL) {
        this.imgURL = imgURL;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getHexCode() {
        return hexCode;
    }

    public void setHexCode(String hexCode) {
        this.hexCode = hexCode;
    }

    public String getUssdCode() {
        return ussdCode;
    }

    public void setUssdCode(String ussdCode) {
        this.ussdCode = ussdCode;
    }

    public String getUssdId() {
        return ussdId;
    }

    public void setUssdId(String ussdId) {
        this.ussdId = ussdId;
    }
}
