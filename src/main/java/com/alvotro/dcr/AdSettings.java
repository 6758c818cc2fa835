/*
 * Holds one fixed set of ad flags: the ad variant name and whether banner and native ads are
 * turned on.
 */
package com.alvotro.dcr;

public class AdSettings {
    /**
     * Expected adVariant values; the constructor takes any string and does not check it against
     * these.
     */
    public static final String AD_VARIANT_MARKET = "ad_variant_market";
    public static final String AD_VARIANT_APK = "ad_variant_apk";
    private final boolean bannerOn;
    private final boolean nativeOn;

    public String getAdVariant() {
        return adVariant;
    }

    private final String adVariant;

    public boolean isBannerOn() {
        return bannerOn;
    }

    public boolean isNativeOn() {
        return nativeOn;
    }

    public AdSettings(String adVariant, boolean bannerOn, boolean nativeOn) {
        this.bannerOn = bannerOn;
        this.nativeOn = nativeOn;
        this.adVariant = adVariant;
    }
}
