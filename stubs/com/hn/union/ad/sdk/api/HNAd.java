// Stand-in for the ad SDK's ad, which no registry serves: no network and no view. An ad loads at
// once; a banner or feed ad stays shown until setVisibility(false); an interstitial, full video or
// reward video shows, a reward video rewards, and each closes and is then no longer ready. Each call
// prints one line; each callback is posted to the main looper and prints one line when it runs.
package com.hn.union.ad.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.hn.union.ad.sdk.platform.IHNAdListener;

public class HNAd {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final IHNAdListener listener;
    private final HNAdType type;
    private String id = "";
    private boolean ready;

    public HNAd(Activity activity, IHNAdListener listener, HNAdType type) {
        this.listener = listener;
        this.type = type;
    }

    public void loadAd(String id) {
        this.id = id;
        print("loadAd");
        ready = true;
        post("onAdReady", listener::onAdReady);
    }

    public void showAd(String id) {
        this.id = id;
        print("showAd");
        if (!ready) {
            ready = true;
            post("onAdReady", listener::onAdReady);
        }
        post("onAdShow", listener::onAdShow);
        if (type == HNAdType.REWARDVIDEO) {
            post("onAdReward", listener::onAdReward);
        }
        if (type != HNAdType.BANNER && type != HNAdType.FEED) {
            ready = false;
            post("onAdDismissed", listener::onAdDismissed);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void setVisibility(boolean visible) {
        print("setVisibility " + visible);
    }

    private void post(String callback, Runnable call) {
        main.post(() -> {
            print(callback);
            call.run();
        });
    }

    private void print(String what) {
        System.out.println("HNAd " + type + "(" + id + ") " + what);
    }
}
