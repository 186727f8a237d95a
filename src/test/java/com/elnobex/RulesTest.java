/*
 * Covers how per-button alarm settings reach the working keys and how a custom or unresolvable
 * ping address is handled. It also checks the interval fallback and wake-up type, reconnecting,
 * and which static tool instance gets closed. Wi-Fi state, connectivity, screen-on and RSSI
 * broadcasts are sent to see what each does and which delayed rechecks it schedules, along with
 * when logged messages become toasts. Tests write the default preferences directly and call
 * attributesReset or restartWifiStatusReceiver where the tool must take them up before the click
 * or broadcast being checked.
 */
package com.elnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.elnobex.analysis.MessageLogManager;
import com.elnobex.receiver.WifiStatusReceiver;
import com.elnobex.tool.ConnectionAssociateTool;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

/** The rules that the jobs rest on, related cases grouped. */
public class RulesTest extends AppTestBase {
	private static final int BUTTON1 = R.id.alarmServiceButton1;
	private static final int BUTTON2 = R.id.alarmServiceButton2;

	@Test
	public void buttonSettingsLoadIntoTheWorkingKeysOnlyWhenAnotherButtonIsChosen() {
		prefs.edit().putString(AlarmSettingActivity.PING_SEND_INTERVAL + BUTTON2, "20000")
				.putBoolean(AlarmSettingActivity.IS_ALARM_RTC_WAKEUP + BUTTON2, true).commit();
		// The pack is interval, wait time, custom-address flag, address and wake-up flag; keys
		// that button 2 lacks come back as the defaults 3000, false and 127.0.0.1.
		Object[] pack = AlarmSettingActivity.setStartSettingFromButtonSetting(prefs, BUTTON2);
		assertEquals(Arrays.asList("20000", "3000", false, "127.0.0.1", true), Arrays.asList(pack));
		// Choosing button 2 copies its settings into the working keys and records it as the last
		// used button.
		assertEquals("20000", prefs.getString(AlarmSettingActivity.PING_SEND_INTERVAL, null));
		assertEquals(BUTTON2, prefs.getInt(AlarmSettingActivity.LAST_USE_BUTTON_ID, 0));

		// Choosing the same button again keeps the edited working value 25000 and leaves button
		// 2's stored 20000 alone.
		prefs.edit().putString(AlarmSettingActivity.PING_SEND_INTERVAL, "25000").commit();
		assertEquals("25000", AlarmSettingActivity.setStartSettingFromButtonSetting(prefs, BUTTON2)[0]);
		assertEquals("20000", prefs.getString(AlarmSettingActivity.PING_SEND_INTERVAL + BUTTON2, null));

		// Switching to button 1, which has no stored settings, loads the default interval 60000
		// into the working key.
		assertEquals("60000", AlarmSettingActivity.setStartSettingFromButtonSetting(prefs, BUTTON1)[0]);
		assertEquals("60000", prefs.getString(AlarmSettingActivity.PING_SEND_INTERVAL, null));
	}

