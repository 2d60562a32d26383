/*
 * Holds the conversation's messages in one shared list that the UI shows directly. setMessages
 * rebuilds that list from the server's JSON. It puts a date title before each run of messages from
 * a new day, and it restores each message's rating state and star rating from the preferences.
 * update writes those two values back, so the next rebuild shows them again. getMessage looks a
 * message up by id in the held list.
 */
package com.alvolor.helpchatter;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import prefs.PreferenceStore;
import util.Localizer;

/**
 * The conversation's messages as the server last sent them, each day's messages after a date
 * title. The state of each ask-rating card and survey is kept in the app's preferences, so a
 * refetched conversation shows them as they were left.
 */
public class MessageStore {
    private static MessageStore instance;

    private final List<ChatMessage> messages = new ArrayList<>();

    public static MessageStore getInstance() {
        if (instance == null) {
            instance = new MessageStore();
        }
        return instance;
    }

    /**
     * The held list itself: the conversation's adapter shows it.
     */
    public List<ChatMessage> getMessages() {
        return messages;
    }

    /**
     * Searches the list in order and returns the first match, or null when no entry has the id.
     */
    public ChatMessage getMessage(int id) {
        for (ChatMessage message : messages) {
            if (message.getId() == id) {
                return message;
            }
        }
        return null;
    }

    public void setMessages(JSONArray data) throws JSONException {
        messages.clear();
        String day = null;
        for (int i = 0; i < data.length(); i++) {
            ChatMessage message = new ChatMessage(data.getJSONObject(i));
            String messageDay = Localizer.getInstance().format(message.getTimestamp());
            // Compares this message's formatted date with the previous message's date only. A
            // title is added whenever the day string changes, so messages that arrive out of date
            // order can give one day more than one title.
            if (!messageDay.equals(day)) {
                messages.add(ChatMessage.dateTitle(message.getTimestamp()));
                day = messageDay;
            }
            // A saved 0 is the same as no saved value (PreferenceStore.getInt's default). So only
            // non-zero saved states override what the JSON gave.
            int ratingState = PreferenceStore.getInt("hcRatingState" + message.getId());
            if (ratingState != 0) {
                message.setRatingState(ratingState);
            }
            int starRating = PreferenceStore.getInt("hcStarRating" + message.getId());
            if (starRating != 0) {
                message.setStarRating(starRating);
            }
            messages.add(message);
        }
    }

    /**
     * Keys are the fixed prefix followed by the message id, the same keys setMessages reads. Both
     * values are staged and then saved together.
     */
    public void update(ChatMessage message) {
        PreferenceStore.putInt("hcRatingState" + message.getId(), message.getRatingState());
        PreferenceStore.putInt("hcStarRating" + message.getId(), message.getStarRating());
        PreferenceStore.save();
    }
}
