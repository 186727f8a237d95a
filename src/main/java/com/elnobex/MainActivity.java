/*
 * Main screen of a tool that keeps a Wi-Fi connection alive, showing a log list, DHCP info, signal
 * text and a summary of the active ping settings. It gets the ConnectionAssociateTool singleton,
 * starting CaLifeCycleService and creating the tool when none exists. Three toggle buttons act as
 * a radio group: checking one unchecks the others, loads that button's settings slot through
 * AlarmSettingActivity, updates the summary and starts the alarm. Unchecking a button ends the
 * alarm. Static fields hold the activity and the signal view so that static methods can update the
 * screen from elsewhere, which requires onCreate to have run first.
 */
package com.elnobex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elnobex.receiver.ConnectionCheckReceiver;
import com.elnobex.service.CaLifeCycleService;
import com.elnobex.tool.ConnectionAssociateTool;

/**
 * This is easy Wi-Fi connection keep application tool.<BR>
 * 
 * <ol>
 * <li>Main Screen</li>
 * <li>ToolTip</li>
 * <li>Status display</li>
 * </ol>
 */
public class MainActivity extends Activity {
  
	/**
	 * Argument 1 is a date/time printed as ISO date and time of day, and argument 2 is the
	 * message.
	 */
	protected static String SCREEN_LOG_FORMAT = "\n[%1$tF %1$tT]%2$s\n";
	/**
	 * Takes five arguments in order: IP mode letter, address, wakeup letter, interval and wait
	 * time, as supplied by updateSettingText.
	 */
	protected static String DHCP_SHORT_INFO_FORMAT = "IP: %s%s%nInterval: %s%s%nWait time: %s";
	
	protected Button alarmSettingButton;
	protected TextView dhcpTextView;

	/**
	 * Static and set in onCreate, so updateRssiStrengthText fails if called before any
	 * MainActivity has been created.
	 */
	protected static TextView rssiStrengthTextView;
	
	protected static Activity mainActivity;
	protected static ConnectionAssociateTool connectionAssociateTool;
	
	/**
	 * These view ids also serve as the button numbers stored in LAST_USE_BUTTON_ID and appended to
	 * the per-button preference keys.
	 */
	protected static int[] toggleButtons = {R.id.alarmServiceButton1,R.id.alarmServiceButton2,R.id.alarmServiceButton3};
	protected Intent settingActivity;
	protected Intent alarmSettingActivity;
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		mainActivity = this;
		
		// Check SharedPreferences data.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Set application tool setting.
		connectionAssociateTool = ConnectionAssociateTool.getInstance();
		// If the no-argument lookup yields null, the service is started and the tool is created
		// with the application context, not with this activity.
		if (connectionAssociateTool == null) {
          this.startService(new Intent(this, CaLifeCycleService.class));
		  connectionAssociateTool = ConnectionAssociateTool.getInstance(this.getApplicationContext());
		}
		
		/// Set LogViewList for User. /////////////
		ListView logView = (ListView) findViewById(R.id.logView);
        // The log list shows the adapter owned by the tool's message log manager, so entries
        // outlive this activity.
        logView.setAdapter(connectionAssociateTool.getMessageLogManager().getAdapter());
        
		alarmSettingButton = (Button)findViewById(R.id.settingTextView);
		alarmSettingButton.setOnClickListener(alarmSettingClickListener);
		dhcpTextView = (TextView)findViewById(R.id.dhcpInfoTextArea);
		rssiStrengthTextView = (TextView)findViewById(R.id.rssiStrengthTextArea);
	    
        settingActivity = new Intent(this, SettingActivity.class);
        alarmSettingActivity = new Intent(this, AlarmSettingActivity.class);
        
