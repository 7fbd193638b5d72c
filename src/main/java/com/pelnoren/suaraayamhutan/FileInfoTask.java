package com.pelnoren.suaraayamhutan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads title, artist, album and year of a file path or uri, and hands them to the listener on
 * the main thread: null when the source carries none of these tags, a failure when it cannot be
 * read.
 */
class FileInfoTask extends MetadataTask {

    private final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Points the retriever at the task's parameter, here a file path or uri.
     */
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        retriever.setDataSource((String) source);
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (title == null && artist == null && album == null && year == null) {
                return null;
            }
            // Missing tags become "", since the dialog tests each field's length.
            return new TrackInfo(title != null ? title : "", artist != null ? artist : "",
                    album != null ? album : "", year != null ? year : "");
        } catch (IOException | RuntimeException e) {
            // A source the retriever cannot open fails the lookup.
            return e;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to read from it.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            listener.onTrackInfoFailed(((Exception) result).getMessage());
        } else {
            listener.onTrackInfo((TrackInfo) result);
        }
    }
}
