/*
 * Tests the alarm path under Robolectric. The picker dialog schedules an RTC_WAKEUP alarm and
 * stores it in the note row. Deleting the alarm cancels it and clears the column, and the boot
 * receiver schedules again from the database. AlarmReceiver either posts a notification or, with
 * SDK_INT forced below Android 10, starts AlarmAlertActivity. Each test starts from BaseNotas'
 * reset state and open db, and reads results through shadows of AlarmManager, NotificationManager,
 * dialogs and MediaPlayer.
 */
package com.pelvadex.notas.publi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.GregorianCalendar;

public class AlarmasTest extends BaseNotas {

    private ShadowAlarmManager alarmas() {
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    /**
     * Builds the intent the same way AlarmaUtiles.deleteAlarmManager does, so its data URI matches
     * the one a scheduled alarm carries.
     */
    private Intent intentDeAlarma(long id) {
        return new Intent(app, AlarmReceiver.class).setData(ContentUris.withAppendedId(Utiles.CONTENT_NOTE_URI, id));
    }

    @Test
    public void elSelectorPoneLaAlarmaDeLaNota() {
        long id = db.insertNota("texto", "t");
        // A second note gives the swipes below somewhere to go and come back from.
        db.insertNota("otra", "t2");
        DetalleNota a = abrirNota("idnota", id);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainAlarm));
        DateTimePickerDialog selector = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) selector.findViewById(R.id.datePicker)).updateDate(2030, 0, 15);
        ((TimePicker) selector.findViewById(R.id.timePicker)).setCurrentHour(9);
        ((TimePicker) selector.findViewById(R.id.timePicker)).setCurrentMinute(30);
        selector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click queued on the main looper before the scheduled alarm is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected trigger is 15 January 2030 (month 0) at 09:30:00.000 in the default time
        // zone, the same value the dialog's cleared Calendar builds.
        long cuando = new GregorianCalendar(2030, 0, 15, 9, 30).getTimeInMillis();
        ShadowAlarmManager.ScheduledAlarm alarma = alarmas().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarma.getType());
        assertEquals(cuando, alarma.getTriggerAtMs());
        // Alarms are told apart by the note URI in the intent data.
        assertEquals(intentDeAlarma(id).getData(), shadowOf(alarma.operation).getSavedIntent().getData());
        Cursor c = db.getNoteswithAlarm();
        c.moveToFirst();
        assertEquals(cuando, c.getLong(c.getColumnIndex("alarma")));
        View nota = a.findViewById(R.id.edTxtNota);
        // Swipes away and back so the alarm label and clock icon are read after the note is shown
        // again.
        deslizar(nota, 500, 100);
        deslizar(nota, 100, 500);
        assertEquals("09:30 15/01/2030", ((TextView) a.findViewById(R.id.textViewDetailAlarm)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewDetailClockAlarm).getVisibility());
    }

    @Test
    public void borrarLaAlarmaLaCancelaYVaciaLaColumna() {
        long id = db.insertNota("texto", "t");
        db.insertNota("otra", "t2");
        // 3_600_000 ms puts the alarm one hour in the future.
        db.setAlarmNote(id, System.currentTimeMillis() + 3_600_000);
        // The boot receiver schedules the stored alarm, so there is a live alarm for the delete to
        // cancel.
        new AlarmInitReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        DetalleNota a = abrirNota("idnota", id);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainDeleteAlarm));
        assertTrue(alarmas().getScheduledAlarms().isEmpty());
        assertEquals(0, db.getNoteswithAlarm().getCount());
        View nota = a.findViewById(R.id.edTxtNota);
        deslizar(nota, 500, 100);
        deslizar(nota, 100, 500);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.imageViewDetailClockAlarm).getVisibility());
    }

    @Test
    public void alReiniciarSeVuelvenAPonerTodasLasAlarmas() {
        // Two notes get future alarms, one and two hours ahead, and the middle note gets none, so
        // exactly 2 alarms are expected.
        db.setAlarmNote(db.insertNota("uno", "a"), System.currentTimeMillis() + 3_600_000);
        db.insertNota("sin alarma", "b");
        db.setAlarmNote(db.insertNota("tres", "c"), System.currentTimeMillis() + 7_200_000);
        new AlarmInitReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, alarmas().getScheduledAlarms().size());
    }

    @Test
    public void laAlarmaPublicaUnaNotificacionQueAbreLaNota() {
        long id = db.insertNota("comprar pan", "t");
        // Delivers the alarm intent straight to the receiver, without going through AlarmManager.
        new AlarmReceiver().onReceive(app, intentDeAlarma(id));
        Notification aviso = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("comprar pan", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent abre = shadowOf(aviso.contentIntent).getSavedIntent();
        // The notification's content intent carries the note id in EXTRA_UID, and opening
        // DetalleNota with that intent must show the note.
        assertEquals(id, abre.getLongExtra(Intent.EXTRA_UID, -1));
        DetalleNota nota = Robolectric.buildActivity(DetalleNota.class, abre).setup().get();
        assertEquals("comprar pan", ((TextView) nota.findViewById(R.id.edTxtNota)).getText().toString());
    }

    @Test
    public void antesDeAndroid10LaAlertaMuestraElExtractoYAbreLaNota() {
        // 70 characters, so the alert has to shorten it.
        String texto = "0123456789012345678901234567890123456789012345678901234567890123456789";
        long id = db.insertNota(texto, "t");
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to P (API 28) takes the path for releases before Android 10. The finally
        // block puts the real value back so other tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            new AlarmReceiver().onReceive(app, intentDeAlarma(id));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The alert activity the receiver started.
        Intent alerta = shadowOf(app).getNextStartedActivity();
        // The 24 s countdown is left unstarted; the device has an alarm sound.
        ShadowPausedAsyncTask.overrideExecutor(r -> { });
        Uri sonido = Uri.parse("content://media/internal/audio/media/7");
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, sonido.toString());
        // Silent mode also mutes the alarm stream.
        Settings.System.putInt(app.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED,
                (1 << AudioManager.STREAM_RING) | (1 << AudioManager.STREAM_ALARM));
        // MediaInfo(1000, 0) registers the sound as 1000 ms long with no preparation delay, so the
        // player can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sonido), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AlarmAlertActivity a = Robolectric.buildActivity(AlarmAlertActivity.class, alerta).setup().get();
        assertTrue(a.mediaPlayer.isPlaying() && a.mediaPlayer.isLooping());
        // Plays on the alarm stream, which the ringer setting above mutes in silent mode.
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(a.mediaPlayer).getTheAudioStreamType());
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the first 60 characters plus an ellipsis: the 70-character text becomes
        // 60 characters and "…".
        assertEquals(texto.substring(0, 60) + "…", shadowOf(dialogo).getMessage().toString());
        // The negative button opens the note, finishes the alert and releases the player, which
        // leaves the field null.
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent nota = shadowOf(a).getNextStartedActivity();
        assertEquals(DetalleNota.class.getName(), nota.getComponent().getClassName());
        assertEquals(id, nota.getLongExtra(Intent.EXTRA_UID, -1));
        assertTrue(a.isFinishing());
        assertNull(a.mediaPlayer);
    }
}