	    // TabHost Initialization
        TabHost tabHost = (TabHost) findViewById(R.id.TabHost01);
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("Log").setIndicator("Log").setContent(R.id.LinearLayout0102));
        tabHost.addTab(tabHost.newTabSpec("IP info").setIndicator("IP info").setContent(R.id.LinearLayout0101));
        tabHost.setOnTabChangedListener(tabHostOnTabChangeListener);
        
        // The summary shows the working settings, i.e. those of the last button selected.
        Object[] settingPack = AlarmSettingActivity.getStartSettingFromSelectedSetting(sharedPreferences);
        updateSettingText(settingPack);
	    
        for ( int i = 0 ; i <  tabHost.getTabWidget().getChildCount() ; i++){
        	View childView = tabHost.getTabWidget().getChildAt(i);
        	// The layout height is in pixels, so each tab is 50 px tall whatever the screen
        	// density.
        	childView.getLayoutParams().height = 50;
        }
        tabHost.setCurrentTab(0);
        
        // Register button listener.
	    Button reassociateButton = (Button) findViewById(R.id.reassociateButton);
	    reassociateButton.setOnClickListener(reassociateClickListener);
	    
	    Button clearButton = (Button)findViewById(R.id.clearButton);
	    clearButton.setOnClickListener(clearClickListener);
	    
	    Button settingButton = (Button)findViewById(R.id.settingButton);
	    settingButton.setOnClickListener(settingClickListener);
	    
	    Button exitButton = (Button)findViewById(R.id.exitButton);
	    exitButton.setOnClickListener(exitClickListener);
	    
	    ToggleButton wifiOnOffButton = (ToggleButton)findViewById(R.id.wifiOnOffButton);
	    wifiOnOffButton.setOnCheckedChangeListener(wifiOnOffCheckedChangeListener);
	    wifiOnOffButton.setOnLongClickListener(wifiOnOffLongClickListener);
		
	    connectionAssociateTool.restartWifiStatusReceiver();
	    
	    //　start message tool tip.
	    connectionAssociateTool.getMessageLogManager().printV(
	    		R.string.tooltip_start_01, android.R.drawable.ic_btn_speak_now);
	    versionInfo();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Hidden on each resume until updateRssiStrengthText gets non-null text.
		rssiStrengthTextView.setVisibility(View.GONE);
		
		ConnectionAssociateTool connectionAssociateTool = ConnectionAssociateTool.getInstance();
		
	    // Defaults to 0 here, which matches none of the toggle ids, so no button is synced before
	    // the first selection.
	    int lastUseButtonNumber = connectionAssociateTool.getSharedPreferences().getInt(AlarmSettingActivity.LAST_USE_BUTTON_ID, 0);
		
		for (int i : toggleButtons) {
			ToggleButton alarmButton = (ToggleButton)findViewById(i);
			// The listener is attached before setChecked, so a state change below runs
			// alarmCheckedChangeListener; checking the button there calls startAlarm again.
			alarmButton.setOnCheckedChangeListener(alarmCheckedChangeListener);
			alarmButton.setOnLongClickListener(alarmLongClickListener);
			// Only the last used button is set from the alarm's running state; the others keep
			// their state.
			if(i == lastUseButtonNumber){
				alarmButton.setChecked(connectionAssociateTool.isRunningAlarm());
			}
		}
		toggleWifiOnOffButton();
	}

	/**
	 * Uses the static mainActivity, so it works only after onCreate; setChecked here drives
	 * wifiOnOffCheckedChangeListener when the state changes.
	 */
	public static void toggleWifiOnOffButton() {
		ToggleButton wifiOnOffButton = (ToggleButton)mainActivity.findViewById(R.id.wifiOnOffButton);
		if(ConnectionAssociateTool.getInstance().getWifiManager().isWifiEnabled()){
			wifiOnOffButton.setChecked(true);
		}else{
			wifiOnOffButton.setChecked(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/** 再接続させる */
	protected OnClickListener reassociateClickListener = new OnClickListener() {
		public void onClick(View v) {
			  // Sent as an ordered broadcast with no receiver permission.
			  sendOrderedBroadcast(ConnectionCheckReceiver.REASSOCIATE_INTENT, null);
		}
	};
	
	/** LogViewをクリアする */
	protected OnClickListener clearClickListener = new OnClickListener() {
		public void onClick(View v) {
			ConnectionAssociateTool.getInstance().getMessageLogManager().clearViewListLog();
		}
	};
	
	/** 設定画面に遷移する */
	protected OnClickListener settingClickListener = new OnClickListener() {
		public void onClick(View v) {
			startActivity(settingActivity);
		}
	};
	
	/** CAを終了する */
	protected OnClickListener exitClickListener = new OnClickListener() {
		public void onClick(View v) {
			if(ConnectionAssociateTool.getInstance() != null){
				// Closes the tool only if it exists, then finishes the activity.
				ConnectionAssociateTool.getInstance().instanceClose();
			}
			finish();
		}
	};
	
	/** アラームのON/OFF処理を実行する */
	protected OnCheckedChangeListener alarmCheckedChangeListener = new OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			ConnectionAssociateTool connectionAssociateTool = ConnectionAssociateTool.getInstance();
			
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			if(isChecked){
				// The other buttons are unchecked first, and their listeners call endAlarm, so the
				// alarm is stopped before startAlarm runs for the new button.
				for (int i : toggleButtons) {
					ToggleButton alarmButton = (ToggleButton)findViewById(i);
					if(!buttonView.equals(alarmButton)){
						alarmButton.setChecked(false);
					}
				}
				// The button's view id is the slot number; this loads that slot into the working
				// keys and returns it for the summary.
				Object[] settingPack = AlarmSettingActivity.setStartSettingFromButtonSetting(sharedPreferences, buttonView.getId());
				updateSettingText(settingPack);
				connectionAssociateTool.startAlarm();
			}else{
				connectionAssociateTool.endAlarm();
			}
		}
	};
	protected OnClickListener alarmSettingClickListener = new OnClickListener() {
		public void onClick(View v) {
	        // Opens the settings screen for the last used button; with 0,
	        // AlarmSettingActivity.onPause copies nothing into any slot.
	        int buttonNumber = ConnectionAssociateTool.getInstance().getSharedPreferences().getInt(AlarmSettingActivity.LAST_USE_BUTTON_ID, 0);
    		alarmSettingActivity.putExtra(AlarmSettingActivity.BUTTON_NUMBER, buttonNumber);
			startActivity(alarmSettingActivity);
		}
	};	
		
	protected OnLongClickListener alarmLongClickListener = new OnLongClickListener() {
		
		public boolean onLongClick(View v) {
			// Unchecking every button ends a running alarm through alarmCheckedChangeListener.
			for (int i : toggleButtons) {
				ToggleButton alarmButton = (ToggleButton)findViewById(i);
				alarmButton.setChecked(false);
			}
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			// Loads the long-pressed button's slot into the working keys so the settings screen
			// opens on its values; the returned array is not used here.
			AlarmSettingActivity.setStartSettingFromButtonSetting(sharedPreferences, v.getId());
    		alarmSettingActivity.putExtra(AlarmSettingActivity.BUTTON_NUMBER, v.getId());
			startActivity(alarmSettingActivity);
			// Returning true consumes the long-click, so the release is no click that re-checks the button.
			return true;
		}
	};
	
	/**
	 * Indexes follow the pack order: [2] and [4] must be Boolean, giving "M" or "A" and "RW" or
	 * "R"; [3] is the address and [0] and [1] are the interval and wait time.
	 */
	public void updateSettingText(Object[] settingPack){
		alarmSettingButton.setText(
				String.format(DHCP_SHORT_INFO_FORMAT,
						((Boolean)settingPack[2]).booleanValue() ? "M": "A",
						settingPack[3],
						((Boolean)settingPack[4]).booleanValue() ? "RW" : "R",
						settingPack[0],
						settingPack[1]
		));
	}

	/**
	 * Update RssiStrengthTextView.
	 * 
	 * @param messageText
	 */
	public static void updateRssiStrengthText(CharSequence messageText){
		// Null text leaves the visibility unchanged and clears the text.
		if(messageText != null){
			rssiStrengthTextView.setVisibility(View.VISIBLE);
		}
		rssiStrengthTextView.setText(messageText);
	}
	
	/** タブ選択時のイベントリスナー */
	protected OnTabChangeListener tabHostOnTabChangeListener = new OnTabChangeListener() {

		public void onTabChanged(String tabId) {
			// DHCP info is re-read each time the IP info tab is selected, not kept up to date
			// while it is shown.
			if ("IP info".equals(tabId)) {
				dhcpTextView.setText(ConnectionAssociateTool.getInstance().getDhcpInfo());
			}
		}
	};
	
	protected CompoundButton.OnCheckedChangeListener wifiOnOffCheckedChangeListener = new CompoundButton.OnCheckedChangeListener(){

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ConnectionAssociateTool connectionAssociateTool = ConnectionAssociateTool.getInstance();
			if(isChecked){
				// Passes the toggle state straight to WifiManager, including changes made by
				// toggleWifiOnOffButton.
				connectionAssociateTool.getWifiManager().setWifiEnabled(true);
			}else{
				connectionAssociateTool.getWifiManager().setWifiEnabled(false);
			}
		}
	};
	
	protected OnLongClickListener wifiOnOffLongClickListener = new OnLongClickListener() {
		public boolean onLongClick(View v) {
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			return true;
		}
	};
	
	public void versionInfo(){
		// Uses a separate "VER" preferences file, and the dialog appears once for each higher
		// versionCode: e.g. stored 0 and versionCode 3 shows it and stores 3, and on the next
		// launch 3 < 3 is false.
		SharedPreferences pref = getSharedPreferences("VER", MODE_PRIVATE);
		
		try {
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			int VERSION = packageInfo.versionCode;
			int old_Ver = pref.getInt("version", 0);
			
				if(old_Ver < VERSION){
					TextView msg = new TextView(this);
					msg.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
					msg.setTextColor(Color.WHITE);
					msg.setText(R.string.updateInfo);
					
					new AlertDialog.Builder(this)
					.setTitle(R.string.updateInfoTitel)
					.setView(msg)
					.setPositiveButton("CLOSE", null)
					.show();
					
					Editor edit = pref.edit();
					edit.putInt("version", VERSION);
					edit.commit();
				}
		} catch (Exception e) {
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns false without calling super, so the Activity's own back handling in
		// onKeyDown is not run.
		if( KeyEvent.KEYCODE_BACK == keyCode){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public static void patternButtonToggle() {
		ConnectionAssociateTool connectionAssociateTool = ConnectionAssociateTool
				.getInstance();

		int lastUseButtonNumber = connectionAssociateTool.getSharedPreferences()
				.getInt(AlarmSettingActivity.LAST_USE_BUTTON_ID, 0);
		// The stored value is a view id; when it matches no view, as with the default 0, the first
		// alarm button is used.
		ToggleButton alarmButton = (ToggleButton) mainActivity
				.findViewById(lastUseButtonNumber);
		if(alarmButton == null){
			alarmButton = (ToggleButton) mainActivity
					.findViewById(R.id.alarmServiceButton1);
		}
		alarmButton.setChecked(connectionAssociateTool
				.isRunningAlarm());
	}
}
