/*
 * Keeps a Wi-Fi link alive by pinging a target address, either the DHCP gateway or a user-set
 * address, and asking WifiManager to reassociate when the ping gets no answer.
 * getInstance(Context) creates the shared instance, then attributesReset loads settings from
 * SharedPreferences and resetSendPingIp resolves the ping target. sendPing and sendPingOrReconnect
 * run from the repeating broadcast that startAlarm schedules and endAlarm cancels. One ongoing
 * notification, held in static fields, is updated at each state change, and
 * restartWifiStatusReceiver registers a receiver for Wi-Fi, connectivity and screen broadcasts.
 * instanceClose takes all of this down and stops CaLifeCycleService.
 */
package com.elnobex.tool;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.ConditionVariable;
import android.preference.PreferenceManager;

import com.elnobex.AlarmSettingActivity;
import com.elnobex.R;
import com.elnobex.SettingActivity;
import com.elnobex.analysis.MessageLogManager;
import com.elnobex.receiver.ConnectionCheckReceiver;
import com.elnobex.receiver.WifiStatusReceiver;
import com.elnobex.service.CaLifeCycleService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ConnectionAssociateTool extends ContextWrapper {
	/**
	 * Repeating broadcast built in startAlarm; endAlarm cancels the alarm through this same
	 * object, so it must not be replaced while the alarm runs.
	 */
	protected PendingIntent pingSendServiceAlarmSender;
	protected String ipAddress;
	/**
	 * Resolved form of ipAddress; null after a failed resolve in resetSendPingIp, which makes
	 * sendPing stop the alarm.
	 */
	protected InetAddress inetAddress;
	protected boolean isRunningAlarm;
	/**
	 * These initializers can call getSystemService because Java runs field initializers after
	 * super(context) has set the base context.
	 */
	protected AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	protected SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	protected MessageLogManager messageLogManager;
	
	/**
	 * Timeout in milliseconds passed to InetAddress.isReachable.
	 */
	protected int pingWaitTime;
	protected WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	/**
	 * Zero means no RSSI limit, and restartWifiStatusReceiver then skips the RSSI_CHANGED filter.
	 */
	protected int disconnectWifiRssiRate;// wifi 연결 유지를 위한 연결 신호 강도 값
	protected boolean isAutoStartAlarm;// WIFI ON 되있을 때 자동 연결 시도 정보.
	protected ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	
	/**
	 * Counts consecutive failed reassociations; any successful ping sets it back to 0.
	 */
	protected int failCount;
	
	protected NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Static, so a new instance keeps updating the notification built by an earlier one, and
	 * contentIntent is set only at that first build.
	 */
	protected static Notification notification = null;
	protected static PendingIntent contentIntent = null;
	
	protected boolean notiViewNotiMessage;
	
	/**
	 * Most recent instance; getInstance() and attributesReset read settings through it.
	 */
	protected static ConnectionAssociateTool connectionAssociateTool;
	protected WifiStatusReceiver wifiStatusReceiver;
	
	private ConditionVariable conditionVariable = new ConditionVariable();

	private ConnectionAssociateTool(Context context) {
		super(context);
		
		boolean toastViewToastMessage = sharedPreferences.getBoolean(SettingActivity.TOAST_VIEW_TOAST_MESSAGE, false);
		messageLogManager = new MessageLogManager(context,toastViewToastMessage);
		
		messageLogManager.printVT("TOOL INIT");
	}
	/**
	 * Assigns the static field before attributesReset, because attributesReset calls getInstance()
	 * and would otherwise read the previous instance or null.
	 */
	public static ConnectionAssociateTool getInstance(Context context) {
		connectionAssociateTool = new ConnectionAssociateTool(context);
		connectionAssociateTool.attributesReset();
		connectionAssociateTool.showReassociateNotification(R.drawable.state_wait,R.string.noti_start_reassociate_msg);
		return connectionAssociateTool;
	}
	/**
	 * Returns null before the first getInstance(Context) call and after instanceClose.
	 */
	public static ConnectionAssociateTool getInstance() {
		
		return connectionAssociateTool;
	}
	
	/** ConnectionAssociateTool 종료 */
	public void instanceClose() {
		// Stops the alarm first, so endAlarm can still update the notification before
		// cancelReassociateNotification removes it.
		endAlarm();
		cancelReassociateNotification();
		endWifiStatusReceiver();
		connectionAssociateTool = null;
		stopService(new Intent(this, CaLifeCycleService.class));
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// A replaced instance leaves the shared notification, service and instance to the current one.
		if (connectionAssociateTool == this) instanceClose();
	}
	
	
	public void attributesReset() {
		// Read before any showReassociateNotification call, since that flag decides whether the
		// notification is shown at all.
		notiViewNotiMessage = getInstance().getSharedPreferences().getBoolean(SettingActivity.NOTI_VIEW_NOTI_MESSAGE, true);

		// send ping을 위해 기본 ip의 최신값을 얻어옴.
		AlarmSettingActivity.DEFAULT_PING_SEND_IP_ADDRESS = intToIp(wifiManager.getDhcpInfo().gateway);
		
		// ping 대기 시간
		try {
			// Non-numeric text in the setting makes parseInt throw, so the default string is
			// parsed instead and logged.
			pingWaitTime = Integer.parseInt(sharedPreferences.getString(AlarmSettingActivity.PING_WAITING_TIME, AlarmSettingActivity.DEFAULT_PING_WAITING_TIME));
		} catch (Exception e) {
			pingWaitTime = Integer.parseInt(AlarmSettingActivity.DEFAULT_PING_WAITING_TIME);
			getInstance().getMessageLogManager().printForceT("DEFAULT_PING_WAITING_TIME : " + AlarmSettingActivity.DEFAULT_PING_WAITING_TIME);
		}
		
		// WIFI ON 되있을 때 자동 연결
		isAutoStartAlarm = sharedPreferences.getBoolean(SettingActivity.BROADCAST_AUTO_START_SERVICE_WHEN_WIFI_ON, false);
		
		// wifi 연결 유지를 위한 연결 신호 강도 값
		disconnectWifiRssiRate = 0;
		// An empty or missing value leaves the limit at 0; non-numeric text makes parseInt throw
		// out of attributesReset.
		String disconnectWifiRssiRateString = sharedPreferences.getString(SettingActivity.BROADCAST_WIFI_DISCONNECT_RSSI_STRENGTH,null);
		if ((disconnectWifiRssiRateString != null) && (disconnectWifiRssiRateString.length() > 0)) {
			disconnectWifiRssiRate = Integer.parseInt(disconnectWifiRssiRateString);
		}
		
		boolean toastViewToastMessage = connectionAssociateTool.getSharedPreferences().getBoolean(SettingActivity.TOAST_VIEW_TOAST_MESSAGE, false);
		messageLogManager.setToastViewToastMessage(toastViewToastMessage);
		
		// Runs after the gateway update above, so a non-custom target follows the latest DHCP
		// gateway.
		resetSendPingIp();
		
		// Restarting makes a running alarm use the interval currently stored in preferences.
		if (isRunningAlarm()) {
			endAlarm();
			startAlarm();
		}

		messageLogManager.printVT("Attributes Reset\nSend Ping Ip : %s\nPing Wait Time : %s ms",ipAddress,pingWaitTime);
	}
	/**
	 * When no custom address is set, the stored gateway is used; otherwise the saved address is
	 * used, with the gateway as its default.
	 */
	public void resetSendPingIp() {
		try {
			// 사용자가 ping을 보낼 아이피 설정을 안했을 경우 변경된 gate ip 적용
			if (sharedPreferences.getBoolean(AlarmSettingActivity.PING_IP_ADDRESS_CUSTOM_SET, AlarmSettingActivity.DEFAULT_PING_IP_ADDRESS_CUSTOM_SET) == false) {
				ipAddress = AlarmSettingActivity.DEFAULT_PING_SEND_IP_ADDRESS;
			} else {
				ipAddress = sharedPreferences.getString(AlarmSettingActivity.PING_SEND_IP_ADDRESS, AlarmSettingActivity.DEFAULT_PING_SEND_IP_ADDRESS);
			}
			inetAddress = InetAddress.getByName(ipAddress);
			
			messageLogManager.printVT("Ping reset : %s",ipAddress);
		} catch (Exception e) {
			// Any failure to resolve leaves inetAddress null rather than keeping the old address.
			inetAddress = null;
		}
	}
	// ping을 우선 보내고 주소가 도달하지 않을 경우 wifi를 reassociate한다.
	public void sendPing() {
		if (wifiManager == null) {
			attributesReset();
		}
		
		// Without enabled and connected Wi-Fi there is nothing to ping, so the method returns
		// before the notification is updated.
		if((wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
		|| (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() == false)) { 
			return;
		}
		
		try {
			// An empty target reloads the gateway and every setting, which also resolves
			// inetAddress again.
			if ((ipAddress == null) || (ipAddress.length() == 0)) {
				AlarmSettingActivity.DEFAULT_PING_SEND_IP_ADDRESS = intToIp(wifiManager.getDhcpInfo().gateway);
				attributesReset();
			}

			if (inetAddress == null) {
				// ping 보낼 아이피가 정상적이지 않습니다.
				messageLogManager.printVT(R.string.toast_ip_address_init_fail_msg,R.drawable.state_ng);
				endAlarm();
				return;
			}
			
			messageLogManager.printV("Send Ping IP : " + inetAddress.getHostAddress(),R.drawable.state_ping);
			showReassociateNotification(R.drawable.state_ping, null);
			// If the first ping fails, the method reassociates and pings again with twice the
			// timeout: with pingWaitTime 1000 the second wait is 2000 ms.
			if (inetAddress.isReachable(pingWaitTime) == false) {
				// 아이피 정상이지만 도달 불가 일 경우 wifi 재연결 시도
				wifiManager.reassociate();
				
				// ping을 다시 보내 응답을 받으면 재접속 성공
				if (inetAddress.isReachable(pingWaitTime * 2)) {
					failCount = 0;
					
					messageLogManager.printVT(R.string.toast_reassociat_success,R.drawable.state_reassociate);
				}
				// 실패 시 실패 횟수 증가 후 ping 아이피 재설정
				else {
					// After a second failure the target is resolved again, in case the gateway has
					// changed.
					failCount++;
					messageLogManager.printV(R.string.toast_reassociat_fail,R.drawable.state_ng);
					showReassociateNotification(R.drawable.state_ng,R.string.noti_status_reassociated_ng);
					
					resetSendPingIp();
				}

			} 
			// 응답 성공
			else {
				failCount = 0;
				showReassociateNotification(R.drawable.state_conn_ok, null);
				messageLogManager.printV(R.string.toast_no_need_reassociat,R.drawable.state_conn_ok);
			}
		} catch (IOException e) {
			messageLogManager.printV("IOException");

			e.printStackTrace();
		}
		
		// 대기 상태 알림 표시
		if (isRunningAlarm()) {
			showReassociateNotification(R.drawable.state_wait_alarm, null);
		} else {
			showReassociateNotification(R.drawable.state_wait, null);
		}
	}
	
	/**
	 * A Wi-Fi link that is enabled but not connected only gets reconnect(); the ping runs only in
	 * other cases, and sendPing itself returns early unless Wi-Fi is connected.
	 */
	public void sendPingOrReconnect() {
		if (wifiManager.isWifiEnabled() && (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() == false)) {
			connectionAssociateTool.getMessageLogManager().printVT("reconnect()");
			wifiManager.reconnect();
		} else {
			connectionAssociateTool.sendPing();
		}
	}

	// 반복 ping 알람 시작
	public void startAlarm() {
		// Guarded by the flag, so repeated calls do not schedule a second alarm.
		if (!isRunningAlarm()) {
			// 반복 수행 알람 실행을 위해 설정
			pingSendServiceAlarmSender = PendingIntent.getBroadcast(this, 0, ConnectionCheckReceiver.REASSOCIATE_INTENT, PendingIntent.FLAG_UPDATE_CURRENT);

			// The first trigger comes one interval from now: with an interval of 60000 the first
			// ping comes about a minute later, then one about every minute, inexact.
			long firstTime = System.currentTimeMillis();
			long interval = 0;
			try {
				interval = Long.parseLong(sharedPreferences.getString(AlarmSettingActivity.PING_SEND_INTERVAL, AlarmSettingActivity.DEFAULT_PING_SEND_INTERVAL));
			} catch (Exception e) {
				interval = Long.parseLong(AlarmSettingActivity.DEFAULT_PING_SEND_INTERVAL);
			}
			// RTC_WAKEUP wakes the device for each ping; RTC waits until the device is awake.
			boolean isRtcWakeUp = sharedPreferences.getBoolean(AlarmSettingActivity.IS_ALARM_RTC_WAKEUP,AlarmSettingActivity.DEFAULT_IS_ALARM_RTC_WAKEUP);
			// 예약된 알람 시작
			alarmManager.setInexactRepeating(isRtcWakeUp ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, firstTime + interval, 
					interval, pingSendServiceAlarmSender);
			
			// Set before the notification call below, so the notification shows the running text.
			setRunningAlarm(true);
			
			messageLogManager.printVT("Alarm On (interval : " + interval + " ms )",R.drawable.stat_alarm1);

			showReassociateNotification(R.drawable.state_wait_alarm, R.string.noti_start_receiver_msg);
		}
	}

	public void endAlarm() {
		// Cleared before showReassociateNotification, so the panel text drops the running message.
		if (isRunningAlarm()) {
			setRunningAlarm(false);
			
			showReassociateNotification(R.drawable.state_wait, null);
			
			messageLogManager.printVT("Alarm Off",R.drawable.stat_alarm1);
			alarmManager.cancel(pingSendServiceAlarmSender);
		}
	}

	/** Notification 초기화 */
	protected void initReassociateNotification(int stateIconId, Integer textStringId) {
		// Built once; textStringId becomes the ticker text only at this first build.
		if (notification == null) {
			CharSequence notiText = null;
			if (textStringId != null) {
				notiText = getText(textStringId);
			}
			notification = new Notification(stateIconId, notiText, System.currentTimeMillis());
			notification.flags = Notification.FLAG_NO_CLEAR;
			contentIntent = PendingIntent.getBroadcast(this, 0, ConnectionCheckReceiver.REASSOCIATE_INTENT, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	/** Notification 상태 표시 */
	protected void showReassociateNotification(int stateIconId, Integer textStringId) {
		// When the setting is off, nothing is posted or updated.
		if (notiViewNotiMessage) {
			if (notification == null) {
				initReassociateNotification(stateIconId, textStringId);
			}
			CharSequence notiText = null;
			// The panel text shows only whether the alarm runs; textStringId is not used here.
			if (isRunningAlarm()) {
				notiText = getText(R.string.noti_panal_receiver_running_msg); 
			} 
			notification.icon = stateIconId;
			notification.when = System.currentTimeMillis();
			notification.setLatestEventInfo(this, getText(R.string.noti_panal_reassociate_msg), notiText, contentIntent);
			// A string resource id doubles as the notification id; cancelReassociateNotification
			// uses the same id.
			notificationManager.notify(R.string.noti_start_reassociate_msg, notification);
		}
	}
	
	/** Notification 상태 제거 */
	protected void cancelReassociateNotification() {
		notificationManager.cancel(R.string.noti_start_reassociate_msg);
		// Clears the manager once the notification is removed.
		notificationManager = null;
	}

	// boradcast receiver를 등록
	public void restartWifiStatusReceiver() { 
		// wifi 연결 유지를 위한 연결 신호 강도 값 - 유무
		disconnectWifiRssiRate = 0;
		String disconnectWifiRssiRateString = sharedPreferences.getString(SettingActivity.BROADCAST_WIFI_DISCONNECT_RSSI_STRENGTH,null);
		if ((disconnectWifiRssiRateString != null) && (disconnectWifiRssiRateString.length() > 0)) {
			disconnectWifiRssiRate = Integer.parseInt(disconnectWifiRssiRateString);
		}
		// An existing receiver is unregistered first, so registering it again below does not
		// register it twice.
		if (wifiStatusReceiver != null) unregisterReceiver(wifiStatusReceiver);
		else wifiStatusReceiver = new WifiStatusReceiver();

		IntentFilter wifiOnFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// The same receiver is registered once per filter, so one unregisterReceiver call removes
		// all of them.
		registerReceiver(wifiStatusReceiver, wifiOnFilter);
		
		IntentFilter checkWifiDisconnectionFilter = new IntentFilter(WifiStatusReceiver.RECHECK_WIFI_DISCONNECTION);
		registerReceiver(wifiStatusReceiver, checkWifiDisconnectionFilter);
		
		IntentFilter checkWifiConnectionFilter = new IntentFilter(WifiStatusReceiver.RECHECK_WIFI_CONNECTION);
		registerReceiver(wifiStatusReceiver, checkWifiConnectionFilter);
		
		IntentFilter connectivityChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(wifiStatusReceiver, connectivityChangeFilter);

		IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		registerReceiver(wifiStatusReceiver, screenOnFilter);

		// RSSI changes are watched only when a disconnect strength is set.
		if (disconnectWifiRssiRate != 0) {
			IntentFilter wifiRssiChangedFilter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
			registerReceiver(wifiStatusReceiver, wifiRssiChangedFilter);
		}

	}
	public void endWifiStatusReceiver() {
		// Null check and reset let this run more than once, for example from instanceClose.
		if (wifiStatusReceiver != null) {
			unregisterReceiver(wifiStatusReceiver);
			wifiStatusReceiver = null;
		}
	}

	// 시간 예약 전송(1000 = 1초)
	public void shotPendingIntent(Intent wifiStatusIntent, long interval) {
		// FLAG_ONE_SHOT makes the broadcast fire once; interval is in milliseconds, so 1000 sends
		// it about one second later.
		PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 1, wifiStatusIntent, PendingIntent.FLAG_ONE_SHOT);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, sender);
	}

	/**
	 * For a non-custom target, writes the current gateway into the saved ping address, then
	 * reloads and resolves that address and returns it.
	 */
	public String pingIpResetFromDHCP() {
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		// 사용자가 ping을 보낼 아이피 설정을 안했을 경우 변경된 gate ip 적용
		if (sharedPreferences.getBoolean(AlarmSettingActivity.PING_IP_ADDRESS_CUSTOM_SET, AlarmSettingActivity.DEFAULT_PING_IP_ADDRESS_CUSTOM_SET) == false) {
			// send ping을 위해 기본 ip의 최신값을 얻어옴.
			AlarmSettingActivity.DEFAULT_PING_SEND_IP_ADDRESS = intToIp(wifiManager.getDhcpInfo().gateway);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(AlarmSettingActivity.PING_SEND_IP_ADDRESS, AlarmSettingActivity.DEFAULT_PING_SEND_IP_ADDRESS);
			editor.commit();
		}
		ipAddress = sharedPreferences.getString(AlarmSettingActivity.PING_SEND_IP_ADDRESS, AlarmSettingActivity.DEFAULT_PING_SEND_IP_ADDRESS);
		// A failed resolve keeps the previous inetAddress.
		try {
			inetAddress = InetAddress.getByName(ipAddress);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		messageLogManager.printVT("send ping Address Reseted:\n" + sharedPreferences.getString(AlarmSettingActivity.PING_SEND_IP_ADDRESS, null));

		return ipAddress;
	}

	/** DHCP 정보와 각 주소의 ping 응답 여부를 문자열로 반환 */
	public String getDhcpInfo() {
		// Pings the gateway, both DNS servers and the current target one after another, so the
		// whole call can take about four times pingWaitTime.
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

		String gateway = intToIp(dhcpInfo.gateway);
		String dns1 = intToIp(dhcpInfo.dns1);
		String dns2 = intToIp(dhcpInfo.dns2);

		boolean pingGatewayResult = false;
		boolean pingDns1Result = false;
		boolean pingDns2Result = false;
		boolean pingSendResult = false;
		String pingSendResultStringMessage = "";
		// An exception stops the remaining pings, and their results stay false.
		try {
			pingGatewayResult = InetAddress.getByName(gateway).isReachable(pingWaitTime);
			pingDns1Result = InetAddress.getByName(dns1).isReachable(pingWaitTime);
			pingDns2Result = InetAddress.getByName(dns2).isReachable(pingWaitTime);
			pingSendResult = (inetAddress != null) && inetAddress.isReachable(pingWaitTime);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The extra hint is added if either the gateway or the current target did not answer.
		if (!pingGatewayResult || !pingSendResult) {
			pingSendResultStringMessage = "\n\n" + getText(R.string.gateway_not_allow_ping);
		}

		
		// Argument order has to match the placeholders in the dhcp_info_format resource.
		return 
		String.format((String) getText(R.string.dhcp_info_format), intToIp(dhcpInfo.ipAddress), intToIp(dhcpInfo.gateway), intToIp(dhcpInfo.netmask),
				intToIp(dhcpInfo.dns1), intToIp(dhcpInfo.dns2), intToIp(dhcpInfo.serverAddress), dhcpInfo.leaseDuration, inetAddress, pingGatewayResult, pingDns1Result, pingDns2Result, pingSendResult, pingSendResultStringMessage);
	}

	/** int타입의 IP를 String 타입으로 변환 */
	public String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
	}

	public void setRunningAlarm(boolean isRunningAlarm) {
		this.isRunningAlarm = isRunningAlarm;
	}

	public boolean isRunningAlarm() {
		return isRunningAlarm;
	}

	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}

	public void setSharedPreferences(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}

	public MessageLogManager getMessageLogManager() {
		return messageLogManager;
	}

	public void setMessageLogManager(MessageLogManager messageLogManager) {
		this.messageLogManager = messageLogManager;
	}
	public WifiManager getWifiManager() {
		return wifiManager;
	}
	
	public int getDisconnectWifiRssiRate() {
		return disconnectWifiRssiRate;
	}
	public boolean isAutoStartAlarm() {
		return isAutoStartAlarm;
	}
}
