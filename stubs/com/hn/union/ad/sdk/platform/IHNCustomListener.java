// Stand-in for the ad SDK's custom-data listener, which no registry serves.
package com.hn.union.ad.sdk.platform;

public interface IHNCustomListener {
    void onSuccess(String data);

    void onFail(String msg);
}
