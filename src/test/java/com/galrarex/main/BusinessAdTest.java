/*
 * Tests BusinessAd's ad flow against an SDK that prints "HNAd TYPE(id) event" lines. start makes
 * the singleton look new by copying a freshly built instance's fields into it, clears the shared
 * evnetMap, points the SDK at a config file and runs init. run returns only the lines printed
 * while a batch of calls and their looper callbacks ran. evnetMap holds the AD_n values that the
 * gates read as percentages (0 off, 100 on), and the tests rewrite it to switch gates. Listener
 * records the callbacks a caller gets and can act inside one of them.
 */
package com.galrarex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alvolor.hcframework.UnityGame;
import com.hn.union.ad.sdk.platform.HNAdError;
import com.hn.union.ad.sdk.platform.IHNAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BusinessAdTest {

    /**
     * Passed to the SDK through the hn.customdata.file system property in start.
     */
    private static final String CONFIG = "stubs/com/hn/union/hnu/pub/customdata.json";
    /**
     * Taken once; start overwrites this same object's instance fields rather than making a new
     * singleton.
     */
    private final BusinessAd ads = BusinessAd.getInstance();

    /** The game's start: a fresh BusinessAd (its singleton outlives a test), then init with the config file. */
    private void start(String config) throws ReflectiveOperationException {
        Activity activity = UnityGame.start();
        Constructor<BusinessAd> constructor = BusinessAd.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // A second instance made through the private constructor holds the initial field values;
        // its non-static fields are copied into the singleton, and evnetMap, a static, is cleared
        // separately.
        BusinessAd fresh = constructor.newInstance();
        for (Field field : BusinessAd.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(ads, field.get(fresh));
            }
        }
        BusinessAd.evnetMap.clear();
        if (config == null) {
            // Without the property the SDK's config request fails, which the last test relies on.
            System.clearProperty("hn.customdata.file");
        } else {
            System.setProperty("hn.customdata.file", config);
        }
        ads.init(activity);
        // Runs what init posted, such as loading the config and preloading ads, before the test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the ad SDK stand-in printed while the calls and their callbacks ran. */
    private static String run(Runnable calls) {
        // Marks the captured length so only the text printed by these calls is returned.
        int mark = UnityGame.received().length();
        calls.run();
        shadowOf(Looper.getMainLooper()).idle();
        return UnityGame.received().substring(mark);
    }

    @Test
    public void bannerShowsAndBanner2HidesIt() throws Exception {
        start(CONFIG);
        assertTrue(ads.getGameLogin());
        String banner = run(ads::showBannerAd);
        assertTrue(banner.contains("HNAd BANNER(1000005109) setVisibility true\nHNAd BANNER(1000005109) onAdShow"));
        ads.loadBanner2();
        String banner2 = run(ads::showBannerAd2);
        // Showing banner 2 also hides banner 1.
        assertTrue(banner2.contains("HNAd BANNER() onAdShow\nHNAd BANNER(1000005109) setVisibility false"));
    }

    @Test
    public void feedAdsShowAndHideForRewardVideo() throws Exception {
        start(CONFIG);
        String feeds = run(() -> {
            ads.showFeedAd("home");
            ads.showFeedAd2("shop");
            ads.showFeedIcon();
        });
        assertTrue(feeds.contains("HNAd FEED(home) onAdShow"));
        assertTrue(feeds.contains("HNAd FEED(shop) onAdShow"));
        assertTrue(feeds.contains("HNAd FEED(1000005111) onAdShow"));
        String reward = run(() -> ads.showRewardVideoAd(new Listener()));
        // Showing the reward video hides both feed ads.
        assertTrue(reward.contains("HNAd FEED(home) setVisibility false\n"));
        assertTrue(reward.contains("HNAd FEED(shop) setVisibility false\n"));
        // Hidden before its ready callback comes: the callback finds no feed ad 2 to show.
        assertFalse(run(() -> {
            ads.showFeedAd2("shop");
            ads.hideFreeAd2();
        }).contains("setVisibility true"));
    }

    @Test
    public void fullVideoShowsAndReloads() throws Exception {
        start(CONFIG);
        String shown = run(ads::showFullVideoAd);
        assertTrue(shown.contains("HNAd FULLVIDEO(1000005107) onAdDismissed\nHNAd FULLVIDEO(1000005107) loadAd"));
        Listener listener = new Listener();
        run(() -> ads.showFullVideoAd2(listener));
        // showFullVideoAd2 forwards the SDK's callbacks to the caller's listener.
        assertTrue(listener.got.toString().startsWith("onAdShow onAdDismissed "));
    }

    @Test
    public void rewardVideoRewardsTheCallersListener() throws Exception {
        start(CONFIG);
        Listener listener = new Listener();
        String notReady = run(() -> ads.showRewardVideoAd(listener));
        assertTrue(notReady.contains("HNAd REWARDVIDEO(1000005112) loadAd"));
        // A reward video that is not loaded is not shown: the call starts a load only, and the
        // second call shows it.
        assertFalse(notReady.contains("showAd"));
        String shown = run(() -> ads.showRewardVideoAd(listener));
        assertTrue(shown.contains("HNAd REWARDVIDEO(1000005112) onAdDismissed\nHNAd REWARDVIDEO(1000005112) loadAd"));
        assertEquals("onAdShow onAdReward onAdDismissed ", listener.got.toString());
    }

    @Test
    public void rewardExitVideoIsLoadedByInitAndShows() throws Exception {
        start(CONFIG);
        // init already loaded this reward video, so the very first call shows it.
        String shown = run(ads::showRewardExitVideoAd);
        assertTrue(shown.contains("HNAd REWARDVIDEO(1000005115) showAd\nHNAd REWARDVIDEO(1000005115) onAdShow\n"
                + "HNAd REWARDVIDEO(1000005115) onAdReward\nHNAd REWARDVIDEO(1000005115) onAdDismissed\n"
                + "HNAd REWARDVIDEO(1000005115) loadAd"));
    }

    @Test
    public void eachGateReadsItsOwnKeyOffAt0AndOnAt100() throws Exception {
        start(CONFIG);
        // Gates sharing a key (AD_0, AD_1, AD_9) appear twice in the values, so some passes
        // repeat; each gate must be on only when its own key is 100.
        Map<BooleanSupplier, String> gates = Map.ofEntries(Map.entry(ads::isShowFullAd, "AD_0"),
                Map.entry(ads::isShowInterAd, "AD_0"), Map.entry(ads::isShowInter2Ad, "AD_1"),
                Map.entry(ads::isShowTingingAd, "AD_1"), Map.entry(ads::isShowInter3Ad, "AD_2"),
                Map.entry(ads::isShowBackInter3Ad, "AD_4"), Map.entry(ads::isShowFeedAd, "AD_6"),
                Map.entry(ads::isShowFeedIconAd, "AD_7"), Map.entry(ads::isShowBackRewardAd, "AD_8"),
                Map.entry(ads::isShowBackFullAd, "AD_9"), Map.entry(ads::isOpenAd, "AD_9"));
        for (String on : gates.values()) {
            // replaceAll only rewrites keys already in the map, so this depends on init having
            // filled evnetMap from the config.
            BusinessAd.evnetMap.replaceAll((key, value) -> key.equals(on) ? "100" : "0");
            gates.forEach((gate, key) -> assertEquals(on + " on, gate of " + key, key.equals(on), gate.getAsBoolean()));
        }
        BusinessAd.evnetMap.replaceAll((key, value) -> "100");
        // With every key at 100 but AD_9, none of the four shows below prints anything: each also
        // waits on the AD_9 gate.
        BusinessAd.evnetMap.put("AD_9", "0");
        String blocked = run(() -> {
            ads.showBannerAd();
            ads.showInterstitialAd("1000005113");
            ads.showFullVideoAd();
            ads.showFeedAd("home");
        });
        assertFalse(blocked.contains("HNAd"));
    }

    @Test
    public void interstitialWaitsAd5SecondsButInterstitial2DoesNot() throws Exception {
        start(CONFIG);
        String shown = run(() -> ads.showInterstitialAd("1000005113"));
        assertTrue(shown.contains("HNAd INTERSTITIAL(1000005113) onAdShow\nHNAd INTERSTITIAL(1000005113) onAdDismissed"));
        // A second interstitial straight after the first is held back by the AD_5 wait;
        // showInterstitialAd2 has no such wait.
        assertFalse(run(() -> ads.showInterstitialAd("1000005113")).contains("HNAd"));
        Listener listener = new Listener();
        assertTrue(run(() -> ads.showInterstitialAd2("1000005114", listener)).contains("showAd"));
        assertEquals("onAdShow onAdDismissed ", listener.got.toString());

        // isCanPlayInsert reads the wall clock: with AD_5 = 1 the wait ends after a real second.
        BusinessAd.evnetMap.put("AD_5", "1");
        // Sleeping 1.1 s passes the 1-second wait on the real clock; idling the looper would not
        // move it.
        Thread.sleep(1100);
        assertTrue(run(() -> ads.showInterstitialAd("1000005113")).contains("onAdDismissed"));
    }

    @Test
    public void noInterstitialWhileAnInterstitialOrRewardVideoShows() throws Exception {
        start(CONFIG);
        // This listener tries another interstitial from inside onAdShow, while the first one is
        // still showing.
        Listener insert = new Listener("onAdShow", () -> ads.showInterstitialAd2("1000005114", new Listener()));
        String shown = run(() -> ads.showInterstitialAd2("1000005114", insert));
        // Splitting on the pattern gives one more piece than there are matches, so 1 means exactly
        // one showAd.
        assertEquals(1, shown.split("INTERSTITIAL\\(1000005114\\) showAd").length - 1);
        ads.loadRewardVideoAd();
        Listener reward = new Listener("onAdReward", () -> ads.showInterstitialAd2("1000005114", new Listener()));
        // An interstitial asked for inside the reward callback prints nothing while the reward
        // video shows; once it is dismissed the next one shows.
        assertFalse(run(() -> ads.showRewardVideoAd(reward)).contains("INTERSTITIAL"));
        assertTrue(run(() -> ads.showInterstitialAd2("1000005114", new Listener())).contains("showAd"));
    }

    @Test
    public void timedAdsShowAd3InterstitialsThenAFullVideo() throws Exception {
        start(CONFIG);
        // A round whose open-ad roll fails shows nothing, and the rounds go on.
        BusinessAd.evnetMap.put("AD_9", "0");
        // A 30-second round with AD_9 at 0 shows nothing, yet the timer keeps going for the rounds
        // below.
        assertFalse(run(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))).contains("showAd"));
        BusinessAd.evnetMap.put("AD_9", "100");
        StringBuilder shown = new StringBuilder();
        for (int round = 0; round < 4; round++) {
            int mark = UnityGame.received().length();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            UnityGame.received().substring(mark).lines().filter(line -> line.endsWith(" showAd"))
                    .forEach(line -> shown.append(line.replaceAll("HNAd |\\(.*", "")).append(' '));
        }
        // Four 30-second rounds: two interstitials, then a full video, then the count starts over
        // with an interstitial.
        assertEquals("INTERSTITIAL INTERSTITIAL FULLVIDEO INTERSTITIAL ", shown.toString());
    }

    @Test
    public void failedConfigKeepsAdsOffAndStartsNoTimedAds() throws Exception {
        start(null);
        assertTrue(UnityGame.received().contains("HNCUnionSDK requestCustomData onFail"));
        String after = run(() -> {
            ads.showBannerAd();
            // 300 s of idling covers ten rounds of the timer, and still nothing is shown when the
            // config failed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        });
        assertFalse(after.contains("showAd"));
    }

    /** The game's listener: records its callbacks and makes one call of the game's on one of them. */
    private static class Listener implements IHNAdListener {
        final StringBuilder got = new StringBuilder();
        private final String on;
        private final Runnable then;

        /**
         * An empty name never equals a callback name, so this listener only records.
         */
        Listener() {
            this("", () -> { });
        }

        Listener(String on, Runnable then) {
            this.on = on;
            this.then = then;
        }

        /**
         * Names are appended with a space, e.g. "onAdShow onAdDismissed ", and the action runs in
         * the SDK's callback itself, while the ad is still on screen.
         */
        private void got(String callback) {
            got.append(callback).append(' ');
            if (callback.equals(on)) {
                then.run();
            }
        }

        @Override
        public void onAdReady() {
            got("onAdReady");
        }

        @Override
        public void onAdClick() {
            got("onAdClick");
        }

        @Override
        public void onAdShow() {
            got("onAdShow");
        }

        @Override
        public void onAdReward() {
            got("onAdReward");
        }

        @Override
        public void onAdDismissed() {
            got("onAdDismissed");
        }

        @Override
        public void onAdFailed(HNAdError hnAdError) {
            got("onAdFailed");
        }
    }
}
