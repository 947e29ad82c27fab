/*
 * Shows one note at a time from a database cursor in an editable screen, and lets the user add,
 * save, delete or restore notes, recolor them, set or clear an alarm, share the text and have it
 * read aloud. The cursor field is the shared state: nearly every action reads the current row's
 * _id, texto, titulo, alarma or color columns, writes through db, then closes and reopens the
 * cursor and redraws through refrescaPantalla or mostrarNotaActual. The flags bNuevaNota and
 * bNuevaNotaInicio mark an unsaved draft, and while either is set, swipes, Add and Delete are
 * blocked and grabanota inserts instead of updating. Horizontal swipes on the body move between
 * notes after saving the current one, and onPause saves edits to an existing note whenever the
 * screen is left.
 */
package com.pelvadex.notas.publi;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own TextToSpeech init callback and as the click listener for Save, Cancel, the color
 * icon and every palette button, so onInit and onClick decide what to do from the activity state
 * and the view id.
 */
public class DetalleNota extends AppCompatActivity implements TextToSpeech.OnInitListener, View.OnClickListener {
    static final String TAG = "DetalleNota";

    /**
     * bNuevaNota is set when Add is chosen from the menu, and bNuevaNotaInicio when the activity
     * starts with the nuevanota extra or is recreated with an unsaved draft. The code almost
     * always tests them together, and save, cancel and Back clear both.
     */
    private Boolean bNuevaNota = false, bNuevaNotaInicio = false;
    /**
     * Id of the note to reopen; -1 means none, and then refrescaPantalla moves to the first row
     * when no draft is pending. It is refreshed from the cursor before saves and deletes and in
     * onPause, and onSaveInstanceState persists it.
     */
    private Long lRowIDNota = -1L;
    private DBAdapter db;
    /**
     * Rows of the notes list, or of the paper bin in bin mode; the cursor position is the note on
     * screen. It is closed and replaced after every write, so a reference taken before a write
     * must not be used after it.
     */
    private Cursor cursor;

    private AdView adView;

    /**
     * Fling thresholds used by MyGestureDetector.onFling: distances are in pixels and the velocity
     * is in pixels per second, as GestureDetector reports them.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private GestureDetector gestureDetector;
    View.OnTouchListener onTouchListener;
    private EditText edtxtNota, edtxtTitulo;
    private TextView txtViewAlarma, txtViewPosicion;
    private ImageView imageClock, imageSetColor;
    private View viewSetColorNote;
    private Button btnCancelar, btnGuardar;
    /**
     * Set by the Play handler and the utterance start callback, and cleared on stop or completion;
     * it is only read to decide whether to show the not-available toast.
     */
    private boolean readingNote = false;
    private TextToSpeech tts;

    //Creamos un mapa (clave-valor) con todos los botones de la paleta de colores a seleccionar.
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, Integer> sSelectorBtnsMap = new HashMap<>();
    static {
        // Keys are palette button view ids and values are color codes passed to ResourceParser and
        // stored with setColorNote; onClick recognizes a palette tap by containsKey on this map.
        sSelectorBtnsMap.put(R.id.btnYellow, ResourceParser.YELLOW);
        sSelectorBtnsMap.put(R.id.btnWhite, ResourceParser.WHITE);
        sSelectorBtnsMap.put(R.id.btnBlue, ResourceParser.BLUE);
        sSelectorBtnsMap.put(R.id.btnGreen, ResourceParser.GREEN);
        sSelectorBtnsMap.put(R.id.btnPink, ResourceParser.PINK);
        sSelectorBtnsMap.put(R.id.btnRed, ResourceParser.RED);
        sSelectorBtnsMap.put(R.id.btnOrange, ResourceParser.ORANGE);
   }

    //Creamos mapa con todos los checks de la paleta de selección de colores para seleccionar el correspondiente según el color de la nota.
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, Integer> sSelectorCheckMap = new HashMap<>();
    static {
        // Maps a stored color code to the check mark drawn over its swatch. Each of the seven
        // values in sSelectorBtnsMap has an entry here, so a palette tap always finds its check
        // mark.
        sSelectorCheckMap.put(ResourceParser.YELLOW, R.id.ivCheckYellow);
        sSelectorCheckMap.put(ResourceParser.WHITE, R.id.ivCheckWhite);
        sSelectorCheckMap.put(ResourceParser.BLUE, R.id.ivCheckBlue);
        sSelectorCheckMap.put(ResourceParser.GREEN, R.id.ivCheckGreen);
        sSelectorCheckMap.put(ResourceParser.PINK, R.id.ivCheckPink);
        sSelectorCheckMap.put(ResourceParser.RED, R.id.ivCheckRed);
        sSelectorCheckMap.put(ResourceParser.ORANGE, R.id.ivCheckOrange);
    }

