/*
 * Runs the conversation screen against a fresh HelpDesk server. openConversation starts
 * HelpchatterActivity from the intent Helpchatter.openConversation sent and waits until the 11
 * messages the server serves are bound, and the helpers read each row's stars, backgrounds and
 * visibility. The tests cover the message view types, photo and video taps, the survey's star
 * rating and its buttons, the ask-rating card and the delayed reset of a row's time text.
 * MessageStore is the shared list the adapter draws from and what the tests change directly. The
 * 3000dp-tall screen lets every row be laid out at once, so findViewHolderForAdapterPosition finds
 * a holder for each position.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvolor.hcframework.UnityGame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class ConversationTest {

    /**
     * Adapter positions in the served conversation: view types 2 and 3 sit at positions 9 and 10
     * in the list checked at 389.
     */
    private static final int ASK_RATING = 9;
    private static final int SURVEY = 10;

    private Activity game;
    private String serverUrl;

    @Before
    public void setUp() throws Exception {
        game = UnityGame.start();
        serverUrl = HelpDesk.start();
        // The third argument is the store link the rate button opens; one test re-inits with null
        // to see the button do nothing.
        Helpchatter.init(serverUrl, "Alvolor Games", "market://details?id=com.alvolor.game");
    }

    private RecyclerView openConversation() throws Exception {
        Helpchatter.openConversation();
        // Robolectric does not launch the screen itself: the started intent is read from the game
        // and the activity is built from it.
        Intent intent = shadowOf(game).getNextStartedActivity();
        RecyclerView list = Robolectric.buildActivity(HelpchatterActivity.class, intent).setup().get().findViewById(R.id.recycler_message_list);
        // 11 laid-out rows means the messages have come back from the server and been bound.
        HelpDesk.await(() -> list.getChildCount() == 11);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Idles first so a rebind queued by a click or notifyItemChanged is done before the holder
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int background(View row, int id) {
        // Compares the resource the background was inflated from, since two loaded drawables would
        // not compare equal.
        return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * One character per star, '*' for the filled icon and '-' otherwise, e.g. a rating of 4 gives
     * "****-".
     */
    private static String stars(View row) {
        StringBuilder stars = new StringBuilder();
        for (int id : new int[] {R.id.button_star1, R.id.button_star2, R.id.button_star3, R.id.button_star4, R.id.button_star5}) {
            int icon = shadowOf(((ImageButton) row.findViewById(id)).getDrawable()).getCreatedFromResId();
            stars.append(icon == R.drawable.star_rate_filled ? '*' : '-');
        }
        return stars.toString();
    }

    private static String shown(View row, int id) {
        View view = row.findViewById(id);
        // Any non-VISIBLE view, INVISIBLE too, reads as "gone"; a TextView, Buttons included,
        // gives its text and any other view gives "shown".
        return view.getVisibility() != View.VISIBLE ? "gone" : view instanceof TextView ? ((TextView) view).getText().toString() : "shown";
    }

    @Test
    public void conversationShowsEachMessageKind() throws Exception {
        RecyclerView list = openConversation();
        MessageListAdapter adapter = (MessageListAdapter) list.getAdapter();
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            types.add(adapter.getItemViewType(i));
        }
        // View type per position, as the adapter reports it for the 11 served messages.
        assertEquals(List.of(1, 10, 20, 11, 21, 12, 22, 1, 20, 2, 3), types);
        assertEquals("Mia | Alvolor Games", shown(row(list, 2), R.id.text_message_name));
        assertEquals("Enjoying HC Framework? Please rate us in the store.", shown(row(list, ASK_RATING), R.id.text_message_body));

        List<ChatMessage> local = new ArrayList<>();
        local.add(new ChatMessage(new JSONObject("{\"kind\": \"localVideo\", \"sender\": \"client\"}")));
        local.add(new ChatMessage(new JSONObject("{\"kind\": \"localVideo\", \"sender\": \"agent\"}")));
        // A separate adapter over its own list: it does not touch MessageStore or the screen's
        // adapter.
        MessageListAdapter localAdapter = new MessageListAdapter(game, null, local);
        // A client localVideo gets type 12, the same as the client video row at position 5, while
        // an agent localVideo gets 20.
        assertEquals(12, localAdapter.getItemViewType(0));
        assertEquals(20, localAdapter.getItemViewType(1));

        row(list, 3).findViewById(R.id.image_message_photo).performClick();
        assertEquals(PhotoViewActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // The video thumbnail loads in the background, so the row must be polled until its
        // drawable is set.
        HelpDesk.await(() -> ((ImageButton) row(list, 5).findViewById(R.id.image_message_video)).getDrawable() != null);
        assertNotNull(((ImageButton) row(list, 4).findViewById(R.id.image_message_photo)).getDrawable());

        // The uploaded video's row is reused for an offline video: its tap no longer opens the old one.
        RecyclerView.ViewHolder video = list.findViewHolderForAdapterPosition(5);
        // The store's message is replaced and the same holder is bound again, as when a recycled
        // row shows another message.
        MessageStore.getInstance().getMessages().set(5, new ChatMessage(new JSONObject("{\"kind\": \"video\", \"sender\": \"client\", \"offline\": true}")));
        adapter.onBindViewHolder(video, 5);
        video.itemView.findViewById(R.id.image_message_video).performClick();
        // The tap starts nothing, so the click handler must use the newly bound offline message
        // and not the earlier video.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void surveyStarsAndButtonsFollowTheRating() throws Exception {
        RecyclerView list = openConversation();
        assertEquals("-----", stars(row(list, SURVEY)));
        // An unrated survey has no filled stars and a blue new-conversation button.
        assertEquals(R.drawable.rounded_rectangle_blue_button, background(row(list, SURVEY), R.id.button_new_conversation));

        row(list, SURVEY).findViewById(R.id.button_star2).performClick();
        row(list, SURVEY).findViewById(R.id.button_star5).performClick();
        // The server records rating 2, and the stars below stay at two: the first tap fixes the
        // rating and the tap on star 5 is ignored.
        HelpDesk.await(() -> UnityGame.received().contains("survey rating of conversation message 109: 2"));
        View survey = row(list, SURVEY);
        assertEquals("**---", stars(survey));
        // One or two stars show the star1_2 text, and both buttons turn gray after rating.
        assertEquals(game.getString(R.string.hc_chat_survey_star1_2), shown(survey, R.id.text_star_result));
        assertEquals("shown", shown(survey, R.id.space_conversation));
        assertEquals("gone", shown(survey, R.id.layout_rate_us));
        assertEquals(R.drawable.rounded_rectangle_gray_button, background(survey, R.id.button_feedback));
        assertEquals(R.drawable.rounded_rectangle_gray_button, background(survey, R.id.button_new_conversation));

        ChatMessage message = MessageStore.getInstance().getMessage(109);
        // Columns: rating, stars, result text, feedback button, conversation space, rate-us
        // layout. Four stars hide feedback, five also show rate-us, and 8, the value an ended
        // survey gets, shows no stars or text at all.
        String[][] expected = {
                {"4", "****-", game.getString(R.string.hc_chat_survey_star3_4_5), "gone", "gone", "gone"},
                {"5", "*****", game.getString(R.string.hc_chat_survey_star3_4_5), "gone", "shown", "shown"},
                {"8", "-----", "gone", "gone", "gone", "gone"}};
        for (String[] state : expected) {
            // Setting the rating on the stored message and notifying the adapter redraws the row
            // with no server round trip.
            message.setStarRating(Integer.parseInt(state[0]));
            list.getAdapter().notifyItemChanged(SURVEY);
            survey = row(list, SURVEY);
            assertEquals(state[1], stars(survey));
            assertEquals(state[2], shown(survey, R.id.text_star_result));
            assertEquals(state[3], shown(survey, R.id.button_feedback));
            assertEquals(state[4], shown(survey, R.id.space_conversation));
            assertEquals(state[5], shown(survey, R.id.layout_rate_us));
        }
    }

    @Test
    public void newConversationEndsTheSurvey() throws Exception {
        RecyclerView list = openConversation();
        row(list, SURVEY).findViewById(R.id.button_new_conversation).performClick();
        // The survey is redrawn when the app reads the server's answer, which may come after the server's record.
        HelpDesk.await(() -> UnityGame.received().contains("survey rating of conversation message 109: 8")
                && background(row(list, SURVEY), R.id.button_new_conversation) == R.drawable.rounded_rectangle_gray_button);
        View survey = row(list, SURVEY);
        assertEquals("-----", stars(survey));
        assertEquals("gone", shown(survey, R.id.text_star_result));
        assertEquals(R.drawable.rounded_rectangle_gray_button, background(survey, R.id.button_new_conversation));

        // Reopening reloads from the server: the rating 8 is kept and the survey still shows no
        // result text.
        RecyclerView reopened = openConversation();
        assertEquals(8, MessageStore.getInstance().getMessage(109).getStarRating());
        assertEquals("gone", shown(row(reopened, SURVEY), R.id.text_star_result));
    }

    @Test
    public void askRatingCardTagsOnceAndKeepsItsState() throws Exception {
        // With no store link the review tap only moves the card to state 1 and opens nothing.
        Helpchatter.init(serverUrl, "Alvolor Games", null);
        RecyclerView list = openConversation();
        row(list, ASK_RATING).findViewById(R.id.button_review).performClick();
        assertEquals(1, MessageStore.getInstance().getMessage(108).getRatingState());
        assertEquals(null, shadowOf(game).getNextStartedActivity());

        Helpchatter.init(serverUrl, "Alvolor Games", "market://details?id=com.alvolor.game");
        row(list, ASK_RATING).findViewById(R.id.button_review).performClick();
        row(list, ASK_RATING).findViewById(R.id.button_review).performClick();
        // Later taps with a link open the market URI as the intent's data.
        assertEquals("market://details?id=com.alvolor.game", shadowOf(game).getNextStartedActivity().getDataString());
        assertEquals(R.drawable.rounded_rectangle_gray_button, background(row(list, ASK_RATING), R.id.button_review));

        RecyclerView reopened = openConversation();
        // After reopening, the server returns state 2, so the state set by the taps is what the
        // server kept.
        assertEquals(2, MessageStore.getInstance().getMessage(108).getRatingState());
        assertEquals(R.drawable.rounded_rectangle_gray_button, background(row(reopened, ASK_RATING), R.id.button_review));
        try (InputStream events = new URL(serverUrl + "/events").openStream()) {
            // The server logged a single event for the three taps on the card.
            assertEquals(1, new JSONArray(new Scanner(events).useDelimiter("\\A").next()).length());
        }
    }

    @Test
    public void refreshMessagePutsOffAResetThatComesTooSoon() throws Exception {
        RecyclerView list = openConversation();
        MessageListAdapter adapter = (MessageListAdapter) list.getAdapter();
        // Position 3 holds the photo message whose time text is switched below.
        ChatMessage photo = MessageStore.getInstance().getMessages().get(3);
        TextView time = row(list, 3).findViewById(R.id.text_message_time);

        adapter.refreshMessage(photo, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Refreshing with true replaces the time with the processing text.
        assertEquals(game.getString(R.string.hc_processing_text), time.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Only 400 ms have passed since the processing text was set, so this reset is put off.
        adapter.refreshMessage(photo, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(game.getString(R.string.hc_processing_text), time.getText().toString());
        // The reset that came too soon takes effect when the second is up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After 400 + 600 = 1000 ms the delayed reset shows the message's own time text again.
        assertEquals(photo.getTimeText(), time.getText().toString());
    }
}
