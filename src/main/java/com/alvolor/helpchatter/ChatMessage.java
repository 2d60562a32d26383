/*
 * Built from one server JSON object through opt getters, so missing fields become 0, false, empty
 * text or the kind "text" instead of throwing. dateTitle builds an entry from an empty object and
 * then sets only its kind and time. The kind string drives every is-test. kind, timestamp,
 * starRating and ratingState are the only fields that are not final, and the last two change
 * through the setters and endConversation.
 */
package com.alvolor.helpchatter;

import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * One entry of the conversation as the server sends it: a text, photo, video, local video,
 * ask-rating card or chat survey from the client or an agent; or a date title that the app puts
 * before each day's messages.
 */
public class ChatMessage {

    public enum Sender { Client, Agent }

    public static class Agent {
        private final String name;

        Agent(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final int id;
    private String kind;
    private final Sender sender;
    private final Agent agent;
    private final String text;
    private final String url;
    private long timestamp;
    private final boolean offline;
    private int starRating;
    private int ratingState;

    public ChatMessage(JSONObject data) {
        // Missing ids read as 0, so every date title has id 0.
        id = data.optInt("id");
        kind = data.optString("kind", "text");
        // Only the exact value "client" gives Client. "agent", any other text or a missing field
        // all give Agent.
        sender = "client".equals(data.optString("sender")) ? Sender.Client : Sender.Agent;
        // An Agent is always created, with empty text as its name when none is sent, so getAgent
        // never returns null.
        agent = new Agent(data.optString("agent"));
        text = data.optString("text");
        url = data.optString("url");
        timestamp = data.optLong("timestamp");
        offline = data.optBoolean("offline");
        starRating = data.optInt("starRating");
        // A new ask-rating card offers the store (state 1); 2 is after the store was opened.
        ratingState = 1;
    }

    static ChatMessage dateTitle(long timestamp) {
        // The empty object leaves id 0, sender Agent, empty text and ratingState 1. Only kind and
        // timestamp are then set.
        ChatMessage title = new ChatMessage(new JSONObject());
        title.kind = "dateTitle";
        title.timestamp = timestamp;
        return title;
    }

    public int getId() {
        return id;
    }

    public Sender getSender() {
        return sender;
    }

    public Agent getAgent() {
        return agent;
    }

    public String getText() {
        return text;
    }

    /**
     * The photo's or video's address: a server URL, or a file on the device for a local video.
     */
    public String getUrl() {
        return url;
    }

    /**
     * The text shown for a video whose text is "(video)": its address.
     */
    public String getVideoText() {
        // Returns the same value as getUrl.
        return url;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTimeText() {
        // Formats the time of day only, in the default locale and time zone, so two messages on
        // different days at the same minute show the same text.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(timestamp));
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isDateTitle() {
        return kind.equals("dateTitle");
    }

    public boolean isAskRating() {
        return kind.equals("askRating");
    }

    public boolean isChatSurvey() {
        return kind.equals("chatSurvey");
    }

    public boolean isPhoto() {
        return kind.equals("photo");
    }

    public boolean isVideo() {
        return kind.equals("video");
    }

    public boolean isLocalVideo() {
        return kind.equals("localVideo");
    }

    public int getRatingState() {
        return ratingState;
    }

    public void setRatingState(int ratingState) {
        this.ratingState = ratingState;
    }

    /**
     * 0 is not rated, 1 to 5 are the survey's stars and 8 is a conversation ended unrated.
     */
    public int getStarRating() {
        return starRating;
    }

    public void setStarRating(int starRating) {
        this.starRating = starRating;
    }

    public boolean isRated() {
        // An ended conversation has 8, so it also counts as rated.
        return starRating != 0;
    }

    public void endConversation() {
        // 8 lies outside the survey's 1 to 5, so it cannot be read as a star count.
        starRating = 8;
    }
}
