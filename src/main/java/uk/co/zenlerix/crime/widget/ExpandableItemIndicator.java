/*
 * A FrameLayout that hands its setup and every expanded-state change to one Impl, always
 * ExpandableItemIndicatorImplNoAnim. Field initialisers run before the constructor body, so mImpl
 * already exists when onInit is called from the constructor.
 */
package uk.co.zenlerix.crime.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Shows whether a group row is expanded; the drawing is left to its Impl.
 */
public class ExpandableItemIndicator extends FrameLayout {

    static abstract class Impl {
        public abstract void onInit(Context context, AttributeSet attrs, int defStyleAttr, ExpandableItemIndicator indicator);

        public abstract void setExpandedState(boolean isExpanded, boolean animate);
    }

    private final Impl mImpl = new ExpandableItemIndicatorImplNoAnim();

    public ExpandableItemIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImpl.onInit(context, attrs, 0, this);
    }

    public void setExpandedState(boolean isExpanded, boolean animate) {
        mImpl.setExpandedState(isExpanded, animate);
    }
}
