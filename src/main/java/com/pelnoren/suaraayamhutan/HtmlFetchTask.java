package com.pelnoren.suaraayamhutan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page, 7.html at the root of the stream's server, and
 * parses it into a ShoutcastInfo. Its parameter is the stream's url.
 */
final class HtmlFetchTask extends MetadataTask {

    /**
     * Receives the result on the main thread.
     */
    interface ResultCallback {

        /**
         * @param info the stream's status, or ShoutcastInfo.empty() after onError
         */
        void onResult(ShoutcastInfo info);

        /**
         * Called before onResult when the page could not be read (code -1) or does not parse as a
         * status page (code -3).
         *
         * @param url the stream url the task was given
         */
        void onError(String url, int code);
    }

    private final ResultCallback callback;
    private String url;
    private int error;

    HtmlFetchTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        url = (String) params[0];
        StringBuilder page = new StringBuilder();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // SHOUTcast servers give the status page only to browser user agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "ISO-8859-1"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = -1;
            return null;
        }
        // The page's text is one comma list: current listeners, status, peak, max, unique
        // listeners, bitrate and the song title, which may itself hold commas.
        String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length == 7) {
            try {
                return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
            } catch (NumberFormatException e) {
                // Not a status page; reported below.
            }
        }
        error = -3;
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            callback.onError(url, error);
            // The empty result still reaches onResult, which closes the progress dialog.
            result = ShoutcastInfo.empty();
        }
        callback.onResult((ShoutcastInfo) result);
    }
}
