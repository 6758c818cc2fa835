/*
 * Wraps caller-supplied content in a loader that switches between four states: a shimmer
 * placeholder, the content, an empty message and an error message. Content views added from XML or
 * code start hidden and are recorded as they arrive; complete, loading, error and empty then set
 * their visibility together with the three internal layouts. The wasComplete flag, set by
 * complete, error and empty, lets runOnce suppress later loading calls, and isVisibleOnStart makes
 * every layout pass show the content until loading, error or empty clears it.
 */
package com.alvotro.torba.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.alvotro.torba.R;

import java.util.ArrayList;

public class PreloaderLayout extends FrameLayout {

    private final ViewGroup emptyLayout;
    private final TextView emptyText;
    private final ImageView emptyImage;
    private final ViewGroup errorLayout;
    private final TextView errorText;
    private final ShimmerFrameLayout placeholderContainer;
    private final ImageView placeholderImage;
    private boolean isVisibleOnStart;
    private final boolean runOnce;
    /**
     * Only views with an id are recorded here; these are the views every state method toggles.
     */
    private ArrayList<View> children = new ArrayList<>();
    private boolean wasComplete;

    public PreloaderLayout(Context context) {
        this(context, null);
    }

    public PreloaderLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreloaderLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layout_preloader, this);

        emptyLayout = findViewById(R.id.emptyLayout);
        emptyText = findViewById(R.id.emptyText);
        emptyImage = findViewById(R.id.emptyImage);
        errorLayout = findViewById(R.id.errorLayout);
        errorText = findViewById(R.id.errorText);
        placeholderContainer = findViewById(R.id.placeholderContainer);
        placeholderImage = findViewById(R.id.placeholderImage);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PreloaderLayout);

        // A value of -1 means the attribute is absent, so the ImageView keeps whatever drawable it
        // already has.
        int placeholderImageResId = array.getResourceId(R.styleable.PreloaderLayout_placeholderImage, -1);
        if (placeholderImageResId != -1) {
            placeholderImage.setImageDrawable(AppCompatResources.getDrawable(getContext(), placeholderImageResId));
        }

        int emptyImageResId = array.getResourceId(R.styleable.PreloaderLayout_emptyImage, -1);
        if (emptyImageResId != -1) {
            emptyImage.setImageDrawable(AppCompatResources.getDrawable(getContext(), emptyImageResId));
        }
        runOnce = array.getBoolean(R.styleable.PreloaderLayout_runOnce, false);
        isVisibleOnStart = array.getBoolean(R.styleable.PreloaderLayout_isVisibleOnStart, false);
        // The tint is applied only when a custom placeholder image was given. SRC_IN keeps the
        // image's shape and replaces its colors with tintColor, which defaults to light gray.
        int tintColor = array.getColor(R.styleable.PreloaderLayout_placeholderTint, Color.LTGRAY);
        if (placeholderImageResId != -1)
            placeholderImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        array.recycle();

        // Scales the placeholder so its intrinsic width matches the screen width. For example, a
        // 360 px wide drawable on a 1080 px screen gives a scaleRatio of 3 on both axes, which
        // keeps the aspect ratio. postScale composes this on top of the current image matrix.
        Matrix matrix = placeholderImage.getImageMatrix();

        float imageWidth = placeholderImage.getDrawable().getIntrinsicWidth();
        float screenWidth = getResources().getDisplayMetrics().widthPixels;
        float scaleRatio = screenWidth / imageWidth;
        matrix.postScale(scaleRatio, scaleRatio);

        placeholderImage.setImageMatrix(matrix);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Reports that it can scroll if this frame or any direct child can scroll in the given
        // direction, so a parent that asks this view also sees, for example, a list placed inside
        // it.
        if (super.canScrollVertically(direction)) {
            return true;
        }
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child.canScrollVertically(direction)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        // Views without an id are still added but stay unmanaged: no state method ever hides or
        // shows them.
        if (child.getId() == View.NO_ID) {
            return;
        }
        // New content starts hidden until a state method or the onLayout pass reveals it.
        setVisible(child, false);
        children.add(child);
    }

    public void complete() {
        // Children are set first and the internal layouts last, so the internal layouts end up in
        // the right state even if one of them is also recorded in children.
        for (View child : children) {
            setVisible(child, true);
        }

        setVisible(placeholderContainer, false);
        setVisible(emptyLayout, false);
        setVisible(errorLayout, false);
        wasComplete = true;
    }

    public void loading() {
        // With runOnce set, once complete, error or empty has run, later loading calls are ignored
        // and the current state stays on screen.
        if (runOnce && wasComplete) {
            return;
        }
        isVisibleOnStart = false;

        for (View child : children) {
            setVisible(child, false);
        }

        setVisible(emptyLayout, false);
        setVisible(errorLayout, false);
        setVisible(placeholderContainer, true);
    }

    public void error(String text) {
        isVisibleOnStart = false;
        for (View child : children) {
            setVisible(child, false);
        }

        setVisible(emptyLayout, false);
        setVisible(placeholderContainer, false);
        setVisible(errorLayout, true);
        errorText.setText(text);
        // Error and empty also count as finished, so runOnce blocks loading after them too.
        wasComplete = true;
    }

    public void empty(String text) {
        isVisibleOnStart = false;
        for (View child : children) {
            setVisible(child, false);
        }

        setVisible(placeholderContainer, false);
        setVisible(errorLayout, false);
        setVisible(emptyLayout, true);
        emptyText.setText(text);
        wasComplete = true;
    }

    /**
     * True while the placeholder is showing; loading shows it and each of the other state methods
     * hides it.
     */
    public boolean isLoading() {
        return placeholderContainer.getVisibility() == VISIBLE;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // This runs on every layout pass. Until loading, error or empty is called, content is forced
        // visible after each layout.
        if (isVisibleOnStart) {
            for (View child : children) {
                setVisible(child, true);
            }

            setVisible(placeholderContainer, false);
            setVisible(emptyLayout, false);
            setVisible(errorLayout, false);
        }
    }

    /**
     * INVISIBLE is used rather than GONE so hidden views keep their place in layout, and switching
     * states does not change this view's measured size.
     */
    private void setVisible(View view, boolean visible) {
        view.setVisibility(visible
                ? VISIBLE
                : INVISIBLE);
    }
}
