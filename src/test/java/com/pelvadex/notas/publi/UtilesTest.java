/*
 * Robolectric tests checking that choices from the Preferencias screen reach other screens: the
 * list order, the bin order and the editor's text size. They also check that sharing a note from
 * DetalleNota sends its text. Preferences are set through the real settings activity via `elegir`
 * before the screen under test is started.
 */
package com.pelvadex.notas.publi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.util.TypedValue;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

public class UtilesTest extends BaseNotas {

    @SuppressWarnings("deprecation")
    private void elegir(String clave, String valor) {
        Preferencias ajustes = Robolectric.setupActivity(Preferencias.class);
        ((ListPreference) ajustes.findPreference(clave)).setValue(valor);
    }

    @Test
    public void elOrdenElegidoOrdenaLaListaYLaPapeleraEmpiezaPorLaUltimaBorrada() {
        db.insertNota("b", "beta");
        long alfa = db.insertNota("a", "alfa");
        long gamma = db.insertNota("c", "gamma");
        // Notes were inserted as b, a, c; with value "3" the list must come back as a, b, c.
        elegir("ordenListado", "3");
        assertEquals(Arrays.asList("a", "b", "c"), ListadoNotasTest.filas(Robolectric.setupActivity(ListadoNotas.class)));
        elegir("ordenListado", "0");
        db.sendNoteBin(gamma);
        // Shifting gamma's bin date back one day makes alfa the latest deleted note. The bin must
        // then list "a" before "c".
        sql("UPDATE Notes SET fecha_papelera=datetime(fecha_papelera, '-1 day') WHERE _id=?", gamma);
        db.sendNoteBin(alfa);
        // Set before launch so the new activity is expected to open showing the bin.
        Utiles.paperBin = true;
        assertEquals(Arrays.asList("a", "c"), ListadoNotasTest.filas(Robolectric.setupActivity(ListadoNotas.class)));
    }

    @Test
    public void compartirEnviaElTextoDeLaNota() {
        DetalleNota a = abrirNota("idnota", db.insertNota("para compartir", "t"));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainShare));
        Intent selector = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("text/plain", envio.getType());
        assertEquals("para compartir", envio.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void elTamanoDeLetraElegidoLlegaAlEditor() {
        long id = db.insertNota("texto", "t");
        elegir("tamanoLetra", "24");
        Robolectric.setupActivity(ListadoNotas.class);
        TextView editor = (TextView) abrirNota("idnota", id).findViewById(R.id.edTxtNota);
        // The chosen 24 is treated as sp and converted to pixels with the display metrics,
        // compared within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, app.getResources().getDisplayMetrics()),
                editor.getTextSize(), 0.01);
    }
}
