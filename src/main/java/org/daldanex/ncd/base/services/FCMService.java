/*
 * Turns each incoming Firebase message into a stored record and a system notification.
 * onMessageReceived downloads the notification image when a link is present and passes it on with
 * the message's id and data map. showNotification saves id, title, body, receipt time and the
 * image as PNG bytes in the local database, then posts a notification that reopens MainActivity.
 * onNewToken stores a new token and marks it as not yet registered.
 */
package org.daldanex.ncd.base.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import app.util2.SessionPrefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.fcm_messages;

import logging.ErrorLogger;

public class FCMService extends FirebaseMessagingService {
    private int counter = 0;

    /**
     * Saves a received message locally and shows it as a notification.
     *
     * @param messageId     the Message Id to be saved Locally.
     * @param messageData   the message data to be received.
     * @param attachedImage the attached image shown in the notification, or null.
     */
    private void showNotification(String messageId, Map<String, String> messageData, Bitmap attachedImage) {
        DatabaseHelper databaseHelper = MainActivity.getInstance2().getDatabaseHelper();

        RuntimeExceptionDao<fcm_messages, Integer> fcmMessagesDao = databaseHelper.getFcmMessagesDao();
        fcm_messages fcm_message = new fcm_messages();

        // CLEAR_TOP reuses an existing MainActivity in the task, and the extra tells it the launch
        // came from a notification.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("IS_LAUNCH_FROM_NOTIFICATION", true);

        if (attachedImage != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The image is kept as PNG bytes; PNG is lossless, so the quality argument of 100 has
            // no effect.
            attachedImage.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

            fcm_message.setAttachedImage(byteArrayOutputStream.toByteArray());
        }

        PendingIntent pendingIntent;

        // From Android 12 on, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // used there; older versions get a one-shot intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        fcm_message.setId(messageId);
        fcm_message.setTitle(messageData.get("title"));
        fcm_message.setBody(messageData.get("body"));
        fcm_message.setReceivedTime(new Date());
        // createOrUpdate is keyed on the id, so a message arriving again with the same id replaces
        // its row.
        fcmMessagesDao.createOrUpdate(fcm_message);

        // A random id keeps notifications from replacing one another; only an unlikely repeat of
        // the same number would overwrite an earlier one.
        int notificationId = (int) (Math.random() * Integer.MAX_VALUE);

        // Setting Notification Sound here i.e. Default Notification Sound
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "channel-01")
                .setContentTitle(messageData.get("title"))
                .setContentText(messageData.get("body"))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        if (attachedImage != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(attachedImage));
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_fcm_message);
        notificationBuilder.setColor(getResources().getColor(R.color.white));

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8 on, notifications need a channel; creating "channel-01" again on later
        // messages leaves the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("channel-01", "FCM", NotificationManager.IMPORTANCE_DEFAULT));
        }

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Called whenever a new Firebase Message is received; downloads the attached image, if any.
     *
     * @param remoteMessage the received remoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Bitmap bitmap = null;
        // String.valueOf turns a null image Uri into the text "null", which the check below treats
        // like no link.
        String imageLink = remoteMessage.getNotification() != null ? String.valueOf(remoteMessage.getNotification().getImageUrl()) : "";

        if (!imageLink.isEmpty() && !imageLink.equals("null")) {
            try {
                URL url = new URL(imageLink);
                // Firebase calls this method off the main thread, so the blocking download is
                // allowed; data that cannot be decoded gives a null bitmap and a notification
                // without an image.
                bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
            } catch (IOException e) {
                new ErrorLogger("IOException url inputstream", e);
            }
        }

        // Call Local Notification Method
        showNotification(remoteMessage.getMessageId(), remoteMessage.getData(), bitmap);
    }

    @Override
    public void onNewToken(String token) {
        SessionPrefs.setStringPreference("fcm_token", token);
        SessionPrefs.setBooleanPreference("fcm_registration", false);
    }
}
