package com.pelvadex.notas.publi;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetalleNotaTest {
    @Test
    public void muestraLaNotaPedida() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        long id = db.insertNota("texto uno", "titulo uno");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetalleNota.class).putExtra("idnota", id);
        DetalleNota a = Robolectric.buildActivity(DetalleNota.class, intent).setup().get();
        assertEquals("titulo uno", ((TextView) a.findViewById(R.id.edTxtTitulo)).getText().toString());
        assertEquals("texto uno", ((TextView) a.findViewById(R.id.edTxtNota)).getText().toString());
        assertEquals("1/1", ((TextView) a.findViewById(R.id.txtViewIDnota)).getText().toString());
    }
}
