// Stand-in for the ad SDK's ad kinds, which no registry serves.
package com.hn.union.ad.sdk.api;

public enum HNAdType {
    BANNER, FEED, INTERSTITIAL, FULLVIDEO, REWARDVIDEO
}
