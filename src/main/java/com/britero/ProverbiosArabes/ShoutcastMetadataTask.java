package com.britero.ProverbiosArabes;

/** SKELETON (to be filled): reads a live stream server's /7.html figures. */
class ShoutcastMetadataTask extends MetadataTask<String> {

    ShoutcastMetadataTask(Listener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Object doInBackground(String... params) {
        throw new UnsupportedOperationException();
    }
}
