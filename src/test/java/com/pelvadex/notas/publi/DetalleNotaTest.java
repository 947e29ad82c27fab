/*
 * Drives the note screen DetalleNota through Robolectric. It covers opening a note by id or as a
 * new note; saving by button, banner tap, pause and swipe; paging between notes; color; bin moves;
 * text-to-speech; and the lined editor's drawing. Tests seed rows through BaseNotas' db, open the
 * screen with abrirNota, and check the views, the menu built by BaseNotas.menu and the rows left
 * in the database.
 */
package com.pelvadex.notas.publi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

public class DetalleNotaTest extends BaseNotas {

    private static String texto(DetalleNota a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void muestraLaNotaPedida() {
        long id = db.insertNota("texto uno", "titulo uno");
        DetalleNota a = abrirNota("idnota", id);
        assertEquals("titulo uno", texto(a, R.id.edTxtTitulo));
        assertEquals("texto uno", texto(a, R.id.edTxtNota));
        // Shows the note's position over the note count.
        assertEquals("1/1", texto(a, R.id.txtViewIDnota));
        // Idling lets layout run, so the editor has a height and the banner sits at the bottom of
        // its parent.
        shadowOf(Looper.getMainLooper()).idle();
        View banner = a.findViewById(R.id.adView);
        assertTrue(a.findViewById(R.id.edTxtNota).getHeight() > 0);
        assertTrue(banner.isShown());
        assertEquals(((View) banner.getParent()).getHeight(), banner.getBottom());
    }

    @Test
    public void creaUnaNotaNuevaYLaGuarda() {
        db.insertNota("primera", "Nota 1");
        DetalleNota a = abrirNota("nuevanota", 0);
        // With one stored note titled "Nota 1", the new note is offered "Nota 2".
        assertEquals("Nota 2", texto(a, R.id.edTxtTitulo));
        assertEquals("", texto(a, R.id.edTxtNota));
        Menu menu = menu(a);
        // An unsaved new note cannot be added to or deleted, and it has no alarm items.
        assertFalse(menu.findItem(R.id.itemMainAdd).isEnabled());
        assertFalse(menu.findItem(R.id.itemMainDelete).isEnabled());
        assertFalse(menu.findItem(R.id.itemMainAlarm).isVisible());
        assertFalse(menu.findItem(R.id.itemMainDeleteAlarm).isVisible());
        ((EditText) a.findViewById(R.id.edTxtNota)).setText("segunda");
        // Saving turns it into stored note 2 of 2, hides the save button and makes the alarm item
        // available.
        a.findViewById(R.id.btnGuardar).performClick();
        assertEquals("2/2", texto(a, R.id.txtViewIDnota));
        assertEquals(2, db.getNotes().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.btnGuardar).getVisibility());
        assertTrue(menu(a).findItem(R.id.itemMainAlarm).isVisible());
        // A tap on the banner saves an unsaved new note with text.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainAdd));
        ((EditText) a.findViewById(R.id.edTxtNota)).setText("tercera");
        // The banner tap saves "tercera" as a third row and brings back the color icon.
        a.findViewById(R.id.adView).performClick();
        assertEquals(3, db.getNotes().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewSetColorNote).getVisibility());
    }

    @Test
    public void cancelarYAtrasDescartanLaNotaNueva() {
        long id = db.insertNota("primera", "Nota 1");
        DetalleNota a = abrirNota("idnota", id);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainAdd));
        ((EditText) a.findViewById(R.id.edTxtNota)).setText("descartada");
        // Cancel drops the draft and goes back to "primera" without writing a row.
        a.findViewById(R.id.btnCancelar).performClick();
        assertEquals("primera", texto(a, R.id.edTxtNota));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainAdd));
        ((EditText) a.findViewById(R.id.edTxtNota)).setText("descartada");
        // Back also drops the draft, and it does not finish the screen while a new note is open.
        a.onBackPressed();
        assertEquals("primera", texto(a, R.id.edTxtNota));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewSetColorNote).getVisibility());
        assertFalse(a.isFinishing());
        assertEquals(1, db.getNotes().getCount());
    }

    @Test
    public void guardaLosCambiosAlPausar() {
        long id = db.insertNota("antes", "t");
        DetalleNota a = abrirNota("idnota", id);
        ((EditText) a.findViewById(R.id.edTxtNota)).setText("después");
        // Calling onPause directly triggers the save without tearing the activity down.
        a.onPause();
        assertEquals("después", db.getTextoNota(id));
        // A change to the title alone is saved too.
        ((EditText) a.findViewById(R.id.edTxtTitulo)).setText("otro título");
        a.onPause();
        Cursor c = db.getNote(id);
        assertEquals("otro título", c.getString(c.getColumnIndex("titulo")));
    }

    @Test
    public void trasRecrearseOSinExtrasMuestraUnaNota() {
        db.insertNota("uno", "a");
        long id = db.insertNota("dos", "b");
        ActivityController<DetalleNota> nota = Robolectric.buildActivity(DetalleNota.class,
                new Intent(app, DetalleNota.class).putExtra("idnota", id)).setup().recreate();
        assertEquals("dos", texto(nota.get(), R.id.edTxtNota));
        assertEquals("2/2", texto(nota.get(), R.id.txtViewIDnota));
        assertTrue(menu(nota.get()).findItem(R.id.itemMainDelete).isEnabled());
        nota.pause().stop().destroy();
        // An unsaved new note stays new and keeps its text; no stored note takes it.
        nota = Robolectric.buildActivity(DetalleNota.class, new Intent(app, DetalleNota.class).putExtra("nuevanota", true)).setup();
        ((EditText) nota.get().findViewById(R.id.edTxtNota)).setText("borrador");
        // A recreated new note keeps its draft and stays unsaved, and stored note "dos" is
        // untouched.
        nota.recreate().pause();
        assertEquals("borrador", texto(nota.get(), R.id.edTxtNota));
        assertEquals(View.VISIBLE, nota.get().findViewById(R.id.btnGuardar).getVisibility());
        assertEquals("dos", db.getTextoNota(id));
        // With no extras the screen opens on "uno", the note inserted first.
        assertEquals("uno", texto(Robolectric.buildActivity(DetalleNota.class).setup().get(), R.id.edTxtNota));
    }

    @Test
    public void deslizarMuestraLaSiguienteYLaAnteriorGuardandoLaActual() {
        long id = db.insertNota("uno", "a");
        db.insertNota("dos", "b");
        DetalleNota a = abrirNota("idnota", id);
        EditText nota = (EditText) a.findViewById(R.id.edTxtNota);
        nota.setText("uno cambiado");
        // A leftward fling (x 500 to 100) shows the next note and saves the edited one first.
        deslizar(nota, 500, 100);
        assertEquals("dos", texto(a, R.id.edTxtNota));
        assertEquals("2/2", texto(a, R.id.txtViewIDnota));
        assertEquals("uno cambiado", db.getTextoNota(id));
        // A rightward fling goes back and shows the saved edit.
        deslizar(nota, 100, 500);
        assertEquals("uno cambiado", texto(a, R.id.edTxtNota));
        assertEquals("1/2", texto(a, R.id.txtViewIDnota));
    }

    @Test
    public void colorearLaNota() {
        long id = db.insertNota("texto", "t");
        DetalleNota a = abrirNota("idnota", id);
        ((EditText) a.findViewById(R.id.edTxtTitulo)).setText("título nuevo");
        // The color panel opens with yellow checked for a note with no color set.
        a.findViewById(R.id.imageViewSetColorNote).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.frameLayoutSetColorNote).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivCheckYellow).getVisibility());
        // Picking blue moves the check, swaps the editor background and stores BLUE in the row.
        // The pending title edit is saved with it.
        a.findViewById(R.id.btnBlue).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivCheckBlue).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ivCheckYellow).getVisibility());
        assertEquals(R.drawable.shapenote_blue,
                shadowOf(a.findViewById(R.id.edTxtNota).getBackground()).getCreatedFromResId());
        Cursor c = db.getNotes();
        c.moveToFirst();
        assertEquals(ResourceParser.BLUE, c.getInt(c.getColumnIndex("color")));
        assertEquals("título nuevo", c.getString(c.getColumnIndex("titulo")));
    }

    @Test
    public void borrarEnviaALaPapeleraYMuestraLaVecina() {
        db.insertNota("uno", "a");
        long id = db.insertNota("dos", "b");
        DetalleNota a = abrirNota("idnota", id);
        // Deleting sends "dos" to the bin and shows its neighbour, now 1 of 1.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainDelete));
        assertEquals("uno", texto(a, R.id.edTxtNota));
        assertEquals("1/1", texto(a, R.id.txtViewIDnota));
        assertEquals(1, db.getNotesPaperBin().getCount());
        // Deleting the only remaining note finishes the screen.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainDelete));
        assertTrue(a.isFinishing());
    }

    @Test
    public void enLaPapeleraRestaurarYBorrarParaSiempre() {
        long uno = db.insertNota("uno", "a");
        long dos = db.insertNota("dos", "b");
        db.sendNoteBin(uno);
        db.sendNoteBin(dos);
        // Bin mode makes the screen work on bin notes and offer restore.
        Utiles.paperBin = true;
        DetalleNota a = abrirNota("idnota", uno);
        // Restore moves "uno" back to the notes and shows "dos", the next bin note.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainRestore));
        assertEquals(1, db.getNotes().getCount());
        assertEquals("dos", texto(a, R.id.edTxtNota));
        // In the bin, delete asks for confirmation first. The negative button keeps the note.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainDelete));
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, db.getNotesPaperBin().getCount());
        // The positive button removes it for good, and with the bin empty the screen finishes.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainDelete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.getNotesPaperBin().getCount());
        assertTrue(a.isFinishing());
    }

    /** An engine that speaks until stopped, as a device's does. */
    @Implements(TextToSpeech.class)
    public static class MotorDeVoz extends ShadowTextToSpeech {
        @Implementation
        protected boolean isSpeaking() {
            // Speaking is reported from the first spoken text until stop, so a second press of
            // Play is read as stop.
            return getLastSpokenText() != null && !isStopped();
        }
    }

    @Test
    @Config(shadows = MotorDeVoz.class)
    public void leerEnVozAltaYPararConOtraPulsacion() {
        // Declaring the default locale available lets the screen's language check pass.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        long id = db.insertNota("hola mundo", "t");
        DetalleNota a = abrirNota("idnota", id);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Engine start-up is simulated by calling the init listener by hand.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(menu(a).findItem(R.id.itemMainPlay).isVisible());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainPlay));
        assertEquals("hola mundo", tts.getLastSpokenText());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainPlay));
        assertTrue(tts.isStopped());
    }

    @Test
    public void sinMotorDeVozSeOcultaLaLecturaOAvisa() {
        long id = db.insertNota("hola", "t");
        DetalleNota a = abrirNota("idnota", id);
        // A failed engine start hides Play, and pressing it anyway only shows the unavailable
        // toast.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu(a).findItem(R.id.itemMainPlay).isVisible());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainPlay));
        assertEquals(a.getString(R.string.lecturanoDisponible), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void elEditorDibujaRenglonesYContador() {
        long id = db.insertNota("doce letras", "t");
        DetalleNota a = abrirNota("idnota", id);
        EditText_Reloaded editor = (EditText_Reloaded) a.findViewById(R.id.edTxtNota);
        // Measuring and laying out at 400 × 300 gives onDraw a size to rule.
        editor.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        editor.layout(0, 0, 400, 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        editor.onDraw(canvas);
        org.robolectric.shadows.ShadowLegacyCanvas sombra = (org.robolectric.shadows.ShadowLegacyCanvas) shadowOf(canvas);
        // There is at least one ruled line per line height down 300 px. For example, a 40 px line
        // height needs at least 7 lines (integer division).
        assertTrue(sombra.getLinePaintHistoryCount() >= 300 / editor.getLineHeight());
        // The first text drawn is the counter: "doce letras" has 11 characters.
        assertEquals("11", sombra.getDrawnTextEvent(0).text);
    }
}
