package com.quaririo.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Builds the plain notifications of the app on a notification channel (API 23 and later): a title,
 * a text that expands when long, a small icon and the intent run on a tap. Callers post it
 * themselves and may still change its flags, sound or time.
 */
public class MarshmallowResponse {

	private MarshmallowResponse() {
	}

	public static Notification createNotification(Context context, PendingIntent pendingIntent, String channelId, String title, String text, int smallIcon) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(smallIcon)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setWhen(System.currentTimeMillis());

		return builder.build();
	}
}
