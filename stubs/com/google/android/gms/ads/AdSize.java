// Stand-in for Google Mobile Ads' AdSize: an ad service is not rebuilt here.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize g = new AdSize();
}
