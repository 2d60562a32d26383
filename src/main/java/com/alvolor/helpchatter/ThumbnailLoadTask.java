/*
 * AsyncTask that grabs a frame of a message's video in the background and sets it on the given
 * button on the main thread. doInBackground chooses the data source by whether the video is local:
 * a local video is parsed as a URI and opened through the context, while a remote one is opened
 * from its URL with empty headers. onPostExecute shows the poster drawable whenever no frame came
 * back.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageButton;

import java.io.IOException;
import java.util.HashMap;

/**
 * Puts the first frame of a message's video on its button; the video poster when no frame can be
 * had.
 */
public class ThumbnailLoadTask extends AsyncTask<ChatMessage, Void, Bitmap> {
    private final Context context;
    private final ImageButton videoButton;

    public ThumbnailLoadTask(Context context, ImageButton videoButton) {
        this.context = context;
        this.videoButton = videoButton;
    }

    @Override
    protected Bitmap doInBackground(ChatMessage... messages) {
        ChatMessage message = messages[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (message.isLocalVideo()) {
                retriever.setDataSource(context, Uri.parse(message.getUrl()));
            } else {
                retriever.setDataSource(message.getUrl(), new HashMap<>());
            }
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            Helpchatter.getInstance().logError("ThumbnailLoadTask: error=" + e);
            return null;
        } finally {
            // release runs on every path, success or failure, to free the retriever.
            try {
                retriever.release();
            } catch (IOException e) {
                Helpchatter.getInstance().logError("ThumbnailLoadTask: release error=" + e);
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap thumbnail) {
        if (thumbnail != null) {
            videoButton.setImageBitmap(thumbnail);
        } else {
            videoButton.setImageResource(R.drawable.video_poster);
        }
    }
}
