// Stand-in for the ad SDK's error, which no registry serves. The stand-in ads never fail.
package com.hn.union.ad.sdk.platform;

public class HNAdError {
}
