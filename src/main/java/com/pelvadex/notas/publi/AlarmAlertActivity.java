/*
 * Shows a lock-screen alert for one note's alarm. onCreate reads the note id from the launching
 * intent's data URI and cuts the note text to a snippet. It then starts three things together: a
 * dialog, a looping alarm sound and a background countdown. The dialog and the countdown race to
 * end the alert. Dismissing the dialog stops the sound, cancels the countdown and finishes the
 * activity. If the countdown runs out first, it stops the sound, posts a notification that reopens
 * the note, and finishes. onPause records focus so that onStop silences the sound only when the
 * window had focus.
 */
package com.pelvadex.notas.publi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;

public class AlarmAlertActivity extends Activity  implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

	private static final String TAGDEBUG = "AlarmAlertActivity";
	
	private long mNoteId;
	
	/**
	 * Longest prefix of the note text shown in the dialog and the countdown's notification; longer
	 * text is cut to this many characters and gets a suffix string appended.
	 */
	private static final int SNIPPET_PREVIEW_MAX_LEN = 60;
	
	private String mSnippet;

    /**
    * Builder of the dialog that shows the note text of the alarm.
    */
    private AlertDialog.Builder dialog;
    
    /**
    * Plays the alarm sound.
    */
    MediaPlayer mediaPlayer;

    /**
    * Whether the window had focus when the activity was paused; the sound
    * is stopped in onStop only in that case.
    */
    boolean pausedWithFocus;
    
    /**
     * Kept so onDismiss can cancel the countdown before it posts its notification.
     */
    private IniciarContador tareaContador;
    
    private DBAdapter db;
    
    /**
     * mediaPlayer must already exist here, because playAlarmSound uses it without a null check.
     * The countdown starts last, so its roughly 24-second limit covers the ringing.
     */
    private void iniciarAlarma(){
    	 Log.d(TAGDEBUG, "Reproduciendo alarma");
  		showActionDialog();
  		
    		playAlarmSound();
    		
    		tareaContador = new IniciarContador();
    		tareaContador.execute();
    }
    
    private void showActionDialog() {

    	dialog = new AlertDialog.Builder(this);
    	dialog.setIcon(R.mipmap.ic_launcher);
    	dialog.setTitle(R.string.app_name);
    	dialog.setMessage(mSnippet);
    	dialog.setPositiveButton("OK", this);
    	dialog.setNegativeButton(R.string.lblViewNote, this);
    	// show() returns the created AlertDialog, and the dismiss listener is attached to it. Both
    	// buttons dismiss the dialog, so a tap on either one reaches onDismiss as well as onClick.
    	dialog.show().setOnDismissListener(this);
    }
	
    // true iff the screen iscurrently on
    private boolean isScreenOn() {
    	return ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    private void playAlarmSound() {
        Uri alarmSound =RingtoneManager.getActualDefaultRingtoneUri(this,RingtoneManager.TYPE_ALARM);
        // The alarm stream is used whether or not silent mode covers it.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        
        // Any setup failure is only printed, so the dialog and the countdown still run without
        // sound. Looping keeps the sound playing until stopAlarmSound is called.
        try {
        	mediaPlayer.setDataSource(this,alarmSound);
        	mediaPlayer.prepare();
        	mediaPlayer.setLooping(true);
        	mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    private void stopAlarmSound() {
    	// Stop audio playing
    	Log.d(TAGDEBUG, "Paramos sonido alarma");
    	// The null check makes repeat calls harmless. onDismiss, onStop and the countdown's
    	// onPostExecute can all reach here, and after the first call the player is released and
    	// cleared.
    	if (mediaPlayer != null) {
    		mediaPlayer.stop();
    	mediaPlayer.release();
    	mediaPlayer = null;
    	}
    }
      
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
      // The positive button needs no action of its own, because the dismissal that follows stops
      // the alarm. The negative button opens the note in DetalleNota with its id as EXTRA_UID, and
      // the dismissal then finishes this activity.
      switch (which) {
         case DialogInterface.BUTTON_POSITIVE:
            // no hacemos nada
        	 break;
	         case DialogInterface.BUTTON_NEGATIVE:
	       	Intent intent = new Intent(this, DetalleNota.class);
	       	intent.setAction(Intent.ACTION_VIEW);
	       	intent.putExtra(Intent.EXTRA_UID, mNoteId);
	       	startActivity(intent);
        	break;
         }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAGDEBUG, "Start OnCreate");
        
        // Window feature and flags are set before any content is shown, so the alert can appear
        // over the lock screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);            
        final Window win =getWindow();        
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);    
        
        // Turn the screen on if it is off.        
         if (!isScreenOn()) {
        	 // These extra flags are added only when the screen is off; they turn it on and keep
        	 // it on while the alert is up.
        	 win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |      	         WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |     
        			 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |  
        			 WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
         }       
        // The note id is the second path segment of the data URI: segments [a, 42] give 42. A
        // missing URI or a non-numeric segment throws here.
        mNoteId = Long.valueOf(getIntent().getData().getPathSegments().get(1));
        
        db = new DBAdapter(this);
    	db.open();
    	
    	if(db.getNote(mNoteId)==null)
    		this.finish();
        
        try  {
        	mSnippet  = db.getTextoNota(mNoteId);
    		// Example: a 100-character note becomes its first 60 characters followed by the
    		// notelist_string_info string, while a note of 60 characters or fewer is kept whole.
    		mSnippet =   mSnippet.length() > SNIPPET_PREVIEW_MAX_LEN ?  mSnippet.substring(0, SNIPPET_PREVIEW_MAX_LEN) + this.getResources().getString(R.string.notelist_string_info) :  mSnippet;  
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// Returning here skips creating the player and starting the alarm.
			return;
		}  
        	
        // Created before iniciarAlarma because playAlarmSound configures this instance rather than
        // making its own.
        mediaPlayer = new MediaPlayer();
         
        // The alarm starts only if the note still exists; otherwise the activity ends with no
        // sound and no countdown.
        if(db.getNote(mNoteId)!=null){
        	Log.d(TAGDEBUG, "AlarmAlertActivity: iniciarAlarma");
        	iniciarAlarma();
        }else{
        	Log.d(TAGDEBUG, "AlarmAlertActivity: la alarma no existe, finalizamos");
        	finish();
        }        
    }
    
    
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	db.close();
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	Log.d(TAGDEBUG, "onDismiss");
    	stopAlarmSound();
    	// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no notification is
    	// posted after a dismissal. Interrupting also wakes the task from its sleep.
    	if(tareaContador!=null)
    		tareaContador.cancel(true);
    	finish();    	
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	Log.d(TAGDEBUG, "onPause, Pantalla Activa: "+ this.hasWindowFocus());
    	/* If the window hasn't yet gained windowfocus, we haven't actually started handling the
    	alarm yet, don't dismiss the dialog. */
    	pausedWithFocus = this.hasWindowFocus();
    }
    
    @Override
    protected void onResume() {
    	Log.d(TAGDEBUG, "onResume Pantalla Activa: "+ this.hasWindowFocus());
    	super.onResume();
	}

  @Override
  protected void onStop() {
     super.onStop();
     
     Log.d(TAGDEBUG, "onStop" + 
                    	 "pantalla encendida: " + isScreenOn());
     // If the pause came before the window gained focus, the sound keeps playing until a dismissal
     // or the countdown stops it.
     if (pausedWithFocus) {                
    	 stopAlarmSound();             
     }
  }
  

  
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
     Log.d(TAGDEBUG, "onWindowsFocusChanged " + hasFocus);
     super.onWindowFocusChanged(hasFocus);
  }
    
  /**
   * Background timer that bounds the ringing. The loop sleeps one second per pass for i from 1 to
   * 24, about 24 seconds in all, and leaves early when cancelled or interrupted.
   */
  private class IniciarContador extends AsyncTask<Void, Void, Void>{
      @Override
	protected Void doInBackground(Void... params) {
    	  for(int i = 1; i < 25; i++){
    		  try
    		  {
 	    		  Thread.sleep(1*1000);
	    		  if(isCancelled())
	    			  break;
    		  }catch(InterruptedException e ){
    			  break;
    		  }
    	  } 
    	  return null;
		}
      
      
      
		@Override
		protected void onPostExecute(Void result) {   
			// Runs on the main thread only when the timer ends without being cancelled; it turns
			// the unanswered alert into a notification.
			Log.d(TAGDEBUG, "Fin contador");
			stopAlarmSound();
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(AlarmAlertActivity.this)
	        .setSmallIcon(android.R.drawable.ic_popup_reminder)
	        .setContentTitle(getString(R.string.app_name))
	        .setContentText(mSnippet)
	        .setAutoCancel(true)
	        .setLargeIcon(((BitmapDrawable)getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap())
	        .setTicker(mSnippet)
	        .setContentInfo(getString(R.string.Alarma));
					
			Intent resultIntent = new Intent(AlarmAlertActivity.this, DetalleNota.class);
			
			// Masking keeps the low 28 bits of the time, so the id is a non-negative int. The id
			// serves both as the notification id and as a suffix on the action.
			int id = (int) (System.currentTimeMillis() & 0xfffffff);
			
			// The distinct action keeps each PendingIntent separate. Without it, request code 0
			// with FLAG_UPDATE_CURRENT would overwrite the EXTRA_UID of an earlier notification.
			resultIntent.setAction(Intent.ACTION_VIEW+id);
			resultIntent.putExtra(Intent.EXTRA_UID, mNoteId);
			
			PendingIntent resultPendingIntent = 
				    PendingIntent.getActivity(
				    AlarmAlertActivity.this, 
				    0, 
				    resultIntent, 
				    PendingIntent.FLAG_UPDATE_CURRENT
			);
			
			mBuilder.setContentIntent(resultPendingIntent);
			
			NotificationManager mNotificationManager =
				    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(id, mBuilder.build());  
			finish(); //cerramos la aplicacion
			super.onPostExecute(result);
		}
      
		@Override
		protected void onCancelled() {
			Log.d(TAGDEBUG, "Tarea contador cancelada");
			
			super.onCancelled();
		}
		
    }
    	

}
