/*
 * Checks that the album art, measured with its root's measured size as AT_MOST bounds, comes out
 * at its drawable's intrinsic size times the smaller of the two half-root ratios, rounded to the
 * nearest pixel.
 */
package com.draderen.michaellearnstorockofflinealbums;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The album art in the album screens' layout keeps its drawable's aspect ratio within half of its
 * reference view (the screen's root), as the layout's attributes ask.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void albumArtIsSizedFromItsDrawableAndItsReferenceView() throws Exception {
        // Drops the process-wide LocalBroadcastManager left by an earlier test before the activity
        // is built.
        Host.newProcess();
        // setup() and visible() leave the root laid out, so its measured size is known before the
        // art is measured again.
        Activity activity = Robolectric.buildActivity(Audio471013.class).setup().visible().get();
        View root = activity.findViewById(R.id.album_root);
        AspectRatioImageView art = (AspectRatioImageView) activity.findViewById(R.id.album_art);
        int drawableWidth = art.getDrawable().getIntrinsicWidth();
        int drawableHeight = art.getDrawable().getIntrinsicHeight();

        art.measure(MeasureSpec.makeMeasureSpec(root.getMeasuredWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(root.getMeasuredHeight(), MeasureSpec.AT_MOST));

        // The smaller ratio wins so both sides fit: a 1000x600 root and a 400x400 drawable give
        // 1.25 and 0.75, so the art should be 300x300.
        double scale = Math.min(root.getMeasuredWidth() * 0.5 / drawableWidth,
                root.getMeasuredHeight() * 0.5 / drawableHeight);
        // Adding 0.5 before the int cast rounds to nearest, so 299.6 becomes 300 rather than 299.
        assertEquals((int) (drawableWidth * scale + 0.5), art.getMeasuredWidth());
        assertEquals((int) (drawableHeight * scale + 0.5), art.getMeasuredHeight());
    }
}