	@Test
	public void alarmSettingScreenWithoutButtonNumberCopiesNothing() {
		prefs.edit().putString(AlarmSettingActivity.PING_WAITING_TIME, "abc").commit();
		// Without a BUTTON_NUMBER the pause neither fixes the bad value, nor saves under the key
		// ending in 0, nor shows a toast.
		Robolectric.buildActivity(AlarmSettingActivity.class).setup().pause();
		assertEquals("abc", prefs.getString(AlarmSettingActivity.PING_WAITING_TIME, null));
		assertFalse(prefs.contains(AlarmSettingActivity.PING_WAITING_TIME + 0));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void customAddressIsPingedAndAnUnresolvableOneStopsTheAlarm() {
		click(BUTTON1);
		prefs.edit().putBoolean(AlarmSettingActivity.PING_IP_ADDRESS_CUSTOM_SET, true)
				.putString(AlarmSettingActivity.PING_SEND_IP_ADDRESS, "[x]").commit();
		// The reset picks up the custom address in place of the DHCP one.
		tool.attributesReset();
		assertTrue(lastLog(), lastLog().startsWith("Attributes Reset\nSend Ping Ip : [x]\n"));
		assertEquals("[x]", tool.pingIpResetFromDHCP());

		// Pinging [x] fails to set up the address, logs that and turns the alarm off, leaving no
		// scheduled alarm.
		click(R.id.reassociateButton);
		assertEquals(app.getString(R.string.toast_ip_address_init_fail_msg), log().get(log().size() - 2));
		assertEquals("Alarm Off", lastLog());
		assertFalse(tool.isRunningAlarm());
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		// With the flag off, the address comes from DHCP again and is written back to the working
		// key.
		prefs.edit().putBoolean(AlarmSettingActivity.PING_IP_ADDRESS_CUSTOM_SET, false).commit();
		assertEquals("127.0.0.1", tool.pingIpResetFromDHCP());
		assertEquals("127.0.0.1", prefs.getString(AlarmSettingActivity.PING_SEND_IP_ADDRESS, null));
	}

	@Test
	public void alarmFallsBackToTheDefaultIntervalAndWakesOnlyWhenSet() {
		// An unreadable interval falls back to 60000, and the wake-up flag chooses RTC_WAKEUP over
		// RTC.
		prefs.edit().putString(AlarmSettingActivity.PING_SEND_INTERVAL, "abc")
				.putBoolean(AlarmSettingActivity.IS_ALARM_RTC_WAKEUP, true).commit();
		tool.startAlarm();
		assertEquals(60000, alarms().peekNextScheduledAlarm().getIntervalMs());
		assertEquals(AlarmManager.RTC_WAKEUP, alarms().peekNextScheduledAlarm().getType());
	}

	@Test
	public void checkReconnectsWifiThatIsOnButNotConnectedAndDoesNothingWhenWifiIsOff() {
		// Wi-Fi on but not connected makes the check log reconnect(); with Wi-Fi off, the check
		// adds no line at all.
		AppStart.setWifiConnected(false);
		click(R.id.reassociateButton);
		assertEquals("reconnect()", lastLog());
		int lines = log().size();
		AppStart.setWifiConnected(true);
		wifi.setWifiEnabled(false);
		click(R.id.reassociateButton);
		assertEquals(lines, log().size());
	}

	@Test
	public void onlyTheCurrentToolInstanceIsClosedAndScreensPauseWithoutOne() throws Exception {
		// Finalizing the tool held from launch must leave the instance that getInstance returns in
		// place and stop no service.
		ConnectionAssociateTool current = ConnectionAssociateTool.getInstance(app);
		Method finalize = ConnectionAssociateTool.class.getDeclaredMethod("finalize");
		finalize.setAccessible(true);
		finalize.invoke(tool);
		assertSame(current, ConnectionAssociateTool.getInstance());
		assertNull(shadowOf(app).getNextStoppedService());

		// After closing, a setting screen can still be paused with no instance present.
		current.instanceClose();
		Robolectric.buildActivity(SettingActivity.class).setup().pause();
	}

	/**
	 * A connectivity broadcast carrying a Wi-Fi NetworkInfo in the given state.
	 */
	private static Intent connectivity(boolean connected) {
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, AppStart.wifiInfo(connected));
	}

	@Test
	public void wifiStateAndConnectivityFollowAutoStartAndScheduleOnlyNonZeroRechecks() {
		// A turn-off time of 0 and an empty check time schedule no recheck alarm, as the empty
		// list below shows.
		prefs.edit().putBoolean(SettingActivity.BROADCAST_AUTO_START_SERVICE_WHEN_WIFI_ON, true)
				.putString(SettingActivity.BROADCAST_AUTO_WIFI_TURN_OFF_TIME, "0")
				.putString(SettingActivity.BROADCAST_AUTO_WIFI_TURN_ON_CHECK_TIME, "").commit();
		tool.attributesReset();
		// With auto-start on, connecting starts the alarm, and disconnecting stops it and logs the
		// disconnection.
		send(connectivity(true));
		assertTrue(tool.isRunningAlarm());
		send(connectivity(false));
		assertFalse(tool.isRunningAlarm());
		assertEquals("WIFI_CONN DISCONNECTED!!!", lastLog());
		send(wifiState(WifiManager.WIFI_STATE_DISABLED));
		assertEquals("WIFI END", lastLog());
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		// Non-zero times schedule both rechecks in this order; the earliest fires about 40000 ms
		// from now, within 1000 ms.
		prefs.edit().putString(SettingActivity.BROADCAST_AUTO_WIFI_TURN_OFF_TIME, "40000")
				.putString(SettingActivity.BROADCAST_AUTO_WIFI_TURN_ON_CHECK_TIME, "50000").commit();
		send(connectivity(false));
		send(wifiState(WifiManager.WIFI_STATE_DISABLED));
		assertEquals(Arrays.asList(WifiStatusReceiver.RECHECK_WIFI_DISCONNECTION, WifiStatusReceiver.RECHECK_WIFI_CONNECTION), scheduled());
		assertEquals(40000, alarms().peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 1000);
	}

