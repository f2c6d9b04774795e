/*
 * Adds a fixed 20-pixel top gap to items in fragCrimeInfo's street list, chosen per child from its
 * view holder type and adapter position.
 */
package uk.co.zenlerix.crime.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import uk.co.zenlerix.crime.fragCrimeInfo;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpacesItemDecoration() {
        space = 20;
    }

    // Adds space above every group header except the one at the top of the list.
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The cast requires every child holder in this list to be a MyBaseViewHolder; any other
        // holder type would throw ClassCastException.
        fragCrimeInfo.StreetAdapter.MyBaseViewHolder holder = (fragCrimeInfo.StreetAdapter.MyBaseViewHolder) parent.getChildViewHolder(view);
        if (holder != null && holder instanceof fragCrimeInfo.StreetAdapter.GVH && parent.getChildAdapterPosition(view) != 0) {
            outRect.top = space;
        }
    }
}
