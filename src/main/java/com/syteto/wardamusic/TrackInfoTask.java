package com.syteto.wardamusic;

import android.os.AsyncTask;

/**
 * Looks up a track's metadata in the background and hands the result, never null, to the
 * callback. A cancelled task hands nothing.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, TrackMetadata> {
    private final TrackMetadata.TrackMetadataCallback callback;

    protected TrackInfoTask(TrackMetadata.TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final TrackMetadata doInBackground(Object... params) {
        try {
            // Only the first parameter is looked up. With no parameters the index error is caught
            // below as an empty result.
            TrackMetadata metadata = lookUp(params[0]);
            return (metadata != null) ? metadata : TrackMetadata.empty();
        } catch (Exception e) {
            return TrackMetadata.empty();
        }
    }

    protected abstract TrackMetadata lookUp(Object source) throws Exception;

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // AsyncTask skips onPostExecute for a cancelled task, which is why a cancelled task hands
        // nothing.
        callback.onResult(metadata);
    }
}
