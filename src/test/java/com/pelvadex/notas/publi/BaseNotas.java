package com.pelvadex.notas.publi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the app's static state reset, its database and a note screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseNotas {
    protected Application app;
    protected DBAdapter db;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        Utiles.filtro = "";
        Utiles.paperBin = false;
        Utiles.cargarConfiguracion(app);
        db = new DBAdapter(app).open();
    }

    protected DetalleNota abrirNota(String extra, long id) {
        Intent intent = new Intent(app, DetalleNota.class);
        if (extra.equals("idnota")) {
            intent.putExtra(extra, id);
        } else {
            intent.putExtra(extra, true);
        }
        return Robolectric.buildActivity(DetalleNota.class, intent).setup().get();
    }

    /** A fling across the view, from x = desde to x = hasta. */
    protected static void deslizar(View v, float desde, float hasta) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, desde, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (desde + hasta) / 2, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, hasta, 100, 0));
    }

    /** The action bar's menu as the screen builds it. */
    protected static Menu menu(Activity a) {
        Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Runs SQL with parameters on the app's database, as a test's own setup. */
    protected void sql(String sql, Object... args) {
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath("Mynotes").getPath(), null, 0);
        raw.execSQL(sql, args);
        raw.close();
    }
}
