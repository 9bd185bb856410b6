package com.britero.ProverbiosArabes;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Even spacing around grid cells: half the spacing on each side of every cell. */
class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpacing;

    SpacingItemDecoration(Context context, float spacingDp) {
        halfSpacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density) / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
