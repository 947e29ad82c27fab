package com.pelvadex.notas.publi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;

public class AlarmaUtiles {
    /**
     * Cancels the alarm that DetalleNota.setAlarm registered for the note: the same broadcast
     * intent (AlarmReceiver, note URI as data) with request code 0.
     */
    public static void deleteAlarmManager(Context context, long idNota) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setData(ContentUris.withAppendedId(Utiles.CONTENT_NOTE_URI, idNota));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
