/*
 * Main screen of the app: a toggle button, the length of the last finished charge, and a history
 * list of finished charges, shown in two tabs. The toggle flips the "status" preference and
 * broadcasts the custom connect or disconnect action that ChargingPlug handles. The charge time
 * comes from the preference counters ChargingPlug writes, and the history comes from its
 * FastCharger table, read once in onCreate. Many interactions call showAd, which does nothing
 * unless the activity is between onResume and onPause. It tries the Appodeal SDK first and falls
 * back to the StartApp SDK.
 */
package com.soldevik.fastcharger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.soldevik.fastcharger.data.DBHelper;
import com.soldevik.fastcharger.data.Item;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {
	
	private static boolean runClock = false;
	
	private SharedPreferences prefs;
	
	private Button onOff;
	
	private LinearLayout tabHead1;
	private LinearLayout tabHead2;

	private ListView listView;
	
	/**
	 * Built during field initialisation with this activity as its context, before onCreate runs.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);
	
	/**
	 * True only between onResume and onPause, so ads are never requested while the activity is in
	 * the background.
	 */
	private boolean showAd = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Starting the StartApp SDK
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		StartAppAd.showSplash(this, savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		onOff = (Button) findViewById(R.id.button1);
		listView = (ListView) findViewById(R.id.chargelist);

		registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		prefs = getSharedPreferences("fastCharger", Context.MODE_PRIVATE);
		
		// The label shows the action the next click will take, based on the stored flag.
		if(prefs.getBoolean("status", false)){
			onOff.setText("Disable Fast Charging");
		}else{
			onOff.setText("Enable Fast Charging");
		}
		
		final TextView timeTxt = (TextView) findViewById(R.id.chargetime);
		timeTxt.setText(getLastChargeTime());
		
		onOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				boolean status = true;
				String sAction = "";
				if(prefs.getBoolean("status", false)){
					status = false;
					onOff.setText("Enable Fast Charging");
					sAction = "com.soldevik.fastcharger.ACTION_POWER_DISCONNECTED";
				}else{
					status = true;
					onOff.setText("Disable Fast Charging");
					sAction = "com.soldevik.fastcharger.ACTION_POWER_CONNECTED";
				}
					
				// The new flag is committed synchronously before the broadcast, so ChargingPlug
				// sees it when it handles the system events.
				prefs.edit().putBoolean("status", status).commit();
				
				// Resolves to the private String overload below, which wraps the action in an
				// Intent.
				sendBroadcast(sAction);
				
				showAd();
			}
		});
		
		setupTabs();
		
		populate();
		
		// Sends a single message after one second; the handler then shows an ad if the activity is
		// still resumed.
		handler.sendEmptyMessageDelayed(0, 1000);
		
		// Init Appodeal
		String appKey = "YOUR_APPODEAL_APP_KEY";
		Appodeal.initialize(this, appKey, 5);
		
		//load Star App advert
        startAppAd.loadAd();
	}
	
	/**
	 * The intent carries only an action, so it reaches any receiver registered for that action.
	 */
	private void sendBroadcast(String action){
		Intent intent = new Intent();
		intent.setAction(action);
		sendBroadcast(intent);
	}
	
	/**
	 * Created during field initialisation on the main thread, so messages run on that thread; the
	 * message's what value is ignored.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			showAd();
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * The defaults -1 and -2 differ, so dashes show when nothing is stored yet. Equal sequences
	 * mean the latest start has its end stored. The time shown then runs from the stored start to
	 * the stored end.
	 */
	private String getLastChargeTime(){
		
		int startSeq = prefs.getInt("startSeq", -1);
		int endSeq = prefs.getInt("endSeq", -2);
		
		if(startSeq != endSeq){
			return "- - : - -";
		}else{
			long startTime = prefs.getLong("startTime", 0);
			long endTime = prefs.getLong("endTime", 0);
			
			// endTime is reused as the duration. Example: 5,430,000 ms gives 1 hour, 90 minus 60 =
			// 30 minutes and 5430 minus 5400 = 30 seconds, shown as "01:30:30".
			endTime = endTime-startTime;
			
			String hms = String.format("%02d:%02d:%02d", 
			        TimeUnit.MILLISECONDS.toHours(endTime),
			        TimeUnit.MILLISECONDS.toMinutes(endTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(endTime)),
			        TimeUnit.MILLISECONDS.toSeconds(endTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(endTime))
				);
			
			return hms;
		}
	}
	
	/**
	 * Same arithmetic as getLastChargeTime but without seconds. Example: 5,430,000 ms gives
	 * "01:30". It is used for each row of the history list.
	 */
	private String getLastChargeTimeString(long startTime, long endTime){
		endTime = endTime-startTime;
		
		String hms = String.format("%02d:%02d", 
		        TimeUnit.MILLISECONDS.toHours(endTime),
		        TimeUnit.MILLISECONDS.toMinutes(endTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(endTime))
			);
		
		return hms;
	}
	
	public void shareFacebook(View v){
		try{
			// Any exception thrown by share, such as no matching app, becomes the toast below.
			share("face");
		}catch(Exception e){
			Toast.makeText(this, "Facebook not installed!", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void shareTwitter(View v){
		try{
			share("twi");
		}catch(Exception e){
			Toast.makeText(this, "Twitter not installed!", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Lists every activity that accepts plain-text ACTION_SEND and keeps those whose package or
	 * class name contains the fragment, for example "twi". The first match becomes the chooser's
	 * main intent and the rest are added as extra choices. If no activity accepts plain text at
	 * all, nothing happens and no toast appears.
	 */
	private void share(String nameApp){
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		
		PackageManager pm = getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
		if (!resInfo.isEmpty()){
		    for (ResolveInfo info : resInfo) {
		        Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
		        targetedShare.setType("text/plain");


		        // Names are lowercased before matching, so the lowercase fragments match
		        // regardless of case.
		        if (info.activityInfo.packageName.toLowerCase().contains(nameApp) || 
		                info.activityInfo.name.toLowerCase().contains(nameApp)){
		        	
		        	targetedShare.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
		        	targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Charge your Android device 20% Faster!");
		            targetedShare.setPackage(info.activityInfo.packageName);
		            targetedShareIntents.add(targetedShare);
		        }
		    }
		    
		    // throws when no matching app is found; callers report it as not installed
		    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
		    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
		    startActivity(chooserIntent);
		    
		}
	}
	
	private void setupTabs(){
		tabHead1 = (LinearLayout) findViewById(R.id.tabheadone);
		tabHead2 = (LinearLayout) findViewById(R.id.tabheadtwo);
		
		// The first tab is selected when the screen starts.
		setTab1();
		
		tabHead1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setTab1();
				
				showAd();
			}
		});
		
		tabHead2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setTab2();
				
				showAd();
			}
		});
	}
	
	private void setTab1(){
		((TextView)tabHead1.findViewById(R.id.tabheadonetext)).setTypeface(null, Typeface.BOLD);
		((TextView)tabHead2.findViewById(R.id.tabheadtwotext)).setTypeface(null, Typeface.NORMAL);
		
		((LinearLayout)tabHead1.findViewById(R.id.tabheadoneselector)).setVisibility(View.VISIBLE);
		((LinearLayout)tabHead2.findViewById(R.id.tabheadtwoselector)).setVisibility(View.INVISIBLE);
		
		((RelativeLayout)findViewById(R.id.tabone)).setVisibility(View.VISIBLE);
		((ListView)findViewById(R.id.chargelist)).setVisibility(View.GONE);
	}
	
	private void setTab2(){
		((TextView)tabHead1.findViewById(R.id.tabheadonetext)).setTypeface(null, Typeface.NORMAL);
		((TextView)tabHead2.findViewById(R.id.tabheadtwotext)).setTypeface(null, Typeface.BOLD);
		
		((LinearLayout)tabHead1.findViewById(R.id.tabheadoneselector)).setVisibility(View.INVISIBLE);
		((LinearLayout)tabHead2.findViewById(R.id.tabheadtwoselector)).setVisibility(View.VISIBLE);
		
		((RelativeLayout)findViewById(R.id.tabone)).setVisibility(View.GONE);
		((ListView)findViewById(R.id.chargelist)).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds one Item per finished charge. If any step outside the per-row try fails, the list
	 * gets no adapter and the error is only printed.
	 */
	private void populate(){
		try{
			DBHelper helper = new DBHelper(this);
			SQLiteDatabase database = helper.getReadableDatabase();
			
			ArrayList<Item> itemList = new ArrayList<Item>();
			
			String[] cols = {"ST_TIME", "END_TIME", "ST_PRECENTAGE", "END_PRECENTAGE", "START_DATE"};
			
			// The filter keeps only rows that already have an end, and distinct=true merges rows
			// whose five columns are identical.
			Cursor mCursor = database.query(true, "FastCharger", cols, "END_PRECENTAGE > 0 and END_TIME > 0", null, null, null, null, null);
			if(mCursor.moveToFirst()){
				do{
					try{
						Item mItem = new Item();
						
						mItem.setDate(mCursor.getString(mCursor.getColumnIndex("START_DATE")));
						
						// Produces text such as "20% to 85%" from the stored start and end levels.
						mItem.setChargeDiff(mCursor.getInt(mCursor.getColumnIndex("ST_PRECENTAGE")) + "% to " + mCursor.getInt(mCursor.getColumnIndex("END_PRECENTAGE")) + "%");
						
						mItem.setChargeTime(getLastChargeTimeString(mCursor.getLong(mCursor.getColumnIndex("ST_TIME")), mCursor.getLong(mCursor.getColumnIndex("END_TIME"))));
						
						itemList.add(mItem);
						
					}catch(Exception e){
						e.printStackTrace();
					}
					
					// The loop stops when the cursor has no next row; a row that fails to convert
					// is skipped, not fatal.
					if(!mCursor.moveToNext()) break;
				}while(true);
			}			
			
			ListAdapter adapter = new ListAdapter(MainActivity.this, itemList);
			
			listView.setAdapter(adapter);
			
			// Closing the cursor after setting the adapter is harmless, since the adapter holds
			// copied Item objects, not the cursor.
			mCursor.close();
			database.close();
			helper.close();
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					
					showAd();
				}
			});
		
		}catch(Exception e){ e.printStackTrace(); }
		
	}
	
	/**
	 * Serves the Item list to the history ListView; every position reports item id 0.
	 */
	class ListAdapter extends BaseAdapter{

		private Context mContext;
		private ArrayList<Item> items;
				
	    public ListAdapter(Context mContext, ArrayList<Item> items) {
			this.mContext = mContext;
			this.items = items;
	    }

	    public int getCount() {
	        return items.size();
	    }

	    public Object getItem(int position) {
	        return items.get(position);
	    }

	    public long getItemId(int position) {
	        return 0;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// A fresh row view is inflated on every call, and convertView is not reused.
	    	View tabView = LayoutInflater.from(mContext).inflate(R.layout.list_item, null);
	    	
	    	TextView ldate = (TextView) tabView.findViewById(R.id.listdate);
	    	TextView ltime = (TextView) tabView.findViewById(R.id.listtime);
	    	TextView ldiff = (TextView) tabView.findViewById(R.id.listdiff);
	    	
	    	ldate.setText(items.get(position).getDate());
	    	ltime.setText(items.get(position).getChargeTime());
	    	ldiff.setText(items.get(position).getChargeDiff());
	    	
	        return tabView;
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
		
		showAd = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		showAd = false;
	}
	
	/**
	 * Synchronized so that concurrent callers enter one at a time; it returns at once when the
	 * activity is not resumed.
	 */
	private synchronized void showAd(){
		
		if(!showAd) return;
		
		int ad = (int) Math.round(Math.random());
		
		if(ad == 1){
			showAppoDeal();
		}else{
			showAppoDeal();
		}
	}
	
	/**
	 * Shows the StartApp ad if one is loaded; otherwise it loads one and shows it on arrival.
	 * After a failed load it only starts a plain load, which shows nothing by itself.
	 */
	private void showStartapp(){
		if(startAppAd == null) return;
		if(startAppAd.isReady()){
			startAppAd.showAd();
		}else{
			startAppAd.loadAd(new AdEventListener() {

				@Override
				public void onFailedToReceiveAd(Ad arg0) {
					startAppAd.loadAd();
				}

				@Override
				public void onReceiveAd(Ad arg0) {
					startAppAd.showAd();
				}
			});
		}
	}
	
	/**
	 * Tries the Appodeal ad first and falls back to StartApp when none is loaded.
	 */
	private void showAppoDeal(){
		//check if show AppoDeal ad
		if(Appodeal.isLoaded(1))
			Appodeal.show(this, 1);
		else
			showStartapp();
	}

}
