package com.britero.ProverbiosArabes;

import android.os.AsyncTask;

/** SKELETON (to be filled): deletes files off the main thread and reports the outcome. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onComplete(boolean success);
    }

    FileDeleteTask(DeleteCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        throw new UnsupportedOperationException();
    }
}
