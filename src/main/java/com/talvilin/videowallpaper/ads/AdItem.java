/*
 * A mutable holder for one promoted app: a package name and five image addresses (icon, big image
 * and three previews), each with a plain getter and setter. Every field starts null and stays null
 * until its setter is called. Setters accept any value without checking it.
 */
package com.talvilin.videowallpaper.ads;

/**
 * One promoted app of the house-ads list: its package and the addresses of its images.
 */
public class AdItem {
    private String packageName;
    private String iconUrl;
    private String bigImageUrl;
    private String image1Url;
    private String image2Url;
    private String image3Url;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public void setBigImageUrl(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
    }

    public String getImage1Url() {
        return image1Url;
    }

    public void setImage1Url(String image1Url) {
        this.image1Url = image1Url;
    }

    public String getImage2Url() {
        return image2Url;
    }

    public void setImage2Url(String image2Url) {
        this.image2Url = image2Url;
    }

    public String getImage3Url() {
        return image3Url;
    }

    public void setImage3Url(String image3Url) {
        this.image3Url = image3Url;
    }
}
