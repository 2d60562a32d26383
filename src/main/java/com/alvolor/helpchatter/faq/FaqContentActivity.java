/*
 * Shows one FAQ article in a WebView and lets the user vote on whether it helped. onCreate reads
 * an index from the launching intent and looks up that FAQ's id and URL in the shared FaqList. It
 * then wires the header buttons, restores the stored vote for that id into the helpful bar, and
 * configures and loads the WebView. A vote is saved locally under a key built from the FAQ id and
 * also sent to the server. The inner chrome client drives the page progress bar and shows
 * fullscreen video over the whole window.
 */
package com.alvolor.helpchatter.faq;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import prefs.PreferenceStore;

import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.R;
import com.alvolor.helpchatter.ServerApiHelper;

import faqdata.Faq;
import faqdata.FaqList;

import util.Localizer;

/**
 * Activity for FAQ content WebView and helpful/not helpful button
 */
public class FaqContentActivity extends Activity {

    /**
     * Set by loadFaqFromIntent; both keep their defaults (null and 0) when the intent carries
     * index -1.
     */
    private String faqUrl;
    private int faqId;

    private WebView webView;

    /**
     * Mirrors page load progress onto the bar and, for fullscreen video, lays the video view over
     * the window's decor view while saving the UI flags and orientation that onHideCustomView
     * restores.
     */
    public class ProgressChromeClient extends WebChromeClient {

        ProgressBar progressBar;

        ProgressChromeClient(ProgressBar progressBar) {
            super();
            this.progressBar = progressBar;
        }

        private View customView;
        private CustomViewCallback customViewCallback;
        /**
         * Captured in onShowCustomView before fullscreen flags are applied, so that hiding can put
         * the window back exactly as it was.
         */
        private int originalOrientation;
        private int originalUiVisibility;

