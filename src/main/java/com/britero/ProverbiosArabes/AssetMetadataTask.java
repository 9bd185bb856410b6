package com.britero.ProverbiosArabes;

import android.content.res.AssetFileDescriptor;

/** SKELETON (to be filled): reads an asset track's tags. */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(Listener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        throw new UnsupportedOperationException();
    }
}
