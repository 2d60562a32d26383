/*
 * Shared UI helpers for the help desk. It tints buttons while they are touched, shows and hides
 * the soft keyboard, and turns web addresses in text into link spans. It also lists those links,
 * formats timestamps as medium dates, copies text to the clipboard, and reads strings through
 * Helpchatter's context. No state is kept between calls.
 */
package util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.alvolor.helpchatter.Helpchatter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Text, keyboard and touch helpers of the help desk's screens.
 */
public class Localizer {
    private static Localizer instance;

    public static Localizer getInstance() {
        if (instance == null) {
            instance = new Localizer();
        }
        return instance;
    }

    /**
     * Tints the button with the colour, and with the pressed colour while the layout is touched.
     * The touch is not consumed, so the layout's click listener still runs.
     */
    public void setButtonPressColors(View layout, ImageButton button, int colorId, int pressedColorId) {
        // Both colours are resolved once, when the listener is set, and the listener reuses them.
        int color = layout.getResources().getColor(colorId);
        int pressedColor = layout.getResources().getColor(pressedColorId);
        button.setColorFilter(color);
        layout.setOnTouchListener((view, event) -> {
            // Only down, up and cancel change the tint. Move events keep the pressed colour for as
            // long as the finger stays down.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                button.setColorFilter(pressedColor);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                button.setColorFilter(color);
            }
            return false;
        });
    }

    public void hideKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard hides whichever view has focus.
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public void showKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // Does nothing when no view has focus, because showSoftInput needs a target view.
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Runs the action on each touch of the view, without consuming the touch.
     */
    public void setOnTouchAction(View view, Runnable action) {
        view.setOnTouchListener((touchedView, event) -> {
            // Runs on every event of a touch (down, each move, and up), so one touch can run the
            // action many times.
            action.run();
            return false;
        });
    }

    /**
     * The text with its web addresses as clickable links.
     */
    public Spannable format(String text) {
        SpannableString formatted = new SpannableString(text);
        Linkify.addLinks(formatted, Linkify.WEB_URLS);
        return formatted;
    }

    /**
     * The date of the timestamp (milliseconds), as a date title shows it.
     */
    public String format(long timestamp) {
        // Uses the device's default locale and time zone. MessageStore treats two timestamps as
        // the same day exactly when these strings match.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(timestamp));
    }

    /**
     * The links that format makes of the text, in order.
     */
    public List<String> extractLinks(String text) {
        List<String> links = new ArrayList<>();
        // Runs format on the same text again, so the list holds exactly the links the displayed
        // text gets.
        for (URLSpan span : format(text).getSpans(0, text.length(), URLSpan.class)) {
            links.add(span.getURL());
        }
        return links;
    }

    public void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) Helpchatter.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is fixed; only the given text is copied.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text));
    }

    public String getString(int resId) {
        return Helpchatter.getContext().getString(resId);
    }
}
