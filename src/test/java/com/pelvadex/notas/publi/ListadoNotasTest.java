/*
 * Robolectric tests for the note list screen ListadoNotas, run against a database from the
 * BaseNotas parent. Each test adds notes through `db` (or raw `sql`), starts the activity and
 * checks the visible rows through `filas`. It also checks the menu actions, the intents the screen
 * starts and the dialogs or toasts it shows. Export tests run background work on the calling
 * thread and then drain the main looper before reading the dialog or toast. The rating and purge
 * tests set shared preferences or stored dates first, so the checks happen at launch.
 */
package com.pelvadex.notas.publi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ListadoNotasTest extends BaseNotas {
    /**
     * One day in milliseconds, 86,400,000. The 24L keeps the arithmetic in long, so a product such
     * as 61 * DIA (5,270,400,000) does not overflow int.
     */
    private static final long DIA = 24L * 60 * 60 * 1000;

    /** The note text of each row, in order. */
    static List<String> filas(ListadoNotas a) {
        // Reads rows straight from the adapter rather than from laid-out children. getView with a
        // null convertView builds each row afresh, so every row is seen even if it would be off
        // screen.
        ListView lista = (ListView) a.findViewById(R.id.lvNotas);
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // The note text is taken from the row's android.R.id.text2 view, not text1.
            filas.add(((TextView) lista.getAdapter().getView(i, null, lista).findViewById(android.R.id.text2)).getText().toString());
        }
        return filas;
    }

    @Test
    public void listaLasNotasSinLasDeLaPapelera() {
        db.insertNota("uno", "a");
        // The second note is binned, so the normal list must show only the first and third, in
        // insertion order.
        db.sendNoteBin(db.insertNota("dos", "b"));
        db.insertNota("tres", "c");
        assertEquals(Arrays.asList("uno", "tres"), filas(Robolectric.setupActivity(ListadoNotas.class)));
    }

    @Test
    public void elFiltroAcotaLaLista() {
        db.insertNota("comprar pan", "a");
        db.insertNota("llamar", "b");
        ListadoNotas a = Robolectric.setupActivity(ListadoNotas.class);
        ((EditText) a.findViewById(R.id.edTxtFiltro)).setText("pan");
        assertEquals(Arrays.asList("comprar pan"), filas(a));
    }

    @Test
    public void laPapeleraMuestraLasBorradasSinNotaNueva() {
        db.insertNota("uno", "a");
        db.sendNoteBin(db.insertNota("dos", "b"));
        ListadoNotas a = Robolectric.setupActivity(ListadoNotas.class);
        // The bin item is a toggle: the first press shows only binned notes and hides the add
        // item, and the second press returns to the normal list.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemListPapelera));
        assertEquals(Arrays.asList("dos"), filas(a));
        assertFalse(menu(a).findItem(R.id.itemMainAdd).isVisible());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemListPapelera));
        assertEquals(Arrays.asList("uno"), filas(a));
    }

    @Test
    public void tocarUnaFilaAbreSuNotaYNuevaNotaUnaVacia() {
        db.insertNota("uno", "a");
        long id = db.insertNota("dos", "b");
        ListadoNotas a = Robolectric.setupActivity(ListadoNotas.class);
        // Position 1 is the second row, "dos", so the started intent must carry its id under
        // "idnota".
        shadowOf((ListView) a.findViewById(R.id.lvNotas)).performItemClick(1);
        Intent abierta = shadowOf(a).getNextStartedActivity();
        assertEquals(DetalleNota.class.getName(), abierta.getComponent().getClassName());
        assertEquals(id, abierta.getLongExtra("idnota", -1));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainAdd));
        assertTrue(shadowOf(a).getNextStartedActivity().hasExtra("nuevanota"));
    }

    @Test
    public void exportarEscribeLasNotasYMuestraLaRuta() throws Exception {
        // Running AsyncTask work inline makes the export finish inside onOptionsItemSelected. The
        // idle below then runs whatever it posted to the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db.insertNota("uno", "a");
        db.insertNota("dos", "b");
        ListadoNotas a = Robolectric.setupActivity(ListadoNotas.class);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemListExportar));
        shadowOf(Looper.getMainLooper()).idle();
        String mensaje = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The dialog message holds the file path after its first newline.
        String ruta = mensaje.substring(mensaje.indexOf('\n') + 1);
        // The file name must be eight digits, an underscore, six digits and ".txt".
        assertTrue(ruta.matches(".*/\\d{8}_\\d{6}\\.txt"));
        String contenido = new String(Files.readAllBytes(Paths.get(ruta)), StandardCharsets.UTF_8);
        // Each note is written as "Nota_N: ", a newline and its text, with a blank line between
        // notes.
        assertTrue(contenido.contains("Nota_1: \nuno\n\nNota_2: \ndos"));
    }

    @Test
    public void siNoSePuedeEscribirElExportadoAvisaConUnToast() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ListadoNotas a = Robolectric.setupActivity(ListadoNotas.class);
        // A file where the export folder goes.
        new File(Environment.getExternalStorageDirectory(), a.getString(R.string.app_name)).createNewFile();
        // With a plain file in the way, the export must fail. The test expects the error toast and
        // no dialog.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemListExportar));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.exportarBD_ERROR), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void elAvisoDeValoracionSaleTrasCincoArranquesYCincoDias() {
        SharedPreferences prefs = app.getSharedPreferences("apprater", 0);
        // The stored count of 4 and the first launch 4 days ago fall short of the five-day rule,
        // so no dialog may appear.
        prefs.edit().putLong("launch_count", 4).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DIA).commit();
        Robolectric.setupActivity(ListadoNotas.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Moving the first launch to 5 days back meets both conditions, so the next launch shows
        // the dialog.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 5 * DIA).commit();
        Robolectric.setupActivity(ListadoNotas.class);
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(aviso.isShowing());
        aviso.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the recorded dialog so the assertNull below checks only the third launch.
        ShadowAlertDialog.reset();
        Robolectric.setupActivity(ListadoNotas.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Three launches from a stored count of 4 leave 6, not 7.
        assertEquals(6, prefs.getLong("launch_count", 0));
    }

    @Test
    public void alArrancarPurgaLaPapeleraViejaYLimpiaAlarmasPasadas() {
        // Bin dates are written as text in this format by the raw UPDATEs below.
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long vieja = db.insertNota("vieja", "a");
        long reciente = db.insertNota("reciente", "b");
        long conAlarma = db.insertNota("alarma", "c");
        // Only fecha_papelera is set, with no sendNoteBin, so a date alone puts a note in the bin.
        // The note 61 days back must be purged at launch, and the one from a day ago kept.
        sql("UPDATE Notes SET fecha_papelera=? WHERE _id=?", formato.format(new Date(System.currentTimeMillis() - 61 * DIA)), vieja);
        sql("UPDATE Notes SET fecha_papelera=? WHERE _id=?", formato.format(new Date(System.currentTimeMillis() - DIA)), reciente);
        // An alarm one second in the past must be cleared at launch, leaving no notes with alarms.
        db.setAlarmNote(conAlarma, System.currentTimeMillis() - 1000);
        ListadoNotas a = Robolectric.setupActivity(ListadoNotas.class);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemListPapelera));
        assertEquals(Arrays.asList("reciente"), filas(a));
        assertEquals(0, db.getNoteswithAlarm().getCount());
    }
}
