/*
 * Reacts to screen-on, connectivity, Wi-Fi state and RSSI broadcasts, plus two self-scheduled
 * re-check actions. Together these drive a cycle that switches Wi-Fi off after a configurable time
 * without a connection and back on after another delay. Delayed actions are queued through
 * ConnectionAssociateTool.shotPendingIntent, and the RECHECK_WIFI_DISCONNECTION and
 * RECHECK_WIFI_CONNECTION branches below handle them when they arrive. When auto-start is set, the
 * tool's alarm starts and stops with the connection state. A signal weaker than the configured
 * RSSI threshold forces a disconnect.
 */
package com.elnobex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.elnobex.MainActivity;
import com.elnobex.R;
import com.elnobex.SettingActivity;
import com.elnobex.analysis.MessageLogManager;
import com.elnobex.tool.ConnectionAssociateTool;
import com.elnobex.tool.MyUtils;

public class WifiStatusReceiver extends BroadcastReceiver {

	public static final String RECHECK_WIFI_DISCONNECTION = "com.wifireconn.receiver.RECHECK_WIFI_DISCONNECTION";
	public static final String RECHECK_WIFI_CONNECTION = "com.wifireconn.receiver.RECHECK_WIFI_CONNECTION";
	
	public static final Intent RECHECK_WIFI_DISCONNECTION_INTENT = new Intent(RECHECK_WIFI_DISCONNECTION);
	public static final Intent RECHECK_WIFI_CONNECTION_INTENT = new Intent(RECHECK_WIFI_CONNECTION);
	
	protected static final String RSSI_STRENGTH_FORMAT = "@RSSI strength : %s   @SSID : %s";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		MainActivity.toggleWifiOnOffButton();
		
		ConnectionAssociateTool connectionAssociateTool = ConnectionAssociateTool.getInstance();
		MessageLogManager messageLogManager = connectionAssociateTool.getMessageLogManager();
		
		// 화면켤때 검색?
		if( Intent.ACTION_SCREEN_ON.equals(intent.getAction()) ) {

			// The setting defaults to false, so screen-on only triggers a ping or reconnect once
			// the user enables it.
			boolean isScreenOnStart = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingActivity.BROADCAST_REASSOCIATE_WHEN_SCREEN_ON, false);
			if( isScreenOnStart ){
				messageLogManager.printVT("ACTION_SCREEN_ON");
				connectionAssociateTool.sendPingOrReconnect();
			}
			
