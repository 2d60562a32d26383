/*
 * Feeds a RecyclerView with chat messages, choosing one of nine layouts and holder classes for
 * each message from its kind and sender. getItemViewType maps a message to a numeric type,
 * onCreateViewHolder inflates the layout stored under that number in layoutIds and builds the
 * matching holder, and onBindViewHolder fills that holder from the message at the given position.
 * Sent image and video holders are also recorded in holdersByMessage, so that refreshMessage can
 * later swap their time text for a processing label on the UI thread. The rating and survey
 * holders write state back through MessageStore, ServerApiHelper and the activity. Photo and video
 * holders open viewer activities by handing the message over in a static field.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.Localizer;
import util.MediaLoader;

public class MessageListAdapter extends RecyclerView.Adapter {
    /**
     * Holders use context to load media, read colours and start activities. The activity field is
     * handed only to survey holders, in onCreateViewHolder.
     */
    private Context context;
    private HelpchatterActivity activity;
    /**
     * The list is kept by reference, so the caller's changes show up here. The caller must still
     * call the adapter's notify methods after changing it.
     */
    private List<ChatMessage> messages;
    /**
     * Zero means no refresh has got through yet, which turns off the reset throttle in
     * refreshMessage. After that it holds the SystemClock.elapsedRealtime value of the last
     * refresh that passed the check.
     */
    private long lastRefreshTime;
    /**
     * Maps each sent image or video message to the holder that last bound it. onBindViewHolder
     * keeps at most one entry per holder, so a recycled holder is not refreshed for a message it
     * no longer shows.
     */
    private Map<ChatMessage, RecyclerView.ViewHolder> holdersByMessage;
    /**
     * Maps view type codes to layout resources. For message rows the tens digit is the sender (1
     * for the client, 2 for anyone else) and the units digit is the content (0 text, 1 image, 2
     * video). Codes 1 to 3 are the date, rating and survey rows. These keys, the switch cases in
     * onCreateViewHolder and onBindViewHolder, and the values returned by getItemViewType must
     * stay in step.
     */
    private Map<Integer, Integer> layoutIds;

    public MessageListAdapter(Context context, HelpchatterActivity activity, List<ChatMessage> messageList) {
        this.context = context;
        this.activity = activity;
        messages = messageList;
        lastRefreshTime = 0;

        holdersByMessage = new HashMap<>();

        layoutIds = new HashMap<>();
        layoutIds.put(1, R.layout.item_date_title);
        layoutIds.put(2, R.layout.item_ask_rating);
        layoutIds.put(3, R.layout.item_chat_survey);
        layoutIds.put(10, R.layout.item_message_sent);
        layoutIds.put(11, R.layout.item_image_sent);
        layoutIds.put(12, R.layout.item_video_sent);
        layoutIds.put(20, R.layout.item_message_received);
        layoutIds.put(21, R.layout.item_image_received);
        layoutIds.put(22, R.layout.item_video_received);
    }

    /**
     * Updates message processing state, which is replacing the time in chat with a "processing..."
     * text.
     * @param targetMessage Chat message being set.
     * @param isActive True if processing starts, false if processing ends.
     */
    private void updateProcessing(ChatMessage targetMessage, boolean isActive) {
        // This branch tests photo before video, the same order getItemViewType uses for client
        // messages, so the cast matches the holder stored under type 11 or 12. A message with no
        // recorded holder, because it has not been bound or its holder has moved to another
        // message, gets null and nothing changes. It shows its time again the next time it is
        // bound.
        if (targetMessage.isPhoto()) {
            SentImageHolder imageHolder = (SentImageHolder) holdersByMessage.get(targetMessage);
            if (imageHolder != null) {
                imageHolder.setProcessing(targetMessage, isActive);
            }
        } else if (targetMessage.isLocalVideo() || targetMessage.isVideo()) {
            SentVideoHolder videoHolder = (SentVideoHolder) holdersByMessage.get(targetMessage);
            if (videoHolder != null) {
                videoHolder.setProcessing(targetMessage, isActive);
            }
        }
    }

    /**
     * Refreshes the designated message and its state.
     * @param targetMessage Chat message to refresh.
     * @param isActive Refresh message with processing state set or reset.
     */
    public void refreshMessage(ChatMessage targetMessage, boolean isActive) {
        // Only resets (isActive false) are throttled, and only after some earlier refresh has set
        // lastRefreshTime. A reset that comes less than 1000 ms after the last recorded refresh is
        // put off until those 1000 ms have passed. For example, a start at 5000 ms followed by a
        // reset at 5400 ms takes effect at 6000 ms, while a reset at 6100 ms goes through at once.
        // Starts are never throttled.
        if (lastRefreshTime != 0 && !isActive) {
            if (SystemClock.elapsedRealtime() - lastRefreshTime < 1000) {
                // Restrict reset to once per second
                new Handler(Looper.getMainLooper()).postDelayed(() -> refreshMessage(targetMessage, false), lastRefreshTime + 1000 - SystemClock.elapsedRealtime());
                return;
            }
        }
        // This is stamped for both starts and resets that get past the check. A put-off reset
        // moves it only when it runs. The UI update is posted to the activity returned by
        // getCurrentActivity, not to the one passed to the constructor.
        lastRefreshTime = SystemClock.elapsedRealtime();

        // Update on the UI thread
        HelpchatterActivity.getCurrentActivity().runOnUiThread(() -> MessageListAdapter.this.updateProcessing(targetMessage, isActive));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in a fixed order: the three special rows first, then the sender, then
        // photo before video. A client message counts as video when either isLocalVideo or isVideo
        // is true. Other senders are tested only with isVideo, so a non-client message for which
        // only isLocalVideo is true gets the text type 20.
        ChatMessage message = messages.get(position);
        if (message.isDateTitle()) {
            return 1;
        } else if (message.isAskRating()) {
            return 2;
        } else if (message.isChatSurvey()) {
            return 3;
        } else if (message.getSender() == ChatMessage.Sender.Client) {
            if (message.isPhoto()) {
                return 11;
            } else if (message.isLocalVideo() || message.isVideo()) {
                return 12;
            }
            return 10;
        } else {
            if (message.isPhoto()) {
                return 21;
            } else if (message.isVideo()) {
                return 22;
            }
            return 20;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast is chosen by the holder's own view type, so it matches the class
        // onCreateViewHolder built for that type. A type with no case leaves the holder unbound.
        ChatMessage message = messages.get(position);
        switch (holder.getItemViewType()) {
            case 10:
                ((SentMessageHolder) holder).bind(message);
                break;
            case 11:
                // Only sent image and video holders are recorded. They are the only ones
                // refreshMessage can switch to the processing text. A reused holder leaves the
                // message it showed before.
                holdersByMessage.values().remove(holder);
                // Once the holder's old entry is gone, this adds or overwrites the entry for the
                // message. If the same message is bound to a second holder, the newer holder
                // replaces the older one in the map.
                holdersByMessage.put(message, holder);
                ((SentImageHolder) holder).bind(message);
                break;
            case 12:
                holdersByMessage.values().remove(holder);
                holdersByMessage.put(message, holder);
                ((SentVideoHolder) holder).bind(message);
                break;
            case 20:
                ((ReceivedMessageHolder) holder).bind(message);
                break;
            case 21:
                ((ReceivedImageHolder) holder).bind(message);
                break;
            case 22:
                ((ReceivedVideoHolder) holder).bind(message);
                break;
            case 1:
                ((DateTitleHolder) holder).bind(message);
                break;
            case 2:
                ((AskRatingHolder) holder).bind(message);
                break;
            case 3:
                ((ChatSurveyHolder) holder).bind(message);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A type that is not in layoutIds returns null before any view is inflated.
        if ( !layoutIds.containsKey(viewType)) {
            return null;
        }

        // Passing false for attachToRoot leaves attaching the view to RecyclerView, while the
        // parent still supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutIds.get(viewType), parent, false);

        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 10:
                holder = new SentMessageHolder(view);
                break;
            case 11:
                holder = new SentImageHolder(view);
                break;
            case 12:
                holder = new SentVideoHolder(view);
                break;
            case 20:
                holder = new ReceivedMessageHolder(view);
                break;
            case 21:
                holder = new ReceivedImageHolder(view);
                break;
            case 22:
                holder = new ReceivedVideoHolder(view);
                break;
            case 1:
                holder = new DateTitleHolder(view);
                break;
            case 2:
                holder = new AskRatingHolder(view);
                break;
            case 3:
                // Only the survey holder needs the activity, which it uses for updateChatSurvey.
                // It is set straight after construction, so it is in place before the first bind.
                ChatSurveyHolder surveyHolder = new ChatSurveyHolder(view);
                surveyHolder.setActivity(activity);
                holder = surveyHolder;
                break;
            default:
                holder = null;
                break;
        }

        return holder;
    }

    /**
     * Displays a received text message with clickable links
     */
    private static class ReceivedMessageHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        TextView messageBody, timeText, nameText;
        /**
         * Each bind replaces this with the links found in the current text, and the context menu
         * is built from it. It starts empty, so a menu opened before any bind has no items.
         */
        List<String> links = new ArrayList<>();

        ReceivedMessageHolder(View itemView) {
            super(itemView);

            messageBody = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            nameText = itemView.findViewById(R.id.text_message_name);

            itemView.setOnCreateContextMenuListener(this);
        }

        void bind(ChatMessage message) {
            String messageText = message.getText();

            messageBody.setText(Localizer.getInstance().format(messageText));
            // LinkMovementMethod makes the links in the formatted text respond to taps. Received
            // holders draw links in blue and sent holders in white.
            messageBody.setMovementMethod(LinkMovementMethod.getInstance());
            messageBody.setLinkTextColor(Color.BLUE);

            // Links are extracted from the raw text, not the formatted one. Each menu item refers
            // back to a link by its position in this list.
            links = Localizer.getInstance().extractLinks(messageText);
            timeText.setText(message.getTimeText());

            String companyName = Helpchatter.getInstance().getCompanyName();
            // An agent named A at company C gives the line "A | C".
            nameText.setText(String.format("%s | %s", message.getAgent().getName(), companyName));
        }

        /**
         * index is the position captured when the menu item was built. Returning true marks the
         * click as handled.
         */
        private boolean onCopyLinkSelected(int index, MenuItem item) {
            String link = links.get(index);
            Localizer.getInstance().copyToClipboard(link);
            return true;
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            // Adds one menu item per link. A single link gets the plain copy title, while two or
            // more use the numbered title counted from 1, so three links give items 1, 2 and 3.
            // With no links nothing is added.
            for (int i = 0; i < links.size(); i++) {
                String title;
                if (links.size() == 1) {
                    title = Localizer.getInstance().getString(R.string.hc_message_list_copy_link);
                } else {
                    title = String.format(Localizer.getInstance().getString(R.string.hc_message_list_copy_link_n), i + 1);
                }
                final int index = i;
                // Every item uses the view's id as its item id, so items are told apart by their
                // own click listeners, not by id.
                MenuItem item = contextMenu.add(Menu.NONE, view.getId(), Menu.NONE, title);
                item.setOnMenuItemClickListener(item1 -> onCopyLinkSelected(index, item1));
            }
        }
    }

    /**
     * Handles links and the context menu the same way as the received text holder, and adds an
     * offline look. Neither holder is recorded in holdersByMessage.
     */
    private class SentMessageHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        TextView messageBody, timeText;
        ImageView resendIcon;
        List<String> links = new ArrayList<>();

        SentMessageHolder(View itemView) {
            super(itemView);

            messageBody = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            resendIcon = itemView.findViewById(R.id.image_view_resend);

            itemView.setOnCreateContextMenuListener(this);
        }

        void bind(ChatMessage message) {
            String messageText = message.getText();

            messageBody.setText(Localizer.getInstance().format(messageText));
            messageBody.setMovementMethod(LinkMovementMethod.getInstance());
            messageBody.setLinkTextColor(Color.WHITE);

            // An offline message gets the offline bubble and a visible resend icon, any other the
            // normal bubble with the icon gone. Both branches set both views, so a recycled holder
            // carries nothing over from its last message.
            if (message.isOffline()) {
                messageBody.setBackgroundResource(R.drawable.rounded_rectangle_offline_sent);
                this.resendIcon.setVisibility(View.VISIBLE);
            } else {
                messageBody.setBackgroundResource(R.drawable.rounded_rectangle_sent);
                this.resendIcon.setVisibility(View.GONE);
            }

            links = Localizer.getInstance().extractLinks(messageText);
            timeText.setText(message.getTimeText());
        }

        private boolean onCopyLinkSelected(int index, MenuItem item) {
            String link = links.get(index);
            Localizer.getInstance().copyToClipboard(link);
            return true;
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            for (int i = 0; i < links.size(); i++) {
                String title;
                if (links.size() == 1) {
                    title = Localizer.getInstance().getString(R.string.hc_message_list_copy_link);
                } else {
                    title = String.format(Localizer.getInstance().getString(R.string.hc_message_list_copy_link_n), i + 1);
                }
                final int index = i;
                MenuItem item = contextMenu.add(Menu.NONE, view.getId(), Menu.NONE, title);
                item.setOnMenuItemClickListener(item1 -> onCopyLinkSelected(index, item1));
            }
        }
    }

    /**
     * Shows a sent photo as a button that opens the full-size photo, with the resend icon visible
     * while the message is offline.
     */
    private class SentImageHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        ImageButton photoButton;
        ImageView resendIcon;

        SentImageHolder(View itemView) {
            super(itemView);

            timeText = itemView.findViewById(R.id.text_message_time);
            photoButton = itemView.findViewById(R.id.image_message_photo);
            resendIcon = itemView.findViewById(R.id.image_view_resend);
        }

        void bind(ChatMessage message) {
            timeText.setText(message.getTimeText());

            MediaLoader.getInstance().loadImage(context, message, photoButton, 1);
            // The listener captures this bind's message, and the next bind replaces it, so a tap
            // opens the message currently shown.
            photoButton.setOnClickListener(view -> openPhoto(message, view));

            if (message.isOffline()) {
                this.resendIcon.setVisibility(View.VISIBLE);
            } else {
                this.resendIcon.setVisibility(View.GONE);
            }
        }

        private void openPhoto(ChatMessage message, View view) {
            Intent intent = new Intent(context, PhotoViewActivity.class);
            // The message goes to the viewer through a static field rather than the intent. It
            // must be set before startActivity, and each later open overwrites it.
            PhotoViewActivity.currentMessage = message;
            context.startActivity(intent);
        }

        /**
         * Called only from updateProcessing, which refreshMessage runs on the UI thread. Ending
         * processing puts back the same time text that bind shows.
         */
        public void setProcessing(ChatMessage targetMessage, boolean isActive) {
            if (isActive) {
                timeText.setText(R.string.hc_processing_text);
            } else {
                timeText.setText(targetMessage.getTimeText());
            }
        }
    }

    /**
     * Shows a sent video with a caption, a thumbnail button and the resend icon. An offline
     * message gets a placeholder look in place of the thumbnail.
     */
    private class SentVideoHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        TextView messageBody, timeText;
        List<String> links = new ArrayList<>();
        ImageView resendIcon;
        ImageButton videoButton;
        ThumbnailLoadTask loadTask;

        SentVideoHolder(View itemView) {
            super(itemView);

            messageBody = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            videoButton = itemView.findViewById(R.id.image_message_video);
            resendIcon = itemView.findViewById(R.id.image_view_resend);

            itemView.setOnCreateContextMenuListener(this);
        }

        void bind(ChatMessage message) {
            // An offline message shows the fixed "(video)" label and gets an empty link list, so
            // its context menu is empty and no link styling is applied.
            boolean isFileNotUploaded = message.isOffline();
            if (isFileNotUploaded) {
                messageBody.setText("(video)");
                links = new ArrayList<>();
            } else {
                String messageText = message.getText();
                // When the text is exactly the "(video)" placeholder, getVideoText supplies the
                // caption, and links are then extracted from that caption.
                if (messageText.equals("(video)")) {
                    messageText = message.getVideoText();
                    messageBody.setText(Localizer.getInstance().format(messageText));
                } else {
                    messageBody.setText(Localizer.getInstance().format(messageText));
                }
                links = Localizer.getInstance().extractLinks(messageText);
                messageBody.setMovementMethod(LinkMovementMethod.getInstance());
                messageBody.setLinkTextColor(Color.WHITE);
            }

            timeText.setText(message.getTimeText());

            // Cancel the previous load task
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            if (isFileNotUploaded) {
                // The offline look replaces the thumbnail with a dark background and the system
                // upload icon. It also clears the click listener, so a recycled holder does not
                // keep opening its previous video.
                videoButton.setBackgroundColor(context.getResources().getColor(android.R.color.background_dark));
                videoButton.setImageResource(android.R.drawable.stat_sys_upload);
                videoButton.setOnClickListener(null);
            } else {
                // The holder is reused across messages, so the earlier thumbnail task is cancelled
                // before a new one targets the same videoButton, or before the offline look.
                // THREAD_POOL_EXECUTOR lets thumbnails load in parallel instead of on AsyncTask's
                // serial executor.
                loadTask = (ThumbnailLoadTask) new ThumbnailLoadTask(context, videoButton).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
                videoButton.setOnClickListener(view -> openVideo(message, view));
            }

            if (isFileNotUploaded) {
                messageBody.setBackgroundResource(R.drawable.rounded_rectangle_offline_sent);
                this.resendIcon.setVisibility(View.VISIBLE);
            } else {
                messageBody.setBackgroundResource(R.drawable.rounded_rectangle_sent);
                this.resendIcon.setVisibility(View.GONE);
            }
        }

        private void openVideo(ChatMessage message, View view) {
            Intent intent = new Intent(context, VideoViewActivity.class);
            // Hands the message over in a static field, the same way openPhoto does for photos.
            VideoViewActivity.currentMessage = message;
            context.startActivity(intent);
        }

        /**
         * Works the same as the image holder's setProcessing.
         */
        public void setProcessing(ChatMessage targetMessage, boolean isActive) {
            if (isActive) {
                timeText.setText(R.string.hc_processing_text);
            } else {
                timeText.setText(targetMessage.getTimeText());
            }
        }

        private boolean onCopyLinkSelected(int index, MenuItem item) {
            String link = links.get(index);
            Localizer.getInstance().copyToClipboard(link);
            return true;
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            for (int i = 0; i < links.size(); i++) {
                String title;
                if (links.size() == 1) {
                    title = Localizer.getInstance().getString(R.string.hc_message_list_copy_link);
                } else {
                    title = String.format(Localizer.getInstance().getString(R.string.hc_message_list_copy_link_n), i + 1);
                }
                final int index = i;
                MenuItem item = contextMenu.add(Menu.NONE, view.getId(), Menu.NONE, title);
                item.setOnMenuItemClickListener(item1 -> onCopyLinkSelected(index, item1));
            }
        }
    }

    /**
     * Like the sent image holder, but it adds the agent and company line and has no resend icon.
     * It is never put in holdersByMessage, so refreshMessage cannot reach it.
     */
    private class ReceivedImageHolder extends RecyclerView.ViewHolder {
        TextView timeText, nameText;
        ImageButton photoButton;

        ReceivedImageHolder(View itemView) {
            super(itemView);

            timeText = itemView.findViewById(R.id.text_message_time);
            nameText = itemView.findViewById(R.id.text_message_name);
            photoButton = itemView.findViewById(R.id.image_message_photo);
        }

        void bind(ChatMessage message) {
            timeText.setText(message.getTimeText());

            String companyName = Helpchatter.getInstance().getCompanyName();
            nameText.setText(String.format("%s | %s", message.getAgent().getName(), companyName));

            MediaLoader.getInstance().loadImage(context, message, photoButton, 1);
            photoButton.setOnClickListener(view -> openPhoto(message, view));
        }

        private void openPhoto(ChatMessage message, View view) {
            Intent intent = new Intent(context, PhotoViewActivity.class);
            PhotoViewActivity.currentMessage = message;
            context.startActivity(intent);
        }
    }

    /**
     * Has no offline branch, so every bind starts a thumbnail load and sets a tap action. The
     * caption follows the same "(video)" substitution as the sent video holder.
     */
    private class ReceivedVideoHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        TextView messageBody, timeText, nameText;
        List<String> links = new ArrayList<>();
        ImageButton videoButton;
        ThumbnailLoadTask loadTask;

        ReceivedVideoHolder(View itemView) {
            super(itemView);

            messageBody = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            nameText = itemView.findViewById(R.id.text_message_name);
            videoButton = itemView.findViewById(R.id.image_message_video);

            itemView.setOnCreateContextMenuListener(this);
        }

        void bind(ChatMessage message) {
            String messageText = message.getText();
            if (messageText.equals("(video)")) {
                messageText = message.getVideoText();
            }

            messageBody.setText(Localizer.getInstance().format(messageText));
            links = Localizer.getInstance().extractLinks(messageText);
            messageBody.setMovementMethod(LinkMovementMethod.getInstance());
            messageBody.setLinkTextColor(Color.BLUE);

            timeText.setText(message.getTimeText());

            String companyName = Helpchatter.getInstance().getCompanyName();
            nameText.setText(String.format("%s | %s", message.getAgent().getName(), companyName));

            // Cancel the previous load task
            if (loadTask != null) {
                // Cancels the previous bind's thumbnail task before a new one targets the same
                // button. Without this, an older load could finish last and show the wrong
                // thumbnail.
                loadTask.cancel(true);
            }

            loadTask = (ThumbnailLoadTask) new ThumbnailLoadTask(context, videoButton).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
            videoButton.setOnClickListener(view -> openVideo(message, view));
        }

        private void openVideo(ChatMessage message, View view) {
            Intent intent = new Intent(context, VideoViewActivity.class);
            VideoViewActivity.currentMessage = message;
            context.startActivity(intent);
        }

        private boolean onCopyLinkSelected(int index, MenuItem item) {
            String link = links.get(index);
            Localizer.getInstance().copyToClipboard(link);
            return true;
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            for (int i = 0; i < links.size(); i++) {
                String title;
                if (links.size() == 1) {
                    title = Localizer.getInstance().getString(R.string.hc_message_list_copy_link);
                } else {
                    title = String.format(Localizer.getInstance().getString(R.string.hc_message_list_copy_link_n), i + 1);
                }
                final int index = i;
                MenuItem item = contextMenu.add(Menu.NONE, view.getId(), Menu.NONE, title);
                item.setOnMenuItemClickListener(item1 -> onCopyLinkSelected(index, item1));
            }
        }
    }

    private class DateTitleHolder extends RecyclerView.ViewHolder {
        TextView dateTitle;

        DateTitleHolder(View itemView) {
            super(itemView);

            dateTitle = itemView.findViewById(R.id.text_date_title);
        }

        void bind(ChatMessage message) {
            // The row shows only the message's timestamp as Localizer formats it.
            dateTitle.setText(Localizer.getInstance().format(message.getTimestamp()));
        }
    }

    private class AskRatingHolder extends RecyclerView.ViewHolder {
        TextView messageBody;
        Button reviewButton;

        AskRatingHolder(View itemView) {
            super(itemView);

            messageBody = itemView.findViewById(R.id.text_message_body);
            reviewButton = itemView.findViewById(R.id.button_review);
        }

        void bind(ChatMessage message) {
            String appName = Helpchatter.getInstance().getAppName();
            // The text is read back from the view and {app_name} is replaced in it. On a new
            // holder this is the layout's template. On a rebound holder the placeholder is already
            // gone, so replace finds nothing and the earlier text stays.
            String messageText = messageBody.getText().toString();
            messageText = messageText.replace("{app_name}", appName);
            messageBody.setText(messageText);

            // State 1 gets white text on the blue button. Every other state gets gray text and a
            // gray background.
            if (message.getRatingState() == 1) {
                reviewButton.setTextColor(context.getResources().getColor(R.color.colorWhiteBodyText));
                reviewButton.setBackgroundResource(R.drawable.rounded_rectangle_blue_button);
            } else {
                reviewButton.setTextColor(context.getResources().getColor(R.color.colorCameraIcon));
                reviewButton.setBackgroundResource(R.drawable.rounded_rectangle_gray_button);
            }
            reviewButton.setOnClickListener(view -> openAppStore(message, view));
        }

        private void openAppStore(ChatMessage message, View view) {
            String appStoreLink = Helpchatter.getInstance().getAppStoreLink();
            // An empty link is logged and ends the click, so no event is sent and the rating state
            // stays as it was.
            if (appStoreLink.isEmpty()) {
                Helpchatter.getInstance().logError("MessageListAdapter.AskRatingMessageHolder: Open app store error! appStoreLink=null");
                return;
            }

            // Record server event
            if (message.getRatingState() == 1) {
                // The event is tagged only while the state is 1. The first tap therefore sends it,
                // and later taps, made after the state becomes 2, do not.
                ServerApiHelper.getInstance().tagEvent("_default_rating", "{}");
            }

            // Store updated rating state
            message.setRatingState(2);
            // The message is set to state 2 and saved through MessageStore, so bind keeps showing
            // the gray button after the list is redrawn.
            MessageStore.getInstance().update(message);

            // Update UI
            notifyDataSetChanged();

            // Open app store
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink));
            // The state is saved and the list redrawn before the view intent starts, so the button
            // is already gray when the user comes back.
            context.startActivity(intent);
        }
    }

    private class ChatSurveyHolder extends RecyclerView.ViewHolder {
        TextView messageBody, starResult;
        List<ImageButton> starButtons = new ArrayList<>();
        Button newConversationButton, feedbackButton, rateUsButton;
        Space spacer;
        ConstraintLayout rateUsLayout;
        /**
         * Set by the adapter straight after construction. onStarClicked and
         * onNewConversationResult call updateChatSurvey on it.
         */
        HelpchatterActivity activity;

        ChatSurveyHolder(View itemView) {
            super(itemView);

            messageBody = itemView.findViewById(R.id.text_message_body);
            // Stars are added in order, so entry i is star i + 1. The loops in bind and
            // updateStars rely on exactly five entries.
            starButtons.add(itemView.findViewById(R.id.button_star1));
            starButtons.add(itemView.findViewById(R.id.button_star2));
            starButtons.add(itemView.findViewById(R.id.button_star3));
            starButtons.add(itemView.findViewById(R.id.button_star4));
            starButtons.add(itemView.findViewById(R.id.button_star5));
            starResult = itemView.findViewById(R.id.text_star_result);
            feedbackButton = itemView.findViewById(R.id.button_feedback);
            spacer = itemView.findViewById(R.id.space_conversation);
            rateUsLayout = itemView.findViewById(R.id.layout_rate_us);
            rateUsButton = itemView.findViewById(R.id.button_rate_us);
            newConversationButton = itemView.findViewById(R.id.button_new_conversation);
        }

        public void setActivity(HelpchatterActivity activity) {
            this.activity = activity;
        }

        void bind(ChatMessage message) {
            String appName = Helpchatter.getInstance().getAppName();
            String messageText = messageBody.getText().toString();
            messageText = messageText.replace("{app_name}", appName);
            messageBody.setText(messageText);
            updateStars(message);

            // Each star's listener captures its 1-based count and this bind's message. For
            // example, the third button reports 3.
            for (int i = 0; i < 5; i++) {
                ImageButton starButton = starButtons.get(i);
                int index = i + 1;
                starButton.setOnClickListener(view -> onStarClicked(message, index, view));
            }
            rateUsButton.setOnClickListener(view -> openAppStoreFromSurvey(message, view));
            // The feedback and new conversation buttons share one listener, so both do the same
            // thing.
            View.OnClickListener listener = view -> onNewConversationClicked(message, view);
            feedbackButton.setOnClickListener(listener);
            newConversationButton.setOnClickListener(listener);
        }

        private void onStarClicked(ChatMessage message, int starCount, View view) {
            // Star taps are ignored once the survey is rated.
            if (message.isRated()) {
                return;
            }
            message.setStarRating(starCount);
            // The rating is set and the activity refreshes the survey before the server call. The
            // UI therefore changes even if the request fails, in which case logRatingFailure only
            // logs the error.
            activity.updateChatSurvey(message);

            ServerApiHelper.getInstance().ratingConversation(message.getId(), message.getTimestamp(), (isSuccessful, data) -> logRatingFailure(message, isSuccessful, data));
        }

        /**
         * A rating of 8 shows no filled stars and hides the result text, feedback button, spacer
         * and rate-us row. Ratings 1 and 2 show the low-rating text, the feedback button and the
         * spacer. Ratings 3 to 5 show the other text without the feedback button, and show the
         * spacer and rate-us row only at 5. Any other value leaves those four views as the
         * previous bind set them.
         */
        void updateStars(ChatMessage message) {
            int starCount;
            if (message.getStarRating() == 8) {
                starCount = 0;

                starResult.setVisibility(View.GONE);
                feedbackButton.setVisibility(View.GONE);
                spacer.setVisibility(View.GONE);
                rateUsLayout.setVisibility(View.GONE);
            } else if (message.getStarRating() == 1 || message.getStarRating() == 2) {
                starCount = message.getStarRating();

                starResult.setVisibility(View.VISIBLE);
                starResult.setText(Localizer.getInstance().getString(R.string.hc_chat_survey_star1_2));
                feedbackButton.setVisibility(View.VISIBLE);
                spacer.setVisibility(View.VISIBLE);
                rateUsLayout.setVisibility(View.GONE);
            } else if (message.getStarRating() == 3 || message.getStarRating() == 4 || message.getStarRating() == 5) {
                starCount = message.getStarRating();

                starResult.setVisibility(View.VISIBLE);
                starResult.setText(Localizer.getInstance().getString(R.string.hc_chat_survey_star3_4_5));
                feedbackButton.setVisibility(View.GONE);
                if (starCount == 3 || starCount == 4) {
                    spacer.setVisibility(View.GONE);
                } else {
                    spacer.setVisibility(View.VISIBLE);
                }
                if (starCount == 5) {
                    rateUsLayout.setVisibility(View.VISIBLE);
                } else {
                    rateUsLayout.setVisibility(View.GONE);
                }
            } else {
                starCount = message.getStarRating();
            }

            // Stars below starCount are filled, so a rating of 4 fills buttons 0 to 3 and leaves
            // the fifth empty. Any value of 5 or more fills all five, and 0 or less fills none.
            for (int i = 0; i < 5; i++) {
                ImageButton starButton = starButtons.get(i);
                int buttonStarIcon = (i < starCount) ? R.drawable.star_rate_filled : R.drawable.star_rate_empty;
                starButton.setImageResource(buttonStarIcon);
            }

            // Update button colour based on rated state
            boolean isGrayColor = message.isRated();
            // A rated survey gets gray text and a gray background, an unrated one the star colour
            // on a blue background. The feedback button is restyled only for ratings 1 and 2, the
            // only ratings for which it is shown.
            int color = isGrayColor ? context.getResources().getColor(R.color.colorCameraIcon) : context.getResources().getColor(R.color.colorStar);
            if (message.getStarRating() == 1 || message.getStarRating() == 2) {
                feedbackButton.setTextColor(color);

                int backgroundId = isGrayColor ? R.drawable.rounded_rectangle_gray_button : R.drawable.rounded_rectangle_blue_button;
                feedbackButton.setBackgroundResource(backgroundId);
            }

            // Update New Conversation button
            newConversationButton.setTextColor(color);
            int backgroundId = isGrayColor ? R.drawable.rounded_rectangle_gray_button : R.drawable.rounded_rectangle_blue_button;
            newConversationButton.setBackgroundResource(backgroundId);
        }

        private void onNewConversationClicked(ChatMessage message, View view) {
            // Taps are ignored once the survey is rated. endConversation runs before the server
            // call, and the activity is told only if the call succeeds. On failure the error is
            // logged, and the message keeps whatever endConversation changed.
            if (message.isRated()) {
                return;
            }
            message.endConversation();
            ServerApiHelper.getInstance().ratingConversation(message.getId(), message.getTimestamp(), (isSuccessful, data) -> onNewConversationResult(message, isSuccessful, data));
        }

        private void onNewConversationResult(ChatMessage message, boolean isSuccessful, String data) {
            if (!isSuccessful) {
                Helpchatter.getInstance().logError("MessageListAdapter.ChatSurveyHolder: newConversationButtonListener failed! chatSurvey=" + message.getId() + ",data=" + data);
                return;
            }
            activity.updateChatSurvey(message);
        }

        private void openAppStoreFromSurvey(ChatMessage message, View view) {
            String appStoreLink = Helpchatter.getInstance().getAppStoreLink();
            // An empty link is logged and the click ends there.
            if (appStoreLink.isEmpty()) {
                Helpchatter.getInstance().logError("MessageListAdapter.ChatSurveyHolder: Open app store error! appStoreLink=null");
                return;
            }

            // Record server event
            if ( !message.isRated()) {
                // Unlike the rating prompt, this tags the event only while the survey is unrated,
                // and it changes no stored state.
                ServerApiHelper.getInstance().tagEvent("_default_rating", "{}");
            }

            // Open app store
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink));
            context.startActivity(intent);
        }

        /**
         * Callback for the star-rating request. Success needs no action here because onStarClicked
         * has already updated the UI.
         */
        private static void logRatingFailure(ChatMessage message, boolean isSuccessful, String data) {
            if ( !isSuccessful) {
                Helpchatter.getInstance().logError("MessageListAdapter.ChatSurveyHolder: buttonStarListener failed! chatSurvey=" + message.getId() + ",data=" + data);
            }
        }
    }

}
