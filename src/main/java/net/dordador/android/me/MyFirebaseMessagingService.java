/*
 * Receives Firebase data messages and turns each one into a system notification that opens
 * MainActivity with the message's link. onMessageReceived reads title, link, count, content, icon
 * and image from the data map, broadcasts a launcher shortcut request, and downloads bitmaps
 * through getBitmapfromUrl. It then picks sendNotification or sendNotification_Image depending on
 * whether an image URL is given. Both senders build a tap intent carrying the link as the "url"
 * extra, create the notification channel once on Android 8.0 and later, and post under id 0, so
 * each new message replaces the previous notification.
 */
package net.dordador.android.me;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MyFirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Both are set on every message by onMessageReceived and overwritten by the next one; either
     * may be null when its download failed.
     */
    Bitmap icon,images;
    /**
     * Fetched on first use by either sender on Android 8.0 and later, then reused for later
     * messages handled by this service instance.
     */
    private NotificationManager notifManager;


    /**
     * Opens the URL, decodes the response body as a bitmap and returns it. Returns null if any
     * step throws, such as a null or malformed URL or a network error. The request runs
     * synchronously on the calling thread.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        Bitmap result = null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null rather than throwing when the body is not a decodable
            // image.
            result = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    Bitmap bitmap;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "onMessageReceived");

        // Values are strings from the message's data payload; a missing key yields null, which the
        // later steps pass along as is.
        Map<String, String> data = remoteMessage.getData();

        String title = data.get("title");
        String link = data.get("link");
        String count = data.get("count");
        String content = data.get("content");


        // Target of the home-screen shortcut: a launch intent for MainActivity, named by its class
        // string.
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setClassName(getApplicationContext(), "net.dordador.android.me.MainActivity");

            // Builds a shortcut-install broadcast for the legacy launcher action; it is sent on
            // every incoming message, not once, so repeated messages rely on the receiving
            // launcher to ignore the repeat.
            Intent addIntent = new Intent();

            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.logo_w));
            addIntent.putExtra("duplicate", false);  //중복생성 방지
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

            sendBroadcast(addIntent);


        // An absent "icon" key passes null to getBitmapfromUrl, which then returns null.
        icon = getBitmapfromUrl(data.get("icon"));

        try {
            // If the "image" key is absent, get returns null and isEmpty throws
            // NullPointerException, so the catch below posts the plain text notification. An empty
            // string also takes the text path. A failed image download passes a null picture to
            // the image sender.
            if(data.get("image").isEmpty()) {
                sendNotification(title, content, icon, link, count);
            } else {
                images = getBitmapfromUrl(data.get("image"));
                sendNotification_Image(title, content, icon, link, images);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Also reached if sendNotification_Image itself throws, so the message still produces
            // a text notification.
            sendNotification(title, content, icon, link, count);
        }
    }

    /**
     * Posts a text notification with expandable body text; tapping it opens MainActivity with link
     * stored as the "url" extra.
     */
    private void sendNotification(String title, String messageBody, Bitmap icon, String link, String count) {

        Log.d("Link", String.valueOf(link));
        // Used only by the pre-8.0 branch; the 8.0+ branch builds its own intent from the same
        // extras.
        Intent intent = new Intent(this, MainActivity.class);

        Bundle extras = new Bundle();
        extras.putString("url", link);
        intent.putExtras(extras);

        // Android 8.0 (API 26) and later require a channel for every notification, so this branch
        // makes sure one exists before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();

            String notifChannelID = context.getString(R.string.default_notification_channel_id);

            if(notifManager == null) {
                notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            // The channel is created only once, and its user-visible name is the title of the
            // message that created it. Later messages skip creation and so never rename it.
            if(notifManager.getNotificationChannel(notifChannelID) == null) {
                NotificationChannel notifChannel = new NotificationChannel(notifChannelID, title, NotificationManager.IMPORTANCE_HIGH);
                notifChannel.enableVibration(true);
                notifChannel.setLightColor(Color.RED);
                // The pattern alternates off and on durations in milliseconds, starting with a 100
                // ms wait before the first 200 ms vibration.
                notifChannel.setVibrationPattern(new long[]{ 100, 200, 300, 400, 500, 400, 300, 200, 400 });
                notifChannel.setShowBadge(true);
                notifManager.createNotificationChannel(notifChannel);
            }

            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context, notifChannelID);
            // On this path the tap opens the activity through mainActivity, which carries the
            // link as the "url" extra too.
            Intent mainActivity = new Intent(context, MainActivity.class);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainActivity.putExtras(extras);
            // With request code 0, FLAG_UPDATE_CURRENT puts this message's link into a matching
            // existing PendingIntent.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, mainActivity, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notifBuilder.setContentTitle(title)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentText(messageBody)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setContentIntent(pIntent);
            Notification notification = notifBuilder.build();
            // Id 0 is shared by both senders and both branches, so a new message replaces whatever
            // notification this service posted last.
            notifManager.notify(0, notification);

        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_CANCEL_CURRENT discards an earlier matching PendingIntent, so the tap carries
            // this message's "url" extra.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The single-argument builder sets no channel, and this branch runs only below 8.0. It
            // is also the only branch that shows the downloaded icon as the large icon and sets
            // the default notification sound explicitly.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setLargeIcon(icon)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(sound)
                    .setContentIntent(pIntent);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(0, builder.build());
        }

    }

    /**
     * Follows the same flow as sendNotification, but the expanded view shows image as a big
     * picture with title as summary text instead of the long body text.
     */
    private void sendNotification_Image(String title, String messageBody, Bitmap icon, String link, Bitmap image) {

        Log.d("Link", String.valueOf(link));
        Intent intent = new Intent(this, MainActivity.class);

        Bundle extras = new Bundle();
        extras.putString("url", link);
        intent.putExtras(extras);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();

            String notifChannelID = context.getString(R.string.default_notification_channel_id);

            if(notifManager == null) {
                notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            // Both senders use the same channel id, so whichever sender runs first fixes the
            // channel's name and settings.
            if(notifManager.getNotificationChannel(notifChannelID) == null) {
                NotificationChannel notifChannel = new NotificationChannel(notifChannelID, title, NotificationManager.IMPORTANCE_HIGH);
                notifChannel.enableVibration(true);
                notifChannel.setLightColor(Color.RED);
                notifChannel.setVibrationPattern(new long[]{ 100, 200, 300, 400, 500, 400, 300, 200, 400 });
                notifChannel.setShowBadge(true);
                notifManager.createNotificationChannel(notifChannel);
            }

            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context, notifChannelID);
            Intent mainActivity = new Intent(context, MainActivity.class);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainActivity.putExtras(extras);
            // Uses the same request code 0 as sendNotification, so both senders share one
            // PendingIntent slot and FLAG_UPDATE_CURRENT swaps in the newest link.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, mainActivity, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notifBuilder.setContentTitle(title)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentText(messageBody)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(title))
                    .setContentIntent(pIntent);
            Notification notification = notifBuilder.build();
            // Id 0 again, so an image notification replaces a previous text one and vice versa.
            notifManager.notify(0, notification);

        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 and the MainActivity component match the intent in sendNotification.
            // Cancelling here therefore also invalidates the tap intent of a text notification
            // still on screen.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.BigPictureStyle imageSytle = new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(title);

            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setLargeIcon(icon)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(sound)
                    .setStyle(imageSytle)
                    .setContentIntent(pIntent);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(0, builder.build());
        }
    }
}
