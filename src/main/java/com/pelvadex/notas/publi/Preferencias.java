package com.pelvadex.notas.publi;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: note font size and list order, read back by Utiles.cargarConfiguracion.
 */
public class Preferencias extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferencias);
    }
}