        /**
         * A poster is supplied only while a custom view is showing; returning null otherwise
         * leaves the WebView to its default.
         */
        public Bitmap getDefaultVideoPoster() {
            if (customView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(Helpchatter.getContext().getResources(), R.drawable.video_poster);
        }

        /**
         * Undoes onShowCustomView: removes the overlay, restores the saved flags and orientation,
         * then notifies the WebView through the callback. It assumes a show already happened,
         * since customViewCallback must be non-null here; clearing it afterwards leaves the client
         * ready for the next show.
         */
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(customView);
            customView = null;
            getWindow().getDecorView().setSystemUiVisibility(originalUiVisibility);
            setRequestedOrientation(originalOrientation);
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        public void onProgressChanged(WebView webView, int progress)
        {
            progressBar.setProgress(progress);
            // For example, progress 40 shows the bar filled to 40, and progress 100 hides it.
            progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
        }

        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // When a custom view is already on screen, this call tears that one down and does not
            // add the new view.
            if (customView != null) {
                onHideCustomView();
            } else {
                customView = view;
                originalUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                originalOrientation = getRequestedOrientation();
                customViewCallback = callback;
                ((FrameLayout) getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Immersive fullscreen flags hide both the status and navigation bars while the
                // video plays.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
        }
    }

    private void loadFaqFromIntent() {
        Intent intent = getIntent();
        // A missing extra falls back to 0, the first FAQ. The index must be valid for FaqList's
        // list, or get throws.
        int faqIndex = intent.getIntExtra("faqIndex", 0);
        if (faqIndex != -1) {
            Faq faq = FaqList.getInstance().faqs.get(faqIndex);
            this.faqId = faq.getId();
            this.faqUrl = faq.getUrl();
        }
    }

    private int helpfulState; //0=none,1=yes,-1=no

    /**
     * Stores the state in memory and preferences, refreshes the bar, saves, then reports to the
     * server. Only 1 counts as helpful, so -1 is sent as helpful=false.
     */
    private void recordHelpfulVote(int newHelpfulState) {
        helpfulState = newHelpfulState;
        PreferenceStore.putInt("hcFaqState" + faqId,helpfulState);
        updateHelpfulUi(helpfulState);
        PreferenceStore.save();
        final boolean helpful = helpfulState == 1;
        ServerApiHelper.getInstance().addHelpfulVote(faqId, helpful, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Guarded because webView is only assigned once setupWebView has run.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (webView != null) {
            // Brings back the page and history; this is how a recreated activity shows content,
            // since setupWebView skips loadUrl when state exists.
            webView.restoreState(savedInstanceState);
        }
    }

    private void setupWebView(Bundle savedInstanceState) {
        webView = findViewById(R.id.faq_content_web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        ProgressChromeClient progressChromeClient = new ProgressChromeClient(findViewById(R.id.progressBar_progress));
        webView.setWebChromeClient(progressChromeClient);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // Only a fresh start loads the URL; recreation relies on onRestoreInstanceState.
        if (savedInstanceState == null) {
            webView.loadUrl(faqUrl);
        }
    }

    private void onBackPressedFromView(View view) {
        onBackPressed();
    }

    private void setupBackButton() {
        FrameLayout layout = findViewById(R.id.layout_faq_tabs_back);
        layout.setOnClickListener(this::onBackPressedFromView);
        ImageButton button = findViewById(R.id.button_faq_tabs_back);
        Localizer.getInstance().setButtonPressColors(layout, button, R.color.colorWhiteBodyText,R.color.colorYellow);
    }

    private void onHelpfulNoClicked(View view) {
        recordHelpfulVote(-1);
    }

    /**
     * State 0 leaves the bar as inflated. State 1 shows the thank-you text full width and hides
     * every button and spacer. State -1 hides the no button and relabels the yes button as contact
     * us, which onHelpfulYesClicked then routes to a conversation.
     */
    private void updateHelpfulUi(int helpfulState) {
        if (helpfulState == 1) {
            //change text and remove buttons
            helpfulText.setText(R.string.hc_faq_tabs_helpful_yes_text);
            //set centered
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)helpfulText.getLayoutParams();
            // Margins are passed to setMargins in pixels.
            lp.setMargins(10,0,10,0);
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            //hide buttons
            helpfulYesButton.setVisibility(View.GONE);
            helpfulNoButton.setVisibility(View.GONE);
            helpfulSpace1.setVisibility(View.GONE);
            helpfulSpace2.setVisibility(View.GONE);
            helpfulSpace3.setVisibility(View.GONE);
        } else if (helpfulState == -1) {
            //change text and change one button
            helpfulText.setText(R.string.hc_faq_tabs_helpful_no_text);
            helpfulText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            //hide unused option
            helpfulNoButton.setVisibility(View.GONE);
            helpfulSpace1.setVisibility(View.GONE);
            helpfulSpace2.setVisibility(View.GONE);
            //change text
            helpfulYesButton.setText(R.string.hc_button_contact_us);
        }
    }

    private static void openConversationFromView(View view) {
        Helpchatter.openConversation();
    }

    private void setupConversationButton() {
        FrameLayout layout = findViewById(R.id.layout_conversation);
        layout.setOnClickListener(FaqContentActivity::openConversationFromView);
        ImageButton button = findViewById(R.id.button_conversation);
        Localizer.getInstance().setButtonPressColors(layout, button,R.color.colorWhiteBodyText,R.color.colorYellow);
    }

    private void onHelpfulYesClicked(View view) {
        // Only -1 leaves the yes button visible once a vote exists, so a non-zero state here means
        // the relabeled contact button was pressed.
        if (helpfulState == 0) {
            recordHelpfulVote(1);
        } else {
            //they clicked the "contact us" one
            Helpchatter.openConversation();
        }
    }

    private TextView helpfulText;
    private Button helpfulYesButton;
    private Button helpfulNoButton;
    private Space helpfulSpace1;
    private Space helpfulSpace2;
    private Space helpfulSpace3;

    private void findHelpfulViews() {
        helpfulText = findViewById(R.id.textView_helpful);
        helpfulYesButton = findViewById(R.id.button_helpful_yes);
        helpfulNoButton = findViewById(R.id.button_helpful_no);
        helpfulSpace1 = findViewById(R.id.helpful_space1);
        helpfulSpace2 = findViewById(R.id.helpful_space2);
        helpfulSpace3 = findViewById(R.id.helpful_space3);
        // The stored vote is per FAQ id, so reopening the same article shows the earlier choice.
        helpfulState = PreferenceStore.getInt("hcFaqState"+faqId);
        updateHelpfulUi(helpfulState);
        helpfulYesButton.setOnClickListener(this::onHelpfulYesClicked);
        helpfulNoButton.setOnClickListener(this::onHelpfulNoClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_content);
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        //parse intent
        loadFaqFromIntent();
        setupBackButton();
        setupConversationButton();
        // Both calls read faqId or faqUrl, so they must follow loadFaqFromIntent.
        findHelpfulViews();
        setupWebView(savedInstanceState);
    }

}
