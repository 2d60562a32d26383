/*
 * Shows the list that MessageStore holds as soon as the screen is created, then asks
 * ServerApiHelper for the messages. When the answer arrives it is parsed into the store, and the
 * list is redrawn and scrolled to its last row. The static currentActivity is set in every
 * onCreate and never cleared here, so it refers to the most recently created screen even after
 * that screen finishes.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The conversation: the messages that MessageStore holds, fetched from the server when the
 * screen opens.
 */
public class HelpchatterActivity extends Activity {
    private static HelpchatterActivity currentActivity;

    private RecyclerView messageRecyclerView;
    private MessageListAdapter messageAdapter;

    public static HelpchatterActivity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helpchatter);
        currentActivity = this;

        messageRecyclerView = findViewById(R.id.recycler_message_list);
        messageRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        messageAdapter = new MessageListAdapter(this, this, MessageStore.getInstance().getMessages());
        messageRecyclerView.setAdapter(messageAdapter);

        ServerApiHelper.getInstance().getMessages(this::handleMessagesResponse);
    }

    private void handleMessagesResponse(boolean isSuccess, String data) {
        // On failure the response is logged and the list keeps what the store already held.
        if (!isSuccess) {
            Helpchatter.getInstance().logError("HelpchatterActivity.getMessages: failed! data=" + data);
            return;
        }
        try {
            MessageStore.getInstance().setMessages(new JSONArray(data));
        } catch (JSONException e) {
            // A parse error is logged, but the list below is still redrawn and scrolled.
            Helpchatter.getInstance().logError("HelpchatterActivity.getMessages: error=" + e);
        }
        messageAdapter.notifyDataSetChanged();
        // Scrolls to the newest message. With 11 rows, that is position 10.
        messageRecyclerView.scrollToPosition(messageAdapter.getItemCount() - 1);
    }

    /**
     * Stores the survey's state and redraws it.
     */
    public void updateChatSurvey(ChatMessage message) {
        MessageStore.getInstance().update(message);
        // The row to redraw is the message's position in the stored list, found with indexOf.
        messageAdapter.notifyItemChanged(MessageStore.getInstance().getMessages().indexOf(message));
    }
}
