/*
 * Receives push messages and messaging tokens. Each new token is stored in a private preferences
 * file named after the package, which is where GameActivity.getFirebaseToken reads it. Incoming
 * intents whose extras contain the forward-to-URL key become a local notification with a
 * downloaded picture, and tapping it opens that URL. All other messages go to the library's
 * default handling.
 */
package com.game.client;

import PACKAGE_NAME.R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GameClientFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("GameClientFMS", "onNewToken=" + s);
        Context context = getApplicationContext();
        if(context == null){
            Log.e("GameClientFMS", "onNewToken, context == null");
            return;
        }
        String spFileName = context.getPackageName() + ".firebaseToken";
        SharedPreferences pref = context.getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(".firebaseToken", s);
        // apply writes to disk in the background, but later reads in the same process already see
        // the new value.
        editor.apply();
    }

    @Override
    public void handleIntent(Intent intent) {
        Log.i("GameClientFMS", "handleIntent");
        Bundle extras = intent.getExtras();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            Log.i("GameClientFMS", "Intent extras. Key:" + key + ", Value: " + value.toString());
        }

        if (isCustomNotification(extras)){
            processCustomNotification(extras);
        } else {
            super.handleIntent(intent);
        }
    }

    public boolean isCustomNotification(Bundle bundle){
        // The key name comes from a string resource; only whether the key is present matters, not
        // its value.
        return bundle.containsKey(getResources().getString(R.string.intent_data_forward_to_url_key));
    }

    public void processCustomNotification(Bundle bundle){
        Log.i("GameClientFMS", "processCustomNotification");
        Context context = getApplicationContext();

        Intent intent = generateIntentFromBundleData(bundle);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        int importance = NotificationManager.IMPORTANCE_HIGH;
        String CHANNEL_ID = getResources().getString(R.string.custom_notification_channel_id);

        // The image is fetched synchronously before the notification is built; if the fetch fails,
        // the icon is null.
        String url = getBundleParamValue(R.string.fcm_remote_message_data_image_key, bundle);
        Bitmap icon = getBitmapFromUrl(url);

        // Notification channels exist only from Android O onward; creating a channel with an id
        // that already exists does not create a second one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getResources().getString(R.string.custom_notification_channel_desc),
                    importance);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(icon)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(icon))
                .setContentTitle(getBundleParamValue(R.string.fcm_remote_message_data_title_key, bundle))
                .setContentText(getBundleParamValue(R.string.fcm_remote_message_data_body_key, bundle))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // The fixed id 0 means each new custom notification replaces the previous one.
        notificationManager.notify(0, builder.build());
    }

    /**
     * Any exception, including one from a null or malformed URL, produces null; the whole response
     * stream is decoded as one image.
     */
    public Bitmap getBitmapFromUrl(String src) {
        Bitmap myBitmap;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
            myBitmap = null;
        }
        return myBitmap;
    }

    /**
     * Falls back to the app's launch intent when the URL key is absent, although
     * processCustomNotification only calls this when the key is present.
     */
    public Intent generateIntentFromBundleData(Bundle bundle){
        Intent intent;
        if (bundle.containsKey(getResources().getString(R.string.intent_data_forward_to_url_key))) {
            String url = getBundleParamValue(R.string.intent_data_forward_to_url_key, bundle);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        }

        return intent;
    }

    /**
     * Looks up a key whose name comes from a resource. If a key starting with gcm.n. is absent, it
     * is retried with the long prefix, so gcm.n.title becomes gcm.notification.title. Returns the
     * value's string form, or null with a warning when neither form is present.
     */
    public String getBundleParamValue(int resId, Bundle bundle){

        String searchKey = getResources().getString(resId);

        if( !bundle.containsKey(searchKey) && searchKey.startsWith("gcm.n.") ){
            searchKey = searchKey.replace("gcm.n.", "gcm.notification.");
        }

        if (!bundle.containsKey(searchKey)){
            Log.w("GameClientFMS", "Cannot find key in bundle: \"" + searchKey + "\"");
            return null;

        } else {
            return bundle.get(searchKey).toString();
        }
    }
}
