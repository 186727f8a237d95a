package com.elnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elnobex.receiver.ConnectionCheckReceiver;
import com.elnobex.service.CaLifeCycleService;
import com.elnobex.tool.ConnectionAssociateTool;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** One test for each job in the jobs list, run from where a user starts it. */
public class JobsTest extends AppTestBase {

	/**
	 * The status notification is posted under the id R.string.noti_start_reassociate_msg; this
	 * returns null once it is cancelled, as after exit.
	 */
	private Notification statusNotification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.string.noti_start_reassociate_msg);
	}

	@Test
	public void startShowsTabsLogSummaryNotificationAndWhatsNewOnce() {
		assertEquals(CaLifeCycleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		TabHost tabs = view(R.id.TabHost01);
		assertNotNull(shadowOf(tabs).getSpecByTag("IP info"));
		assertEquals("Log", tabs.getCurrentTabTag());
		List<String> log = log();
		assertEquals("TOOL INIT", log.get(0));
		assertEquals("Ping reset : 127.0.0.1", log.get(1));
		// Only the start is compared because the reset summary goes on with more lines.
		assertTrue(log.get(2).startsWith("Attributes Reset\nSend Ping Ip : 127.0.0.1"));
		assertEquals(app.getString(R.string.tooltip_start_01), lastLog());
		// Default summary after launch: the DHCP address, a 60000 ms interval and a 3000 ms wait.
		assertEquals(String.format("IP: A127.0.0.1%nInterval: R60000%nWait time: 3000"),
				((TextView) view(R.id.settingTextView)).getText().toString());
		assertNotNull(statusNotification());
		assertTrue(shadowOf(app).hasReceiverForIntent(wifiState(WifiManager.WIFI_STATE_ENABLED)));
		assertEquals(app.getString(R.string.updateInfoTitel), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// A second launch in the same test shows no What's new dialog, so the first launch must
		// have recorded that it was shown.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void checkNowPingsThroughTheManifestReceiver() {
		click(R.id.reassociateButton);
		// The ping is the second-last line; loopback answers, so the last one says no
		// reassociation is needed.
		assertEquals("Send Ping IP : 127.0.0.1", log().get(log().size() - 2));
		assertEquals(app.getString(R.string.toast_no_need_reassociat), lastLog());
	}

	@Test
	public void clearEmptiesTheLog() {
		click(R.id.clearButton);
		assertTrue(log().isEmpty());
	}

	@Test
	public void alarmButtonLoadsItsSettingsAndStartsAndStopsTheAlarm() {
		// Button settings live under the base key followed by the button id, so only button 2 gets
		// 30000 here.
		prefs.edit().putString(AlarmSettingActivity.PING_SEND_INTERVAL + R.id.alarmServiceButton2, "30000").commit();
		click(R.id.alarmServiceButton1);
		click(R.id.alarmServiceButton2);
		// Checking button 2 unchecks button 1 and loads button 2's 30000 ms into both the summary
		// and the single repeating alarm.
		assertFalse(((ToggleButton) view(R.id.alarmServiceButton1)).isChecked());
		assertTrue(((ToggleButton) view(R.id.alarmServiceButton2)).isChecked());
		assertEquals(String.format("IP: A127.0.0.1%nInterval: R30000%nWait time: 3000"),
				((TextView) view(R.id.settingTextView)).getText().toString());
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(30000, alarm.getIntervalMs());
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals("Alarm On (interval : 30000 ms )", lastLog());

		// A second click on the checked button turns it off and cancels the alarm.
		click(R.id.alarmServiceButton2);
		assertEquals("Alarm Off", lastLog());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void firedAlarmPings() throws Exception {
		click(R.id.alarmServiceButton1);
		// Sends the PendingIntent as AlarmManager would when the alarm fires; idle then lets the
		// receiver run.
		alarms().peekNextScheduledAlarm().operation.send();
		idle();
		assertEquals(app.getString(R.string.toast_no_need_reassociat), lastLog());
	}

	@Test
	public void alarmSettingScreenSavesUnderItsButtonWithDefaultsForBadNumbers() {
		int button = R.id.alarmServiceButton3;
		assertTrue("consumed, so the release is no click", view(button).performLongClick());
		// The long click starts AlarmSettingActivity with the button id as BUTTON_NUMBER, and the
		// test builds that screen from the same intent.
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(button, intent.getIntExtra(AlarmSettingActivity.BUTTON_NUMBER, 0));
		ActivityController<AlarmSettingActivity> screen = Robolectric.buildActivity(AlarmSettingActivity.class, intent).setup();
		for (String key : Arrays.asList(AlarmSettingActivity.PING_SEND_INTERVAL, AlarmSettingActivity.PING_WAITING_TIME,
				AlarmSettingActivity.PING_IP_ADDRESS_CUSTOM_SET, AlarmSettingActivity.PING_SEND_IP_ADDRESS, AlarmSettingActivity.IS_ALARM_RTC_WAKEUP)) {
			assertNotNull(key, screen.get().findPreference(key));
		}
		// The screen edits the working keys; changing the custom-address flag already logs an
		// address reset while the screen is open.
		prefs.edit().putString(AlarmSettingActivity.PING_SEND_INTERVAL, "abc").putString(AlarmSettingActivity.PING_WAITING_TIME, "2000")
				.putBoolean(AlarmSettingActivity.PING_IP_ADDRESS_CUSTOM_SET, true).commit();
		assertTrue(lastLog().startsWith("send ping Address Reseted:"));
		// Pausing saves: the unreadable interval is replaced by the 60000 default with a toast,
		// and the values are then copied under the button's own keys.
		screen.pause();

		assertEquals("DEFAULT_PING_SEND_INTERVAL : 60000", ShadowToast.getTextOfLatestToast());
		assertEquals("60000", prefs.getString(AlarmSettingActivity.PING_SEND_INTERVAL, null));
		assertEquals("60000", prefs.getString(AlarmSettingActivity.PING_SEND_INTERVAL + button, null));
		assertEquals("2000", prefs.getString(AlarmSettingActivity.PING_WAITING_TIME + button, null));
		assertTrue(prefs.getBoolean(AlarmSettingActivity.PING_IP_ADDRESS_CUSTOM_SET + button, false));
		assertTrue(lastLog().endsWith("Ping Wait Time : 2000 ms"));

		// The summary opens the setting screen for the last used button.
		click(R.id.settingTextView);
		assertEquals(button, shadowOf(main.get()).getNextStartedActivity().getIntExtra(AlarmSettingActivity.BUTTON_NUMBER, 0));
	}

	@Test
	public void settingsLeftWithBackAreApplied() {
		click(R.id.settingButton);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class, intent).setup();
		for (String key : Arrays.asList(SettingActivity.TOAST_VIEW_TOAST_MESSAGE, SettingActivity.NOTI_VIEW_NOTI_MESSAGE,
				SettingActivity.BROADCAST_AUTO_START_SERVICE_WHEN_WIFI_ON, SettingActivity.BROADCAST_REASSOCIATE_WHEN_SCREEN_ON,
				SettingActivity.BROADCAST_WIFI_DISCONNECT_RSSI_STRENGTH, SettingActivity.BROADCAST_AUTO_WIFI_TURN_OFF_TIME,
				SettingActivity.BROADCAST_AUTO_WIFI_TURN_ON_CHECK_TIME)) {
			assertNotNull(key, screen.get().findPreference(key));
		}
		prefs.edit().putBoolean(SettingActivity.TOAST_VIEW_TOAST_MESSAGE, true)
				.putBoolean(SettingActivity.BROADCAST_AUTO_START_SERVICE_WHEN_WIFI_ON, true)
				.putString(SettingActivity.BROADCAST_WIFI_DISCONNECT_RSSI_STRENGTH, "85").commit();
		// Back, then the full teardown; after it the stored toast, auto-start and RSSI settings
		// are in force, as the following asserts show.
		screen.get().onBackPressed();
		screen.pause().stop().destroy();

		// printVT shows a toast only with the toast setting on; RulesTest covers the off case.
		tool.getMessageLogManager().printVT("logged");
		assertEquals("logged", ShadowToast.getTextOfLatestToast());
		// An RSSI receiver is registered once the cut-off of 85 is set.
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.RSSI_CHANGED_ACTION)));
		send(wifiState(WifiManager.WIFI_STATE_ENABLED));
		assertTrue(tool.isRunningAlarm());
	}

	@Test
	public void wifiToggleSwitchesWifiAndLongClickOpensWifiSettings() {
		ToggleButton toggle = view(R.id.wifiOnOffButton);
		// The toggle starts checked, matching Wi-Fi being on at launch.
		assertTrue(toggle.isChecked());
		click(R.id.wifiOnOffButton);
		assertFalse(wifi.isWifiEnabled());
		click(R.id.wifiOnOffButton);
		assertTrue(wifi.isWifiEnabled());

		// The toggle follows the state broadcast: after it arrives, the toggle is unchecked.
		wifi.setWifiEnabled(false);
		send(wifiState(WifiManager.WIFI_STATE_DISABLED));
		assertFalse(toggle.isChecked());

		assertTrue("consumed, so the release is no click", toggle.performLongClick());
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main.get()).getNextStartedActivity().getAction());
	}

	@Test
	public void ipInfoTabShowsDhcpDetailsAndPingResults() {
		TabHost tabs = view(R.id.TabHost01);
		TextView dhcp = view(R.id.dhcpInfoTextArea);
		// The test switches tabs again later to get this text rebuilt after the reset.
		tabs.setCurrentTabByTag("IP info");
		String info = dhcp.getText().toString();
		assertTrue(info, info.contains("Gateway: 127.0.0.1\n"));
		assertTrue(info, info.contains("Ping gateway: true\nPing DNS 1: true\nPing DNS 2: true\nPing target: true"));
		assertFalse(info, info.contains(app.getString(R.string.gateway_not_allow_ping)));

		// An address of [x] cannot be resolved, so the target ping fails and the
		// gateway_not_allow_ping text follows.
		prefs.edit().putBoolean(AlarmSettingActivity.PING_IP_ADDRESS_CUSTOM_SET, true)
				.putString(AlarmSettingActivity.PING_SEND_IP_ADDRESS, "[x]").commit();
		tool.attributesReset();
		tabs.setCurrentTabByTag("Log");
		tabs.setCurrentTabByTag("IP info");
		info = dhcp.getText().toString();
		assertTrue(info, info.endsWith("Ping target: false\n\n" + app.getString(R.string.gateway_not_allow_ping)));
	}

	@Test
	public void wifiEnabledWithAutoStartStartsTheAlarmAndChecksTheButton() {
		// With auto-start on and taken up by attributesReset, a Wi-Fi enabled broadcast starts the
		// alarm, logs WIFI START, checks button 1 and schedules the reassociate check.
		prefs.edit().putBoolean(SettingActivity.BROADCAST_AUTO_START_SERVICE_WHEN_WIFI_ON, true).commit();
		tool.attributesReset();
		send(wifiState(WifiManager.WIFI_STATE_ENABLED));
		assertTrue(tool.isRunningAlarm());
		assertTrue(log().contains("WIFI START"));
		assertTrue(((ToggleButton) view(R.id.alarmServiceButton1)).isChecked());
		assertTrue(scheduled().contains(ConnectionCheckReceiver.REQUEST_CHECK_REASSOCIATE));
	}

	@Test
	public void notificationShowsStateAndTapPings() throws Exception {
		click(R.id.alarmServiceButton1);
		Notification notification = statusNotification();
		// While the alarm runs, the notification shows the waiting-alarm icon with the panel title
		// and text.
		assertEquals(R.drawable.state_wait_alarm, notification.icon);
		assertEquals(app.getString(R.string.noti_panal_reassociate_msg), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.noti_panal_receiver_running_msg), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Tapping the notification pings, and the icon stays the same afterwards.
		notification.contentIntent.send();
		idle();
		assertEquals(app.getString(R.string.toast_no_need_reassociat), lastLog());
		assertEquals(R.drawable.state_wait_alarm, statusNotification().icon);
	}

	@Test
	public void toastSettingShowsLoggedMessagesAsToasts() {
		// The toast setting only applies after attributesReset rereads the preferences.
		prefs.edit().putBoolean(SettingActivity.TOAST_VIEW_TOAST_MESSAGE, true).commit();
		tool.attributesReset();
		click(R.id.alarmServiceButton1);
		assertEquals("Alarm On (interval : 60000 ms )", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitStopsEverythingAndBackDoesNotClose() {
		// The back key is not handled here and does not finish the activity.
		assertFalse(main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(main.get().isFinishing());

		click(R.id.alarmServiceButton1);
		// Exit finishes the activity, clears the static instance, cancels the alarm and
		// notification, unregisters the Wi-Fi receiver and stops the lifecycle service.
		click(R.id.exitButton);
		assertTrue(main.get().isFinishing());
		assertNull(ConnectionAssociateTool.getInstance());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertNull(statusNotification());
		assertFalse(shadowOf(app).hasReceiverForIntent(wifiState(WifiManager.WIFI_STATE_ENABLED)));
		assertEquals(CaLifeCycleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
