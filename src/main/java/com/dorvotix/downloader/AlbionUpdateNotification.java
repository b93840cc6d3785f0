/*
 * Shows and updates one low-priority download progress notification that opens the app's activity
 * when tapped. The constructor creates the notification channel on Android 8 and later, builds the
 * notification at zero percent and posts it at once. Later calls change the shared builder,
 * rebuild it and post again under the same fixed id, so the system replaces the earlier
 * notification. After cleanup the builder is gone, so a failure call cancels the notification
 * instead.
 */
package com.dorvotix.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dorvotix.AlbionActivity;

public class AlbionUpdateNotification 
{
	private Context pCurrentContext;
	private final PendingIntent pendingIntent;
	NotificationCompat.Builder builder;
	private Notification pNotification;
	NotificationManagerCompat mNotificationManager;
	public static int NOTIFICATION_ID = 111;
	private final String sTitle;
	private final String sDetails;


	public AlbionUpdateNotification(Context pInContext, String sInTitle, String sInDetails)
	{
		this.sTitle = sInTitle;
		this.sDetails = sInDetails;
		this.pCurrentContext = pInContext;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The builder below passes the same channel id; on Android 8 and later a notification
			// posted to a channel that was never created is not shown.
			String channelId = "com.albiononline";
			String channelName = "Albion Online";
			// Low importance with vibration turned off keeps the channel quiet; creating it again
			// with the same id does not add a second channel.
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			channel.setLightColor(Color.BLUE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			channel.setVibrationPattern(new long[]{0L});
			channel.enableVibration(false);
			NotificationManager service = (NotificationManager) pInContext.getSystemService(Context.NOTIFICATION_SERVICE);
			service.createNotificationChannel(channel);
		}

		// The large icon is looked up by resource name in the package's mipmap resources;
		// getIdentifier returns 0 when no such resource exists.
		int icon = this.pCurrentContext.getResources().getIdentifier("app_icon", "mipmap", this.pCurrentContext.getPackageName());
		Intent notificationIntent = new Intent(pInContext, AlbionActivity.class);
		// FLAG_IMMUTABLE is required for pending intents in apps that target Android 12 and later.
		this.pendingIntent = PendingIntent.getActivity(pInContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		this.mNotificationManager = NotificationManagerCompat.from(pInContext);
		this.builder = new NotificationCompat.Builder(pInContext,"com.albiononline");
		this.builder.setContentTitle(sTitle)
                .setContentText(sDetails)
				.setContentIntent(pendingIntent)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setLargeIcon(BitmapFactory.decodeResource(pInContext.getResources(), icon))
				.setPriority(Notification.PRIORITY_LOW)
				.setVibrate(new long[]{0L})
				.setOnlyAlertOnce(true);

		// A maximum of 100 with a determinate bar makes every later progress value a percentage.
		this.builder.setProgress(100, 0, false);
        this.pNotification = builder.build();

		this.mNotificationManager.notify(AlbionUpdateNotification.NOTIFICATION_ID, getNotification());

	}

    /**
     * aInProgress is read as a percent from 0 to 100 to match the maximum set in the constructor.
     */
    public void updateNotification(int aInProgress, String aInTitle, String aInDetails,int aInIcon)
    {
        try
        {
            // Marking it ongoing stops the user from swiping it away while the download runs; any
            // exception, such as the null builder after cleanup, is logged, not thrown.
            this.builder.setContentText(aInDetails)
					.setContentTitle(aInTitle)
					.setSmallIcon(aInIcon)
                    .setOngoing(true)
                    .setContentInfo(aInProgress + "%")
                    .setProgress(100, aInProgress, false)
					.setVibrate(new long[]{0L})
					.setOnlyAlertOnce(true);

			this.pNotification = builder.build();
            this.mNotificationManager.notify(AlbionUpdateNotification.NOTIFICATION_ID, getNotification());
        }
        catch (Exception ex)
        {
        Log.e("Error...Notification.",	ex.getMessage() + ".....");
			ex.printStackTrace();
        }
    }

    public void failUpdateNotification() 
    {
		Log.e("downloadsize", "failed notification...");
    	if (this.builder != null)
    	{
    		// Ongoing is cleared so the user can dismiss it; the title and progress bar from the
    		// last update stay on the builder.
    		this.builder.setContentText("Update Failed")
					.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setOngoing(false)
					.setVibrate(new long[]{0L})
					.setOnlyAlertOnce(true);

			this.pNotification = builder.build();
			this.mNotificationManager.notify(AlbionUpdateNotification.NOTIFICATION_ID, getNotification());
    	}
	    else
		{	
			// Reached only after cleanup has cleared the builder, so the notification is removed
			// instead of rebuilt.
			this.mNotificationManager.cancel(NOTIFICATION_ID);
	    	this.pNotification = null;
		}
    }

	public void deleteNotification()
	{
		this.mNotificationManager.cancel(NOTIFICATION_ID);
	}

    public void cleanup()
    {
    	// After this, updateNotification fails and logs the error, and getNotification returns
    	// null.
    	this.builder = null;
    	this.pNotification = null;
    }

	public Notification getNotification()
	{
		return this.pNotification;
	}
}
