package com.pelnoren.suaraayamhutan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled asset's tags, as FileInfoTask does for a file. Its parameter is the asset's
 * AssetFileDescriptor.
 */
final class AssetFetchTask extends FileInfoTask {

    AssetFetchTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) {
        AssetFileDescriptor asset = (AssetFileDescriptor) source;
        retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }
}
