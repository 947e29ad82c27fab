/*
 * Stores notes in one SQLite table through SQLiteOpenHelper, creating the full schema on a new
 * install and adding columns on upgrade. A caller builds the adapter, calls open to fill db, runs
 * the query and update methods, then calls close; every other method works through db. Putting a
 * note in the recycle bin stamps fecha_papelera, and the listings split rows on whether that
 * column is null. The listing filter and order come from static state in Utiles.
 */
package com.pelvadex.notas.publi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DBAdapter {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_TITLE = "titulo";
	public static final String KEY_NOTE = "texto";
	public static final String KEY_DATE = "fecha";
	public static final String KEY_ALARM = "alarma";
	public static final String KEY_COLOR = "color";
	public static final String KEY_DATMOD = "fecha_modifi";
	public static final String KEY_DATBIN = "fecha_papelera";

	static final String TAG = "DBAdapter"; 

	private static final String DATABASE_NAME = "Mynotes";
	private static final String DATABASE_TABLE = "Notes";
	/**
	 * Bumping this makes onUpgrade run, and each step there fires on every older version, so a
	 * database at version 3 reaches 11 with fecha_modifi and fecha_papelera.
	 */
	private static final int DATABASE_VERSION = 11;
	/**
	 * Holds the whole current schema, so a fresh install gets every column that the upgrade steps
	 * add to older databases.
	 */
	private static final String DATABASE_CREATE =
			"create table " + DATABASE_TABLE + "(" + KEY_ROWID + " integer primary key autoincrement," + KEY_TITLE   + " text not null, " + KEY_NOTE + " text not null, " + KEY_DATE +" text not null," + KEY_ALARM +" datetime default null," + KEY_COLOR +" integer default 0," + KEY_DATMOD +" datetime default null," + KEY_DATBIN +" datetime default null)";

	private  DatabaseHelper DBHelper;
	private  SQLiteDatabase db;
	private final Context context;

	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION); 
			Log.d(TAG, "DatabaseHelper");
		} 

		@Override 
		public void onCreate(SQLiteDatabase db) 
		{
			try 
			{
				Log.d(TAG, "DatabaseHelper.onCreate");
				// Runs only when no database exists, and onUpgrade is then skipped, so a column
				// added in a later upgrade step must also appear in DATABASE_CREATE.
				db.execSQL(DATABASE_CREATE);
			} 
			catch (SQLException e) 
			{ 
				e.printStackTrace();
			}
		}
		@Override 
		public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) 
		{
			// Upgrade steps compare with <=, so every step after the stored version runs, and a
			// failure is logged while the new version number is still recorded.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion );
			try{
				//upgrade v3
				if(oldVersion<=3&&newVersion>=4){
					String query="ALTER TABLE Notes ADD COLUMN alarma datetime DEFAULT NULL";
					db.execSQL(query);
					query="ALTER TABLE Notes ADD COLUMN color integer DEFAULT 0";
					db.execSQL(query);
				}
				//upgrade v9
				if(oldVersion<=9&&newVersion>=10){
					String query="ALTER TABLE Notes ADD COLUMN fecha_modifi datetime DEFAULT NULL";
					db.execSQL(query);
				}
				
				//upgrade v10
				if(oldVersion<=10&&newVersion>=11){
					String query="ALTER TABLE Notes ADD COLUMN fecha_papelera datetime DEFAULT NULL";
					db.execSQL(query);
				}
			}
			catch(Exception e){
				Log.e(TAG, e.getMessage());
			}
		}

	} 

	public DBAdapter(Context ctx) 
	{ 
		Log.d(TAG, "DBAdapter");
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	//---opens the database---
	public DBAdapter open()
	{
		Log.d(TAG, "DBAdapter.Open");
		try
		{
			// Until this succeeds db stays null; an exception is only logged, and the adapter is
			// still returned.
			db = DBHelper.getWritableDatabase();
		}
		catch (Exception e) 
		{
			Log.e(TAG, e.getMessage());
		}

		return this;
	}

	//---closes the database---    
	public void close() 
	{
		Log.d(TAG, "DBAdapter.Close");
		DBHelper.close();
	}

	public long insertNota(String texto, String titulo)
	{
		try 
		{
			Date now=new Date();
			Log.d(TAG, "DBAdapter.InsertNota");
			ContentValues v = new ContentValues();
			v.put(KEY_TITLE, titulo);
			v.put(KEY_NOTE, texto);
			// fecha gets Date.toString text, while fecha_modifi gets the sortable yyyy-MM-dd
			// HH:mm:ss form, so the two columns differ in format.
			v.put(KEY_DATE, now.toString());
			SimpleDateFormat df_model = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			v.put(KEY_DATMOD, df_model.format(now));
			
			// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; an
			// exception yields 0 instead.
			return db.insert(DATABASE_TABLE, null, v);
		} 
		catch (Exception e) 
		{
			Log.d(TAG, e.toString());
			return 0;
		}
	}

	public boolean deleteNota(long rowId) 
	{
		Log.d(TAG, "DBAdapter.DeleteNota");
		// Removes the row outright, unlike sendNoteBin, which only stamps it as binned.
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public Cursor getAllNotes() 
	{
		try
		{
			String[] columns = new String[] { KEY_ROWID, KEY_TITLE, KEY_NOTE, KEY_DATE, KEY_ALARM, KEY_COLOR };
			// There is no selection, so binned notes are included.
			return db.query(DATABASE_TABLE, columns, null, null, null, null, null);
		}
		catch(Exception e)
		{
			Log.e(TAG, e.toString());
			return null;
		}
	}

	public Cursor getNote(long rowId) 
	{
		Cursor c =	db.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID, KEY_TITLE, KEY_NOTE, KEY_DATE },
				KEY_ROWID + "=" + rowId, null,
				null, null, KEY_ROWID, null);
		// _id is the primary key, so at most one row matches; moveToFirst leaves the cursor on it.
		if (c != null) {c.moveToFirst();}
		return c;
	}

	public boolean updateNote(long rowId, String texto, String titulo) 
	{
		Date now=new Date();
		SimpleDateFormat df_model = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ContentValues args = new ContentValues();
		args.put(KEY_TITLE, titulo);
		args.put(KEY_NOTE, texto);
		
		/*
		 * Aqui se actualiza el campo fecha_modifi.
		 */
		args.put(KEY_DATMOD, df_model.format(now));
		// Only title, text and modification time change; color, alarm and bin state stay as they
		// are.
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public boolean setColorNote(long rowId,int iColor) 
	{
		ContentValues args = new ContentValues();
		args.put(KEY_COLOR, iColor);
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public Cursor getNotes()
	{
		try
		{
			String textofiltraje ="";
			String[] filtroArgs = null;
				if (!Utiles.filtro.isEmpty())
				{
					//si existe algun filtro se lo aplicamos...
					textofiltraje=" and texto LIKE ? ";
					// The filter is bound as an argument and wrapped in %, so abc matches any
					// texto containing abc; titulo is not searched.
					filtroArgs = new String[] { "%" + Utiles.filtro + "%" };
				}
			// The ordering text is appended after the WHERE clause as raw SQL.
			String ordenlistado=Utiles.dameOrdenListadoNotas();
			String selectQuery = "SELECT _id,texto,alarma,color,titulo,fecha_papelera FROM " + DATABASE_TABLE+" WHERE fecha_papelera IS NULL "+textofiltraje+ordenlistado;

			return db.rawQuery(selectQuery, filtroArgs);
		}
		catch(Exception e)
		{
			Log.e(TAG, e.toString());
			return null;
		}
	}

	public Cursor getNotesPaperBin()
	{
		try
		{
			String textofiltraje ="";
			String[] filtroArgs = null;
			if (!Utiles.filtro.isEmpty()){
				//si existe algun filtro se lo aplicamos...
				textofiltraje=" and texto LIKE ? ";
				filtroArgs = new String[] { "%" + Utiles.filtro + "%" };
			}
			String ordenlistado=Utiles.dameOrdenListadoNotas();
			if (ordenlistado==""){
				// With no listing order set, the most recently binned notes come first.
				ordenlistado=" ORDER BY fecha_papelera DESC";
			}
			String selectQuery = "SELECT _id,texto,alarma,color,titulo,fecha_papelera FROM " + DATABASE_TABLE+" WHERE fecha_papelera IS NOT NULL"+textofiltraje+ordenlistado;

			return db.rawQuery(selectQuery, filtroArgs);
		}
		catch(Exception e)
		{
			Log.e(TAG, e.toString());
			return null;
		}
	}

	public Cursor getNoteswithAlarm()
	{
		try
		{
			// NOTNULL is SQLite's postfix form of IS NOT NULL; bin state is not checked here.
			return db.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITLE, KEY_NOTE, KEY_DATE,KEY_ALARM, KEY_COLOR }, KEY_ALARM + " NOTNULL",null, null, null, null);
		}
		catch(Exception e)
		{
			Log.e(TAG, e.toString());
			return null;
		}
	}

	public boolean setAlarmNote(long rowId, long isetAlarma) 
	{
		ContentValues args = new ContentValues();
		// The long is compared in updatePastsAlarms with System.currentTimeMillis, so callers pass
		// epoch milliseconds.
		args.put(KEY_ALARM, isetAlarma);
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public boolean deleteAlarmNote(long rowId) 
	{
		ContentValues args = new ContentValues();
		args.putNull(KEY_ALARM);
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public boolean updatePastsAlarms() 
	{
		ContentValues args = new ContentValues();
		long actual=System.currentTimeMillis();
		args.putNull(KEY_ALARM);
		// Clears every alarm at or before now: an alarm of 1000 with actual 2000 becomes null.
		return db.update(DATABASE_TABLE, args, KEY_ALARM + "<=" + actual, null) > 0;
	}
	public String getTextoNota(long rowId) 
	{
		Cursor c =	db.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID, KEY_TITLE, KEY_NOTE, KEY_DATE },
				KEY_ROWID + "=" + rowId, null,
				null, null, KEY_ROWID, null);
		if (c != null) 
		{
			c.moveToFirst();
			String texto = c.getString(c.getColumnIndex(KEY_NOTE));
			c.close();
			return texto;
		}
		else return "";
	}
	
	public boolean sendNoteBin(long rowId) 
	{
	      Log.d(TAG, "DBAdapter.sendNotaPapelera");
	      ContentValues _values = new ContentValues();
	      Date now=new Date();
			SimpleDateFormat df_model = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	      // The stamp hides the note from getNotes, shows it in getNotesPaperBin and starts the
	      // 60-day count in deleteNotesPaperBin.
	      _values.put(KEY_DATBIN,df_model.format(now));
	      return db.update(DATABASE_TABLE, _values, KEY_ROWID + "=" + rowId, null) > 0;    
	}
	
	public boolean deleteNotesPaperBin()
	{
		//borra las notas que tienen mas de 60 días en la papelera de reciclaje
		
		Log.d(TAG, "DBAdapter.DeleteNotesPaperBin");
		Date now=new Date();		
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        //Restamos los días que queremos
        calendar.add(Calendar.DATE, -60);
        SimpleDateFormat df_model = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Log.d(TAG, "Borrar paperbin: "+ KEY_DATBIN + "<='"+df_model.format(calendar.getTime())+"'");
    	// Stamps are compared as text, and yyyy-MM-dd HH:mm:ss runs from year down to second, so
    	// text order matches time order and each note binned at or before the cutoff is deleted.
    	int cuantas= db.delete(DATABASE_TABLE, KEY_DATBIN + "<='"+df_model.format(calendar.getTime())+"'", null);
    	Log.d(TAG, "Borrar paperbin: "+ cuantas);
    	
    	return cuantas > 0;
	}
	
	
	public boolean restoreNoteBin(long rowId) 
	{
	    Log.d(TAG, "DBAdapter.restoreNotaPapelera");
	    ContentValues _values = new ContentValues();
	    _values.putNull(KEY_DATBIN);
	    return db.update(DATABASE_TABLE, _values, KEY_ROWID + "=" + rowId, null) > 0;    
	}
	
	public Cursor posicionaCursor(long rowId) 
	{
		Cursor cursor;
		// Uses the same query, filter and order as the list on screen, so the cursor position
		// matches the shown row.
		if (Utiles.paperBin){
			cursor=getNotesPaperBin();
		}
		else{
			cursor=getNotes();
		}
		int columna = 0;
		// A new cursor starts before the first row, so moveToNext visits every row, reading _id
		// from column 0 of either listing; on a match the cursor is returned positioned there.
		while (cursor.moveToNext())
		{
			long id = cursor.getLong(columna);
			if (id == rowId) 
			{
				return cursor; 
			}
		}
		// With no match the cursor falls back to the first row.
		cursor.moveToFirst();
		return cursor;
	}
	
	

}
