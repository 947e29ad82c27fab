/*
 * onCreate opens one DBAdapter, runs its upkeep of past alarms and bin notes, and binds a
 * SimpleCursorAdapter with no cursor yet. cargarLista swaps in a fresh cursor on each resume, each
 * change of the search text and each flip of the bin mode. The search text and bin flag live in
 * Utiles' static fields, so they outlive this screen instance. onDestroy releases the last cursor
 * before closing the database.
 */
package com.pelvadex.notas.publi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Launcher screen: the list of notes (or of the paper bin), filtered by the search text, with the
 * items that open a new note, switch the bin on and off, export the notes and open the settings.
 */
public class ListadoNotas extends AppCompatActivity implements AdapterView.OnItemClickListener, TextWatcher {
    private DBAdapter db;
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listado_activity);
        Utiles.cargarConfiguracion(this);
        AppRater.app_launched(this);
        // This connection stays open for the activity's whole life and is closed in onDestroy.
        db = new DBAdapter(this).open();
        // Both upkeep calls run once per creation, before any cursor is loaded.
        db.updatePastsAlarms();
        db.deleteNotesPaperBin();
        // The cursor starts null, and onResume supplies the first one. Each row shows the title in
        // text1 and the note text in text2. With flags 0 the adapter does not requery on its own.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[] { DBAdapter.KEY_TITLE, DBAdapter.KEY_NOTE }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
        ListView lista = findViewById(R.id.lvNotas);
        lista.setAdapter(adapter);
        lista.setOnItemClickListener(this);
        EditText filtro = findViewById(R.id.edTxtFiltro);
        // The saved filter is restored before the watcher is attached, so restoring it does not
        // trigger an extra reload.
        filtro.setText(Utiles.filtro);
        filtro.addTextChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Notes and settings may have changed in DetalleNota or Preferencias.
        Utiles.cargarConfiguracion(this);
        cargarLista();
    }

    private void cargarLista() {
        // changeCursor closes the cursor it replaces, so each reload leaves only one cursor open.
        adapter.changeCursor(Utiles.paperBin ? db.getNotesPaperBin() : db.getNotes());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the last cursor before the database it reads from is closed.
        adapter.changeCursor(null);
        db.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id is the row's _id, which CursorAdapter reports as the item id.
        startActivity(new Intent(this, DetalleNota.class).putExtra("idnota", id));
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke stores the text and reloads the list.
        Utiles.filtro = s.toString();
        cargarLista();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.listado_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Adding is hidden in bin mode, and the bin item's check mark mirrors the flag.
        menu.findItem(R.id.itemMainAdd).setVisible(!Utiles.paperBin);
        menu.findItem(R.id.itemListPapelera).setChecked(Utiles.paperBin);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.itemMainAdd) {
            startActivity(new Intent(this, DetalleNota.class).putExtra("nuevanota", true));
        } else if (id == R.id.itemListPapelera) {
            Utiles.paperBin = !Utiles.paperBin;
            cargarLista();
            // Makes onPrepareOptionsMenu run again so the add item and check mark follow the new
            // mode.
            invalidateOptionsMenu();
        } else if (id == R.id.itemListExportar) {
            ExportarBD exportar = new ExportarBD();
            // The task is given the activity before execute.
            exportar.activity = this;
            exportar.execute("Mynotes");
        } else if (id == R.id.itemListAjustes) {
            startActivity(new Intent(this, Preferencias.class));
        }
        // Every item, including ones not matched above, is reported as handled.
        return true;
    }
}
