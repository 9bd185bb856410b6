package com.britero.ProverbiosArabes;

/** SKELETON (to be filled): reads a remote track's tags from its URL. */
class RemoteMetadataTask extends MetadataTask<String> {

    RemoteMetadataTask(Listener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Object doInBackground(String... params) {
        throw new UnsupportedOperationException();
    }
}
