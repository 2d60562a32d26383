/*
 * Lists FAQs from the shared FaqList in a RecyclerView and lets the user search them. onCreate
 * binds the adapter to the shared list, wires the header, and starts a server fetch whose response
 * fills that list and refreshes the view or shows a no-internet message. Search mode swaps the
 * title, search and conversation buttons for a text field. Each edit stores lowercased text in
 * FaqList.searchText and points the adapter at either the full or the filtered list. Tapping an
 * item hides the keyboard and opens the content screen by position.
 */
package com.alvolor.helpchatter.faq;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.R;
import com.alvolor.helpchatter.ServerApiHelper;

import faqdata.FaqAdapter;
import faqdata.FaqList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.Localizer;

/**
 * Activity for FAQ list, and also for searching FAQs.
 */
public class FaqMainActivity extends Activity {
    private RecyclerView faqRecyclerView;
    /**
     * Points at the full shared list or at FaqList's filtered list, depending on the current
     * search text.
     */
    private FaqAdapter faqAdapter;

    private TextView titleText;
    private FrameLayout searchLayout;
    private FrameLayout conversationLayout;

    private EditText searchEditText;
    private FrameLayout clearSearchLayout;
    private ProgressBar loadingProgress;
    private TextView noInternetText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_main);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        
        faqRecyclerView = findViewById(R.id.recycler_faq_list);
        faqAdapter = new FaqAdapter(this);
        // The adapter starts on the shared list, which loadFaqList empties and handleFaqResponse
        // refills.
        faqAdapter.setFaqs(FaqList.getInstance().faqs);
        faqRecyclerView.setAdapter(faqAdapter);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        faqRecyclerView.setLayoutManager(manager);
        DividerItemDecoration divider = new DividerItemDecoration(faqRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        Drawable drawable =  ContextCompat.getDrawable(this,R.drawable.recycler_view_divider);
        if (drawable != null) {
            divider.setDrawable(drawable);
        }
        faqRecyclerView.addItemDecoration(divider);

        titleText = findViewById(R.id.text_title);
        searchLayout = findViewById(R.id.layout_search_faq);
        conversationLayout = findViewById(R.id.layout_conversation);

        searchEditText = findViewById(R.id.edittext_search);
        clearSearchLayout = findViewById(R.id.layout_clear_search);
        loadingProgress = findViewById(R.id.progressBar_loading);
        // The spinner stays up until refreshFaqList or showNoInternet hides it.
        loadingProgress.setVisibility(View.VISIBLE);
        noInternetText = findViewById(R.id.textView_no_internet);

        setupBackButtons();
        setupSearchButton();
        setupConversationLayout();
        setupClearSearch();
        bindListeners();

        setupSearchWatcher();

        loadFaqList();
    }

    private void loadFaqList() {
        // The shared list is emptied before the request so the parsed entries are not appended to
        // those from an earlier load.
        FaqList.getInstance().faqs.clear();
        ServerApiHelper.getInstance().getFaqInfo(this::handleFaqResponse);
    }

    private void openFaqContent(int position) {
        Localizer.getInstance().hideKeyboard(this);
        Helpchatter.openFaqContent(position);
    }

    private void onBackButtonClicked(View view) {
        // The search field's visibility is what marks search mode.
        if (searchEditText.getVisibility() == View.VISIBLE) {
            //they were searching - just exit search mode
            setSearchMode(false);
        } else {
            onBackPressed();
        }
    }

    private void onLayoutBackClicked(View view) {
        if (searchEditText.getVisibility() == View.VISIBLE) {
            //they were searching - just exit search mode
            setSearchMode(false);
        } else {
            onBackPressed();
        }
    }

    /**
     * The header items and the search field are always shown in opposite states.
     */
    private void setSearchMode(boolean searchMode) {
        //show/hide the search field and the other header elements
        int newVisibility = searchMode?View.GONE:View.VISIBLE;
        titleText.setVisibility(newVisibility);
        searchLayout.setVisibility(newVisibility);
        conversationLayout.setVisibility(newVisibility);
        newVisibility = searchMode?View.VISIBLE:View.GONE;
        searchEditText.setVisibility(newVisibility);
        //get and release search
        if (searchMode) {
            //raise keyboard
            searchEditText.requestFocus();
            Localizer.getInstance().showKeyboard(this);
        } else {
            //reset search
            searchEditText.setText("");
            FaqList.getInstance().searchText = "";
            searchEditText.clearFocus();
            Localizer.getInstance().hideKeyboard(this);
            //update list
            runOnUiThread(faqAdapter::notifyDataSetChanged);
        }
    }

    private void openSearch(View view) {
        setSearchMode(true);
    }

    // Handles the FAQ info response from the server
    private void handleFaqResponse(boolean isSuccess, String data) {
        Helpchatter.getInstance().debugLog("getFaqInfo: isSuccess=" + isSuccess + ",data=" + data);

        // A success with null data is handled like a failure.
        if (isSuccess && data != null) {
            try {
                JSONArray array = new JSONArray(data);

                for (int i = 0; i < array.length(); i++) {
                    JSONObject dataObject = array.getJSONObject(i);
                    FaqList.getInstance().addFaq(dataObject);
                }
            } catch (JSONException e) {
                Helpchatter.getInstance().logError("FaqMainActivity.getFaqInfo: error=" + e);
            }
            // UI work is posted through runOnUiThread so it runs on the main thread whichever
            // thread delivers the callback.
            runOnUiThread(this::refreshFaqList);
        } else {
            // With no connection the no-internet text is shown; any other failure just refreshes
            // and ends the spinner.
            if (!ServerApiHelper.getInstance().isConnected()) {
                runOnUiThread(this::showNoInternet);
            } else {
                runOnUiThread(this::refreshFaqList);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because the views are only assigned partway through onCreate.
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
            noInternetText.setVisibility(View.GONE);
        }
    }

    private void showNoInternet() {
        loadingProgress.setVisibility(View.GONE);
        noInternetText.setVisibility(View.VISIBLE);
    }

    private void refreshFaqList() {
        faqAdapter.notifyDataSetChanged();
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
            noInternetText.setVisibility(View.GONE);
        }
    }

    /**
     * Tints the search icon gray on press and clears it on release, only on API 21 and up.
     * Returning false lets the layout's own handling go on, so its click listener still opens
     * search.
     */
    private boolean onSearchTouch(ImageButton button, View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            //return state - remove color filter
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                button.clearColorFilter();
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //pressed state - change color filter
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                button.setColorFilter(getResources().getColor(R.color.colorGrayContentText));
            }
        }
        //let the default handler process the touch
        return false;
    }

    /**
     * Empty search text selects the full list; anything else uses FaqList's filtered list. The
     * clear button shows for any non-empty text, for example one typed letter.
     */
    private void applyFilter() {
        String searchText = FaqList.getInstance().searchText;
        if (searchText.isEmpty()) {
            faqAdapter.setFaqs(FaqList.getInstance().faqs);
        } else {
            faqAdapter.setFaqs(FaqList.getInstance().getFilteredFaqs());
        }
        //update list
        runOnUiThread(faqAdapter::notifyDataSetChanged);
        //show clear layout if any text entered
        clearSearchLayout.setVisibility(searchText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void setupSearchWatcher() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Text is stored lowercased; for example, typing "Reset" stores "reset".
                    FaqList.getInstance().searchText = s.toString().toLowerCase();
                    applyFilter();
                } catch (Exception e) {
                    Helpchatter.getInstance().logError("FaqMainActivity.afterTextChanged: error=" + e);
                }
            }
        });
    }

    /**
     * Either clear trigger empties the field, which fires the watcher and restores the full list.
     */
    private void clearSearchText(View view) {
        searchEditText.setText("");
    }

    private void clearSearchTextFromButton(View view) {
        searchEditText.setText("");
    }

    private void setupClearSearch() {
        findViewById(R.id.button_clear_search).setOnClickListener(this::clearSearchTextFromButton);
        clearSearchLayout.setOnClickListener(this::clearSearchText);
    }

    private void setupSearchButton() {
        FrameLayout layout = findViewById(R.id.layout_search_faq);
        layout.setOnClickListener(this::openSearch);
        ImageButton button = findViewById(R.id.button_search_faq);
        // The lambda captures the icon so the touch handler can tint it, since the event arrives
        // on the layout.
        layout.setOnTouchListener((view, motionEvent) -> onSearchTouch(button, view, motionEvent));
    }

    private static void openConversationFromLayout(View view) {
        Helpchatter.openConversation();
    }

    private void setupConversationLayout() {
        conversationLayout.setOnClickListener(FaqMainActivity::openConversationFromLayout);
        ImageButton button = findViewById(R.id.button_conversation);
        Localizer.getInstance().setButtonPressColors(conversationLayout, button, R.color.colorWhiteBodyText,R.color.colorYellow);
    }

    private void setupBackButtons() {
        ImageButton button = findViewById(R.id.button_faq_back);
        button.setOnClickListener(this::onBackButtonClicked);
        FrameLayout layout = findViewById(R.id.layout_faq_back);
        layout.setOnClickListener(this::onLayoutBackClicked);
        Localizer.getInstance().setButtonPressColors(layout, button, R.color.colorWhiteBodyText,R.color.colorYellow);
    }

    private void hideKeyboard() {
        Localizer.getInstance().hideKeyboard(this);
    }

    private void bindListeners() {
        faqAdapter.setOnItemClickListener(this::openFaqContent);
        // Touching the list hides the keyboard.
        Localizer.getInstance().setOnTouchAction(faqRecyclerView, this::hideKeyboard);
    }

    @Override
    public void onPause() {
        super.onPause();
        Localizer.getInstance().hideKeyboard(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If search mode survived the pause, focus and the keyboard that onPause hid are brought
        // back.
        if (searchEditText != null && searchEditText.getVisibility() == View.VISIBLE) {
            //return from search, keep search going
            searchEditText.requestFocus();
            Localizer.getInstance().showKeyboard(this);
        }
    }
}
