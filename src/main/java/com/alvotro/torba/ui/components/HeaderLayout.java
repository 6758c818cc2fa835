/*
 * Compound header view that inflates its own layout into itself, then fills its icon and title
 * from the HeaderLayout XML attributes passed at construction.
 */
package com.alvotro.torba.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import com.alvotro.torba.R;

public class HeaderLayout extends LinearLayout {

    private AppCompatImageView iconImage;
    private TextView titleText;

    public HeaderLayout(Context context) {
        this(context, null);
    }

    public HeaderLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.layout_header, this);
        iconImage = findViewById(R.id.iconImage);
        titleText = findViewById(R.id.titleText);

        // The array is recycled once both values are read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HeaderLayout);
        // A value of -1 marks an absent headerIcon, so the icon keeps whatever drawable it already
        // has; AppCompatResources is used so vector drawables also load on older API levels.
        int imageResId = array.getResourceId(R.styleable.HeaderLayout_headerIcon, -1);
        if (imageResId != -1) {
            iconImage.setImageDrawable(AppCompatResources.getDrawable(getContext(), imageResId));
        }
        // getText returns null when headerTitle is unset, which leaves the title empty.
        titleText.setText(array.getText(R.styleable.HeaderLayout_headerTitle));
        array.recycle();
    }
}
