/* Stand-in for the Google Mobile Ads SDK, which no registry serves; it serves no ads. */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