	@Test
	public void rechecksSwitchIdleWifiOffAndTryItOnAgain() {
		// The disconnection recheck leaves a connected Wi-Fi on and switches it off only once it
		// is not connected.
		send(new Intent(WifiStatusReceiver.RECHECK_WIFI_DISCONNECTION));
		assertTrue(wifi.isWifiEnabled());
		AppStart.setWifiConnected(false);
		send(new Intent(WifiStatusReceiver.RECHECK_WIFI_DISCONNECTION));
		assertFalse(wifi.isWifiEnabled());
		assertEquals("Changing to WIFI OFF!", lastLog());

		prefs.edit().putString(SettingActivity.BROADCAST_AUTO_WIFI_TURN_ON_CHECK_TIME, "50000").commit();
		// The connection recheck turns Wi-Fi back on and schedules both rechecks again, the
		// earliest about 30000 ms out.
		send(new Intent(WifiStatusReceiver.RECHECK_WIFI_CONNECTION));
		assertTrue(wifi.isWifiEnabled());
		assertEquals(Arrays.asList(WifiStatusReceiver.RECHECK_WIFI_DISCONNECTION, WifiStatusReceiver.RECHECK_WIFI_CONNECTION), scheduled());
		assertEquals(30000, alarms().peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 1000);

		// With Wi-Fi already on, it only logs.
		send(new Intent(WifiStatusReceiver.RECHECK_WIFI_CONNECTION));
		assertEquals("Wifi already Enabled!!", lastLog());
	}

	@Test
	public void screenOnReassociatesWhenSetThenStartsTheCountdownForTheRadioState() {
		prefs.edit().putBoolean(SettingActivity.BROADCAST_REASSOCIATE_WHEN_SCREEN_ON, true)
				.putString(SettingActivity.BROADCAST_AUTO_WIFI_TURN_OFF_TIME, "40000")
				.putString(SettingActivity.BROADCAST_AUTO_WIFI_TURN_ON_CHECK_TIME, "50000").commit();
		// Screen on with reassociation set logs the event and checks the connection; with Wi-Fi
		// on, it schedules only the disconnection recheck.
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(log().contains("ACTION_SCREEN_ON"));
		assertTrue(log().contains(app.getString(R.string.toast_no_need_reassociat)));
		assertEquals(Collections.singletonList(WifiStatusReceiver.RECHECK_WIFI_DISCONNECTION), scheduled());

		// With reassociation off and Wi-Fi off, screen on adds just one line and schedules the
		// connection recheck after 50000 ms.
		prefs.edit().putBoolean(SettingActivity.BROADCAST_REASSOCIATE_WHEN_SCREEN_ON, false).commit();
		wifi.setWifiEnabled(false);
		int lines = log().size();
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(Collections.singletonList("SEND RECHECK_WIFI_CONNECTION : 50000ms"), log().subList(lines, log().size()));
		assertTrue(scheduled().contains(WifiStatusReceiver.RECHECK_WIFI_CONNECTION));
	}

	@Test
	public void rssiAtOrBelowTheCutOffDisconnects() {
		prefs.edit().putString(SettingActivity.BROADCAST_WIFI_DISCONNECT_RSSI_STRENGTH, "85").commit();
		// Restarting the receiver takes up the cut-off of 85.
		tool.restartWifiStatusReceiver();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// -84 is above -85, so the strength is shown but nothing is logged.
		shadowOf(info).setRssi(-84);
		shadowOf(wifi).setConnectionInfo(info);
		int lines = log().size();
		send(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		TextView rssi = view(R.id.rssiStrengthTextArea);
		assertEquals(View.VISIBLE, rssi.getVisibility());
		assertTrue(rssi.getText().toString().startsWith("@RSSI strength : -84"));
		assertEquals(lines, log().size());

		// At -85 a line is logged that ends in disconnect!!.
		shadowOf(info).setRssi(-85);
		send(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		assertTrue(log().get(lines).startsWith("@RSSI strength : -85"));
		assertTrue(log().get(lines).endsWith("disconnect!!"));
	}

	@Test
	public void toastsFollowTheSwitchExceptForcedOnes() {
		MessageLogManager messages = tool.getMessageLogManager();
		// The toast setting is off at launch, so printVT shows nothing while printForceT still
		// toasts.
		messages.printVT("hidden");
		assertNull(ShadowToast.getLatestToast());
		messages.printForceT("forced");
		assertEquals("forced", ShadowToast.getTextOfLatestToast());
		prefs.edit().putBoolean(SettingActivity.TOAST_VIEW_TOAST_MESSAGE, true).commit();
		tool.attributesReset();
		// printV makes no toast: the latest toast is still the reset summary that attributesReset
		// showed once toasts were on.
		messages.printV("view only");
		assertEquals("Attributes Reset\nSend Ping Ip : 127.0.0.1\nPing Wait Time : 3000 ms", ShadowToast.getTextOfLatestToast());
	}
}
