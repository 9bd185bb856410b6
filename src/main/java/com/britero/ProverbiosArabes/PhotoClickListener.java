package com.britero.ProverbiosArabes;

/** Told when a photo of the grid is tapped. */
interface PhotoClickListener {
    void openPhotoDetail(int index);
}
