/*
 * Background thread that submits one player rating for a level: it sends a GET request carrying
 * the level's uuid, the device's ANDROID_ID and the rating, and treats any response other than
 * HTTP 200 as failure. The ANDROID_ID is read in the constructor, on the caller's thread. Failures
 * are dropped, and any opened connection is closed in finally.
 */
package com.fenrelio.prism;

import android.provider.Settings;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

final class RateLevelTask extends Thread {

    private Main activity;
    private UUID levelId;
    private String androidId;
    private int rating;

    public RateLevelTask(Main activity, UUID levelId, int rating) {
        this.activity = activity;
        this.levelId = levelId;
        androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.rating = rating;
    }

    @Override
    public final void run() {
        HttpURLConnection connection = null;
        try {
            final URL url = new URL("http://levelserver.example/levels.php?action=rate&uuid=" + levelId.toString() + "&aid=" + androidId + "&rating=" + rating);

            System.out.println("----> " + url);
            connection = (HttpURLConnection) url.openConnection();
            // getResponseCode is what sends the request and waits for the reply.
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
                throw new Exception("Invalid response");
            }
        } catch (Exception e) {
            // rating is best-effort; failures are ignored
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
