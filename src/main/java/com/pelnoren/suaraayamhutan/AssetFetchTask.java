package com.pelnoren.suaraayamhutan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled asset's tags, as FileInfoTask does for a file. Its parameter is the asset's
 * AssetFileDescriptor, which it closes once the retriever holds the file.
 */
final class AssetFetchTask extends FileInfoTask {

    AssetFetchTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        AssetFileDescriptor asset = (AssetFileDescriptor) source;
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            asset.close();
        }
    }
}
