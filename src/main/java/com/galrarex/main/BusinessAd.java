/*
 * Manages every ad for one Android activity through the HNAd and HNCUnionSDK APIs. init logs the
 * player in, builds the banner, feed, icon, interstitial, full-video and reward ads, and fetches a
 * remote key-value config into evnetMap. Most show methods first roll isOpenAd against a
 * percentage from that config. Each ad's own listener reloads, retries or re-shows the ad after it
 * closes or fails. The interstitial, full-video and reward listeners share state: bShowInsert and
 * ShowingReward stop ads from stacking, lastShowTime drives the cooldown, and
 * showTimingInsertAdCount decides what startTimerVideo's self-rescheduling chain shows on the main
 * looper.
 */
package com.galrarex.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.hn.union.ad.sdk.api.HNAd;
import com.hn.union.ad.sdk.api.HNAdType;
import com.hn.union.ad.sdk.platform.HNAdError;
import com.hn.union.ad.sdk.platform.IHNAdListener;
import com.hn.union.ad.sdk.platform.IHNCustomListener;
import com.hn.union.hnu.pub.HNCUnionSDK;
import com.hn.union.hnu.spg.intface.IHNELoginResultListener;
import com.hn.union.hnu.spg.model.UserInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Eager singleton built at class load with a private constructor, so every caller of getInstance
 * shares one set of ads, flags and counters, and init must run once before any other method.
 */
public class BusinessAd {
    private static final BusinessAd BUSINESS_AD = new BusinessAd();
    private static final String TAG = "galrarex";
    /**
     * Passed to every HNAd constructor and SDK call; it stays null until init, so a load method
     * called earlier passes null to the HNAd constructor.
     */
    private Activity mActivity;
    private HNAd fullVideoAd;
    private HNAd bannerAd;
    private HNAd feedAd;
    private HNAd feedAd2;
    private HNAd feedIcon;
    private HNAd bannerAd2;
    private HNAd rewardVideoAd;
    private HNAd interstitialAd;
    private HNAd rewardVideoExitAd;
    /**
     * Set only by the login success callback; a failed login leaves it false, and nothing here
     * resets it.
     */
    private boolean bGameLogin = false;
    /**
     * These three listeners receive events forwarded by each ad's fixed internal listener. Each
     * show call that sets one replaces the previous value, so only the latest caller gets events.
     */
    private IHNAdListener mFullListener;
    private IHNAdListener mInsertListener;
    private IHNAdListener mRewardListener;
    private int fullShowAd = 0;
    private int rewardShowAd = 0;
    /**
     * Wanted-visibility flag shared by setBannerShow and setBannerShow2; forceBannerShow reads it.
     */
    private boolean mBannerIsShow = false;
    /**
     * Epoch milliseconds of the last interstitial, full-video or reward close. It starts at 0, so
     * the first cooldown check always passes.
     */
    private long lastShowTime = 0L;
    private boolean mFeedIsShow = true;
    /**
     * True from interstitial onAdShow until onAdDismissed; while it is set, both interstitial show
     * methods return early.
     */
    private boolean bShowInsert = false;
    /**
     * True while a reward video is on screen; while it is set, both interstitial show methods
     * return early.
     */
    private boolean ShowingReward = false;

