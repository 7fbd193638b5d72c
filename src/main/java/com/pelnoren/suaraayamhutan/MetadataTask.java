package com.pelnoren.suaraayamhutan;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups, so a screen keeps any of them in one field and cancels it.
 * Params are a stream url, a file path or uri, or an AssetFileDescriptor, as each subclass takes.
 * Results are delivered only from onPostExecute, which AsyncTask skips once cancel has been
 * called: after cancel(true) no callback runs.
 */
abstract class MetadataTask extends AsyncTask<Object, Void, Object> {
}
