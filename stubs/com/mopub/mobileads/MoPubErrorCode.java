// Stand-in for the MoPub SDK's com.mopub.mobileads.MoPubErrorCode (the SDK is not served here):
// the reason an interstitial failed to load.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    UNSPECIFIED
}
