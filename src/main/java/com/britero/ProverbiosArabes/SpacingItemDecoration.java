package com.britero.ProverbiosArabes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/** SKELETON (to be filled): even spacing around grid cells. */
class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    SpacingItemDecoration(Context context, float spacingDp) {
        throw new UnsupportedOperationException();
    }
}
