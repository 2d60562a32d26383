/*
 * Shared photo loader. Each call starts a new thread that opens the message's URL and decodes it
 * at the given sample size. The bitmap is then posted to the view through a handler on the
 * context's main looper.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.alvolor.helpchatter.ChatMessage;
import com.alvolor.helpchatter.Helpchatter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads a message's photo off the main thread.
 */
public class MediaLoader {
    private static MediaLoader instance;

    public static MediaLoader getInstance() {
        if (instance == null) {
            instance = new MediaLoader();
        }
        return instance;
    }

    /**
     * Decodes the photo at 1/sampleSize of its width and height and puts it into the view on the
     * context's main thread.
     */
    public void loadImage(Context context, ChatMessage message, ImageView view, int sampleSize) {
        Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 gives half the width and height, so a quarter of the pixels. A value
            // of 1 or less decodes at full size.
            options.inSampleSize = sampleSize;
            try (InputStream in = new URL(message.getUrl()).openStream()) {
                Bitmap photo = BitmapFactory.decodeStream(in, null, options);
                // decodeStream returns null for data it cannot decode, and setting null clears the
                // view's image.
                mainHandler.post(() -> view.setImageBitmap(photo));
            } catch (IOException e) {
                Helpchatter.getInstance().logError("MediaLoader.loadImage: " + message.getUrl() + " error=" + e);
            }
        }).start();
    }
}
