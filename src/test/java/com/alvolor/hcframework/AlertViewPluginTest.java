/*
 * Robolectric tests of AlertViewPlugin's two entry points. show takes string resource ids and
 * Runnable callbacks; showAlertView takes plain strings and a listener. Each test shows a dialog
 * and reads the latest one through ShadowAlertDialog. It then clicks one button and idles the main
 * looper so the callback runs, and finally checks which answer was recorded.
 */
package com.alvolor.hcframework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.alvolor.hcframework.alertview.AlertViewPlugin;
import com.alvolor.hcframework.alertview.AlertViewPluginData;
import com.alvolor.hcframework.alertview.AlertViewPluginListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertViewPluginTest {

    /**
     * Records which callback ran. JUnit builds a new test instance for each test, so this starts
     * empty every time.
     */
    private final StringBuilder answers = new StringBuilder();

    @Before
    public void setUp() {
        // Runs before each test, so every dialog is shown after a fresh UnityGame.start.
        UnityGame.start();
    }

    private AlertDialog shown() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void showTakesResourceIdsAndRunsTheCallbackOfTheButton() {
        AlertViewPlugin.show(android.R.string.dialog_alert_title, android.R.string.untitled,
                android.R.string.ok, android.R.string.cancel,
                () -> answers.append("accept"), () -> answers.append("cancel"));

        // The title is the English text of the framework resource id passed as the title.
        assertEquals("Attention", shadowOf(shown()).getTitle().toString());
        assertEquals("OK", shown().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's callback reaches answers only after the main looper runs its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("accept", answers.toString());
    }

    @Test
    public void showAlertViewTellsTheListener() {
        AlertViewPlugin.showAlertView(new AlertViewPluginData("Quit?", "Progress is saved", "Yes", "No"),
                new AlertViewPluginListener() {
                    @Override
                    public void OnAccept() {
                        answers.append("accept");
                    }

                    @Override
                    public void OnCancel() {
                        answers.append("cancel");
                    }
                });

        // Here the strings are taken as given rather than looked up as resources. The No button is
        // the negative button, and clicking it calls OnCancel.
        assertEquals("Progress is saved", shadowOf(shown()).getMessage().toString());
        assertEquals("No", shown().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        shown().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", answers.toString());
    }
}
