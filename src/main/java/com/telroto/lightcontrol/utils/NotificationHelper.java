/*
 * Builds notifications titled with a channel-name string resource. On API 26 and above it first
 * makes sure a channel exists, creating each channel id at most once per process with
 * IMPORTANCE_NONE and caching it in a static map.
 */
package com.telroto.lightcontrol.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

public class NotificationHelper {
    /**
     * Keyed by channel id only, so a later call with the same id but another name resource returns
     * the first channel unchanged.
     */
    private static final Map<String, NotificationChannel> channelMap = new HashMap<>();

    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(Context context, String channelId, int channelNameRes) {
        if (channelMap.containsKey(channelId))
            return channelMap.get(channelId);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = context.getString(channelNameRes);
        // IMPORTANCE_NONE means notifications posted to this channel are not shown to the user.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        notificationManager.createNotificationChannel(notificationChannel);
        channelMap.put(channelId, notificationChannel);
        return notificationChannel;
    }

    /**
     * Below API 26 no channel is created and NotificationCompat ignores the channel id.
     */
    public static Notification createNotification(Context context, String channelId, int channelNameRes, PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createNotificationChannel(context, channelId, channelNameRes);
        }
        return new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(channelNameRes))
                .setContentIntent(pendingIntent)
                .build();
    }
}
