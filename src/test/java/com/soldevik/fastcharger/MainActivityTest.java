/*
 * Robolectric tests for MainActivity's screen. They cover the button text drawn from "status", the
 * last charge time, the two tabs swapping panels, the history list built from finished FastCharger
 * rows, the share buttons and when ads show. Each test seeds preferences, rows or share targets
 * before building the activity, because the activity reads them while it is set up.
 */
package com.soldevik.fastcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soldevik.fastcharger.data.DBHelper;
import com.startapp.android.publish.StartAppAd;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("fastCharger", Context.MODE_PRIVATE);
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A missing typeface counts as not bold.
	 */
	private static boolean bold(MainActivity activity, int id) {
		Typeface typeface = ((TextView) activity.findViewById(id)).getTypeface();
		return typeface != null && typeface.getStyle() == Typeface.BOLD;
	}

	/**
	 * The selected tab's panel is VISIBLE and the other is GONE, so only one takes space. The
	 * header selectors switch between VISIBLE and INVISIBLE, which keeps their space.
	 */
	private static void assertTab(MainActivity activity, boolean one) {
		assertEquals(one ? View.VISIBLE : View.GONE, activity.findViewById(R.id.tabone).getVisibility());
		assertEquals(one ? View.GONE : View.VISIBLE, activity.findViewById(R.id.chargelist).getVisibility());
		assertEquals(one, bold(activity, R.id.tabheadonetext));
		assertEquals(!one, bold(activity, R.id.tabheadtwotext));
		assertEquals(one ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.tabheadoneselector).getVisibility());
		assertEquals(one ? View.INVISIBLE : View.VISIBLE, activity.findViewById(R.id.tabheadtwoselector).getVisibility());
	}

	/**
	 * findViewsWithText matches any view whose text contains the word, ignoring case, so requiring
	 * exactly one match guards against clicking the wrong view.
	 */
	private static void clickButton(MainActivity activity, String word) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		found.get(0).performClick();
	}

	/**
	 * Registers an app that answers a plain-text ACTION_SEND, so the share buttons can find it by
	 * package name.
	 */
	private static void addTextShareTarget(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".ShareActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
	}

	@Test
	public void startShowsStatusTabWithButtonFromStatus() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Enable Fast Charging", text(activity, R.id.button1));
		// With no charge recorded, the time shows the placeholder.
		assertEquals("- - : - -", text(activity, R.id.chargetime));
		assertTab(activity, true);

		prefs().edit().putBoolean("status", true).commit();
		// A fresh activity reads the stored "status" during setup and shows the disable text.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Disable Fast Charging", text(activity, R.id.button1));
	}

	@Test
	public void lastChargeTimeIsStoredEndMinusStart() {
		// Equal startSeq and endSeq mark the start and end of one charge. 90,000,000 ms is 25
		// hours, and "25:00:00" shows the hours are not wrapped at 24.
		prefs().edit().putInt("startSeq", 3).putInt("endSeq", 3)
				.putLong("startTime", 1000L).putLong("endTime", 1000L + 90000000L).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("25:00:00", text(activity, R.id.chargetime));
	}

	@Test
	public void tabClicksSwapPanels() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.tabheadtwo).performClick();
		assertTab(activity, false);
		activity.findViewById(R.id.tabheadone).performClick();
		assertTab(activity, true);
	}

	@Test
	public void historyListsFinishedChargesOnly() {
		// Only this row has END_TIME. The second row stands for a charge still running and is left
		// out of the list.
		ContentValues finished = new ContentValues();
		finished.put("ST_TIME", 1000L);
		finished.put("END_TIME", 1000L + 5400000L);
		finished.put("ST_PRECENTAGE", "45.0");
		finished.put("END_PRECENTAGE", "90.0");
		finished.put("START_DATE", "12/01/2026");
		ContentValues open = new ContentValues();
		open.put("ST_TIME", 9000L);
		open.put("ST_PRECENTAGE", "50.0");
		open.put("START_DATE", "12/02/2026");
		DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
		helper.getWritableDatabase().insert("FastCharger", null, finished);
		helper.getWritableDatabase().insert("FastCharger", null, open);
		helper.close();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.chargelist);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// 5,400,000 ms is 90 minutes, shown as "01:30". The stored "45.0" and "90.0" appear as
		// whole percents, and the date appears as stored.
		assertEquals("12/01/2026", ((TextView) row.findViewById(R.id.listdate)).getText().toString());
		assertEquals("45% to 90%", ((TextView) row.findViewById(R.id.listdiff)).getText().toString());
		assertEquals("01:30", ((TextView) row.findViewById(R.id.listtime)).getText().toString());
	}

	@Test
	public void shareFacebookOpensChooserForMatchingApp() {
		// With two text share targets, the code must pick Facebook by package rather than take any
		// text app.
		addTextShareTarget("com.facebook.katana");
		addTextShareTarget("com.example.notes");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		clickButton(activity, "Facebook");

		// The chooser wraps an ACTION_SEND pinned to the Facebook package, carrying the store link
		// and a subject.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.facebook.katana", target.getPackage());
		assertEquals("https://play.google.com/store/apps/details?id=com.soldevik.fastcharger",
				target.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Charge your Android device 20% Faster!", target.getStringExtra(Intent.EXTRA_SUBJECT));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareTwitterWithoutTwitterToastsAndStartsNothing() {
		// Only Facebook answers a text share, so the Twitter lookup finds nothing and a toast
		// replaces the chooser.
		addTextShareTarget("com.facebook.katana");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		clickButton(activity, "Twitter");

		assertEquals("Twitter not installed!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void adsAreAskedForOnlyWhileResumed() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// StartAppAd is ready after a load and not after showAd, so isReady tells whether an ad
		// was shown.
		StartAppAd startAppAd = ReflectionHelpers.getField(activity, "startAppAd");
		assertTrue(startAppAd.isReady());

		controller.pause();
		// While paused, even after a second of queued work has run, a tab click shows no ad.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.findViewById(R.id.tabheadtwo).performClick();
		assertTrue(startAppAd.isReady());

		controller.resume();
		// Once resumed, a tab click shows the ad and uses it up.
		activity.findViewById(R.id.tabheadone).performClick();
		assertFalse(startAppAd.isReady());
	}
}
