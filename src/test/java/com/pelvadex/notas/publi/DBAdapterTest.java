/*
 * Checks that opening DBAdapter on a database written with an older schema version upgrades it
 * while keeping its rows and adding every later column.
 */
package com.pelvadex.notas.publi;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

public class DBAdapterTest extends BaseNotas {

    @Test
    public void lasBasesAntiguasSubenA11ConsusFilasYTodasLasColumnas() {
        // Round i builds the table with columnas[0..i]. Version 3 has the four base columns, 9
        // adds alarma and color, and 10 adds fecha_modifi.
        String[] columnas = { "", ", alarma datetime default null, color integer default 0", ", fecha_modifi datetime default null" };
        int[] versiones = { 3, 9, 10 };
        for (int i = 0; i < versiones.length; i++) {
            // Closing and deleting the file means each round starts from the old database alone.
            db.close();
            app.deleteDatabase("Mynotes");
            StringBuilder tabla = new StringBuilder("create table Notes(_id integer primary key autoincrement, titulo text not null, texto text not null, fecha text not null");
            for (int j = 0; j <= i; j++) {
                tabla.append(columnas[j]);
            }
            SQLiteDatabase vieja = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Mynotes"), null);
            vieja.execSQL(tabla + ")");
            vieja.execSQL("insert into Notes(titulo, texto, fecha) values (?, ?, ?)", new Object[] { "t", "de la versión " + versiones[i], "hoy" });
            // The stored version is what makes open() upgrade from that number.
            vieja.setVersion(versiones[i]);
            vieja.close();
            db = new DBAdapter(app).open();
            Cursor c = db.getNotes();
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("de la versión " + versiones[i], c.getString(c.getColumnIndex("texto")));
            // Moving the note to the bin and setting its color write to the added columns. A bin
            // count of 1 shows the old row came through.
            db.sendNoteBin(c.getLong(0));
            db.setColorNote(c.getLong(0), 2);
            assertEquals(1, db.getNotesPaperBin().getCount());
        }
    }
}
