/*
 * Does one job per start. onCreate loads the reward counter from MySharedPreference and picks the
 * matching day message from string resources. It then posts one custom-layout notification, and
 * the service stops itself. All resources are looked up by name at runtime through getIdentifier.
 */
package com.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.calvirix.root.root;

public class NotificationService extends Service {
	private String notificationMessage;
	private int dayCounter, notificationMessageId;

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialises the static store before reading it; without this, getRewardCounter would hit
		// a null field.
		MySharedPreference.initSharedPref(getBaseContext());

		dayCounter = MySharedPreference.getRewardCounter();
		
		System.out.println("Notification on create daycounter :: "+dayCounter);

		// For counter 3 this resolves the resource named notifcationMessage3; a name that does not
		// exist yields id 0.
		notificationMessageId = getResources().getIdentifier("notifcationMessage"+ dayCounter, "string",
				getBaseContext().getPackageName());

		notificationMessage = "";

		// Only counters 1 to 7 load a message; any other value leaves the message empty, but the
		// notification is still posted.
		switch (dayCounter) {
		case 1:

			notificationMessage = getString(notificationMessageId);
			break;

		case 2:
			notificationMessage = getString(notificationMessageId);
			break;
		case 3:
			notificationMessage = getString(notificationMessageId);
			break;
		case 4:
			notificationMessage = getString(notificationMessageId);
			break;
		case 5:
			notificationMessage = getString(notificationMessageId);
			break;
		case 6:
			notificationMessage = getString(notificationMessageId);
			break;
		case 7:
			notificationMessage = getString(notificationMessageId);
			break;

		}

		showNotification();

	}  

	public void showNotification() {

		System.out.println("show notification :: daycounter :: "+dayCounter);
		
		int imgAppIconId = getResources().getIdentifier("app_icon","drawable",getBaseContext().getPackageName());

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(imgAppIconId, notificationMessage,System.currentTimeMillis());

		// The notification is dismissed when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		int layoutId = getResources().getIdentifier(
				"notification_content", "layout", getBaseContext().getPackageName());
		
		int lblNotificationContentId = getResources().getIdentifier(
				"lblNotificationContent", "id", getBaseContext().getPackageName());
		

		RemoteViews contentView = new RemoteViews(getPackageName(),
				layoutId);
		

		contentView.setImageViewResource(lblNotificationContentId, imgAppIconId);

		notification.contentView = contentView;

		Intent notificationIntent = new Intent(getBaseContext(), root.class);

		// Tapping the notification opens the root activity.
		notification.contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
				notificationIntent, 0);

		int headerId = getResources().getIdentifier("notifcationHeader", "string",
				getBaseContext().getPackageName());
		contentView.setTextViewText(getResources().getIdentifier("lblNotificationHeader", "id",
				getBaseContext().getPackageName()), getString(headerId));
		contentView.setTextViewText(getResources().getIdentifier("lblNotificationMessage", "id",
				getBaseContext().getPackageName()), notificationMessage);

		// Because the id is fixed, each post replaces the earlier notification instead of adding
		// another.
		mNotificationManager.notify(970979, notification);

		// Stops the service right after posting, so each start posts exactly once.
		this.stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
