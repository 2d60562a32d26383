/*
 * Full-screen video player. onCreate reads the static currentMessage, which must be set before the
 * activity starts. It attaches playback controls and starts playing the message's URL immediately.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of currentMessage, which the conversation sets before starting this activity.
 */
public class VideoViewActivity extends Activity {
    public static ChatMessage currentMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        VideoView videoView = findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(currentMessage.getUrl()));
        videoView.start();
    }
}
