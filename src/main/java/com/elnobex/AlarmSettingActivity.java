/*
 * Lets the user edit one working set of ping and alarm settings, stored under plain keys, and
 * keeps a separate copy of that set for each alarm button under the same keys with the button
 * number appended. When the screen is left, onPause copies the working set into the slot of the
 * button passed in the launching intent. setStartSettingFromButtonSetting does the reverse when
 * another button is chosen: it loads that button's slot into the working keys and records the
 * button in LAST_USE_BUTTON_ID. Both static readers return the same five-element array: interval,
 * wait time, custom-IP flag, IP address, RTC-wakeup flag. After each commit,
 * ConnectionAssociateTool.attributesReset is called.
 */
package com.elnobex;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.elnobex.tool.ConnectionAssociateTool;

/**
 * This is setting screen that operation setting.
 */
public class AlarmSettingActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener{
	
	/**
	 * Holds the view id of the alarm button whose slot is currently loaded into the working keys;
	 * MainActivity passes button view ids as button numbers.
	 */
	public static final String LAST_USE_BUTTON_ID = "last_use_button_id";
	public static final String PING_SEND_INTERVAL = "ping_send_interval";
	public static final String PING_WAITING_TIME = "ping_waiting_time";
	public static final String PING_IP_ADDRESS_CUSTOM_SET = "ping_ip_address_custom_set";
	public static final String PING_SEND_IP_ADDRESS = "ping_send_ip_address";
	public static final String IS_ALARM_RTC_WAKEUP = "is_alarm_rtc_wakeup";
	/**
	 * Intent extra naming the button whose slot onPause writes to; per-button keys are built by
	 * appending this number, e.g. "ping_send_interval" + 5 gives "ping_send_interval5".
	 */
	public static final String BUTTON_NUMBER = "buttonNumber";
	
