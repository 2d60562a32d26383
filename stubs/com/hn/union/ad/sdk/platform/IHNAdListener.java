// Stand-in for the ad SDK's ad listener, which no registry serves.
package com.hn.union.ad.sdk.platform;

public interface IHNAdListener {
    void onAdReady();

    void onAdClick();

    void onAdShow();

    void onAdReward();

    void onAdDismissed();

    void onAdFailed(HNAdError hnAdError);
}
