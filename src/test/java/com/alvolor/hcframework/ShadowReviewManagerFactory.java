/*
 * Makes ReviewManagerFactory hand out the review library's FakeReviewManager, so in-app review
 * flows run without the store when a test names this class among its shadows.
 */
package com.alvolor.hcframework;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Play Store's stand-in for in-app review: the review library's own FakeReviewManager. Use with
 * {@code @Config(shadows = ShadowReviewManagerFactory.class, instrumentedPackages = "com.google.android.play.core.review")}.
 */
@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {

    /**
     * Robolectric runs this in place of the real factory method, so every caller gets a new
     * FakeReviewManager for the context it passed.
     */
    @Implementation
    protected static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
