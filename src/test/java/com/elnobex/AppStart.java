package com.elnobex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnobex.analysis.MessageLogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;

/**
 * The app's start: Robolectric is its host, whose Wi-Fi and connectivity shadows stand in for the
 * device. Gives the device a connected Wi-Fi whose DHCP addresses are all 127.0.0.1, launches
 * MainActivity and prints what the main screen shows. Run alone (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** 127.0.0.1 as DhcpInfo holds it: the first byte in the lowest bits. */
	static final int LOOPBACK = 0x0100007f;

	/** Does the device's part: a connected Wi-Fi with DHCP addresses on this machine. */
	static void connectWifi() {
		Context context = RuntimeEnvironment.getApplication();
		DhcpInfo dhcpInfo = new DhcpInfo();
		dhcpInfo.ipAddress = dhcpInfo.gateway = dhcpInfo.dns1 = dhcpInfo.dns2 = dhcpInfo.serverAddress = LOOPBACK;
		dhcpInfo.netmask = 0x00ffffff;
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);
		setWifiConnected(true);
	}

	static NetworkInfo wifiInfo(boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	static void setWifiConnected(boolean connected) {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo(connected));
	}

	@Test
	public void start() {
		connectWifi();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println(((TextView) activity.findViewById(R.id.settingTextView)).getText());
		ListAdapter log = ((ListView) activity.findViewById(R.id.logView)).getAdapter();
		for (int i = 0; i < log.getCount(); i++) {
			Map<?, ?> line = (Map<?, ?>) log.getItem(i);
			System.out.println("[" + line.get(MessageLogManager.LOG_DATE_VIEW) + "] " + line.get(MessageLogManager.LOG_MSG_VIEW));
		}
	}
}
