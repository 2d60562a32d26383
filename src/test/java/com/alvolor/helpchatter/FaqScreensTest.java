/*
 * Runs the FAQ list and FAQ page screens against a fresh HelpDesk server. next takes the intent
 * that any screen last started, checks its class and builds that activity, so every screen change
 * is followed by hand. The tests cover searching the list and opening a FAQ, the spinner and
 * no-internet message when loading fails, and that a helpful vote is kept per FAQ and sent to the
 * server. The server's printed lines arrive in UnityGame.received(), which is how votes are
 * checked.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvolor.hcframework.UnityGame;
import com.alvolor.helpchatter.faq.FaqContentActivity;
import com.alvolor.helpchatter.faq.FaqMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class FaqScreensTest {

    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = UnityGame.start();
        // No store link is given; these screens do not use it.
        Helpchatter.init(HelpDesk.start(), "Alvolor Games", null);
    }

    private <T extends Activity> T next(Class<T> screen) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Started intents are read through the game's shadow even when a FAQ screen did the
        // starting, so this checks each hop lands on the expected screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private RecyclerView openFaqList() throws Exception {
        Helpchatter.showFaq();
        RecyclerView list = next(FaqMainActivity.class).findViewById(R.id.recycler_faq_list);
        // Four rows means the FAQ list has loaded from the server.
        HelpDesk.await(() -> list.getChildCount() == 4);
        return list;
    }

    private static String title(RecyclerView list, int row) {
        // Each row of the list is a TextView holding the FAQ title.
        return ((TextView) list.getChildAt(row)).getText().toString();
    }

    @Test
    public void faqListSearchesAndOpensTheTappedFaq() throws Exception {
        RecyclerView list = openFaqList();
        Activity faqMain = (Activity) list.getContext();
        assertEquals(View.GONE, faqMain.findViewById(R.id.progressBar_loading).getVisibility());
        assertEquals("How do I restore my purchases?", title(list, 0));

        faqMain.findViewById(R.id.layout_search_faq).performClick();
        EditText search = faqMain.findViewById(R.id.edittext_search);
        assertEquals(View.GONE, faqMain.findViewById(R.id.text_title).getVisibility());
        search.setText("How DO I t");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getChildCount());
        assertEquals("How do I turn off notifications?", title(list, 0));

        list.getChildAt(0).performClick();
        // The index sent is 2, not the row's filtered position 0, so the page gets the FAQ's place
        // in the full list.
        assertEquals(2, shadowOf(game).getNextStartedActivity().getIntExtra("faqIndex", -1));

        faqMain.findViewById(R.id.button_clear_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getChildCount());
        // The first back closes search and shows the title and contact row again; the second back,
        // at 592, finishes the screen.
        faqMain.findViewById(R.id.button_faq_back).performClick();
        assertEquals(View.VISIBLE, faqMain.findViewById(R.id.text_title).getVisibility());
        assertEquals(View.GONE, search.getVisibility());
        View conversation = faqMain.findViewById(R.id.layout_conversation);
        assertEquals(View.VISIBLE, conversation.getVisibility());
        conversation.performClick();
        next(HelpchatterActivity.class);
        faqMain.findViewById(R.id.button_faq_back).performClick();
        assertTrue(faqMain.isFinishing());
    }

    @Test
    public void faqListThatFailsEndsItsSpinnerAndWithoutNetworkSaysNoInternet() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the request fails at once.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Helpchatter.init("http://localhost:" + closedPort, "Alvolor Games", null);
        Helpchatter.showFaq();
        FaqMainActivity online = next(FaqMainActivity.class);
        HelpDesk.await(() -> online.findViewById(R.id.progressBar_loading).getVisibility() == View.GONE);
        // A failed request with a network present hides the spinner but does not claim there is no
        // internet.
        assertEquals(View.GONE, online.findViewById(R.id.textView_no_internet).getVisibility());

        // A null active network tells the screen the device is offline.
        shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Helpchatter.showFaq();
        FaqMainActivity faqMain = next(FaqMainActivity.class);
        View noInternet = faqMain.findViewById(R.id.textView_no_internet);
        HelpDesk.await(() -> noInternet.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, faqMain.findViewById(R.id.progressBar_loading).getVisibility());
    }

    @Test
    public void faqPageKeepsTheVotePerFaq() throws Exception {
        RecyclerView list = openFaqList();
        list.getChildAt(0).performClick();
        FaqContentActivity page = next(FaqContentActivity.class);
        // The page's web view loads the server's page for the first FAQ's id.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.faq_content_web_view)).getLastLoadedUrl().endsWith("/faqs/1"));
        page.findViewById(R.id.button_helpful_yes).performClick();
        HelpDesk.await(() -> UnityGame.received().contains("recorded vote on FAQ 1: helpful (now 1 helpful"));
        // After a vote the other vote button is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.button_helpful_no).getVisibility());

        list.getChildAt(0).performClick();
        FaqContentActivity again = next(FaqContentActivity.class);
        // A new page for the same FAQ opens already voted: text set and the yes button hidden.
        assertEquals(page.getString(R.string.hc_faq_tabs_helpful_yes_text), ((TextView) again.findViewById(R.id.textView_helpful)).getText());
        assertEquals(View.GONE, again.findViewById(R.id.button_helpful_yes).getVisibility());

        list.getChildAt(1).performClick();
        FaqContentActivity other = next(FaqContentActivity.class);
        Button yes = other.findViewById(R.id.button_helpful_yes);
        assertEquals(View.VISIBLE, yes.getVisibility());
        other.findViewById(R.id.button_helpful_no).performClick();
        HelpDesk.await(() -> UnityGame.received().contains("recorded vote on FAQ 2: not helpful"));
        // A "not helpful" vote turns the yes button into a contact-us button that opens the
        // conversation screen.
        assertEquals(other.getString(R.string.hc_button_contact_us), yes.getText());
        yes.performClick();
        next(HelpchatterActivity.class);

        other.findViewById(R.id.layout_faq_tabs_back).performClick();
        assertTrue(other.isFinishing());
    }
}
