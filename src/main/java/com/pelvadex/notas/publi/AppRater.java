/*
 * Decides when to ask the user to rate the app, keeping its state in the apprater preferences.
 * app_launched counts launches, records the first launch time and shows the dialog once both
 * thresholds are passed. showRateDialog reads the static res and APP_TITLE that app_launched sets,
 * so it must not be called first. Every button choice is written through the editor passed in.
 */
package com.pelvadex.notas.publi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

public class AppRater { 
  public final static String APP_PNAME = "com.pelvadex.notas.publi";// Package Name
  private static String APP_TITLE = "";
  
  private final static int DAYS_UNTIL_PROMPT = 5;//Min number of days
  private final static int LAUNCHES_UNTIL_PROMPT = 5;//Min number of launches
  private static Resources res;
  
  public static void app_launched(final Context mContext) 
  {   
	  SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE); 
	  // Once the never-again flag is set, nothing is counted or shown again.
	  if (prefs.getBoolean(KEY_DONTSHOWAGAIN, false)) 
		  {return;}   
	  res = mContext.getResources();
	  APP_TITLE = res.getString(R.string.app_name);

	  SharedPreferences.Editor editor = prefs.edit();  
	  // Increment launch counter   
	  long launch_count = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;   
	  editor.putLong(KEY_LAUNCH_COUNT, launch_count);  
	  // Get date of first launch  
	  Long date_firstLaunch = prefs.getLong(KEY_DATE_FIRSTLAUNCH, 0);  
	  // Zero means no first launch is stored yet, so the current time is saved once and kept on
	  // all later launches.
	  if (date_firstLaunch == 0)   
	     {   
		  date_firstLaunch = System.currentTimeMillis();   
		  editor.putLong(KEY_DATE_FIRSTLAUNCH, date_firstLaunch);   }  
	  // Wait at least n days before opening  
	  if (launch_count >= LAUNCHES_UNTIL_PROMPT) 
		  {
		  // Example: with both limits at 5, the dialog appears on the fifth or later launch made
		  // at least 5 × 86,400,000 = 432,000,000 ms after the first; this product fits in an int.
		  if (System.currentTimeMillis() >=  date_firstLaunch +  
				  (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)  )   
		    {    showRateDialog(mContext, editor);   }  
	  }  editor.commit(); } 
  
  public static void showRateDialog(final Context mContext,  final SharedPreferences.Editor editor)  
  {  
	  AlertDialog.Builder builder = new AlertDialog.Builder(mContext) ;	
	  String AlertMessage =  res.getString(R.string.rateApp);
	  
	  try {
		  // If formatting fails, the error is logged and the unformatted message is shown.
		  AlertMessage = String.format(AlertMessage, APP_TITLE);	
	  } catch (Exception e) {
		Log.e("CREANOTA", e.getMessage());
	  }
	  
	  
	  
	  builder.setMessage(AlertMessage)
	                .setCancelable(false)
         .setPositiveButton(res.getString(R.string.rate) , new DialogInterface.OnClickListener() {
   		   @Override   
   		   public void onClick(final DialogInterface dialog, int id) {   
   				   // Rating and declining both set the never-again flag, so every later call to
   				   // app_launched returns at once.
   				   editor.putBoolean(KEY_DONTSHOWAGAIN, true);    
   				   editor.commit();   
   			   mContext.startActivity(new Intent(Intent.ACTION_VIEW,           
   					   Uri.parse("market://details?id=" + APP_PNAME)));   
   			   dialog.dismiss();}  } )        
   		   .setNeutralButton(res.getString(R.string.remindme), new DialogInterface.OnClickListener() {
		   @Override   
		   public void onClick(final DialogInterface dialog, int id) {   
			   if (editor != null) {    
				   // Resets only the count and keeps the first-launch date, so the time condition
				   // stays met and the prompt returns after five more launches.
				   editor.putLong(KEY_LAUNCH_COUNT, 0);    
				   editor.commit();   }   
			   dialog.dismiss();}  } )        
		   .setNegativeButton(res.getString(R.string.nothanks), new DialogInterface.OnClickListener() {
			   @Override   
			   public void onClick(final DialogInterface dialog, int id) {   
				   if (editor != null) {    
					   editor.putBoolean(KEY_DONTSHOWAGAIN, true);    
					   editor.commit();   }   
				   dialog.dismiss();}  } );
	  
	  AlertDialog alert = builder.create();
	  alert.show();
	}	
  
  private static final String KEY_DONTSHOWAGAIN = "dontshowagain";
  private static final String KEY_LAUNCH_COUNT  = "launch_count";
  private static final String KEY_DATE_FIRSTLAUNCH  = "date_firstlaunch"; 

}
