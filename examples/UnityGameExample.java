import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alvolor.hcframework.UnityGame;
import com.alvolor.hcframework.alertview.AlertViewPlugin;
import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.crashlogger.KaCrashLogger;
import com.alvolor.hcframework.googleInAppReviews.GoogleInAppReviews;
import com.alvolor.hcframework.iap.IapProduct;
import com.alvolor.hcframework.localnotificationplugin.LocalNotificationPlugin;
import com.alvolor.hcframework.notification.NotificationManager;
import com.alvolor.hcframework.utils.Utilities;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PendingPurchasesParams;
import com.galrarex.main.BusinessAd;
import com.hn.union.ad.sdk.platform.HNAdError;
import com.hn.union.ad.sdk.platform.IHNAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Does Unity's part: makes an activity the game's activity, calls the plug-ins as the game's
 * scripts do, and prints what Unity receives. Run it with: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void hcframework() throws Exception {
        Activity activity = UnityGame.start();
        ShadowLog.stream = System.out;
        android.app.NotificationManager notifications = activity.getSystemService(android.app.NotificationManager.class);

        System.out.println("== UserDefaults");
        UserDefaults.putInt("level", 3);
        UserDefaults.synchronize();
        System.out.println("level = " + UserDefaults.getInt("level"));

        System.out.println("== KaCrashLogger");
        KaCrashLogger.init();
        KaCrashLogger.addTestCrashLog("test crash from the example");
        KaCrashLogger.sendQueuedLogs();
        KaCrashLogger.onSendCrashLogFinished();
        KaCrashLogger.sendQueuedLogs();

        System.out.println("== LocalNotificationPlugin");
        LocalNotificationPlugin.add(60, "Daily reward", "Your reward is waiting", "daily");
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification local = shadowOf(notifications).getAllNotifications().get(0);
        Intent tap = shadowOf(local.contentIntent).getSavedIntent();
        System.out.println("posted: " + local.extras.getString(Notification.EXTRA_TITLE)
                + " / " + local.extras.getString(Notification.EXTRA_TEXT));
        NotificationManager.handleTapNotification(tap);
        System.out.println("tap opens " + tap.getComponent().getClassName() + ": local=" + Utilities.isTapLocalNotification()
                + " tag=" + Utilities.getTapNotificationTag());

        System.out.println("== Push notification");
        Bundle push = new Bundle();
        push.putInt("id", 7);
        push.putString("title", "Sale");
        push.putString("message", "Gems at half price");
        push.putString("type", "shop");
        push.putString("value", "gems");
        NotificationManager.show(activity, push, "sale", 7);
        shadowOf(notifications).getNotification(7).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("tapped; Unity gets it on EnableSystem:");
        NotificationManager.EnableSystem();

        System.out.println("== GoogleInAppReviews");
        GoogleInAppReviews.getInstance().init(activity);
        GoogleInAppReviews.showReviews();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== IapProduct");
        BillingClient billingClient = BillingClient.newBuilder(activity)
                .setListener((result, purchases) -> { })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        IapProduct product = new IapProduct(billingClient, "gems_100", true);
        product.queryDetailsAsync(true);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("price ready: " + product.isPriceReady);

        System.out.println("== AlertViewPlugin");
        AlertViewPlugin.show(android.R.string.dialog_alert_title, android.R.string.untitled,
                android.R.string.ok, android.R.string.cancel,
                () -> System.out.println("accept callback ran"),
                () -> System.out.println("cancel callback ran"));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void businessAd() {
        Activity activity = UnityGame.start();
        ShadowLog.stream = System.out;
        System.setProperty("hn.customdata.file", "stubs/com/hn/union/hnu/pub/customdata.json");
        BusinessAd ads = BusinessAd.getInstance();

        System.out.println("== BusinessAd.init");
        ads.init(activity);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("logged in: " + ads.getGameLogin());

        System.out.println("== Banner");
        ads.showBannerAd();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== Interstitial");
        ads.showInterstitialAd("1000005113");
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== Full video");
        ads.showFullVideoAd();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== Reward video");
        ads.loadRewardVideoAd();
        shadowOf(Looper.getMainLooper()).idle();
        ads.showRewardVideoAd(new IHNAdListener() {
            @Override
            public void onAdReady() {
                System.out.println("game's listener: onAdReady");
            }

            @Override
            public void onAdClick() {
                System.out.println("game's listener: onAdClick");
            }

            @Override
            public void onAdShow() {
                System.out.println("game's listener: onAdShow");
            }

            @Override
            public void onAdReward() {
                System.out.println("game's listener: onAdReward, the player gets the reward");
            }

            @Override
            public void onAdDismissed() {
                System.out.println("game's listener: onAdDismissed");
            }

            @Override
            public void onAdFailed(HNAdError hnAdError) {
                System.out.println("game's listener: onAdFailed " + hnAdError);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== Exit reward video");
        ads.showRewardExitVideoAd();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== The game runs past AD_2 = " + BusinessAd.evnetMap.get("AD_2") + " s: one timed ad");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }
}
