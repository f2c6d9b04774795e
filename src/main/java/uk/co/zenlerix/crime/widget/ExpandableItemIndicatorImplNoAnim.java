/*
 * Shows an expand or collapse icon inside an ExpandableItemIndicator without animation. onInit
 * inflates the indicator layout into the indicator and keeps its ImageView, so it must run before
 * setExpandedState, which swaps the image.
 */
package uk.co.zenlerix.crime.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import uk.co.zenlerix.crime.R;

class ExpandableItemIndicatorImplNoAnim extends ExpandableItemIndicator.Impl {

    @SuppressWarnings("unused")
    private static final String TAG = ExpandableItemIndicatorImplNoAnim.class.getSimpleName();

    private ImageView mImageView;

    @Override
    public void onInit(Context context, AttributeSet attrs, int defStyleAttr, ExpandableItemIndicator indicator) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Passing true attaches the layout to the indicator, so root is the indicator itself and
        // the lookup searches its new children.
        final View root = inflater.inflate(R.layout.widget_expandable_item_indicator, indicator, true);
        mImageView = (ImageView) root.findViewById(R.id.image_view);
    }

    @Override
    public void setExpandedState(boolean isExpanded, boolean animate) {
        // The animate flag is ignored, so the icon always changes at once.
        final int res = isExpanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
        mImageView.setImageResource(res);
    }
}
