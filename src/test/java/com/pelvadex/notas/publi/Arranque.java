/*
 * The README's start command runs this: it starts the app in its host here, Robolectric, through
 * the launcher activity with the real manifest and resources, and prints what the screen shows.
 */
package com.pelvadex.notas.publi;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test
    public void arrancar() {
        ListadoNotas a = Robolectric.setupActivity(ListadoNotas.class);
        System.out.println("== " + a.getSupportActionBar().getTitle() + " ==");
        ListView lista = (ListView) a.findViewById(R.id.lvNotas);
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View fila = lista.getAdapter().getView(i, null, lista);
            System.out.println(((TextView) fila.findViewById(android.R.id.text1)).getText() + ": "
                    + ((TextView) fila.findViewById(android.R.id.text2)).getText());
        }
        System.out.println(lista.getAdapter().getCount() + " notas");
        Menu menu = BaseNotas.menu(a);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                System.out.println("[" + item.getTitle() + "]");
            }
        }
    }
}