    /**
     * Initialize all resources, utils, etc.
     */

    private void initResources() {
        // The engine is created here and reports through onInit later, so tts is non-null before
        // it is known to work. This must run after setContentView because every findViewById below
        // needs the inflated layout, and before any cursor use because db is opened at the end.
        tts = new TextToSpeech(this, this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
        // if config parameters not loaded, load them
        if (!Utiles.CONFLOADED) {
            Utiles.cargarConfiguracion(this);
        }
        //instantiate graphic views
        edtxtTitulo = findViewById(R.id.edTxtTitulo);
        edtxtNota = findViewById(R.id.edTxtNota);
        btnCancelar = findViewById(R.id.btnCancelar);
        btnGuardar = findViewById(R.id.btnGuardar);
        txtViewAlarma = findViewById(R.id.textViewDetailAlarm);
        imageClock = findViewById(R.id.imageViewDetailClockAlarm);
        imageSetColor = findViewById(R.id.imageViewSetColorNote);
        viewSetColorNote = findViewById(R.id.frameLayoutSetColorNote);
        txtViewPosicion = findViewById(R.id.txtViewIDnota);
        adView = findViewById(R.id.adView);
        // An ad is requested on every creation, and its listener saves a pending draft when the
        // user opens the ad, so typed text is not lost.
        final AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdOpened() {
                // Only a pending draft is handled here, since edits to an existing note are saved
                // by onPause. A non-empty body is inserted through grabanota and edit mode is left
                // as the Save button does; an empty body is discarded, and the title is ignored
                // for this check.
                if(bNuevaNota || bNuevaNotaInicio){
                    if(!edtxtNota.getText().toString().isEmpty()){
                        grabanota();
                        btnCancelar.setVisibility(View.GONE);
                        btnGuardar.setVisibility(View.GONE);
                        imageSetColor.setVisibility(View.VISIBLE);
                    }

                    else{
                        cancelarGuardadoNota();
                    }
                }

            }
        });
        //listeners of touch elements
        btnCancelar.setOnClickListener(this);
        btnGuardar.setOnClickListener(this);
        imageSetColor.setOnClickListener(this);

        //colors buttons for change the note background.
        for (int idBtnSelectorNote : sSelectorBtnsMap.keySet()) {
            findViewById(idBtnSelectorNote).setOnClickListener(this);
        }

