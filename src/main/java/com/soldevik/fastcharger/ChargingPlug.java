/*
 * Reacts to the system power-connected and power-disconnected broadcasts and to the two custom
 * actions that MainActivity sends from its toggle button. When the "status" preference is on,
 * plugging in asks the system to kill the background processes of installed packages other than
 * this app. It then posts an ongoing notification and records a start time and battery level, both
 * in preferences and as a new row of the FastCharger table. Unplugging cancels the notification
 * and writes the end time and level into the row with the highest ID. The preference counters
 * lastseq, startSeq and endSeq pair each start with at most one end, and MainActivity reads them.
 */
package com.soldevik.fastcharger;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.BatteryManager;

import com.soldevik.fastcharger.data.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChargingPlug extends BroadcastReceiver {
	
	/**
	 * Static, so the value outlives a single receiver object while the process lives; only the
	 * system events set it, and only the custom connect action reads it.
	 */
	private static boolean isCharging = false;
	/**
	 * Context, preferences and notification manager are set at the start of every onReceive, and
	 * the private helpers rely on that having happened first.
	 */
	private Context mContext;

	private SharedPreferences prefs;
	private NotificationManager mNotificationManager;
	
	/**
	 * The same id is used to post and to cancel, so a second post replaces the first instead of
	 * stacking.
	 */
	private final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		prefs = context.getSharedPreferences("fastCharger", Context.MODE_PRIVATE);
		
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)){
			
			//check if this is enabled
			if(!prefs.getBoolean("status", false))
				return;
			
			isCharging = true;
			
			killApps(context);
			
		}else if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)){
			
			//check if this is enabled
			if(!prefs.getBoolean("status", false))
				return;
			
			isCharging = false;
			
			cancelNotification();
				
		}
		
		// This is a separate chain, not an else-if of the one above, so system actions pass
		// through it matching nothing.
		if(intent.getAction().equals("com.soldevik.fastcharger.ACTION_POWER_CONNECTED")){
			
			// The custom connect action only acts if a system connect was seen while enabled, or
			// the first time ever. Example: fresh install, user enables while unplugged, init is
			// false, so apps are killed and init becomes true; a later enable while unplugged
			// finds isCharging false and does nothing.
			if(isCharging || !prefs.getBoolean("init", false)){
				prefs.edit().putBoolean("init", true).commit();
				killApps(context);
			}
				
		}else if(intent.getAction().equals("com.soldevik.fastcharger.ACTION_POWER_DISCONNECTED")){
			
			// Failures while cancelling or saving the end time are swallowed here.
			try{
				cancelNotification();
			}catch(Exception e){}	
		}
		
	}
	
	private void killApps(Context context){
		
		PackageManager pm = context.getPackageManager();
		
		// With flags 0 every installed application is listed; this app's own package is skipped in
		// the loop below.
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);

		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		for (ApplicationInfo packageInfo : packages) {
			if(packageInfo.packageName.equals(context.getPackageName())) continue;
		    mActivityManager.killBackgroundProcesses(packageInfo.packageName);
		}
		
		showNotification(context);
	}

	private void showNotification(Context context){
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = "Fast Charging Activated!";
		long when = System.currentTimeMillis();
	
		// The PendingIntent to launch our activity if the user selects this notification
		CharSequence contentTitle = "Fast Charging Activated!";
		CharSequence contentText = "";
		Intent notificationIntent = new Intent(context, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	
		Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
		        .setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
	
		// Ongoing and no-clear, so only cancelNotification removes it, using the same NOTIFICATION_ID.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		
		mNotificationManager.notify(NOTIFICATION_ID, notification);
		
		saveStartTime();
	}
	
	private void cancelNotification(){
		mNotificationManager.cancel(NOTIFICATION_ID);
		
		saveEndTime();
	}
	
	private void saveStartTime(){
		
		// startSeq takes the current lastseq, marking a start that still waits for its end;
		// lastseq only moves in saveEndTime.
		int currentSequence = prefs.getInt("lastseq", 0);
		
		prefs.edit().putLong("startTime", System.currentTimeMillis()).commit();
		prefs.edit().putInt("startSeq", currentSequence).commit();
		
		//SQLite insert of a new charge record
		try{
			// Preferences are already committed before this block, so a failed insert leaves them
			// ahead of the table.
			DBHelper helper = new DBHelper(mContext);
			SQLiteDatabase database = helper.getWritableDatabase();
			
			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
			
			ContentValues cv = new ContentValues();
			cv.put("ST_TIME", System.currentTimeMillis());
			// The level goes in as text, for example "45.0".
			cv.put("ST_PRECENTAGE", getBatteryLevel()+"");
			cv.put("START_DATE", df.format(new Date()));
			
			database.insert("FastCharger", null, cv);
			
			database.close();
			helper.close();
		}catch(Exception e){ e.printStackTrace();}
	}
	
	/**
	 * Example: lastseq 3 and startSeq 3, so endTime and endSeq 3 are stored and lastseq becomes 4;
	 * a second disconnect sees startSeq 3 against 4 and returns, so each start gets one end.
	 */
	private void saveEndTime(){
		int currentSequence = prefs.getInt("lastseq", 0);
		// Only a start that has no end yet (startSeq equal to lastseq) gets one.
		if(prefs.getInt("startSeq", -1) != currentSequence) return;
		prefs.edit().putLong("endTime", System.currentTimeMillis()).commit();
		prefs.edit().putInt("endSeq", currentSequence).commit();
		
		//increment sequence
		prefs.edit().putInt("lastseq", currentSequence+1).commit();
		
		//SQLite update of the latest charge record
		try{
			DBHelper helper = new DBHelper(mContext);
			SQLiteDatabase database = helper.getWritableDatabase();
			
			ContentValues cv = new ContentValues();
			cv.put("END_TIME", System.currentTimeMillis());
			cv.put("END_PRECENTAGE", getBatteryLevel()+"");
			
			// The row updated is the one with the highest ID, taken to be the start just inserted.
			SQLiteStatement stmt = database.compileStatement("SELECT MAX(ID) FROM FastCharger");
			int previousID = (int)stmt.simpleQueryForLong();
		
			database.update("FastCharger", cv, "id="+previousID, null);
			
			database.close();
			helper.close();
		}catch(Exception e){ e.printStackTrace();}
	}
	
	public float getBatteryLevel() {
	    // A null receiver registers nothing and returns the current sticky battery intent.
	    Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

	    // Error checking that probably isn't needed but I added just in case.
	    if(level == -1 || scale == -1) {
	        return 50.0f; 
	    }

	    // Example: level 45 with scale 100 gives 45.0; if either extra is missing, 50 is returned
	    // instead.
	    return ((float)level / (float)scale) * 100.0f; 
	}

}
