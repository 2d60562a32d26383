/*
 * Runs the plug-ins under Robolectric in three tests. Each test starts the game's activity with
 * UnityGame.start, calls the plug-ins' static entry points in the order a game would, and prints
 * the results. Work that a plug-in posts to the main looper only runs when the test idles that
 * looper, so every call that posts is followed by an idle before anything is read. Robolectric
 * records started activities instead of launching them, so open turns the next recorded intent
 * into a live screen. shown renders a view tree as text, so the output shows what the user would
 * see.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvolor.hcframework.ShadowReviewManagerFactory;
import com.alvolor.hcframework.UnityGame;
import com.alvolor.hcframework.alertview.AlertViewPlugin;
import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.crashlogger.KaCrashLogger;
import com.alvolor.hcframework.googleInAppReviews.GoogleInAppReviews;
import com.alvolor.hcframework.iap.IapProduct;
import com.alvolor.hcframework.localnotificationplugin.LocalNotificationPlugin;
import com.alvolor.hcframework.notification.NotificationManager;
import com.alvolor.hcframework.utils.Utilities;
import com.alvolor.helpchatter.HelpDesk;
import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.HelpchatterActivity;
import com.alvolor.helpchatter.PhotoViewActivity;
import com.alvolor.helpchatter.R;
import com.alvolor.helpchatter.VideoViewActivity;
import com.alvolor.helpchatter.faq.FaqContentActivity;
import com.alvolor.helpchatter.faq.FaqMainActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StandInBillingClient;
import com.galrarex.main.BusinessAd;
import com.hn.union.ad.sdk.platform.HNAdError;
import com.hn.union.ad.sdk.platform.IHNAdListener;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.net.URL;
import java.util.Scanner;

/**
 * Does Unity's part: makes an activity the game's activity, calls the plug-ins as the game's
 * scripts do, and prints what Unity receives. Run it with: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    /**
     * The Config swaps in ShadowReviewManagerFactory and instruments the Play review package, so
     * Robolectric can apply that shadow to the review classes.
     */
    @Test
    @Config(shadows = ShadowReviewManagerFactory.class, instrumentedPackages = "com.google.android.play.core.review")
    public void hcframework() throws Exception {
        Activity activity = UnityGame.start();
        // Sends android.util.Log output to standard output next to the printlns. It is set after
        // UnityGame.start, so only logs from later calls appear.
        ShadowLog.stream = System.out;
        // The platform's NotificationManager, written out in full because the import of that
        // simple name refers to the plug-in's class.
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
        // The second send follows onSendCrashLogFinished, so the log shows how the logger behaves
        // once a send has been reported finished.
        KaCrashLogger.sendQueuedLogs();

        System.out.println("== LocalNotificationPlugin");
        LocalNotificationPlugin.add(60, "Daily reward", "Your reward is waiting", "daily");
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        // Robolectric never fires alarms by itself. Sending the PendingIntent of the alarm that
        // the plug-in scheduled does what the alarm would do when its time came.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // get(0) throws IndexOutOfBoundsException if the alarm posted nothing, so a failed
        // schedule stops the test here.
        Notification local = shadowOf(notifications).getAllNotifications().get(0);
        // The saved intent is what a tap on the notification would start.
        Intent tap = shadowOf(local.contentIntent).getSavedIntent();
        System.out.println("posted: " + local.extras.getString(Notification.EXTRA_TITLE)
                + " / " + local.extras.getString(Notification.EXTRA_TEXT));
        // Handing the tap intent over imitates a launch from that tap. The flags printed next are
        // the Utilities values that the game's scripts read at launch.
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
        // getNotification(7) finds the notification by the id passed as the last argument of show.
        // Sending its content intent delivers the tap to NotificationClickHandler, which queues
        // it, and the idle lets that delivery run.
        shadowOf(notifications).getNotification(7).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("tapped; Unity gets it on EnableSystem:");
        NotificationManager.EnableSystem();

        System.out.println("== GoogleInAppReviews");
        GoogleInAppReviews.getInstance().init(activity);
        GoogleInAppReviews.showReviews();
        // Lets the review flow's posted callbacks run, so their logs print before the next
        // section.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== IapProduct, against the billing stand-in's sample catalogue");
        // Set before the client is built. The relative path resolves against the directory the run
        // starts in.
        System.setProperty("billing.products.file", "stubs/com/android/billingclient/api/products.json");
        BillingClient billingClient = new StandInBillingClient();
        // gems_100 is priced twice, once here with product details and once through the SKU query
        // below, so the two paths can be compared for the same product. vip_monthly passes isInApp
        // false.
        price(billingClient, "gems_100", true, true);
        IapProduct vip = price(billingClient, "vip_monthly", false, true);
        System.out.println("vip_monthly offer token: " + vip.getOfferToken());
        price(billingClient, "gems_100", true, false);
        price(billingClient, "gems_999", true, true);

        System.out.println("== AlertViewPlugin");
        AlertViewPlugin.show(android.R.string.dialog_alert_title, android.R.string.untitled,
                android.R.string.ok, android.R.string.cancel,
                () -> System.out.println("accept callback ran"),
                () -> System.out.println("cancel callback ran"));
        // The latest dialog is the one show just opened. Clicking its positive button stands in
        // for the player's accept, and the idle runs whatever the click posted.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void businessAd() {
        Activity activity = UnityGame.start();
        ShadowLog.stream = System.out;
        // The custom-data file is named before BusinessAd is created or initialised.
        System.setProperty("hn.customdata.file", "stubs/com/hn/union/hnu/pub/customdata.json");
        BusinessAd ads = BusinessAd.getInstance();

        System.out.println("== BusinessAd.init");
        ads.init(activity);
        // Login is reported through the main looper, so getGameLogin is read only after the idle.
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
        // The reward video is loaded and idled before show, so show finds a loaded ad.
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
        // idleFor moves the main looper's clock 31 seconds ahead and runs every task due by then,
        // so a task that BusinessAd scheduled within that time fires here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    /**
     * The 3000dp-tall screen lets the RecyclerViews lay out every row. A RecyclerView only
     * attaches children for rows that fit, and the child counts and indices below depend on all
     * rows being attached.
     */
    @Test
    @Config(qualifiers = "h3000dp")
    public void helpchatter() throws Exception {
        Activity activity = UnityGame.start();
        // The URL returned here is the one init is given next.
        String serverUrl = HelpDesk.start();

        System.out.println("== Helpchatter, against the help-desk server replacement at " + serverUrl);
        // init takes UnityPlayer.currentActivity as the screens' starting point, so it must follow
        // UnityGame.start.
        Helpchatter.init(serverUrl, "Alvolor Games", "market://details?id=com.alvolor.game");
        Helpchatter.showFaq();
        FaqMainActivity faqMain = open(activity, FaqMainActivity.class);
        RecyclerView faqList = faqMain.findViewById(R.id.recycler_faq_list);
        // The list fills only after the server answers on another thread, so the test waits on the
        // condition instead of idling once.
        HelpDesk.await(() -> faqList.getChildCount() > 0);
        printRows("FAQ list", faqList);

        faqMain.findViewById(R.id.layout_search_faq).performClick();
        ((EditText) faqMain.findViewById(R.id.edittext_search)).setText("PROGRESS");
        // The idle runs the filtering that setText triggers before the rows are printed.
        shadowOf(Looper.getMainLooper()).idle();
        printRows("search \"PROGRESS\"", faqList);
        // Clicking the first remaining row opens that FAQ. open prints its faqIndex.
        faqList.getChildAt(0).performClick();

        FaqContentActivity faqContent = open(activity, FaqContentActivity.class);
        String pageUrl = shadowOf((WebView) faqContent.findViewById(R.id.faq_content_web_view)).getLastLoadedUrl();
        try (Scanner page = new Scanner(new URL(pageUrl).openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // page as one token.
            System.out.println("web view loads " + pageUrl + ", which serves: " + page.useDelimiter("\\A").next());
        }
        // The parent holds the helpful question and its buttons, so shown prints the texts and
        // button colours together.
        View helpful = (View) faqContent.findViewById(R.id.textView_helpful).getParent();
        System.out.println("FAQ page shows: " + shown(helpful));
        faqContent.findViewById(R.id.button_helpful_no).performClick();
        System.out.println("after \"No\": " + shown(helpful));
        faqContent.findViewById(R.id.button_helpful_yes).performClick();

        HelpchatterActivity conversation = open(activity, HelpchatterActivity.class);
        RecyclerView messages = conversation.findViewById(R.id.recycler_message_list);
        // Eleven rows, and five pieces when split on "<", which means four "<" marks. shown writes
        // one mark per photo or video poster, so the wait lasts until the pictures loaded in the
        // background are in place.
        HelpDesk.await(() -> messages.getChildCount() == 11 && shown(messages).split("<").length == 5);
        printRows("Conversation", messages);

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the builder as a long press on the third row would.
        // performItemAction then runs its second item, and the clipboard is printed afterwards.
        messages.getChildAt(2).createContextMenu(menu);
        System.out.println("long press on the agent's message: " + menu.getItem(0).getTitle() + ", " + menu.getItem(1).getTitle());
        menu.performItemAction(menu.getItem(1), 0);
        System.out.println("clipboard: " + activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        // Rows 4 and 6 hold the photo and the video in the order the server sends the
        // conversation, counting date-title rows.
        messages.getChildAt(4).findViewById(R.id.image_message_photo).performClick();
        ImageView photo = open(activity, PhotoViewActivity.class).findViewById(R.id.image_photo);
        HelpDesk.await(() -> photo.getDrawable() != null);
        System.out.println("photo viewer shows " + shown(photo));
        messages.getChildAt(6).findViewById(R.id.image_message_video).performClick();
        VideoView video = open(activity, VideoViewActivity.class).findViewById(R.id.video_view);
        System.out.println("video viewer plays " + shadowOf(video).getVideoURIString() + ", playing=" + video.isPlaying());

        messages.getChildAt(10).findViewById(R.id.button_star5).performClick();
        // The rating reaches Unity as a message, so the wait is on UnityGame.received rather than
        // on the view.
        HelpDesk.await(() -> UnityGame.received().contains("survey rating"));
        System.out.println("survey after tapping star 5: " + shown(messages.getChildAt(10)));
        messages.getChildAt(9).findViewById(R.id.button_review).performClick();
        HelpDesk.await(() -> UnityGame.received().contains("recorded event"));
        // The data of the next started activity is the address that the ask-rating card's button
        // opened.
        System.out.println("the ask-rating card opens " + shadowOf(activity).getNextStartedActivity().getData()
                + "; the card: " + shown(messages.getChildAt(9)));

        System.out.println("the conversation is closed and opened again");
        conversation.finish();
        // The messages come from MessageStore's single instance, which outlives the finished
        // screen, so the reopened list shows whether the card's and survey's states were kept.
        Helpchatter.openConversation();
        RecyclerView reopened = open(activity, HelpchatterActivity.class).findViewById(R.id.recycler_message_list);
        HelpDesk.await(() -> reopened.getChildCount() == 11);
        System.out.println("ask-rating card: " + shown(reopened.getChildAt(9)));
        System.out.println("survey: " + shown(reopened.getChildAt(10)));
    }

    /**
     * Builds a product, runs the chosen query, then idles so the answer is applied. It prints the
     * price fields only when isPriceReady is true, so a product without a price prints just false.
     */
    private static IapProduct price(BillingClient billingClient, String productId, boolean isInApp, boolean queryProductDetails) {
        IapProduct product = new IapProduct(billingClient, productId, isInApp);
        product.queryDetailsAsync(queryProductDetails);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(productId + (queryProductDetails ? "" : " (SKU query)") + " price ready: " + product.isPriceReady
                + (product.isPriceReady ? ", " + product.localizedPriceText + " = " + product.localizedPrice
                + " micros " + product.priceCurrencyCode : ""));
        return product;
    }

    /**
     * getNextStartedActivity removes and returns the oldest recorded intent, or null if none was
     * started, which fails on hasExtra. setup runs the new activity through create, start and
     * resume. faqIndex is printed only when present, because getIntExtra's default of 0 would look
     * like the first FAQ.
     */
    private static <T extends Activity> T open(Activity game, Class<T> screen) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        System.out.println("-> " + screen.getSimpleName() + (intent.hasExtra("faqIndex") ? " faqIndex=" + intent.getIntExtra("faqIndex", 0) : ""));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void printRows(String title, RecyclerView list) {
        System.out.println(title + ":");
        // Only attached children are printed, which is why the tall screen qualifier matters.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + shown(list.getChildAt(i)));
        }
    }

    /** The texts, pictures, stars (* filled, - empty) and button colours that the view shows. */
    private static String shown(View view) {
        StringBuilder shown = new StringBuilder();
        // Hidden or gone views print nothing, and neither do their children, because the recursion
        // below never runs for them.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        } else if (view instanceof TextView) {
            shown.append("[").append(((TextView) view).getText()).append("]");
            Drawable background = view.getBackground();
            // Button is a TextView, so buttons arrive in this branch. Any background other than
            // the gray resource prints as blue.
            if (view instanceof Button && shadowOf(background).getCreatedFromResId() == R.drawable.rounded_rectangle_gray_button) {
                shown.append("(gray)");
            } else if (view instanceof Button) {
                shown.append("(blue)");
            }
            shown.append(" ");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable picture = ((ImageView) view).getDrawable();
            int resource = shadowOf(picture).getCreatedFromResId();
            if (resource == R.drawable.star_rate_filled || resource == R.drawable.star_rate_empty) {
                // Stars print without a trailing space, so five stars with three filled read as
                // ***--.
                shown.append(resource == R.drawable.star_rate_filled ? "*" : "-");
            } else if (resource == R.drawable.video_poster) {
                shown.append("<video poster> ");
            } else if (picture instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) picture).getBitmap();
                // Any other bitmap prints its size, for example <photo 640x480>. Drawables of
                // other types print nothing.
                shown.append("<photo ").append(bitmap.getWidth()).append("x").append(bitmap.getHeight()).append("> ");
            }
        } else if (view instanceof ViewGroup) {
            // Plain groups print the concatenation of their children in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown.append(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return shown.toString();
    }
}
