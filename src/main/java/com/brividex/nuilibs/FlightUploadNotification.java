/*
 * Manages two notifications through one NotificationManager: an ongoing upload notification and a
 * separate finish notification under its own id, so cancelling the upload one leaves the finish
 * one in place. The upload builder is kept in upload so that percent updates reuse its title, text
 * and icon. Calls go start, then any number of updates, then cancel; updates before start or after
 * cancel do nothing because upload is null then.
 */
package com.brividex.nuilibs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brividex.seeyou.R;

/**
 * The upload progress notification and the finish notification, which opens the given intent.
 */
public class FlightUploadNotification {
	static final String CHANNEL = "uploads";
	static final int UPLOAD_ID = 1, FINISH_ID = 2;

	final Context context;
	final NotificationManager nm;
	Notification.Builder upload;

	public FlightUploadNotification(Context context) {
		this.context = context;
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a notification must name a channel; creating one whose id already exists
		// only updates it, so each instance can safely repeat this.
		if (Build.VERSION.SDK_INT >= 26)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.nuilibs_uploads), NotificationManager.IMPORTANCE_LOW));
	}

	private Notification.Builder builder(String title, String text, int icon) {
		Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
		return b.setContentTitle(title).setContentText(text).setSmallIcon(icon);
	}

	public void startUploadNotification(String name) {
		upload = builder(context.getString(R.string.nuilibs_uploading), name, android.R.drawable.stat_sys_upload)
				.setOngoing(true).setProgress(100, 0, false);
		nm.notify(UPLOAD_ID, upload.build());
	}

	public void updateUploadNotification(int percent) {
		// The bar's maximum is 100, so percent is expected in 0..100; 45 fills it to 45%.
		if (upload != null) nm.notify(UPLOAD_ID, upload.setProgress(100, percent, false).build());
	}

	public void cancelUploadNotification() {
		upload = null;
		nm.cancel(UPLOAD_ID);
	}

	public void startFinishNotification(boolean ok, String name, Intent intent) {
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a later finish
		// notification replaces the extras of the earlier intent.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		nm.notify(FINISH_ID, builder(context.getString(ok ? R.string.FlightUploaded : R.string.ErrorDuringUpload), name,
				android.R.drawable.stat_sys_upload_done).setContentIntent(pi).setAutoCancel(true).build());
	}
}
