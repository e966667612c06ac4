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

	private static boolean bold(MainActivity activity, int id) {
		Typeface typeface = ((TextView) activity.findViewById(id)).getTypeface();
		return typeface != null && typeface.getStyle() == Typeface.BOLD;
	}

	private static void assertTab(MainActivity activity, boolean one) {
		assertEquals(one ? View.VISIBLE : View.GONE, activity.findViewById(R.id.tabone).getVisibility());
		assertEquals(one ? View.GONE : View.VISIBLE, activity.findViewById(R.id.chargelist).getVisibility());
		assertEquals(one, bold(activity, R.id.tabheadonetext));
		assertEquals(!one, bold(activity, R.id.tabheadtwotext));
		assertEquals(one ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.tabheadoneselector).getVisibility());
		assertEquals(one ? View.INVISIBLE : View.VISIBLE, activity.findViewById(R.id.tabheadtwoselector).getVisibility());
	}

	private static void clickButton(MainActivity activity, String word) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		found.get(0).performClick();
	}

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
		assertEquals("- - : - -", text(activity, R.id.chargetime));
		assertTab(activity, true);

		prefs().edit().putBoolean("status", true).commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Disable Fast Charging", text(activity, R.id.button1));
	}
}
