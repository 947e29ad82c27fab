/*
 * Handles an alarm broadcast for one note. On Android 10 and later it creates a high-importance
 * channel and posts a notification with the note's text that opens DetalleNota. On earlier
 * versions it redirects the incoming intent to launch AlarmAlertActivity directly. Both paths read
 * the note id from the second path segment of the intent's data URI.
 */
package com.pelvadex.notas.publi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
	
	/**
	 * Shared by the channel and the notification builder; the two must match for the notification
	 * to be shown on Android 8 and later.
	 */
	String channelId = "CreateNote_Reminder";
	String channelName = "CreateNote Reminder";
	private final static String TAGDEBUG = "AlarmReceiver";
	
	private void createNotification(Context context, Intent intent){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {    	
			Long mNoteId = Long.valueOf(intent.getData().getPathSegments().get(1));
			DBAdapter db = new DBAdapter(context);
			db.open();

			String text = "";
			boolean existe_nota = true;
			// getTextoNota is called only for an existing note, and a missing note posts nothing.
			// The database is closed before the notification is built.
			if(db.getNote(mNoteId)==null)
				existe_nota = false;
			else
				text = db.getTextoNota(mNoteId);
			db.close();
			
			if(existe_nota){
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
			        .setSmallIcon(R.drawable.ic_stat_action_list)
			        .setLargeIcon(((BitmapDrawable)context.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap())
			        .setContentTitle(context.getString(R.string.app_name))
			        .setContentText(text)
					.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(text))
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setCategory(Notification.CATEGORY_REMINDER)
					.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
			        .setAutoCancel(true);
							
				Intent mIntent = new Intent(context, DetalleNota.class);
				// NEW_TASK is needed to start an activity from a receiver's context, and
				// CLEAR_TASK makes DetalleNota open in a fresh task.
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				
				// Same scheme as the alert activity: the low 28 bits of the time give a
				// non-negative id. Appending it to the action keeps each PendingIntent distinct,
				// so FLAG_UPDATE_CURRENT cannot overwrite another notification's note id.
				int id = (int) (System.currentTimeMillis() & 0xfffffff);
				mIntent.setAction(Intent.ACTION_VIEW+id);
				Log.d(TAGDEBUG, "NOTA PARA ALARMA: "+mNoteId);
				mIntent.putExtra(Intent.EXTRA_UID, mNoteId);
				PendingIntent pIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				Notification notification = 
					mBuilder.setContentIntent(pIntent).build();
				
				NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
				notificationManager.notify(id, notification);  
			}
		}
	}
	
	/**
     * Create a Notification Channel for where the CreateNote Reminders will go.
     */
    private void createNotificationChannel(Context context, Intent intent) {
    	// NotificationChannels are required for Notifications on O (API 26) and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id of the channel.
			String id = channelId;

			// The user-visible name of the channel.
			CharSequence name = channelName;

			// Importance is fixed when the channel is first created; calling this on every alarm
			// does not change an existing channel's importance.
			int importance = NotificationManager.IMPORTANCE_HIGH;

			NotificationChannel mChannel = new NotificationChannel(id, name, importance);

			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(mChannel);
		}
    	
    }
    
    
	private PendingIntent openScreen(Context context, Intent intent){
		intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
		intent.setClass(context, AlarmAlertActivity.class);
		
		PendingIntent pendingIntent = 
		    PendingIntent.getActivity(
		    context, 
		    0, 
		    intent, 
		    PendingIntent.FLAG_UPDATE_CURRENT
		); 
    	return pendingIntent;
	}	
    
	@Override
    public void onReceive(Context context, Intent intent) {
    	Log.d(TAGDEBUG, "start OnReceive ");
    	// Android 10 limits starting activities from the background, so there the alarm is shown
    	// as a notification instead of the full-screen alert.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
    		createNotificationChannel(context, intent);
    		createNotification(context, intent);
    	}
    	else{
    	     		// The action and target class are replaced, but the alarm's data URI is kept,
    	     		// because AlarmAlertActivity parses the note id from it.
    	     		intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        	     	intent.setClass(context, AlarmAlertActivity.class);
        		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     
        		    context.startActivity(intent);
    	}
    	Log.d(TAGDEBUG, "end OnReceive ");
	}
	
}
