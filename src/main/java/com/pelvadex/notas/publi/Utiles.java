package com.pelvadex.notas.publi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;

/**
 * State shared by the screens (list filter, paper-bin mode) and the settings chosen in
 * Preferencias, loaded by cargarConfiguracion.
 */
public class Utiles {
    /**
     * One path segment: the receivers read the note id of withAppendedId as segment 1.
     */
    public static final Uri CONTENT_NOTE_URI = Uri.parse("content://" + AppRater.APP_PNAME + "/notas");

    public static String filtro = "";
    public static boolean paperBin = false;

    public static boolean CONFLOADED = false;
    /** Note text size in px. */
    public static float fontSize;

    /**
     * Order clauses by the index stored in the "ordenListado" setting. Index 0 is the literal "",
     * which DBAdapter.getNotesPaperBin compares by reference to apply its own default.
     */
    private static final String[] ORDENES = { "", " ORDER BY _id DESC", " ORDER BY fecha_modifi DESC",
            " ORDER BY titulo COLLATE NOCASE" };
    private static int ordenListado = 0;

    public static void cargarConfiguracion(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                Float.parseFloat(prefs.getString("tamanoLetra", "18")), context.getResources().getDisplayMetrics());
        ordenListado = Integer.parseInt(prefs.getString("ordenListado", "0"));
        CONFLOADED = true;
    }

    public static String dameOrdenListadoNotas() {
        return ORDENES[ordenListado];
    }

    public static void compartirNota(Context context, String texto) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, texto);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.compartir)));
    }
}
