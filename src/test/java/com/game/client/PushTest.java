/*
 * Checks GameClientFirebaseMessagingService in three cases: a new token becomes what
 * GameActivity.getFirebaseToken returns, a message with forward_to_url becomes the app's own
 * notification, and other messages go to Firebase's own handling. Messages are fed through
 * handleIntent as receive intents built by message. Results are read from NotificationManager's
 * shadow and from the log.
 */
package com.game.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The push token and push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets a freshly created service.
     */
    private final GameClientFirebaseMessagingService service =
            Robolectric.buildService(GameClientFirebaseMessagingService.class).create().get();
    private final NotificationManager notifications =
            (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Builds a message intent from alternating keys and values; an odd count would index past the
     * end of the array.
     */
    private static Intent message(String... keysAndValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < keysAndValues.length; i += 2)
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        return intent;
    }

    @Test
    public void theNewTokenIsWhatTheGameReads() {
        GameActivity activity = Game.launch();
        // Before any token arrives, the game reads an empty string.
        assertEquals("", activity.getFirebaseToken());
        service.onNewToken("token-1");
        assertEquals("token-1", activity.getFirebaseToken());
    }

    @Test
    public void aForwardToUrlMessageGetsTheAppsNotification() throws IOException {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
        // Port 0 lets the system pick a free port, which is read back below to build the image
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/picture.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            service.handleIntent(message("forward_to_url", "https://games.example.com/promo",
                    "gcm.n.title", "Bonus", "gcm.notification.body", "Spin now",
                    "gcm.n.image", "http://127.0.0.1:" + server.getAddress().getPort() + "/picture.png"));
        } finally {
            // The server stops as soon as handleIntent returns, so the picture must already have
            // been fetched by then for the large icon check below to pass.
            server.stop(0);
        }
        // The service logs every extra as a key and value pair.
        assertTrue(ShadowLog.getLogsForTag("GameClientFMS").stream().anyMatch(item ->
                item.msg.equals("Intent extras. Key:gcm.n.title, Value: Bonus")));

        assertEquals("Game notifications", notifications.getNotificationChannel("game_notifications").getName());
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("game_notifications", shown.getChannelId());
        assertEquals("Bonus", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Spin now", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The fetched picture became the notification's large icon.
        assertEquals(48, shown.getLargeIcon().loadDrawable(service).getIntrinsicWidth());
        // Tapping the notification opens the forward_to_url address in a VIEW intent.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://games.example.com/promo", tap.getDataString());
    }

    @Test
    public void otherMessagesGoToFirebase() {
        // An empty bundle still yields an intent that opens GameActivity.
        Intent launch = service.generateIntentFromBundleData(new Bundle());
        assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());

        // Firebase shows a notification message itself while the app is not in the foreground.
        shadowOf((KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        service.handleIntent(message("google.message_id", "m-1", "gcm.n.e", "1", "gcm.n.title", "Hello"));
        // The app's channel was never created, so the notification came from Firebase itself, on
        // its fallback channel.
        assertNull(notifications.getNotificationChannel("game_notifications"));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("fcm_fallback_notification_channel", shown.getChannelId());
        assertEquals("Hello", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
