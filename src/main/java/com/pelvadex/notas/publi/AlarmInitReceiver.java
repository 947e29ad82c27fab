/*
 * Re-registers every stored note alarm with AlarmManager. For each note the query returns, it
 * schedules an RTC_WAKEUP broadcast to AlarmReceiver at the time in the alarma column. Each
 * broadcast carries a data URI ending in that note's _id.
 */
package com.pelvadex.notas.publi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

public class AlarmInitReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
        DBAdapter db = new DBAdapter(context); 
    	db.open();
    	Log.d("AlarmInitReceiver", "Iniciando alarmas");
    	Cursor cursor = db.getNoteswithAlarm();
    	if(cursor != null)
    	{
    	long alarma;
    	Intent intentAlarma;
    	PendingIntent pintent = null;

    	if(cursor.moveToFirst())
    	{
    		Log.d("AlarmInitReceiver", "Alarmas encontradas activas: " + cursor.getCount());
    		do{
    			//configurar alarma
    			alarma = cursor.getLong(cursor.getColumnIndex("alarma"));
    			intentAlarma = new Intent(context, AlarmReceiver.class);
    			intentAlarma.setData(ContentUris.withAppendedId(Utiles.CONTENT_NOTE_URI, cursor.getLong(cursor.getColumnIndex("_id")))); 
    			// Request code 0 is shared, but each intent has a different data URI, so every
    			// note gets its own PendingIntent rather than replacing another's.
    			pintent = PendingIntent.getBroadcast(context, 0, intentAlarma, 0);
    			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    			alarmManager.set(AlarmManager.RTC_WAKEUP, alarma, pintent);
    			
    		}while(cursor.moveToNext());    
    	}    		
    	cursor.close();
    	}
    	
    	Log.d("AlarmInitReceiver", "Finalizado iniciando alarmas");
    	db.close();
	}
}
