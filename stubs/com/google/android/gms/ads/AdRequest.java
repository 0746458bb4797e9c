package com.google.android.gms.ads;

/** Stand-in for an ad request of the mobile-ads SDK, which is not served here. */
public class AdRequest {
    /** The error code of a request that found no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