    /**
     * Main-looper handler that startTimerVideo uses for its delayed rounds. Its callback returns
     * true for every message and takes no action for what 0, 1 or 2.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    break;
            }
            return true;
        }
    });


    private BusinessAd() {

    }

    public static BusinessAd getInstance() {
        return BUSINESS_AD;
    }

    /**
     * Order matters. mActivity must be set before the loaders run, and loadFullAd must build
     * fullVideoAd before loadFullVideoAd, which does nothing while it is null. loadEventData runs
     * last, and its callback starts the timed-ad chain later.
     */
    public void init(Activity activity) {
        mActivity = activity;
        HNCUnionSDK.onMainActivityCreate(activity);
        //快速登录

        HNCUnionSDK.login(mActivity, new IHNELoginResultListener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                bGameLogin = true;
            }

            @Override
            public void onFailure(String s) {

            }
        });
        loadFeedIcon();
        loadInsert();
        loadFreeAd();
        loadBanner();
        loadReward();
        loadFullAd();
        loadFullVideoAd();
        loadRewardExitVideoAd();
        loadEventData();
    }

    public boolean getGameLogin(){
        return bGameLogin;
    }

    /**
     * Marks the start of the interstitial cooldown. The close callbacks of the full-video, reward
     * and interstitial ads call it.
     */
    public void setShowInsert() {
        lastShowTime = new Date().getTime();
    }

    public boolean isCanPlayInsert() {
        long currentTime = new Date().getTime();
        // getTimingCoolTime gives seconds from AD_5 (0 when absent), multiplied here into ms.
        // Example: AD_5 = "30" and a close 20 s ago gives elapsed 20000, not > 30000, so false; at
        // 31 s it is true. With no config the cooldown is 0 and any positive elapsed time passes.
        long playGameCoolTime = getInstance().getTimingCoolTime() * 1000;
        long elapsedTime = currentTime - lastShowTime;
        if (elapsedTime > playGameCoolTime) {
            return true;
        }
        return false;
    }


    /**
     * Unlike the other loaders, this builds a new feed-type HNAd on every call with no null check.
     * It does not load the ad; showFeedIcon shows it.
     */
    public void  loadFeedIcon(){
        feedIcon = new HNAd(mActivity, new IHNAdListener() {
            @Override
            public void onAdReady() {

            }

            @Override
            public void onAdClick() {

            }

            @Override
            public void onAdShow() {

            }

            @Override
            public void onAdReward() {

            }

            @Override
            public void onAdDismissed() {
                Log.d(TAG, "call FeedIcon onAdDismissed");

                // After each dismissal the icon is shown again 90000 / 2 = 45000 ms (45 s) later,
                // so the cycle repeats with no isOpenAd check.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        showFeedIcon();
                    }
                }, 90000 / 2);
            }

            @Override
            public void onAdFailed(HNAdError hnAdError) {

            }
        },HNAdType.FEED);
    }


    /**
     * Builds fullVideoAd once. Its listener logs each event, forwards it to mFullListener when one
     * is set, and itself handles the reload and the cooldown stamp.
     */
    public void loadFullAd() {
        if (fullVideoAd == null) {
            fullVideoAd = new HNAd(mActivity, new IHNAdListener() {
                @Override
                public void onAdReady() {
                    Log.i(TAG, "fullVideo onAdReady");
                    if (mFullListener != null)
                    {
                        mFullListener.onAdReady();
                    }
                }

                @Override
                public void onAdFailed(HNAdError hnAdError) {
                    Log.i(TAG, "fullVideo onAdFailed: " + hnAdError.toString());
                    if (mFullListener != null)
                    {
                        mFullListener.onAdFailed(hnAdError);
                    }
                }


                @Override
                public void onAdShow() {
                    Log.i(TAG, "fullVideo onAdShow");
                    // Every full-video show, timed or not, resets the timed interstitial count, so
                    // the next timed round goes back to interstitials.
                    showTimingInsertAdCount = 0;
                    if (mFullListener != null) {
                        mFullListener.onAdShow();
                    }
                }

                @Override
                public void onAdDismissed() {
                    Log.i(TAG, "fullVideo onAdDismissed");
                    // Reloads as soon as the ad closes so the next show can find it ready. It then
                    // stamps the cooldown before the caller's listener hears the dismissal.
                    if (fullVideoAd != null) {
                        fullVideoAd.loadAd("1000005107");
                    }
                    setShowInsert();

                    if (mFullListener != null)
                    {
                        mFullListener.onAdDismissed();
                    }

                }

                @Override
                public void onAdClick() {
                    Log.i(TAG, "fullVideo onAdClick");
                    if (mFullListener != null)
                    {
                        mFullListener.onAdClick();
                    }
                }

                @Override
                public void onAdReward() {
                    Log.i(TAG, "rewardVideo onAdReward");
                    if (mFullListener != null)
                    {
                        mFullListener.onAdReward();
                    }
                }
            }, HNAdType.FULLVIDEO);
        }

    }

    /**
     * Only loads; it does nothing until loadFullAd has built the ad.
     */
    public void loadFullVideoAd() {
        if (fullVideoAd != null) {
            Log.i(TAG, "加载全屏视频广告---->");
            fullVideoAd.loadAd("1000005107");
        }
    }

    /**
     * Rolls isOpenAd again on every call. When the ad is not ready it starts a load and shows
     * nothing, so the caller has to try again later.
     */
    public void showFullVideoAd() {
        if (!getInstance().isOpenAd()) {
            Log.i(TAG, "屏蔽广告...");
            return;
        }
        if (fullVideoAd != null) {
            if (fullVideoAd.isReady()) {
                Log.i(TAG, "展示全屏视频广告...");
                fullVideoAd.showAd("1000005107");
            } else {
                Log.i(TAG, "full video ad is not ready");
                fullVideoAd.loadAd("1000005107");
            }
        }
    }

    /**
     * Stores listener as mFullListener only in the ready branch. When the ad is not ready, the
     * previous listener stays and receives onAdReady or onAdFailed from the load started here.
     */
    public void showFullVideoAd2(IHNAdListener listener) {
        if (!getInstance().isOpenAd()) {
            Log.i(TAG, "屏蔽广告...");
            return;
        }
        if (fullVideoAd != null) {
            if (fullVideoAd.isReady()) {
                Log.i(TAG, "展示全屏视频广告...");
                this.mFullListener = listener;
                fullVideoAd.showAd("1000005107");
            } else {
                Log.i(TAG, "full video ad is not ready");
                fullVideoAd.loadAd("1000005107");
            }
        }
    }

    /**
     * Builds rewardVideoAd once without loading it. Loading comes from loadRewardVideoAd, from a
     * show call that finds the ad not ready, or from the reload after each dismissal.
     */
    public void loadReward() {
        if (rewardVideoAd == null) {
            rewardVideoAd = new HNAd(mActivity, new IHNAdListener() {
                @Override
                public void onAdReady() {
                    Log.i(TAG, "rewardVideo onAdReady");
                }

                @Override
                public void onAdFailed(HNAdError hnAdError) {
                    Log.i(TAG, "rewardVideo onAdFailed: " + hnAdError.toString());
                    if (mRewardListener != null)
                    {
                        mRewardListener.onAdFailed(hnAdError);
                    }
                }



                @Override
                public void onAdShow() {
                    Log.i(TAG, "rewardVideo onAdShow");
                    if (mRewardListener != null)
                    {
                        mRewardListener.onAdShow();
                    }

                    // Set after the caller is notified; it blocks interstitials until
                    // onAdDismissed clears it.
                    ShowingReward = true;
                }

                @Override
                public void onAdDismissed() {
                    Log.i(TAG, "rewardVideo onAdDismissed");
                    // Reloads first, then notifies the caller, then stamps the cooldown and clears
                    // ShowingReward.
                    if (rewardVideoAd != null) {
                        rewardVideoAd.loadAd("1000005112");
                    }


                    if (mRewardListener != null)
                    {
                        mRewardListener.onAdDismissed();
                    }

                    setShowInsert();
                    ShowingReward = false;
                }

                @Override
                public void onAdClick() {
                    Log.i(TAG, "rewardVideo onAdClick");
                }

                @Override
                public void onAdReward() {
                    Log.i(TAG, "rewardVideo onAdReward");
                    if (mRewardListener != null)
                    {
                        mRewardListener.onAdReward();
                    }
                }
            }, HNAdType.REWARDVIDEO);
        }

    }

    public void loadRewardVideoAd() {
        if (rewardVideoAd != null) {
            Log.i(TAG, "加载激励视频广告---->");
            rewardVideoAd.loadAd("1000005112");
        }
    }


    /**
     * Hides and drops both feed ads first, so the next showFeedAd or showFeedAd2 builds new ones.
     * There is no isOpenAd gate. The reward listener does not forward onAdReady, so after a
     * not-ready call the caller hears only a failed load and has to call again.
     */
    public void showRewardVideoAd(IHNAdListener listener) {
        hideFreeAd();
        hideFreeAd2();
        if (rewardVideoAd != null) {
            if (rewardVideoAd.isReady()) {
                Log.i(TAG, "展示激励视频广告...");
                rewardVideoAd.showAd("1000005112");
            } else {
                Log.i(TAG, "reward video ad is not ready");
                rewardVideoAd.loadAd("1000005112");
            }
            // Stored in both branches, after showAd or loadAd is called; later events read the
            // field when they arrive.
            this.mRewardListener = listener;
        }
    }

    /**
     * Unlike the other loaders, this builds and loads in one call. Its listener only reloads after
     * a dismissal and reports nothing to callers.
     */
    public void loadRewardExitVideoAd() {
        if (rewardVideoExitAd == null) {
            rewardVideoExitAd = new HNAd(mActivity, new IHNAdListener() {
                @Override
                public void onAdReady() {
                }

                @Override
                public void onAdFailed(HNAdError hnAdError) {
                }

                @Override
                public void onAdShow() {
                }

                @Override
                public void onAdDismissed() {
                    rewardVideoExitAd.loadAd("1000005115");
                }

                @Override
                public void onAdClick() {
                }

                @Override
                public void onAdReward() {
                }
            }, HNAdType.REWARDVIDEO);
        }
        if (rewardVideoExitAd != null) {
            Log.i(TAG, "加载激励视频广告---->");
            rewardVideoExitAd.loadAd("1000005115");
        }
    }


    /**
     * No isOpenAd gate. If the ad is ready it is shown; otherwise a load starts.
     */
    public void showRewardExitVideoAd() {
        if (rewardVideoExitAd != null) {
            if (rewardVideoExitAd.isReady()) {
                Log.i(TAG, "展示退弹激励视频广告...");
                rewardVideoExitAd.showAd("1000005115");
            } else {
                Log.i(TAG, "reward video ad is not ready");
                rewardVideoExitAd.loadAd("1000005115");
            }
        }
    }

    /**
     * Built once and not loaded here; the id comes from each show call. Only failures, shows and
     * dismissals reach mInsertListener.
     */
    public void loadInsert() {
        if (interstitialAd == null) {
            interstitialAd = new HNAd(mActivity, new IHNAdListener() {
                @Override
                public void onAdReady() {
                    Log.i(TAG, "interstitial onAdReady");
                }

                @Override
                public void onAdFailed(HNAdError hnAdError) {
                    Log.i(TAG, "interstitial onAdFailed: " + hnAdError.toString());
                    if (mInsertListener != null)
                    {
                        mInsertListener.onAdFailed(hnAdError);
                    }
                }



                @Override
                public void onAdShow() {
                    Log.i(TAG, "interstitial onAdShow");
                    // Set before the caller is notified, so a show call made from the caller's
                    // onAdShow is already blocked.
                    bShowInsert = true;
                    if (mInsertListener != null)
                    {
                        mInsertListener.onAdShow();
                    }
                }

                @Override
                public void onAdDismissed() {
                    Log.i(TAG, "interstitial onAdDismissed");
                    bShowInsert = false;
                    if (mInsertListener != null)
                    {
                        mInsertListener.onAdDismissed();
                    }

                    // The cooldown is stamped after the caller hears the dismissal, so a show call
                    // made from the caller's onAdDismissed still sees the old timestamp.
                    setShowInsert();
                }

                @Override
                public void onAdClick() {
                    Log.i(TAG, "interstitial onAdClick");
                }

                @Override
                public void onAdReward() {
                    Log.i(TAG, "interstitial onAdReward");
                }
            }, HNAdType.INTERSTITIAL);
        }

    }


    /**
     * Banner retry loop: onAdReady makes the banner visible through setBannerShow(true), a failure
     * retries showBannerAd after 5000 ms, and a dismissal retries after 30000 ms. Each retry rolls
     * isOpenAd again, and a retry that fails the roll shows nothing, so no later callback restarts
     * the loop.
     */
    public void loadBanner() {
        if (bannerAd == null) {
            bannerAd = new HNAd(mActivity, new IHNAdListener() {
                @Override
                public void onAdReady() {
                    Log.i(TAG, "banner onAdReady");
                    // Also sets mBannerIsShow, which forceBannerShow needs.
                    setBannerShow(true);
                }

                @Override
                public void onAdFailed(HNAdError hnAdError) {
                    Log.i(TAG, "banner onAdFailed: " + hnAdError.toString());

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getInstance().showBannerAd();
                        }
                    }, 5000);
                }

                @Override
                public void onAdShow() {
                    Log.i(TAG, "banner onAdShow");
                }

                @Override
                public void onAdDismissed() {
                    Log.i(TAG, "banner onAdDismissed");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            getInstance().showBannerAd();
                        }
                    }, 30000);
                }

                @Override
                public void onAdClick() {
                    Log.i(TAG, "banner onAdClick");
                }

                @Override
                public void onAdReward() {
                    Log.i(TAG, "banner onAdReward");
                }
            }, HNAdType.BANNER);
        }

    }


    /**
     * Second banner, built only when loadBanner2 is called.
     */
    public void loadBanner2() {
        if (bannerAd2 == null) {
            bannerAd2 = new HNAd(mActivity, new IHNAdListener() {
                @Override
                public void onAdReady() {
                    Log.i(TAG, "banner onAdReady");
                }

                @Override
                public void onAdFailed(HNAdError hnAdError) {
                    Log.i(TAG, "banner onAdFailed: " + hnAdError.toString());
                }

                @Override
                public void onAdShow() {
                    Log.i(TAG, "banner2 onAdShow");
                    // Hides the first banner and clears mBannerIsShow, so the two banners are not
                    // visible together and forceBannerShow does nothing until setBannerShow(true).
                    setBannerShow(false);
                }

                @Override
                public void onAdDismissed() {
                    Log.i(TAG, "banner onAdDismissed");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            getInstance().showBannerAd2();
                        }
                    }, 30000);
                }

                @Override
                public void onAdClick() {
                    Log.i(TAG, "banner onAdClick");
                }

                @Override
                public void onAdReward() {
                    Log.i(TAG, "banner onAdReward");
                }
            }, HNAdType.BANNER);
        }
    }


    /**
     * Built on demand. onAdReady makes it visible through setFeedShow(true), and a dismissal hides
     * it and drops the reference.
     */
    public void loadFreeAd() {
        if (feedAd == null) {
            feedAd = new HNAd(mActivity, new IHNAdListener() {
                @Override
                public void onAdReady() {
                    Log.i(TAG, "feed onAdReady");
                    setFeedShow(true);
                }

                @Override
                public void onAdFailed(HNAdError hnAdError) {
                    Log.i(TAG, "feed onAdFailed: " + hnAdError.toString());
                }

                @Override
                public void onAdShow() {
                    Log.i(TAG, "feed onAdShow");
                }

                @Override
                public void onAdDismissed() {
                    Log.i(TAG, "feed onAdDismissed");
                    if (feedAd != null) {
                        feedAd.setVisibility(false);
                    }
                    // Clearing the field lets loadFreeAd's null check pass, so the next showFeedAd
                    // builds a fresh ad.
                    feedAd = null;
                }

                @Override
                public void onAdClick() {
                    Log.i(TAG, "feed onAdClick");
                }

                @Override
                public void onAdReward() {
                    Log.i(TAG, "feed onAdReward");
                }
            }, HNAdType.FEED);
        }

    }

    /**
     * Same pattern as loadFreeAd, except onAdReady sets visibility directly and leaves mFeedIsShow
     * unchanged.
     */
    public void loadFreeAd2() {
        if (feedAd2 == null) {
            feedAd2 = new HNAd(mActivity, new IHNAdListener() {
                @Override
                public void onAdReady() {
                    Log.i(TAG, "feed onAdReady");
                    if (feedAd2 != null) {
                        feedAd2.setVisibility(true);
                    }
                }

                @Override
                public void onAdFailed(HNAdError hnAdError) {
                    Log.i(TAG, "feed onAdFailed: " + hnAdError.toString());
                }

                @Override
                public void onAdShow() {
                    Log.i(TAG, "feed onAdShow");
                }

                @Override
                public void onAdDismissed() {
                    Log.i(TAG, "feed onAdDismissed");
                    if (feedAd2 != null) {
                        feedAd2.setVisibility(false);
                    }
                    feedAd2 = null;
                }

                @Override
                public void onAdClick() {
                    Log.i(TAG, "feed onAdClick");
                }

                @Override
                public void onAdReward() {
                    Log.i(TAG, "feed onAdReward");
                }
            }, HNAdType.FEED);
        }

    }

    /**
     * Gated by isOpenAd; does nothing until loadBanner2 has built bannerAd2.
     */
    public void showBannerAd2() {
        if (!getInstance().isOpenAd()) {
            Log.i(TAG, "屏蔽广告...");
            return;
        }
        Log.i(TAG, "showBannerAd2");
        if (bannerAd2 != null) {
            Log.i(TAG, "展示banner2---->");
            bannerAd2.showAd("");
        }
    }

    /**
     * Writes the same mBannerIsShow as setBannerShow. Showing needs a ready ad, and unlike
     * setBannerShow it never starts a show when the ad is not ready.
     */
    public void setBannerShow2(boolean value) {
        mBannerIsShow = value;
        if (bannerAd2 != null) {
            Log.i(TAG, "设置banner2广告Visibility：" + value);

            if (value) {
                if (bannerAd2.isReady()) {
                    bannerAd2.setVisibility(true);
                }
            } else {
                bannerAd2.setVisibility(false);
            }

        }

    }


    /**
     * Rolls isOpenAd on each call; the callbacks set up in loadBanner drive what happens next.
     */
    public void showBannerAd() {
        if (!getInstance().isOpenAd()) {
            Log.i(TAG, "showBannerAd 屏蔽广告...");
            return;
        }
        Log.i(TAG, "showBannerAd");
        if (bannerAd != null) {
            Log.i(TAG, "展示banner---->");
            bannerAd.showAd("1000005109");
        }
    }

    /**
     * Records the wanted state even when no feed ad exists; a null feedAd is skipped.
     */
    public void setFeedShow(boolean value) {
        mFeedIsShow = value;
        if (feedAd != null) {
            Log.i(TAG, "设置feed广告Visibility：" + value);
            feedAd.setVisibility(value);
        }
    }

    /**
     * Acts only when a banner is wanted, and needs loadBanner to have built bannerAd first. If the
     * ad is not ready, it calls showBannerAd again.
     */
    public void forceBannerShow() {
        if (!mBannerIsShow) return;

        if (bannerAd.isReady()) {
            bannerAd.setVisibility(true);
        } else {
            showBannerAd();
        }
    }

    /**
     * With true, a ready banner is made visible; otherwise a show starts, and its onAdReady calls
     * back here. With false, the banner is hidden.
     */
    public void setBannerShow(boolean value) {
        mBannerIsShow = value;
        if (bannerAd != null) {
            Log.i(TAG, "设置banner广告Visibility：" + value);

            if (value) {
                if (bannerAd.isReady()) {
                    bannerAd.setVisibility(true);
                } else {
                    showBannerAd();
                }
            } else {
                bannerAd.setVisibility(false);
            }

        }

    }

    /**
     * Guards run in order: the isOpenAd roll, the cooldown since the last close, an interstitial
     * already on screen, a reward on screen. mInsertListener is left as is, so events go to
     * whatever listener the last showInterstitialAd2 call stored.
     */
    public void showInterstitialAd(String id) {
        if (!getInstance().isOpenAd()) {
            Log.i(TAG, "屏蔽广告...");
            return;
        }
        if (!isCanPlayInsert()) {
            Log.i(TAG, "插屏间隔过短...");
            return;
        }
        if (bShowInsert) {
            Log.i(TAG, "插屏展示中---->");
            return;
        }
        if (ShowingReward) {
            Log.i(TAG, "激励展示中---->");
            return;
        }

        if (interstitialAd != null) {
            Log.i(TAG, "展示插屏---->");
            interstitialAd.showAd(id);
        }
    }

    /**
     * Same guards minus the cooldown. The listener is stored only after every guard passes, so on
     * an early return the caller gets no callback at all.
     */
    public void showInterstitialAd2(String id, IHNAdListener listener) {
        if (!getInstance().isOpenAd()) {
            Log.i(TAG, "屏蔽广告...");
            return;
        }

        if (bShowInsert) {
            Log.i(TAG, "插屏展示中---->");
            return;
        }
        if (ShowingReward) {
            Log.i(TAG, "激励展示中---->");
            return;
        }

        mInsertListener = listener;


        if (interstitialAd != null) {
            Log.i(TAG, "展示插屏---->");
            interstitialAd.showAd(id);
        }
    }

    /**
     * If a dismissal or hideFreeAd dropped the feed ad, loadFreeAd rebuilds it first; loadFreeAd
     * always assigns feedAd when it is null, so showAd has an object. area is passed to showAd as
     * its id.
     */
    public void showFeedAd(String area) {
        Log.i(TAG, "展示feed广告---->");
        if (!getInstance().isOpenAd()) {
            Log.i(TAG, "屏蔽广告...");
            return;
        }
        if (feedAd != null) {
            feedAd.showAd(area);
        } else {
            loadFreeAd();
            feedAd.showAd(area);
        }
    }

    /**
     * Hiding also drops the object, so a later show uses a new instance.
     */
    public void hideFreeAd() {
        Log.i(TAG, "隐藏free ad---->");
        if (feedAd != null) {
            feedAd.setVisibility(false);
        }
        feedAd = null;
    }

    public void showFeedAd2(String area) {
        Log.i(TAG, "展示feed2广告---->");
        if (!getInstance().isOpenAd()) {
            Log.i(TAG, "屏蔽广告...");
            return;
        }
        if (feedAd2 != null) {
            feedAd2.showAd(area);
        } else {
            loadFreeAd2();
            feedAd2.showAd(area);
        }
    }

    public void hideFreeAd2() {
        Log.i(TAG, "隐藏free ad2---->");
        if (feedAd2 != null) {
            feedAd2.setVisibility(false);
        }
        feedAd2 = null;
    }


    /**
     * Static map that stays for the whole process. Only loadEventData fills it. Until the config
     * arrives it is empty, so every is* check returns false, the cooldown is 0 and the
     * isOpenAd-gated shows return early. A repeated eventId overwrites the earlier value.
     */
    public static Map<String, String> evnetMap = new HashMap<>();

    /**
     * Expects JSON of the form {"customEvents":[{"eventId":...,"eventValue":...}]}. Entries are
     * added one by one, so a malformed entry stops parsing but keeps the entries before it. The
     * map is never cleared, so a second call merges into it.
     */
    public void loadEventData() {
        HNCUnionSDK.requestCustomData(mActivity, new IHNCustomListener() {
            @Override
            public void onSuccess(String data) {

                Log.i(TAG, "拉取配置成功：" + data);

                try {
                    JSONObject object = new JSONObject(data);
                    JSONArray array = object.getJSONArray("customEvents");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject temp = array.getJSONObject(i);
                        String id = temp.getString("eventId");
                        String value = temp.getString("eventValue");
                        evnetMap.put(id, value);
                    }
                    Log.i(TAG, "eventmap:" + evnetMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // These run even when parsing failed, so the timed chain starts with the defaults:
                // at most 2 interstitials and a 90 s interval. On onFail neither runs and no timed
                // ads start.
                InitShowTimingInsertAdMaxCount();
                startTimerVideo();
            }

            @Override
            public void onFail(String msg) {
                Log.i(TAG, "Fail" + msg);
            }
        });
    }

    /**
     * Returns milliseconds: AD_2 = "45" gives 45000. A missing key (requireNonNull throws), a
     * non-numeric value or an empty map falls back to def seconds, i.e. def * 1000.
     */
    public long getTimingInsertTime(long def) {
        if (evnetMap.size() > 0) {
            try {
                String temp = evnetMap.get("AD_2");
                Objects.requireNonNull(temp);
                return Integer.parseInt(temp) * 1000L;
            } catch (Exception e) {
                return def * 1000L;
            }
        }

        return def * 1000L;
    }

    /**
     * Seconds taken from AD_5; a missing or non-numeric value gives 0, which turns the cooldown
     * off.
     */
    public int getTimingCoolTime() {
        if (evnetMap.size() > 0) {
            try {
                String temp = evnetMap.get("AD_5");
                Objects.requireNonNull(temp);
                return Integer.parseInt(temp);
            } catch (Exception e) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Each is* check reads one key as a percentage and rolls randomRate again on every call, so
     * repeated calls can disagree. This one and isShowInterAd both read AD_0.
     */
    public boolean isShowFullAd() {

        if (evnetMap.size() > 0) {
            String ad0 = evnetMap.get("AD_0");
            if (ad0 == null) return false;

            try {
                return randomRate(Integer.parseInt(ad0));
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Same key and roll as isShowFullAd.
     */
    public boolean isShowInterAd() {

        if (evnetMap.size() > 0) {
            String ad0 = evnetMap.get("AD_0");
            if (ad0 == null) return false;

            try {
                return randomRate(Integer.parseInt(ad0));
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Reads AD_1, the same key isShowTingingAd uses.
     */
    public boolean isShowInter2Ad() {
        if (evnetMap.size() > 0) {
            String ad1 = evnetMap.get("AD_1");
            if (ad1 == null) return false;

            try {
                return randomRate(Integer.parseInt(ad1));
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Reads AD_2, which getTimingInsertTime also reads as seconds, so one value serves as both a
     * percentage and an interval.
     */
    public boolean isShowInter3Ad() {
        if (evnetMap.size() > 0) {
            String ad2 = evnetMap.get("AD_2");
            if (ad2 == null) return false;

            try {
                return randomRate(Integer.parseInt(ad2));
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Reads AD_1; it is the first gate in showTimingInsertAd.
     */
    public boolean isShowTingingAd() {
        if (evnetMap.size() > 0) {
            String ad1 = evnetMap.get("AD_1");
            if (ad1 == null) return false;

            try {
                return randomRate(Integer.parseInt(ad1));
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }


    /**
     * Reads AD_4; a missing or non-numeric value gives false.
     */
    public boolean isShowBackInter3Ad() {
        if (evnetMap.size() > 0) {
            String ad4 = evnetMap.get("AD_4");
            if (ad4 == null) return false;

            try {
                return randomRate(Integer.parseInt(ad4));
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Reads AD_6; a missing or non-numeric value gives false.
     */
    public boolean isShowFeedAd() {
        if (evnetMap.size() > 0) {
            String ad6 = evnetMap.get("AD_6");
            if (ad6 == null) return false;

            try {
                return randomRate(Integer.parseInt(ad6));
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Reads AD_7; a missing or non-numeric value gives false.
     */
    public boolean isShowFeedIconAd() {
        if (evnetMap.size() > 0) {
            String ad7 = evnetMap.get("AD_7");
            if (ad7 == null) return false;

            try {
                return randomRate(Integer.parseInt(ad7));
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * No isOpenAd gate; does nothing until loadFeedIcon has built the icon ad. The icon's own
     * dismissal handler calls this again.
     */
    public void showFeedIcon()
    {
        if (feedIcon != null){
            feedIcon.showAd("1000005111");
        }
    }

    /**
     * Reads AD_9, the same key isOpenAd rolls against.
     */
    public boolean isShowBackFullAd() {
        if (evnetMap.size() > 0) {
            String ad9 = evnetMap.get("AD_9");
            if (ad9 == null) return false;

            try {
                return randomRate(Integer.parseInt(ad9));
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }


    /**
     * Reads AD_8; a missing or non-numeric value gives false.
     */
    public boolean isShowBackRewardAd() {
        if (evnetMap.size() > 0) {
            String ad8 = evnetMap.get("AD_8");
            if (ad8 == null) return false;

            try {
                return randomRate(Integer.parseInt(ad8));
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Gate at the start of most show methods. It rolls AD_9 again on every call, so with AD_9 =
     * "70" each show attempt passes about 70 times in 100. An empty map or a missing or
     * non-numeric AD_9 makes every gated show return early.
     */
    public boolean isOpenAd() {
        if (evnetMap.size() > 0) {
            String ad9 = evnetMap.get("AD_9");
            if (ad9 == null) return false;

            try {
                return randomRate(Integer.parseInt(ad9));
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * nextInt(100) is uniform over 0..99 and the result is true below rate, so rate works as a
     * percentage: 30 passes for values 0..29, 30 of 100. A rate of 0 or less never passes; 100 or
     * more always does.
     */
    private boolean randomRate(Integer rate) {

        Random rand = new Random();
        int x = rand.nextInt(100);

        if (x < rate) return true;


        return false;
    }

    /**
     * Creating a Timer starts its background thread, here when the singleton is built.
     */
    private Timer timer = new Timer();

    private void StartTimerInsert() {
        // getTimingInsertTime multiplies its argument by 1000, so on the fallback path this delay
        // is 90 000 000 ms; with AD_2 = "60" it is 60000 ms.
        long delayTime = getInstance().getTimingInsertTime(90 * 1000);
        Log.d(TAG, "InterCD: " + delayTime);

        // The task runs on the Timer's background thread, not the main looper, and calls
        // showTimingInsertAd from there.
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {

                showTimingInsertAd();
            }
        };
        // Repeats with a fixed delay between runs. Timer.schedule throws IllegalArgumentException
        // when the period is 0 or less, e.g. AD_2 = "0".
        timer.schedule(tt, delayTime, delayTime);
    }


    /**
     * Second main-looper handler; every message, SHOW_INSERT_MSG included, ends in Handler's
     * default handleMessage.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_INSERT_MSG:
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private static final int SHOW_INSERT_MSG = 0x108;


    /**
     * How many timed interstitials run before a timed round switches to a full video; read from
     * AD_3, default 2.
     */
    int showTimingInsertAdMaxCount = 2;
    /**
     * Timed interstitials shown since the last full video. A timed interstitial's onAdShow
     * increments it, and any full-video onAdShow resets it.
     */
    int showTimingInsertAdCount = 0;

    /**
     * A missing or non-numeric AD_3 restores 2; a value of 0 or less makes every timed round a
     * full video.
     */
    private void InitShowTimingInsertAdMaxCount() {
        try {
            String temp = evnetMap.get("AD_3");
            Objects.requireNonNull(temp);
            showTimingInsertAdMaxCount = Integer.parseInt(temp);
        } catch (Exception e) {
            showTimingInsertAdMaxCount = 2;
        }
    }

    /**
     * Makes the same interstitial-or-full-video choice as one round of startTimerVideo, but first
     * rolls AD_1 through isShowTingingAd and never reschedules. Example with max 2: interstitial,
     * interstitial, then a full video whose show resets the count.
     */
    public void showTimingInsertAd() {
        Log.i(TAG, "触发定时插屏/全屏");

        if (!getInstance().isShowTingingAd()) return;


        // The count only grows in onAdShow, so an interstitial that is blocked or fails leaves it
        // unchanged and the next call tries an interstitial again.
        if (showTimingInsertAdMaxCount > 0) {
            if (showTimingInsertAdCount < showTimingInsertAdMaxCount) {
                getInstance().showInterstitialAd2("1000005114", new IHNAdListener() {
                    @Override
                    public void onAdReady() {
                    }

                    @Override
                    public void onAdClick() {
                    }

                    @Override
                    public void onAdShow() {
                        showTimingInsertAdCount += 1;
                    }

                    @Override
                    public void onAdReward() {
                    }

                    @Override
                    public void onAdDismissed() {
                    }

                    @Override
                    public void onAdFailed(HNAdError hnAdError) {
                    }
                });
            } else {
                getInstance().showFullVideoAd();
            }

        } else {
            getInstance().showFullVideoAd();
        }


    }

    /**
     * Runs one timed ad after AD_2 seconds, or 90 s when AD_2 is missing or not a number. Each round
     * schedules the next one, and that ad's own callbacks schedule it again from their own time, so
     * a round that shows nothing keeps the chain going. A delay of 0 or less, e.g. AD_2 = "0", turns
     * timed ads off.
     */
    private void startTimerVideo() {
        // One round pending at a time: an ad's show and its close both schedule the next round.
        mHandler.removeCallbacksAndMessages(null);
        // Passes seconds and gets milliseconds back.
        long delay = getInstance().getTimingInsertTime(90);
        //只有开启时间大于0才进行定时广告
        if (delay > 0) {
            mHandler.postDelayed(() -> {
                // Posts once more to the same handler, so the round runs after any messages
                // already queued when the delay expired.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "展示定时广告");
                        // Rescheduling first keeps the chain alive even when a guard blocks this
                        // round's ad and no callback ever arrives. The removeCallbacksAndMessages
                        // inside does not touch this runnable, which is already running.
                        startTimerVideo();
                        if (showTimingInsertAdMaxCount > 0) {//插屏次数未达上限时展示插屏，否则展示全屏
                            // Example with max 2 and a 60 s interval: the rounds at 60 s and 120 s
                            // show interstitials (count 1, then 2). The third round shows a full
                            // video, and its onAdShow sets the count back to 0.
                            if (showTimingInsertAdCount < showTimingInsertAdMaxCount) {
                                Log.d(TAG, "展示定时插屏2广告");
                                getInstance().showInterstitialAd2("1000005114", new IHNAdListener() {
                                    @Override
                                    public void onAdReady() {
                                    }

                                    @Override
                                    public void onAdClick() {

                                    }

                                    @Override
                                    public void onAdShow() {
                                        showTimingInsertAdCount += 1;
                                        // Each callback restarts the chain, so the interval counts
                                        // from the latest show, close or failure; a close at 75 s
                                        // moves the next round from 120 s to 135 s.
                                        startTimerVideo();
                                    }

                                    @Override
                                    public void onAdReward() {
                                    }

                                    @Override
                                    public void onAdDismissed() {
                                        startTimerVideo();
                                    }

                                    @Override
                                    public void onAdFailed(HNAdError hnAdError) {
                                        startTimerVideo();
                                    }
                                });
                            } else {
                                Log.d(TAG, "展示定时全屏广告");
                                // showFullVideoAd2 stores this listener only when the ad is ready.
                                // Otherwise it starts a load, these callbacks do not fire for this
                                // round, and the earlier reschedule carries the chain.
                                getInstance().showFullVideoAd2(new IHNAdListener() {
                                    @Override
                                    public void onAdReady() {
                                    }

                                    @Override
                                    public void onAdClick() {
                                    }

                                    @Override
                                    public void onAdShow() {
                                        // Resetting here lets the following rounds go back to
                                        // interstitials.
                                        showTimingInsertAdCount = 0;
                                        startTimerVideo();
                                    }

                                    @Override
                                    public void onAdReward() {
                                    }

                                    @Override
                                    public void onAdDismissed() {
                                        startTimerVideo();
                                    }

                                    @Override
                                    public void onAdFailed(HNAdError hnAdError) {
                                        startTimerVideo();
                                    }
                                });
                            }
                        } else {
                            // With a max of 0 or less, every round takes this branch and shows a
                            // full video.
                            Log.d(TAG, "展示定时全屏广告");
                            getInstance().showFullVideoAd2(new IHNAdListener() {
                                @Override
                                public void onAdReady() {
                                }

                                @Override
                                public void onAdClick() {

                                }

                                @Override
                                public void onAdShow() {
                                    showTimingInsertAdCount = 0;
                                    startTimerVideo();
                                }

                                @Override
                                public void onAdReward() {
                                }

                                @Override
                                public void onAdDismissed() {
                                    startTimerVideo();
                                }

                                @Override
                                public void onAdFailed(HNAdError hnAdError) {
                                    startTimerVideo();
                                }
                            });
                        }
                    }
                });
            }, delay);
        }
    }
}
