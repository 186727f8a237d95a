/*
 * Gives every test class a freshly launched app on the loopback Wi-Fi that AppStart fakes, plus
 * helpers that act on it and read back the results. Clicks and broadcasts are followed by a run of
 * the main looper, so the handlers' queued work is done before a test asserts. The message log is
 * read from the tool, and the scheduled alarms from the alarm shadow.
 */
package com.elnobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SimpleAdapter;

import com.elnobex.analysis.MessageLogManager;
import com.elnobex.tool.ConnectionAssociateTool;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Launches the app as AppStart does, and closes the tool's static instance after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	protected final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	protected ActivityController<MainActivity> main;
	/**
	 * The instance present right after launch; a test may leave a different one current, which is
	 * why close asks getInstance again.
	 */
	protected ConnectionAssociateTool tool;

	@Before
	public void launch() {
		AppStart.connectWifi();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		tool = ConnectionAssociateTool.getInstance();
	}

	@After
	public void close() {
		// Null when a test has already closed the instance, as the exit test does.
		if (ConnectionAssociateTool.getInstance() != null) {
			ConnectionAssociateTool.getInstance().instanceClose();
		}
	}

	protected <T extends View> T view(int id) {
		return main.get().findViewById(id);
	}

	protected void click(int id) {
		view(id).performClick();
		idle();
	}

	protected static void idle() {
		// Runs every task queued on the main looper that is due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void send(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	protected List<String> log() {
		List<String> lines = new ArrayList<>();
		SimpleAdapter adapter = tool.getMessageLogManager().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			lines.add((String) ((Map<?, ?>) adapter.getItem(i)).get(MessageLogManager.LOG_MSG_VIEW));
		}
		return lines;
	}

	protected String lastLog() {
		List<String> lines = log();
		// Throws if the log is empty.
		return lines.get(lines.size() - 1);
	}

	protected ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The actions of the broadcasts that the scheduled alarms will send. */
	protected List<String> scheduled() {
		List<String> actions = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			// The action of the PendingIntent's saved intent tells which receiver job the alarm
			// will run.
			actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
		}
		return actions;
	}

	protected static Intent wifiState(int state) {
		return new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state);
	}
}
