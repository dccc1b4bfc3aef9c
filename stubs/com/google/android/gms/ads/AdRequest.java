/*
 * The SDK's Builder also takes keywords and other targeting; this one only builds.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the mobile ads SDK's ad request, which is not rebuilt here: it carries nothing.
 */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
