/*
 * Five-star rating bar built from five child views with the ids star1 to star5, each showing a
 * full, half or empty drawable as its background. init reads the large-style flag and picks the
 * drawables, and onFinishInflate collects the children. After that, setValue paints any value,
 * while in the large style a click on a star sets a whole-number rating. Both paths report the new
 * value to the registered OnStarChangeListener.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zaltator.android.appstore.R;

public class StarBar extends LinearLayout implements View.OnClickListener {
    private OnStarChangeListener listener;

    private View[] stars;
    /**
     * Tracks which stars are drawn full or half; each painting path updates it together with the
     * backgrounds.
     */
    private boolean[] filled;
    private boolean largeStyle = false;
    private int fullStarRes, halfStarRes, emptyStarRes;
    /**
     * Starts at 3 and holds the value last set or clicked, including fractions that were not
     * painted.
     */
    private float value;
    /**
     * When false, setValue drops the fraction and paints only whole stars.
     */
    private boolean partialEnabled = true;

    public StarBar(Context context) {
        super(context);
        init(null);
    }

    public StarBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public StarBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public StarBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        value = 3;
        stars = new View[5];
        filled = new boolean[5];

        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.StarBar);
            // Attribute index 0 of the StarBar styleable is the large-style flag, which defaults
            // to false.
            largeStyle = ta.getBoolean(0, false);
            ta.recycle();
        }

        if (largeStyle) {
            fullStarRes = R.drawable.l_star_level;
            emptyStarRes = R.drawable.l_star_gray;
            // The large style has no half drawable, so a half star shows as empty there.
            halfStarRes = emptyStarRes;
        } else {
            fullStarRes = R.drawable.s_star_level;
            emptyStarRes = R.drawable.s_star_gray;
            halfStarRes = R.drawable.little_star_level_half;
        }

        if (listener != null) {
            listener.onStarChanged(this, value);
        }
    }

    public void setEnablePartStar(boolean enable) {
        partialEnabled = enable;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        stars[0] = findViewById(R.id.star1);
        stars[1] = findViewById(R.id.star2);
        stars[2] = findViewById(R.id.star3);
        stars[3] = findViewById(R.id.star4);
        stars[4] = findViewById(R.id.star5);

        for (int i = 0; i < 5; i++) {
            // Only the large style listens for clicks; the small style is for display only.
            if (largeStyle) {
                stars[i].setOnClickListener(this);
            }
            filled[i] = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Finds which star was clicked. A view that is none of the five leaves idx at -1, keeps
        // the value and paints all five stars empty.
        int idx = -1;
        for (int i = 0; i < 5; i++) {
            if (stars[i] == v) {
                idx = i;
                break;
            }
        }

        if (idx != -1) {
            // Star indices start at 0, so clicking the third star (idx 2) gives value 3 and fills
            // stars 0 to 2.
            value = idx + 1;
            if (listener != null) {
                listener.onStarChanged(this, value);
            }
        }

        for (int i = 0; i <= idx; i++) {
            stars[i].setBackgroundResource(fullStarRes);
            filled[i] = true;
        }

        for (int i = idx + 1; i < 5; i++) {
            stars[i].setBackgroundResource(emptyStarRes);
            filled[i] = false;
        }
    }

    public void setValue(float value) {
        if (partialEnabled) {
            this.value = value;
            boolean isInteger = false;
            // A value within 0.001 of 0, 1, 2, 3 or 4 counts as whole. 5.0 does not match, but the
            // other branch then fills all five stars and skips the half star, since full is not
            // below 5.
            for (int i = 0; i < 5; i++) {
                if (Math.abs(value - i) < 0.001f) {
                    isInteger = true;
                    break;
                }
            }

            if (!isInteger) {
                // For 3.5, full is 3: stars 0 to 2 are full, star 3 is half and star 4 is empty.
                // Callers must keep the value between 0 and 5 so that full stays within the five
                // stars.
                int full = (int) value;
                for (int i = 0; i < full; i++) {
                    stars[i].setBackgroundResource(fullStarRes);
                    filled[i] = true;
                }

                if (full < 5) {
                    stars[full].setBackgroundResource(halfStarRes);
                    filled[full] = true;
                    for (int i = full + 1; i < 5; i++) {
                        stars[i].setBackgroundResource(emptyStarRes);
                        filled[i] = false;
                    }
                }
            } else {
                int full = (int) value;
                for (int i = 0; i < full; i++) {
                    stars[i].setBackgroundResource(fullStarRes);
                    filled[i] = true;
                }

                for (int i = full; i < 5; i++) {
                    stars[i].setBackgroundResource(emptyStarRes);
                    filled[i] = false;
                }
            }
        } else {
            // Casting truncates, so 3.7 paints three full stars while value keeps 3.7.
            int index = (int) value;
            for (int i = 0; i < index; i++) {
                stars[i].setBackgroundResource(fullStarRes);
                filled[i] = true;
            }
            for (int i = index; i < 5; i++) {
                stars[i].setBackgroundResource(emptyStarRes);
                filled[i] = false;
            }
            this.value = value;
        }

        // The listener hears every setValue call, even when the value has not changed.
        if (listener != null) {
            listener.onStarChanged(this, this.value);
        }
    }

    public float getValue() {
        return value;
    }

    public void setOnStarClickListener(OnStarChangeListener listener) {
        this.listener = listener;
    }

    public interface OnStarChangeListener {
        void onStarChanged(StarBar starBar, float value);
    }
}