        gestureDetector = new GestureDetector(this, new MyGestureDetector());
        // Feeds each touch on the body to the gesture detector but returns false, so the EditText
        // still handles the touch itself for cursor placement, scrolling and selection.
        onTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DetalleNota.this.gestureDetector.onTouchEvent(event);
                return false;
            }
        };
        //listener of the edittext to swipe to next and previous notes.
        edtxtNota.setOnTouchListener(onTouchListener);

        // Database interationb adapter
        db = new DBAdapter(this);
        db.open();
        // The size comes from Utiles.fontSize and is applied in raw pixels, not in scaled units.
        edtxtNota.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utiles.fontSize);

    }

    /**
     * Discards an unsaved draft without writing anything: both flags are cleared, the normal
     * buttons come back and the cursor is reopened on lRowIDNota. With lRowIDNota at -1, as when
     * the activity started straight into a draft, refrescaPantalla moves to the first row, or
     * finishes if there are no rows.
     */
    private void cancelarGuardadoNota() {
        bNuevaNota = false;
        bNuevaNotaInicio = false;
        btnCancelar.setVisibility(View.GONE);
        btnGuardar.setVisibility(View.GONE);
        imageSetColor.setVisibility(View.VISIBLE);
        //Cancelamos la nota, recuperamos la última (la primera cronológicamente). Si está vacía pues listo, no hay notas. Si no lo está, mostramos esa.
        cursor.close();
        cursor = db.posicionaCursor(lRowIDNota);
        refrescaPantalla();
    }

    /**
     * Cancels the system alarm through AlarmaUtiles and then clears the stored value for the note
     * under the cursor, which must be on a valid row. The menu is rebuilt afterwards because
     * onCreateOptionsMenu chooses between Set alarm and Delete alarm from the clock icon that
     * ocultarAlarma hides.
     */
    private void deleteAlarm() {
        long idNota = cursor.getLong(cursor.getColumnIndex("_id"));
        AlarmaUtiles.deleteAlarmManager(this, idNota);
        db.deleteAlarmNote(idNota);
        // Reloads the row, so that coming back to the note after a swipe shows no alarm.
        cursor.close();
        cursor = db.posicionaCursor(idNota);
        ocultarAlarma();
        invalidateOptionsMenu();
    }

    /**
     * alarm is epoch milliseconds and is formatted in the device's default time zone, so a value
     * of 0 shows as 01:00 01/01/1970 in a UTC+1 zone. Showing the clock icon is what makes the
     * menu offer Delete alarm.
     */
    private void mostrarAlarma(long alarm) {

            Date fAlarma = new Date(alarm);
            SimpleDateFormat hf = new SimpleDateFormat("HH:mm dd/MM/yyyy");
            txtViewAlarma.setText(hf.format(fAlarma));
            imageClock.setVisibility(View.VISIBLE);

    }

    private void ocultarAlarma() {
        txtViewAlarma.setText("");
        imageClock.setVisibility(View.INVISIBLE);
    }

    /**
     * Deletes the current note: in bin mode it is removed for good, otherwise it is moved to the
     * bin, and then the list for the current mode is reloaded and a neighbouring note is shown.
     * The position is captured before deleteAlarm reopens the cursor, and its alarm is cancelled
     * first in both modes.
     */
    private void eliminanota() {
        Cursor cursorAux;
        Integer posCursorBorrado = cursor.getPosition();
        lRowIDNota = cursor.getLong(cursor.getColumnIndex("_id"));
        deleteAlarm();
        if (Utiles.paperBin) {
            db.deleteNota(cursor.getLong(0));
            db.deleteAlarmNote(cursor.getLong(0));
            cursorAux = db.getNotesPaperBin();
        } else {
            db.sendNoteBin(cursor.getLong(0));
            cursorAux = db.getNotes();
        }
        cursor.close();
        cursor = cursorAux;
        Integer iNotas = cursor.getCount();
        // The note just before the deleted one is shown: deleting position 3 of 5 leaves 4 rows
        // and moves to position 2. Deleting position 0, or leaving a single row, moves to the
        // first row, and an empty list finishes the activity.
        if (iNotas > 0) {
            if (posCursorBorrado != 0 && iNotas > 1) {
                cursor.moveToPosition(posCursorBorrado - 1);
            } else
                cursor.moveToFirst();
        } else
            finish();
        refrescaPantalla();
        invalidateOptionsMenu();
    }

    /**
     * Restores and reloads only in bin mode, and the toast appears only when restoreNoteBin
     * returns true, while the bin is reloaded either way. Outside bin mode nothing is restored and
     * the same cursor is only moved by the rule below.
     */
    private void restauraNota() {
        Integer posCursorRestaurado = cursor.getPosition();

        lRowIDNota = cursor.getLong(cursor.getColumnIndex("_id"));
        if (Utiles.paperBin) {
            if (db.restoreNoteBin(cursor.getLong(0)))
                Toast.makeText(getBaseContext(), getString(R.string.noteRestored), Toast.LENGTH_LONG).show();
            cursor.close();
            cursor = db.getNotesPaperBin();
        }
        Integer iNotas = cursor.getCount();
        // Uses the same neighbour rule as eliminanota: restoring position 2 of a bin of 3 leaves 2
        // rows and shows position 1.
        if (iNotas > 0) {
            if (posCursorRestaurado != 0 && iNotas > 1) {
                cursor.moveToPosition(posCursorRestaurado - 1);
            } else
                cursor.moveToFirst();
        } else
            finish();
        refrescaPantalla();
        invalidateOptionsMenu();
    }

    /**
     * Puts the screen into an empty draft without touching the database or moving the cursor; the
     * row is inserted only later, by grabanota. The default title is the nota string, a space and
     * the cursor count plus one, so the number is 6 when 5 notes are listed. Callers set a draft
     * flag first, so the menu rebuilt here disables Add and Delete.
     */
    private void nuevanota() {
        edtxtTitulo.setText(getString(R.string.nota) + " " + (cursor.getCount() + 1));
        edtxtNota.setText("");
        edtxtNota.setHint(R.string.hint_text_nota);
        edtxtNota.setBackgroundResource(ResourceParser.NoteBgResources.getNoteBgResource(ResourceParser.BG_DEFAULT_COLOR));
        txtViewPosicion.setText("");
        txtViewAlarma.setText("");
        imageClock.setVisibility(View.INVISIBLE);
        btnCancelar.setVisibility(View.VISIBLE);
        btnGuardar.setVisibility(View.VISIBLE);
        pararLectura();
        // Enabling the body, forcing focus and opening the keyboard let the user type at once,
        // even if a swipe had made the body unfocusable through perderFocoNota.
        if (!edtxtNota.isEnabled())
            edtxtNota.setEnabled(true);
        edtxtNota.setFocusableInTouchMode(true);
        edtxtNota.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edtxtNota, 0);
        invalidateOptionsMenu();
        // The color icon stays hidden while drafting because the palette writes the color to the
        // cursor row, which is not the draft.
        imageSetColor.setVisibility(View.INVISIBLE);

    }

    /**
     * Redraws the row under the cursor and its position label, or finishes the activity when the
     * cursor is empty. Only with no chosen note (lRowIDNota -1) and no draft does it move to the
     * first row first; otherwise it uses the cursor's current position, so callers must have
     * placed it.
     */
    private void refrescaPantalla() {
        if (lRowIDNota == -1L && !(bNuevaNota || bNuevaNotaInicio))
            cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            Log.d(TAG, "ID: " + cursor.getLong(cursor.getColumnIndex("_id")));
            Log.d(TAG, "tamaño fuente:" + Utiles.fontSize);
            Log.d(TAG, cursor.getString(cursor.getColumnIndex("texto")));
            mostrarNotaActual();
            txtViewPosicion.setText(cursor.getPosition() + 1 + "/" + cursor.getCount());
        } else
            finish();
        // me aseguro de que se redibuja los botones en la barra de acciones
        invalidateOptionsMenu();
    }

    /**
     * Hides all seven check marks, so only the one made visible afterwards is shown.
     */
    private void restartSelectorColorNote() {
        //Ponemos todos los checks de la paleta de colores de seleccion de color a ocultos
        for (int checkBackColor : sSelectorCheckMap.keySet()) {
            findViewById(sSelectorCheckMap.get(checkBackColor)).setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Shows next note in list
     */
    private void mostrarSiguientenota() {
        // Does nothing on the last row or while a draft is pending. The position is read before
        // grabanota because saving an edit reopens the cursor, and the move then goes to that
        // saved position plus one in the new cursor, so from row 2 of 5 it saves and shows row 3.
        if (!cursor.isLast() && !bNuevaNota && !bNuevaNotaInicio) {
            Integer posCursor = cursor.getPosition();
            grabanota();
            if (posCursor < cursor.getCount()) {
                cursor.moveToPosition(posCursor + 1);
                mostrarNotaActual();
            }
            pararLectura();
            restartSetColorNote();
            invalidateOptionsMenu();
        }

    }

    /**
     * Shows the note at the current cursor position
     */
    private void mostrarNotaActual() {
        // Fills the title, body, position label, alarm and background from the row under the
        // cursor, which must be valid. The label is one-based, so position 0 of 4 rows shows 1/4.
        edtxtNota.setText(cursor.getString(cursor.getColumnIndex("texto")));
        edtxtTitulo.setText(cursor.getString(cursor.getColumnIndex("titulo")));
        txtViewPosicion.setText((cursor.getPosition() + 1) + "/" + cursor.getCount());


        // Zero in the alarma column means no alarm, and any other value is epoch milliseconds for
        // mostrarAlarma; a failure while showing it falls back to the hidden state.
        Long iAlarm = cursor.getLong(cursor.getColumnIndex("alarma"));
        try {
            if (iAlarm != null && iAlarm != 0) {
                mostrarAlarma(iAlarm);

            } else {
                ocultarAlarma();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            txtViewAlarma.setText("");
            imageClock.setVisibility(View.INVISIBLE);
        }
        // The stored color code picks the background drawable, so each note keeps its own color as
        // the user swipes through them.
        edtxtNota.setBackgroundResource(ResourceParser.NoteBgResources.getNoteBgResource(cursor.getInt(cursor.getColumnIndex("color"))));
    }

    /**
     * Shows previous note in the list
     */
    private void mostrarAnteriornota() {
        // Mirrors mostrarSiguientenota: it is blocked on the first row or while a draft is
        // pending, and it saves before moving to the row just before the old position.
        if (!cursor.isFirst() && !bNuevaNota && !bNuevaNotaInicio) {
            Integer posCursor = cursor.getPosition();
            grabanota();
            if (posCursor > 0) {
                cursor.moveToPosition(posCursor - 1);
                mostrarNotaActual();
            }
            pararLectura();
            restartSetColorNote();
            invalidateOptionsMenu();
        }

    }

    /**
     * Acts only when the palette is open, so the icon is not brought back while a draft keeps it
     * hidden.
     */
    private void restartSetColorNote() {
        if (viewSetColorNote.getVisibility() == View.VISIBLE){
            viewSetColorNote.setVisibility(View.INVISIBLE);
            imageSetColor.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops speech only if the engine exists and is speaking, and resets readingNote whenever the
     * engine exists.
     */
    private void pararLectura() {
        if (tts != null) {
            if (tts.isSpeaking())
                tts.stop();
            readingNote = false;
        }
    }
    /**
     * Called before a swipe changes the note: it drops focus and hides the keyboard, so the next
     * note is not edited by accident. onSingleTapUp makes the body focusable again.
     */
    private void perderFocoNota(){
        if (edtxtNota.isFocusableInTouchMode()) {
            edtxtNota.setFocusableInTouchMode(false);
            edtxtNota.clearFocus();
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            //si borro la nota, el teclado se conserva visible. Tengo que ocultar el teclado
            imm.hideSoftInputFromWindow(edtxtNota.getWindowToken(), 0);
        }
    }
    /**
     * Central save. With a draft pending or an empty list it inserts the title and body, and when
     * insertNota returns a non-zero id it reopens the cursor on that row; refrescaPantalla runs
     * before the flags are cleared, so it does not jump to the first row. Otherwise it writes only
     * when the text or title differs from the row, then reopens the cursor on the same id so later
     * comparisons see the saved text.
     */
    private void grabanota() {
        Log.d(TAG, "GRABANDO NOTA");
        if ((bNuevaNota || bNuevaNotaInicio || cursor.getCount() == 0)) {
            // Nota nueva: se inserta y se muestra
            long idNotaNueva = db.insertNota(edtxtNota.getText().toString(), edtxtTitulo.getText().toString());
            if (idNotaNueva != 0L) {
                cursor.close();
                cursor = db.posicionaCursor(idNotaNueva);
                refrescaPantalla();
                bNuevaNota = false;
                bNuevaNotaInicio = false;
            }
        } else {
            lRowIDNota = cursor.getLong(cursor.getColumnIndex("_id"));
            // A change in the body text or in the title triggers an update.
            if (!edtxtNota.getText().toString().equals(cursor.getString(cursor.getColumnIndex("texto")))
                    || !edtxtTitulo.getText().toString().equals(cursor.getString(cursor.getColumnIndex("titulo")))) {
                if (db.updateNote(cursor.getLong(cursor.getColumnIndex("_id")), edtxtNota.getText().toString(), edtxtTitulo.getText().toString())) {
                    cursor.close();
                    cursor = db.posicionaCursor(lRowIDNota);
                }
            }
        }
    }

    /**
     * Opens a date and time picker starting at the current time; the alarm is scheduled and stored
     * only inside the callback, for the note the cursor is on when the user confirms.
     */
    private void setAlarm() {
        DateTimePickerDialog dtp = new DateTimePickerDialog(this, System.currentTimeMillis());
        dtp.setOnDateTimeSetListener(new DateTimePickerDialog.OnDateTimeSetListener() {

            @Override
            public void OnDateTimeSet(AlertDialog dialog, long date) {
                // Putting the note id in the intent data makes each note's PendingIntent distinct,
                // even though the request code is always 0, so setting a new alarm for the same
                // note replaces its earlier one.
                Intent intent = new Intent(DetalleNota.this, AlarmReceiver.class);
                intent.setData(ContentUris.withAppendedId(Utiles.CONTENT_NOTE_URI, cursor.getLong(cursor.getColumnIndex("_id"))));
                PendingIntent pendingIntent = PendingIntent
                        .getBroadcast(DetalleNota.this, 0, intent, 0);
                AlarmManager alarmManager = (AlarmManager) DetalleNota.this.getSystemService(Context.ALARM_SERVICE);
                // From API 23 the exact alarm also fires in Doze idle; 19 to 22 set an exact alarm
                // and older versions a plain one. A time already past fires at once on every version.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, date,
                                pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, date,
                                pendingIntent);
                    }
                } else {
                    alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP, date, pendingIntent);
                }
                Log.d(TAG, "Alarma puesta, nota ID :" + cursor.getLong(cursor.getColumnIndex("_id")) + " Fecha: " + new Date(date).toString());
                //Get the id column of the cursor (needed to set the alarm in the note)
                db.setAlarmNote(cursor.getLong(cursor.getColumnIndex("_id")), date);
                // The cursor is reopened so its alarma column holds the new value, and the clock
                // icon is shown so the rebuilt menu offers Delete alarm.
                long idNota = cursor.getLong(cursor.getColumnIndex("_id"));
                cursor.close();
                cursor = db.posicionaCursor(idNota);
                mostrarAlarma(date);
                invalidateOptionsMenu();
            }
        });

        dtp.show();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Only logs before delegating. Every menu refresh in this class goes through here, and the
        // framework then rebuilds the menu through onCreateOptionsMenu.
        Log.d(TAG, "invalidateoptionsmenu");
        super.invalidateOptionsMenu();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
    	/*Si el panel de selección de color está visible, se cierra.
    	 * Si no se está editando una nota nueva, se sale; en otro caso se
    	 * descarta la nota nueva y se vuelve a mostrar la actual.
         */
        if (viewSetColorNote.getVisibility() == View.VISIBLE){
            restartSetColorNote();
        } else if (!bNuevaNota && !bNuevaNotaInicio) {
            finish();
        } else {
            bNuevaNota = false;
            bNuevaNotaInicio = false;
            btnCancelar.setVisibility(View.GONE);
            btnGuardar.setVisibility(View.GONE);
            imageSetColor.setVisibility(View.VISIBLE);
            // Unlike Cancel, this does not reopen the cursor and just redraws the row it is on,
            // which nuevanota left unmoved; with lRowIDNota at -1 it moves to the first row.
            refrescaPantalla();
        }
    }

    @Override
    public void onClick(View view) {
        final long rowid;
        // Dispatches on the view id. The first three cases return early, so only an id found in
        // sSelectorBtnsMap reaches the palette branch, and any other id does nothing.
        int id = view.getId();

        if (id == R.id.btnCancelar) {
            cancelarGuardadoNota();
            Toast.makeText(getBaseContext(), getString(R.string.notaCancelada), Toast.LENGTH_SHORT).show();
            return;
        }

        if (id == R.id.btnGuardar) {
            // Leaves edit mode the same way the ad listener does; grabanota inserts a draft or
            // updates an existing note.
            grabanota();
            btnCancelar.setVisibility(View.GONE);
            btnGuardar.setVisibility(View.GONE);
            imageSetColor.setVisibility(View.VISIBLE);
            Toast.makeText(getBaseContext(), getString(R.string.notaGuardada), Toast.LENGTH_SHORT).show();
            invalidateOptionsMenu();
            return;
        }

        // Opens the palette with the check mark on the color stored in the cursor row, not on the
        // background currently on screen.
        if (id == R.id.imageViewSetColorNote){
            imageSetColor.setVisibility(View.INVISIBLE);
            restartSelectorColorNote();
            int currentIdBackColor =cursor.getInt(cursor.getColumnIndex("color"));
            int idCheckBackColor = sSelectorCheckMap.get(currentIdBackColor);
            viewSetColorNote.setVisibility(View.VISIBLE);
            findViewById(idCheckBackColor).setVisibility(View.VISIBLE);
            return;
        }

        // The new background shows at once, then pending text edits are written before the color.
        // The cursor is reopened afterwards, and mostrarNotaActual would otherwise refill the body
        // from the old stored text.
        if(sSelectorBtnsMap.containsKey(id)){
            //Poner el color seleccionado al fondo de la nota.
            edtxtNota.setBackgroundResource(ResourceParser.NoteBgResources.getNoteBgResource(sSelectorBtnsMap.get(id)));

            restartSelectorColorNote();
            int idCheckNoteColor = sSelectorCheckMap.get(sSelectorBtnsMap.get(id));
            findViewById(idCheckNoteColor).setVisibility(View.VISIBLE);

                // The id is read before the cursor is closed, since reopening it needs the id.
                rowid = cursor.getLong(cursor.getColumnIndex("_id"));
                // si se está editando una nota, guardamos sus cambios
            if (!edtxtNota.getText().toString().equals(cursor.getString(cursor.getColumnIndex("texto")))
                    || !edtxtTitulo.getText().toString().equals(cursor.getString(cursor.getColumnIndex("titulo")))) {
                    db.updateNote(cursor.getLong(cursor.getColumnIndex("_id")), edtxtNota.getText().toString(), edtxtTitulo.getText().toString());
                }
                //Guardamos cambio del valor del color de la nota en BD.
                db.setColorNote(cursor.getLong(cursor.getColumnIndex("_id")), sSelectorBtnsMap.get(id));
                //Volvemos a posicionar el cursor en la nota
                cursor.close();
                cursor = db.posicionaCursor(rowid);
                restartSetColorNote();
                mostrarNotaActual();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // There are three start paths: an ACTION_VIEW intent carrying EXTRA_UID, extras with
        // idnota, or extras with nuevanota, which opens a draft. The intent is read only on first
        // creation, and a recreated activity takes its state from the saved bundle instead.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detallenota_activity);
        initResources();
        // Get the intent that started this activity
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // startsWith rather than equals, so any action that begins with the view action string
            // also matches. getLongExtra returns 0 if the extra is present but does not hold a
            // long.
            if ((intent.getAction() != null) && (intent.getAction().startsWith(Intent.ACTION_VIEW))
                    && intent.hasExtra(Intent.EXTRA_UID)) {
                lRowIDNota = intent.getLongExtra(Intent.EXTRA_UID, 0);
                Log.d(TAG, "NOTA QUE VIENE: " + lRowIDNota);
                cursor = db.posicionaCursor(lRowIDNota);
                refrescaPantalla();
            } else if (extras != null) {
                if (extras.containsKey("idnota")) {
                    lRowIDNota = extras.getLong("idnota");
                    cursor = db.posicionaCursor(lRowIDNota);
                    refrescaPantalla();
                } else if (extras.containsKey("nuevanota")) {
                    lRowIDNota = -1L;

                    // A draft started from outside opens over the full notes list, so its default
                    // title counts all notes.
                    cursor = db.getNotes();

                    bNuevaNotaInicio = true;
                    nuevanota();
                }
            }
        } else {
            // Recreated after a rotation or process death: onSaveInstanceState kept the note, its
            // list and whether a new note was unsaved.
            lRowIDNota = savedInstanceState.getLong("idnota");
            // Utiles.paperBin is static and would not survive process death on its own, so the
            // saved value sets the mode back before the cursor is reopened.
            Utiles.paperBin = savedInstanceState.getBoolean("papelera");
            bNuevaNotaInicio = savedInstanceState.getBoolean("nuevanota");
        }
        // Recreated, or started with neither extra: the note lRowIDNota names, else the first one.
        if (cursor == null) {
            cursor = db.posicionaCursor(lRowIDNota);
            // nuevanota puts the screen back into draft mode, and it runs before the framework
            // restores the saved view state.
            if (bNuevaNotaInicio)
                nuevanota();
            else
                refrescaPantalla();
        }
        Log.d(TAG, "onCreate");

    }

    /**
     * Keeps what onCreate reopens after a rotation or process death. lRowIDNota is the shown note,
     * as onPause has just set it. The views restore their own text.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("idnota", lRowIDNota);
        outState.putBoolean("papelera", Utiles.paperBin);
        // Both draft flags are folded into one value, which onCreate restores as bNuevaNotaInicio.
        outState.putBoolean("nuevanota", bNuevaNota || bNuevaNotaInicio);
    }

    /**
     * Builds the action bar menu according to the current mode (paper bin or
     * notes), whether a new note is being edited and whether the note has an alarm.
     *
     * @param menu The options menu in which you place your items.
     * @return true so the menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Log.d(TAG, "ONCREATEOPTIONSMENU");

        // Menu adicionado en el ActionBar
        menu.clear();
        MenuInflater inflater;
        // The menu is cleared and inflated again on every call, so the enabled and visible states
        // below are worked out afresh each time the menu is invalidated.
        if (Utiles.paperBin) {
            inflater = getMenuInflater();
            inflater.inflate(R.menu.main_menu_paper_bin, menu);
        } else {
            inflater = getMenuInflater();
            inflater.inflate(R.menu.main_menu, menu);

            if (bNuevaNota || bNuevaNotaInicio) {
                menu.findItem(R.id.itemMainAdd).setEnabled(false);
                menu.findItem(R.id.itemMainDelete).setEnabled(false);
            } else {
                menu.findItem(R.id.itemMainAdd).setEnabled(true);

                if (cursor.getCount() > 0) {
                    menu.findItem(R.id.itemMainDelete).setEnabled(true);
                    // The two alarm items follow the clock icon's visibility, which mostrarAlarma
                    // and ocultarAlarma keep in step with the current note.
                    if (imageClock.getVisibility() == View.VISIBLE) {
                        menu.findItem(R.id.itemMainDeleteAlarm).setVisible(true);
                        menu.findItem(R.id.itemMainAlarm).setVisible(false);
                    } else {
                        menu.findItem(R.id.itemMainDeleteAlarm).setVisible(false);
                        menu.findItem(R.id.itemMainAlarm).setVisible(true);
                    }
                } else {
                    menu.findItem(R.id.itemMainDelete).setEnabled(false);
                }
            }
            // tts becomes null only when onInit rejects the engine, so Play stays visible until
            // then.
            if(tts==null)
                menu.findItem(R.id.itemMainPlay).setVisible(false);

        }
        return true;
    }

    /**
     * Releases the ad view, the text to speech engine, the cursor and the
     * database before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (adView != null)
            adView.destroy();
        if (tts != null) {
            tts.shutdown();
        }
        cursor.close();
        db.close();
        finish();
    }

    @SuppressLint("NewApi")
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            Locale defaultLocale = Locale.getDefault();
            int result = tts.isLanguageAvailable(defaultLocale);
            // Only a full language and country match (with or without the variant) is accepted.
            // Any other result shuts the engine down and sets tts to null.
            if (result >= TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                tts.setLanguage(defaultLocale);
                tts.setSpeechRate(1.0f);

                // These progress callbacks keep readingNote in step with actual speech. Before API
                // 15 only the completion callback exists, so there the start is recorded only by
                // the Play handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                        @Override
                        public void onStart(String utteranceId) {
                            readingNote = true;
                        }

                        @Override
                        public void onError(String utteranceId) {
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            readingNote = false;
                        }
                    });
                } else {
                    tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                        @Override
                        public void onUtteranceCompleted(String uttId) {
                            readingNote = false;
                        }
                    });
                }
                return;
            } else if (tts == null) {
                return;
            } else {
                tts.stop();
                tts.shutdown();
                tts = null;
            }
        } else {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
                tts = null;
            }
        }
        // Reached when the engine failed or lacks the language; rebuilding the menu hides Play now
        // that tts is null.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu choice first closes an open palette.
        restartSetColorNote();
        HashMap<String, String> map;
        switch (item.getItemId()) {

            case R.id.itemMainAdd:
                // GRABAR NOTA SI SE ESTA EDITANDO UNA NOTA Y AÑADE NUEVA
                if (cursor.getCount() > 0)
                    grabanota();

                // The flag is set before nuevanota, so the menu it rebuilds already disables Add
                // and Delete.
                bNuevaNota = true;
                nuevanota();
                return true;

            case R.id.itemMainDelete:
                // ELIMINAR NOTA
                if (Utiles.paperBin) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.deleteNoteForever))
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    eliminanota();
                                }
                            });
                    AlertDialog dialogo = builder.create();
                    dialogo.show();
                } else {
                    eliminanota();
                    Toast.makeText(getBaseContext(), getString(R.string.notemovedtoBin), Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.itemMainRestore:
                restauraNota();
                return true;
            case R.id.itemMainAlarm:
                setAlarm();
                return true;
            case R.id.itemMainDeleteAlarm:
                deleteAlarm();
                return true;
            case R.id.itemMainShare:
                Utiles.compartirNota(this, edtxtNota.getText().toString());
                return true;
            case R.id.itemMainPlay:

                try {
                    if (tts != null) {
                        // El lector existe, asi que chequeamos si hay que parar o
                        // comenzar la lectura
                        if (tts.isSpeaking()) {

                            tts.stop();
                            readingNote = false;

                        } else {
                            // A fixed utterance id is passed so the progress callbacks fire.
                            // QUEUE_FLUSH drops anything still queued, and only the body is read,
                            // not the title.
                            map = new HashMap<String, String>();
                            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "messageID");
                            tts.speak(edtxtNota.getText().toString(), TextToSpeech.QUEUE_FLUSH, map);
                            readingNote = true;
                        }
                    } else {
                        // With no engine the toast is shown unless readingNote is still set.
                        if (!readingNote)
                            Toast.makeText(getBaseContext(), getString(R.string.lecturanoDisponible), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        Log.e(TAG, e.getMessage());
                    } else
                        Log.e(TAG, "ERROR INDETERMINADO");
                    return false;
                }

                return true;
            case android.R.id.home:
                // Up in the action bar closes the screen, and onPause still saves any edit to an
                // existing note.
                finish();
                return true;
            default: return true;
        }
    }




    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "OnPause");
        if (adView != null) {
            adView.pause();
        }

        // Si se está leyendo la nota hay que parar la lectura.
        if (tts != null && tts.isSpeaking()) {
            tts.stop();
        }
        // Edits to an existing note are saved whenever the screen is left, but a pending draft is
        // not. The guard also skips an empty cursor or one before its first row, where reading _id
        // would fail, and lRowIDNota is updated here for onSaveInstanceState.
        if (!bNuevaNota && !bNuevaNotaInicio && cursor.getCount() > 0 && cursor.getPosition() >= 0) {
            lRowIDNota = cursor.getLong(cursor.getColumnIndex("_id"));
            grabanota();
        }

        super.onPause();

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "OnResume");

        if (adView != null) {
            adView.resume();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    // Called in Android UI's main thread
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        /*
         * (non-Javadoc)
         *
         * @see
         * android.view.GestureDetector.SimpleOnGestureListener#onDown(android
         * .view.MotionEvent)
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on the down event lets GestureDetector go on to report the fling or
            // tap of the same gesture.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {

                // A fling that drifts more than 250 px vertically is ignored. Otherwise more than
                // 120 px of horizontal travel at over 200 px/s picks a direction: a finger going
                // from x 400 to x 250 travels 150 px leftward and shows the next note, and the
                // mirror movement shows the previous one.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    perderFocoNota();
                    mostrarSiguientenota();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    perderFocoNota();
                    mostrarAnteriornota();
                }

            } catch (Exception e) {
                Log.e(TAG, "Error en onFling: " + e.getMessage());
            }
            return false;
        }


        /**
         * A tap makes the body focusable again after a swipe, so editing can resume, and it closes
         * an open palette.
         */
        public boolean onSingleTapUp(MotionEvent e) {
            edtxtNota.setFocusableInTouchMode(true);
            edtxtNota.requestFocus();
            restartSetColorNote();
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    }

}
