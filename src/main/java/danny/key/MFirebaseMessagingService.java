package danny.key;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows notifications for FCM data messages addressed to the user_id stored at login, and
 * rebroadcasts them locally.
 */
public class MFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    // [START receive_message]
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("myTag", "mFirebaseMsgSrv.onMessageReceived");
        Log.d("myTag", "mFirebaseMsgSrv.onMessageReceived From: " + remoteMessage.getFrom());
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("myTag", "Message Notification Body: " + remoteMessage.getNotification().getBody());

        }
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            // do something with the data
            Log.d("myTag", "Message data payload: " + remoteMessage.getData());

            Log.d("myTag", "Message data payload: " + remoteMessage.getData());
            JSONObject joPayload = new JSONObject(remoteMessage.getData());

            // vars for json payload
            String appUser = null;
            // Starts as "" so the ipChangeNotifier check below works when parsing stops early;
            // appUser starts as null.
            String receivedSenderName = "";
            String receivedMessage = null;
            JSONObject mPayload = new JSONObject();
            int sender_id = 0;

            // Keys are read in order, so a missing key leaves it and every later value at its
            // default. Data values arrive as strings, so sender_id is parsed.
            try {
                appUser = String.valueOf(joPayload.get("appUser"));
                receivedSenderName = String.valueOf(joPayload.get("sender_name"));
                receivedMessage = String.valueOf(joPayload.get("message"));
                sender_id = Integer.parseInt(String.valueOf(joPayload.get("sender_id")));
            }catch (JSONException e){
                e.printStackTrace();
            }

            // Do not send a notification if ipChangeNotifier is the sender
            if(receivedSenderName.equals("ipChangeNotifier")){
                Log.i("myTag", "mFBMsgSrvs.onMsgRcved: msg from ipChangeNotifier. Updating URL in shared preferences.");
                Log.i("myTag", "the URL received is: "+receivedMessage);
            }
            else {
                try {
                    mPayload.put("appUser", appUser);
                    mPayload.put("sender_name", receivedSenderName);
                    mPayload.put("message", receivedMessage);
                    mPayload.put("sender_id", sender_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // check if the intended user is current user
                String currentDeviceUser_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getString("user_id", "");
                // Login stores user_id as a string; before any login it is "", which a real
                // appUser does not match, and neither does a missing (null) one.
                if (currentDeviceUser_id.equals(appUser)) {
                    // If it is the current user, show a notification and broadcast local intent
                    Log.i("myTag", "message sent to current user. Do notification stuff now.");
                    sendNotification(receivedMessage, receivedSenderName + " sent: ", sender_id, receivedSenderName);
                    // Receivers must register with LocalBroadcastManager for action "my-event".
                    // The extra holds the payload as a JSON string.
                    Intent intent = new Intent("my-event");
                    intent.putExtra("payload", String.valueOf(mPayload));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else {
                    Log.i("myTag", "Received message for another user. Ignoring.");
                }
            }
        }
    }
    // [END receive_message]

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     *
     */
    public void sendNotification(String messageBody, String messageTitle, int notificationId, String sender_name) {
        Log.i("myTag", "FBMservice: sendNotification()");
        Intent intent = new Intent(this, MainActivity.class);
        // sender_id also serves as the notification id (see sendNotification), so each sender has
        // one notification, replaced by newer messages. cancelNotification with the same id
        // removes it.
        intent.putExtra("sender_id",notificationId);
        intent.putExtra("sender_name",sender_name);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once. The sender's id as request code
        // keeps one PendingIntent per sender, as extras don't tell equal intents apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);


        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Key Notifications",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }

    // cancels the notification with the given id
    public static void cancelNotification(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
    }


}