	/**
	 * Interval and wait time are kept as strings in milliseconds, and onPause checks that they
	 * parse as int.
	 */
	public static final String DEFAULT_PING_SEND_INTERVAL = "60000";
	public static final String DEFAULT_PING_WAITING_TIME = "3000";
	public static final boolean DEFAULT_PING_IP_ADDRESS_CUSTOM_SET = false;
	/**
	 * With no stored address, readers get null, and putString with null removes the slot key, so a
	 * null address stays null across the copy.
	 */
	public static String DEFAULT_PING_SEND_IP_ADDRESS = null;
	public static final boolean DEFAULT_IS_ALARM_RTC_WAKEUP = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.alarm_setting);
        
        //add Listener.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		
        int buttonNumber = getIntent().getIntExtra(BUTTON_NUMBER  , 0);
        // A missing extra reads as 0, and then nothing is copied into any slot.
        if(buttonNumber != 0){
        	SharedPreferences sharedPreferences = this.getPreferenceScreen().getSharedPreferences();
        	Editor editor = getPreferenceScreen().getEditor();
        	
        	String pingSendInterval = sharedPreferences.getString(PING_SEND_INTERVAL, DEFAULT_PING_SEND_INTERVAL);
        	String pingWaitingTime = sharedPreferences.getString(PING_WAITING_TIME, DEFAULT_PING_WAITING_TIME);
        	// A value that fails to parse, such as "" or "abc", is replaced by the default in both
        	// the working key and the slot, e.g. "abc" becomes "60000".
        	try{
        		Integer.parseInt(pingSendInterval);
        	}catch(Exception e){
        		pingSendInterval = DEFAULT_PING_SEND_INTERVAL;
        		ConnectionAssociateTool.getInstance().getMessageLogManager().printForceT("DEFAULT_PING_SEND_INTERVAL : " + DEFAULT_PING_SEND_INTERVAL);
        		editor.putString(PING_SEND_INTERVAL, pingSendInterval);
        	}
        	try{
        		Integer.parseInt(pingWaitingTime);
        	}catch(Exception e){
        		pingWaitingTime = DEFAULT_PING_WAITING_TIME;
        		ConnectionAssociateTool.getInstance().getMessageLogManager().printForceT("DEFAULT_PING_WAITING_TIME : " + DEFAULT_PING_WAITING_TIME);
        		editor.putString(PING_WAITING_TIME, pingWaitingTime);
        	}
        	
        	// Values go to the slot keys for this button only; the working keys keep what the
        	// screen edited.
        	editor.putString(PING_SEND_INTERVAL + buttonNumber, pingSendInterval);
        	editor.putString(PING_WAITING_TIME + buttonNumber, pingWaitingTime);
        	editor.putBoolean(PING_IP_ADDRESS_CUSTOM_SET + buttonNumber, sharedPreferences.getBoolean(PING_IP_ADDRESS_CUSTOM_SET, DEFAULT_PING_IP_ADDRESS_CUSTOM_SET));
        	editor.putString(PING_SEND_IP_ADDRESS + buttonNumber, sharedPreferences.getString(
        			PING_SEND_IP_ADDRESS, DEFAULT_PING_SEND_IP_ADDRESS));
        	editor.putBoolean(IS_ALARM_RTC_WAKEUP + buttonNumber, sharedPreferences.getBoolean(IS_ALARM_RTC_WAKEUP, DEFAULT_IS_ALARM_RTC_WAKEUP));
        	editor.commit();
        	// Runs after the commit, so the reset sees the saved values.
        	ConnectionAssociateTool.getInstance().attributesReset();
        }
	}
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        if (key.equals(DEFAULT_PING_SEND_INTERVAL)) {
        } else if (key.equals(PING_IP_ADDRESS_CUSTOM_SET)) {
        	// Switching between a custom and an automatic IP makes the tool reset its ping IP from
        	// DHCP.
        	ConnectionAssociateTool.getInstance().pingIpResetFromDHCP();
        }
    }
    
    /**
     * for select Button setting
     * @param sharedPreferences
     * @param buttonNumber
     * @return Object[]
     */
    public static Object[] setStartSettingFromButtonSetting(final SharedPreferences sharedPreferences, final int buttonNumber){
    	String pingSendInterval = null;
    	String pingWaitingTime = null;
    	Boolean pingIpAddressCustomSet = null;
    	String pingSendIpAddress = null;
    	Boolean isAlarmRtcWakeup = null;
    	
    	// Defaults to -1 when no button has been recorded, so the first call loads from a slot
    	// unless buttonNumber is -1.
    	int lastUseButtonNumber = sharedPreferences.getInt(LAST_USE_BUTTON_ID, -1);
    	// When the button is already loaded, the working keys are returned as they are, and
    	// nothing is written or reset.
    	if(buttonNumber == lastUseButtonNumber){
    		pingSendInterval = sharedPreferences.getString(PING_SEND_INTERVAL, DEFAULT_PING_SEND_INTERVAL);
    		pingWaitingTime = sharedPreferences.getString(PING_WAITING_TIME, DEFAULT_PING_WAITING_TIME);
    		pingIpAddressCustomSet = sharedPreferences.getBoolean(PING_IP_ADDRESS_CUSTOM_SET, DEFAULT_PING_IP_ADDRESS_CUSTOM_SET);
    		pingSendIpAddress = sharedPreferences.getString(PING_SEND_IP_ADDRESS, DEFAULT_PING_SEND_IP_ADDRESS);
    		isAlarmRtcWakeup = sharedPreferences.getBoolean(IS_ALARM_RTC_WAKEUP, DEFAULT_IS_ALARM_RTC_WAKEUP);
    	}else{
    		// Each missing slot key falls back to its default, so a never-saved button starts with
    		// 60000 ms, 3000 ms, automatic IP, null address and no RTC wakeup.
    		pingSendInterval = sharedPreferences.getString(PING_SEND_INTERVAL + buttonNumber, DEFAULT_PING_SEND_INTERVAL);
    		pingWaitingTime = sharedPreferences.getString(PING_WAITING_TIME + buttonNumber, DEFAULT_PING_WAITING_TIME);
    		pingIpAddressCustomSet = sharedPreferences.getBoolean(PING_IP_ADDRESS_CUSTOM_SET + buttonNumber, DEFAULT_PING_IP_ADDRESS_CUSTOM_SET);
    		pingSendIpAddress = sharedPreferences.getString(PING_SEND_IP_ADDRESS + buttonNumber, DEFAULT_PING_SEND_IP_ADDRESS);
    		isAlarmRtcWakeup = sharedPreferences.getBoolean(IS_ALARM_RTC_WAKEUP + buttonNumber, DEFAULT_IS_ALARM_RTC_WAKEUP);
    		
    		// The working keys are overwritten by the slot so the preference screen and the tool
    		// both see the chosen button's values, and the button is recorded as the last one
    		// used.
    		Editor editor = sharedPreferences.edit();
    		editor.putString(PING_SEND_INTERVAL, pingSendInterval );
    		editor.putString(PING_WAITING_TIME, pingWaitingTime);
    		editor.putBoolean(PING_IP_ADDRESS_CUSTOM_SET, pingIpAddressCustomSet);
    		editor.putString(PING_SEND_IP_ADDRESS, pingSendIpAddress);
    		editor.putBoolean(IS_ALARM_RTC_WAKEUP, isAlarmRtcWakeup);
    		editor.putInt(LAST_USE_BUTTON_ID, buttonNumber);
    		editor.commit();
    		ConnectionAssociateTool.getInstance().attributesReset();
    	}
    	
    	// Order is interval, wait time, custom flag, address, RTC flag, and
    	// MainActivity.updateSettingText reads it by these indexes.
    	Object[] settingPack = {pingSendInterval, pingWaitingTime, pingIpAddressCustomSet, pingSendIpAddress, isAlarmRtcWakeup};
    	return settingPack;
    }

    /**
     * for last select Button setting
     * @param sharedPreferences
     * @return Object[]
     */
    public static Object[] getStartSettingFromSelectedSetting(final SharedPreferences sharedPreferences){
    	// Reads only the working keys, without changing any slot or the last-used button.
    	final String pingSendInterval = sharedPreferences.getString(PING_SEND_INTERVAL, DEFAULT_PING_SEND_INTERVAL);
    	final String pingWaitingTime = sharedPreferences.getString(PING_WAITING_TIME, DEFAULT_PING_WAITING_TIME);
    	final Boolean pingIpAddressCustomSet = sharedPreferences.getBoolean(PING_IP_ADDRESS_CUSTOM_SET, DEFAULT_PING_IP_ADDRESS_CUSTOM_SET);
    	final String pingSendIpAddress = sharedPreferences.getString(PING_SEND_IP_ADDRESS, DEFAULT_PING_SEND_IP_ADDRESS);
    	final Boolean isAlarmRtcWakeup = sharedPreferences.getBoolean(IS_ALARM_RTC_WAKEUP, DEFAULT_IS_ALARM_RTC_WAKEUP);
    	Object[] settingPack = {pingSendInterval, pingWaitingTime, pingIpAddressCustomSet, pingSendIpAddress, isAlarmRtcWakeup};
    	return settingPack;
    }
}
