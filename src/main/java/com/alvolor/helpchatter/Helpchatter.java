/*
 * A singleton holding what the help-desk screens read: the activity taken from
 * UnityPlayer.currentActivity at init, the server URL, company name and app-store link. Every
 * screen is started from getContext, which returns that stored activity. init must therefore run
 * before showFaq, openConversation or openFaqContent, because until then getContext returns null.
 * The FAQ list and the conversation are started with no extras, and a FAQ page with its index as
 * the int extra "faqIndex".
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvolor.helpchatter.faq.FaqContentActivity;
import com.alvolor.helpchatter.faq.FaqMainActivity;
import com.unity3d.player.UnityPlayer;

/**
 * The help desk's entry point. The game's scripts call init once with the help-desk server's URL,
 * then showFaq to open the FAQ list. The screens are started from the game's activity.
 */
public class Helpchatter {
    private static final String TAG = "Helpchatter";

    private static Helpchatter instance;

    private Activity activity;
    private String serverUrl;
    private String companyName;
    private String appStoreLink;

    public static Helpchatter getInstance() {
        if (instance == null) {
            instance = new Helpchatter();
        }
        return instance;
    }

    /**
     * Called by the game with its activity as UnityPlayer.currentActivity. A company name or an
     * app-store link that is not given is kept as empty text.
     */
    public static void init(String serverUrl, String companyName, String appStoreLink) {
        Helpchatter helpchatter = getInstance();
        // The activity is captured once per init. A later init replaces it and all three settings.
        helpchatter.activity = UnityPlayer.currentActivity;
        helpchatter.serverUrl = serverUrl;
        helpchatter.companyName = companyName == null ? "" : companyName;
        // After init, getCompanyName and getAppStoreLink never return null.
        helpchatter.appStoreLink = appStoreLink == null ? "" : appStoreLink;
    }

    /**
     * The start that the game calls: opens the FAQ list.
     */
    public static void showFaq() {
        getContext().startActivity(new Intent(getContext(), FaqMainActivity.class));
    }

    public static Context getContext() {
        return getInstance().activity;
    }

    public static void openConversation() {
        getContext().startActivity(new Intent(getContext(), HelpchatterActivity.class));
    }

    /**
     * @param position The FAQ's index in FaqList.faqs.
     */
    public static void openFaqContent(int position) {
        Intent intent = new Intent(getContext(), FaqContentActivity.class);
        intent.putExtra("faqIndex", position);
        getContext().startActivity(intent);
    }

    public void debugLog(String message) {
        Log.d(TAG, message);
    }

    public void logError(String message) {
        Log.e(TAG, message);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getCompanyName() {
        return companyName;
    }

    /**
     * The app's label.
     */
    public String getAppName() {
        // loadLabel falls back to the package name when the app sets no label.
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    public String getAppStoreLink() {
        return appStoreLink;
    }
}
