/*
 * Robolectric tests for how the app reacts to its start button and to power plug and unplug
 * broadcasts. Each is judged by what it leaves behind: the button text, the "fastCharger"
 * preferences, notification 1, the last package whose background processes were killed, and the
 * FastCharger rows. Each test seeds preferences and the sticky battery broadcast, then drives
 * MainActivity or a broadcast and idles the main looper before asserting.
 */
package com.soldevik.fastcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.Button;

import com.soldevik.fastcharger.data.DBHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChargingPlugTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// The charging flag is static and outlives one test in the same class loader.
		ReflectionHelpers.setStaticField(ChargingPlug.class, "isCharging", false);
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("fastCharger", Context.MODE_PRIVATE);
		// The code reads its level from this sticky broadcast, so rows store "85.0" unless a test
		// resends it.
		setBattery(85, 100);
		// Two packages give the kill step more than one target, and killed() then reports
		// "com.example.beta".
		install("com.example.alpha");
		install("com.example.beta");
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * A negative level leaves EXTRA_LEVEL out to reach the fallback. The broadcast is sticky, so a
	 * later registerReceiver with a null receiver still returns it.
	 */
	private void setBattery(int level, int scale) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, scale);
		if (level >= 0) {
			battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
		}
		app.sendStickyBroadcast(battery);
	}

	/**
	 * Idling the main looper runs the app's receivers before the test asserts.
	 */
	private void send(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Button button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	/**
	 * The shadow keeps only the package of the last killBackgroundProcesses call, or null if none
	 * was made.
	 */
	private String killed() {
		return shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
	}

	/**
	 * Reads every row ordered by ID, so index 0 is the oldest charge.
	 */
	private List<ContentValues> rows() {
		DBHelper helper = new DBHelper(app);
		Cursor cursor = helper.getReadableDatabase().query("FastCharger", null, null, null, null, null, "ID");
		List<ContentValues> rows = new ArrayList<ContentValues>();
		while (cursor.moveToNext()) {
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, row);
			rows.add(row);
		}
		cursor.close();
		helper.close();
		return rows;
	}

	private Button startButton() {
		return (Button) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.button1);
	}

	@Test
	public void firstEnableKillsOtherAppsNotifiesAndRecordsStart() {
		// No "init" preference is set, so this is the first enable. It kills and notifies although
		// no power was connected, unlike the later enable in laterEnableKillsOnlyWhileCharging.
		Button button = startButton();
		click(button);

		assertEquals("Disable Fast Charging", button.getText().toString());
		assertTrue(prefs.getBoolean("status", false));
		assertEquals("com.example.beta", killed());
		Notification notification = notification();
		assertEquals("Fast Charging Activated!", shadowOf(notification).getContentTitle().toString());
		assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR,
				notification.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR));
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(prefs.getLong("startTime", 0) > 0);
		// With no "lastseq" stored yet, the start takes sequence 0.
		assertEquals(0, prefs.getInt("startSeq", -1));
		List<ContentValues> rows = rows();
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).getAsLong("ST_TIME") > 0);
		assertEquals("85.0", rows.get(0).getAsString("ST_PRECENTAGE"));
		assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), rows.get(0).getAsString("START_DATE"));
	}

	@Test
	public void disableCancelsAndRecordsEndOnNewestRowOnly() {
		// An older unfinished row and a "lastseq" of 3 are planted to show that ending a charge
		// updates only the highest ID.
		ContentValues older = new ContentValues();
		older.put("ST_TIME", 1000L);
		new DBHelper(app).getWritableDatabase().insert("FastCharger", null, older);
		prefs.edit().putInt("lastseq", 3).commit();
		Button button = startButton();
		click(button);
		click(button);

		assertEquals("Enable Fast Charging", button.getText().toString());
		assertNull(notification());
		assertTrue(prefs.getLong("endTime", 0) > 0);
		// The end takes the current lastseq, 3, as endSeq and then raises lastseq to 4.
		assertEquals(3, prefs.getInt("endSeq", -1));
		assertEquals(4, prefs.getInt("lastseq", -1));
		List<ContentValues> rows = rows();
		assertNull(rows.get(0).get("END_TIME"));
		assertTrue(rows.get(1).getAsLong("END_TIME") > 0);
		assertEquals("85.0", rows.get(1).getAsString("END_PRECENTAGE"));

		// Enabling and disabling again while not charging leaves the finished charge as it was.
		setBattery(40, 100);
		click(button);
		click(button);
		// The unplugged second round records no end: lastseq stays 4, and the 40% level never
		// reaches the row.
		assertEquals(4, prefs.getInt("lastseq", -1));
		assertEquals("85.0", rows().get(1).getAsString("END_PRECENTAGE"));
	}

	@Test
	public void plugAndUnplugWhileOnStartAndEndACharge() {
		// "status" and "init" both set means fast charging is on and past its first enable, so
		// only the plug broadcasts drive it.
		prefs.edit().putBoolean("status", true).putBoolean("init", true).commit();
		send(Intent.ACTION_POWER_CONNECTED);

		assertEquals("com.example.beta", killed());
		assertNotNull(notification());
		assertEquals(1, rows().size());

		send(Intent.ACTION_POWER_DISCONNECTED);
		assertNull(notification());
		// Ending raised lastseq from its absent value 0 to 1.
		assertEquals(1, prefs.getInt("lastseq", 0));
		assertEquals("85.0", rows().get(0).getAsString("END_PRECENTAGE"));
	}

	@Test
	public void plugAndUnplugWhileOffChangeNothing() {
		// With "status" off, neither broadcast kills, notifies, writes a preference or inserts a
		// row.
		send(Intent.ACTION_POWER_CONNECTED);
		send(Intent.ACTION_POWER_DISCONNECTED);

		assertNull(killed());
		assertNull(notification());
		assertTrue(prefs.getAll().isEmpty());
		assertTrue(rows().isEmpty());
	}

	@Test
	public void laterEnableKillsOnlyWhileCharging() {
		prefs.edit().putBoolean("init", true).commit();
		Button button = startButton();
		click(button);
		// With "init" set and no power connected, enabling kills and notifies nothing yet.
		assertNull(killed());
		assertNull(notification());

		// Connecting with fast charging on starts the first row. Disabling and enabling again
		// while still connected starts a second one and posts the notification again.
		send(Intent.ACTION_POWER_CONNECTED);
		click(button);
		click(button);
		assertNotNull(notification());
		assertEquals(2, rows().size());
	}

	@Test
	public void batteryLevelIsFiftyWithoutLevel() {
		prefs.edit().putBoolean("status", true).putBoolean("init", true).commit();
		// Without EXTRA_LEVEL the code falls back to a level of 50, stored as "50.0".
		setBattery(-1, 100);
		send(Intent.ACTION_POWER_CONNECTED);

		assertEquals("50.0", rows().get(0).getAsString("ST_PRECENTAGE"));
	}
}
