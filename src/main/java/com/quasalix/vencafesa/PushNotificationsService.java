/*
 * Handles incoming Firebase messages by reading title, body and an optional type from the data
 * payload. For "noticia" and "incidencia" it broadcasts a refresh intent, and the incidence
 * broadcast can carry a parsed IncidenceMessage. It then posts a notification whose tap opens
 * MainActivity with the type's screen on top. On Android O and later it first creates the
 * notification channel.
 */
package com.quasalix.vencafesa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

//Clase que configura los mensajes PUSH recibidos
public class PushNotificationsService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Capturar los datos que vienen en la notificación push.
        String msgHeader = remoteMessage.getData().get("title");
        String msgBody = remoteMessage.getData().get("body");
        // Defaults to "" so that a missing type reaches the switch's default branch instead of
        // throwing on null.
        String type = "";

        if (remoteMessage.getData().containsKey("type")){
            type = remoteMessage.getData().get("type");
        }

        // Pasar los valores obtenidos al activity.
        // CLEAR_TOP borra las activities que estén por encima de la destino
        Intent mainIntent = new Intent(this, MainActivity.class);
        // This intent becomes the bottom of the back stack that getActivities builds below.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent targetIntent = null;
        Intent broadcastIntent = null;

        switch (type){
            case "noticia":
                targetIntent = new Intent(this, Noticias.class);
                broadcastIntent = new Intent("refreshNews");

                break;
            case "incidencia":
                targetIntent = new Intent(this, Incidencias.class);
                broadcastIntent = new Intent("refreshIncidences");

                // All four keys must be present; otherwise the refresh broadcast is still sent,
                // but without extras.
                if (remoteMessage.getData().containsKey("date") &&
                    remoteMessage.getData().containsKey("message") &&
                    remoteMessage.getData().containsKey("id_message") &&
                    remoteMessage.getData().containsKey("id_incidence")){

                        String message = remoteMessage.getData().get("message");
                        String date = remoteMessage.getData().get("date");
                        Date dateParsed;

                        // A date that does not match this pattern falls back to the current time
                        // instead of dropping the message.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
                        try {
                            dateParsed = df.parse(date);
                        } catch (Exception e) {
                            dateParsed = new Date();
                        }

                        // A non-numeric id throws NumberFormatException here, which this method
                        // does not catch.
                        int id_message = Integer.parseInt(remoteMessage.getData().get("id_message"));
                        int id_incidence = Integer.parseInt(remoteMessage.getData().get("id_incidence"));

                        IncidenceMessage incidenceMessage = new IncidenceMessage(id_message, message, dateParsed, false, false);
                        broadcastIntent.putExtra("message_notification", incidenceMessage);
                        broadcastIntent.putExtra("id_incidence", id_incidence);
                }

                break;
            default:
                targetIntent = new Intent(this, MainActivity.class);

                break;
        }

        // Only the two typed branches create a broadcast; the default branch only posts the
        // notification.
        if (broadcastIntent != null){
            sendBroadcast(broadcastIntent);
        }


        // setFlags replaces all flags, leaving CLEAR_TOP as the only flag on the target.
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Array order gives the back stack MainActivity, then the target; the default branch
        // stacks MainActivity twice. Request code 0 with FLAG_UPDATE_CURRENT makes every
        // notification share one PendingIntent, updated to the latest intents.
        final PendingIntent pendingIntent = PendingIntent.getActivities(this, 0, new Intent[] { mainIntent, targetIntent }, PendingIntent.FLAG_UPDATE_CURRENT);
        // Configurar el mensaje recibido.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification)
                .setColor(ContextCompat.getColor(getBaseContext(), R.color.white))
                .setContentTitle(msgHeader)
                .setContentText(msgBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msgBody))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = getString(R.string.default_notification_channel_id);
            // The channel's name is the message title, or the channel id when there is no title.
            // Creating a channel that already exists keeps its importance but can update its name
            // and description.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, msgHeader != null ? msgHeader : CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(msgBody);
            notificationManager.createNotificationChannel(channel);

            notificationBuilder.setChannelId(CHANNEL_ID);
        }

        // The id is the send time in milliseconds cast to int, so messages with different send
        // times usually show as separate notifications, while an equal id replaces the earlier
        // one.
        notificationManager.notify((int)(remoteMessage.getSentTime()), notificationBuilder.build());
    }

}
