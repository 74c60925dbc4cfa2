// Stand-in for com.mopub.mobileads.dfp.adapters.MoPubExtras of the MoPub mediation adapter for
// Google ads (not served here): the extras an ad request hands to the MoPub adapter. It carries
// nothing; the ad stand-in keeps it with its request.
package com.mopub.mobileads.dfp.adapters;

public class MoPubExtras {

    public MoPubExtras() {
    }
}
