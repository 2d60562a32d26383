/*
 * Full-screen photo viewer. onCreate reads the static currentMessage, so it must be set before the
 * activity starts, and asks MediaLoader to decode it at sample size 1, which is full resolution.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import util.MediaLoader;

/**
 * Shows the photo of currentMessage, which the conversation sets before starting this activity.
 */
public class PhotoViewActivity extends Activity {
    public static ChatMessage currentMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        ImageView photoView = findViewById(R.id.image_photo);
        MediaLoader.getInstance().loadImage(this, currentMessage, photoView, 1);
    }
}
