/*
 * Exports every note to a text file on a background thread, then reports the outcome on the UI
 * thread. doInBackground calls exportToFile, which reads the notes through DBAdapter and writes
 * them as numbered UTF-8 text. The file is timestamped and sits in a folder named after the app
 * under external storage. onPostExecute passes the Boolean result to showResult, which shows a
 * dialog with the file path on success or a toast on failure. activity has to be assigned before
 * execute, and filePath is the state handed from the worker thread to the dialog.
 */
package com.pelvadex.notas.publi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class ExportarBD extends AsyncTask {
    /**
     * Set by exportToFile before the file is opened, and read by showResult for the success
     * message.
     */
    String filePath;
    private static final String TAGDEBUG = "EXPORTARBD";
    /**
     * Supplies the context for the database, string resources and dialogs.
     */
    public Activity activity;

    /**
     * Returns true only when every note was written and the writer closed without an IOException;
     * any IOException is logged and yields false.
     */
    protected Boolean exportToFile(String... NombreBD)
    {
        DBAdapter db = new DBAdapter(activity);
        db.open();

        // UTF-8 byte order mark
        byte[] BOM = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte)0xBF};
        // Declared outside the try so the finally block can close it.
        FileOutputStream bos = null;
        try
        {
            Date now = new Date();
            // The HH pattern is a 24-hour clock, so morning and evening exports get different names.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

            File sdCard = Environment.getExternalStorageDirectory();

            File folder = new File(sdCard.getPath() + "/" + activity.getString(R.string.app_name) + "/");

            // If mkdirs fails, opening the file below throws FileNotFoundException, which is an
            // IOException and so yields false.
            if (!folder.exists())
            {
                folder.mkdirs();

                Log.d(TAGDEBUG, "CARPETA CREADA: " + folder.exists());
            }

            // The name is an eight-digit date, an underscore, a six-digit time and ".txt", so
            // exports made in the same second share one file.
            filePath = folder.getAbsolutePath() + "/" + sdf.format(now) + ".txt";

            File file = new File(filePath);

            bos = new FileOutputStream(file);

            // The mark is written straight to the byte stream before the writer wraps it, so it
            // precedes all text.
            bos.write(BOM);

            Writer out = new BufferedWriter(new OutputStreamWriter(bos, "UTF8"));

            Cursor dados = db.getNotes();

            //<editor-fold desc="Notas">
            if (dados != null)
            {
                // On an empty cursor isAfterLast is already true, so the loop is skipped and the
                // file holds only the byte order mark.
                dados.moveToFirst();
                int numero = 1;
                while (!dados.isAfterLast())
                {
                    // Numbering starts at 1 and follows cursor order; the third note's header is
                    // the "nota" string followed by "_3: " and a newline.
                    String textoNota = activity.getString(R.string.nota) + "_" + numero + ": \n";
                    textoNota = textoNota + dados.getString(dados.getColumnIndex("texto")) + "\n\n";

                    out.write(textoNota);
                    numero++;
                    dados.moveToNext();
                }
                dados.close();
            }
            //</editor-fold>

            out.close();
        }
        catch (IOException e)
        {
            Log.e(TAGDEBUG, e.getMessage());
            return false;
        }
        finally
        {
            // Runs on both paths: the stream a failed write left open and the database are closed.
            db.close();
            try { if (bos != null) bos.close(); } catch (IOException ignored) { }
        }

        return true;
    }

    /**
     * Runs on the UI thread through onPostExecute.
     */
    protected void showResult(Boolean result) {
        if (result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(activity.getResources().getDrawable(R.mipmap.ic_launcher))
                    .setTitle(activity.getString(R.string.app_name))
                    .setMessage(activity.getString(R.string.exportarBD_OK) + "\n" + filePath)
                    .setPositiveButton(
                            activity.getString(R.string.lblAceptar),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Toast.makeText(activity.getBaseContext(), activity.getString(R.string.exportarBD_ERROR), Toast.LENGTH_LONG).show();
        }

        super.onPostExecute(result);
    }

    /**
     * Runs on a worker thread; the Boolean from exportToFile is returned boxed as an Object
     * because the class uses the raw AsyncTask type.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        // The params are passed on as the NombreBD names but are not read. They are copied, as
        // execute on the raw type hands in a plain Object array.
        return exportToFile(Arrays.copyOf(params, params.length, String[].class));
    }

    /**
     * The cast holds because doInBackground only returns the Boolean from exportToFile.
     */
    @Override
    protected void onPostExecute(Object o) {
        showResult((Boolean) o);
    }


}