			// wifi off 되는 런처 시작.
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			// With Wi-Fi on, the turn-off check is scheduled; with it off, the turn-on check is
			// scheduled instead.
			if( wifiManager.isWifiEnabled() ) {
				sendWifiOffCheck(context, connectionAssociateTool);
			} else {
				sendWifiConnRecheck(context, connectionAssociateTool);
			}
		}
		
		 if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
			// This branch is not chained to the screen-on branch above, but the branches after it
			// form one else-if chain with it.
			NetworkInfo info = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
			
			// 연결시
			if( info.isConnectedOrConnecting() ){
				// alarm이 자동설정 상태면 바로 active 상태로 만든다.
				if( connectionAssociateTool.isAutoStartAlarm() )	connectionAssociateTool.startAlarm();
				
			} else {
				// On loss of connection the alarm stops and the delayed turn-off check is armed;
				// if a connection returns before that check fires, it leaves Wi-Fi on.
				if( connectionAssociateTool.isAutoStartAlarm() )	connectionAssociateTool.endAlarm();
				sendWifiOffCheck(context, connectionAssociateTool);

				messageLogManager.printVT("WIFI_CONN DISCONNECTED!!!");
			}
		}
		// 무선접속 연결 종료 확인
		else if (RECHECK_WIFI_DISCONNECTION.equals(intent.getAction())){
			NetworkInfo mNetWork = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			messageLogManager.printVT("RECEIVED RECHECK_WIFI_DISCONNECTION");
			// A network that is still connecting counts as up, so Wi-Fi that is still associating
			// is not switched off.
			if( mNetWork.isConnectedOrConnecting() )	return;
			
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);

			messageLogManager.printVT("Changing to WIFI OFF!");
			MainActivity.toggleWifiOnOffButton();
		}
		// 무선접속 켬
		else if (RECHECK_WIFI_CONNECTION.equals(intent.getAction())){
			messageLogManager.printVT("RECEIVED RECHECK_WIFI_CONNECTION");
				
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if( wifiManager.isWifiEnabled() ) {
				messageLogManager.printVT("Wifi already Enabled!!");
				return;
			}
			// wifi 를 켬. 
			wifiManager.setWifiEnabled(true);
			
			// wifi on off 시 브로드 케스팅되는 작업 건다. 비접속 확인 및 교정
			int recheckDelayTimeMs = 30000;
			connectionAssociateTool.shotPendingIntent(RECHECK_WIFI_DISCONNECTION_INTENT, recheckDelayTimeMs);
			messageLogManager.printVT("WIFI ON AND SEND RECHECK_WIFI_DISCONNECTION : "+recheckDelayTimeMs+"ms");
			
			messageLogManager.printVT("Try Wifi On!!");
			MainActivity.toggleWifiOnOffButton();

			// This also re-arms the turn-on check with the configured delay, so the off/on cycle
			// keeps repeating while no network is found.
			sendWifiConnRecheck(context, connectionAssociateTool);
		}
		// 웹검색
		else if(Intent.ACTION_VIEW.equals(intent.getAction())) {
			messageLogManager.printVT("ACTION_WEB_SEARCH");
		} 
		else if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())){
			Integer wifiStatus = (Integer)intent.getExtras().get(WifiManager.EXTRA_WIFI_STATE);
			if(wifiStatus.equals(WifiManager.WIFI_STATE_ENABLED)){
				// When Wi-Fi becomes enabled, pingIpResetFromDHCP runs first, and only then is the
				// alarm restarted if auto-start is set.
				connectionAssociateTool.pingIpResetFromDHCP();

				// alarm이 자동설정 상태면 바로 active 상태로 만든다.
				if( connectionAssociateTool.isAutoStartAlarm() )	connectionAssociateTool.startAlarm();
				
				messageLogManager.printVT("WIFI START");
			}
			else if(wifiStatus.equals(WifiManager.WIFI_STATE_DISABLED)){
				// alarm이 자동설정 상태면 바로 close 상태로 만든다.
				if( connectionAssociateTool.isAutoStartAlarm() )	connectionAssociateTool.endAlarm();
				// Disabled Wi-Fi schedules the turn-on check, which closes the cycle started by
				// the disconnection check.
				sendWifiConnRecheck(context, connectionAssociateTool);
				messageLogManager.printVT("WIFI END");
			}
		}
		
		// >>>>>>> 기타 인터넷 접속상태 체크 및 리턴.
		MainActivity.toggleWifiOnOffButton();
		// The UI buttons are refreshed after every broadcast, so they show the state after
		// whatever the branches above changed.
		MainActivity.patternButtonToggle();
		
		// The signal check runs only for Wi-Fi state and RSSI change broadcasts, after the
		// branches above have finished.
		if( WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()) || WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction()) ){
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			int strength = wifiManager.getConnectionInfo().getRssi();
			int disconnWifiRssiStrength = connectionAssociateTool.getDisconnectWifiRssiRate();
			
			// A rate of 0 disables both the signal check and the on-screen RSSI text.
			if( disconnWifiRssiStrength != 0 ){
				String logMessage = String.format(RSSI_STRENGTH_FORMAT, wifiManager.getConnectionInfo().getRssi(), wifiManager.getConnectionInfo().getSSID());
				MainActivity.updateRssiStrengthText(logMessage);
				
				// The rate is stored as a positive number and negated here: with rate 75, an RSSI
				// of -80 gives -80 <= -75, so Wi-Fi disconnects, while -70 does not.
				if( strength <= -disconnWifiRssiStrength ){
					wifiManager.disconnect();
					int iconResId;
					
					// Icons are bucketed by dBm: above -60 shows four bars, with one bar fewer per
					// 10 dB below that; for example, -80 fails > -80 but passes > -90, giving
					// signal_1.
					if( strength > -60 ) {
						iconResId = R.drawable.stat_sys_wifi_signal_4;
					} else if( strength > -70 ) {
						iconResId = R.drawable.stat_sys_wifi_signal_3;
					} else if( strength > -80 ) {
						iconResId = R.drawable.stat_sys_wifi_signal_2;
					} else if( strength > -90 ) {
						iconResId = R.drawable.stat_sys_wifi_signal_1;
					} else {
						iconResId = R.drawable.stat_sys_wifi_signal_0;
					} 
					messageLogManager.printVT(logMessage+"disconnect!!", iconResId);
					
					if( strength > -60 ) {
						iconResId = R.drawable.stat_sys_wifi_signal_4;
					} else if( strength > -70 ) {
						iconResId = R.drawable.stat_sys_wifi_signal_3;
					} else if( strength > -80 ) {
						iconResId = R.drawable.stat_sys_wifi_signal_2;
					} else if( strength > -90 ) {
						iconResId = R.drawable.stat_sys_wifi_signal_1;
					} else {
						iconResId = R.drawable.stat_sys_wifi_signal_0;
					} 
					messageLogManager.printVT(logMessage, iconResId);
				}
			}
		}
	}
	
	/**
	 * Schedules RECHECK_WIFI_CONNECTION after the user's configured turn-on delay in milliseconds;
	 * a parsed value of 0 leaves nothing scheduled.
	 */
	public void sendWifiConnRecheck(Context context, ConnectionAssociateTool connectionAssociateTool){
		// 지정시간간 후 WIFI 재접속 테스트를 받도록 한다.
		String time = PreferenceManager.getDefaultSharedPreferences(context).getString(SettingActivity.BROADCAST_AUTO_WIFI_TURN_ON_CHECK_TIME, null);
		int recheckDelayTimeMs = MyUtils.parseInt(time);
		if( recheckDelayTimeMs != 0 ){
			connectionAssociateTool.shotPendingIntent(RECHECK_WIFI_CONNECTION_INTENT, recheckDelayTimeMs);
			connectionAssociateTool.getMessageLogManager().printVT("SEND RECHECK_WIFI_CONNECTION : "+recheckDelayTimeMs+"ms");
		}
	}
	
	/**
	 * Arms the turn-off check only while Wi-Fi is enabled, using the configured turn-off delay; a
	 * parsed value of 0 means no check is scheduled.
	 */
	public void sendWifiOffCheck(Context context, ConnectionAssociateTool connectionAssociateTool){
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if( wifiManager.isWifiEnabled() ) {
			String time = PreferenceManager.getDefaultSharedPreferences(context).getString(SettingActivity.BROADCAST_AUTO_WIFI_TURN_OFF_TIME, null);
			int recheckDelayTimeMs = MyUtils.parseInt(time);
			if( recheckDelayTimeMs != 0 ){
				connectionAssociateTool.shotPendingIntent(RECHECK_WIFI_DISCONNECTION_INTENT, recheckDelayTimeMs);
				connectionAssociateTool.getMessageLogManager().printVT("SEND RECHECK_WIFI_DISCONNECTION : "+recheckDelayTimeMs+"ms");
			}
		}
	}
}
