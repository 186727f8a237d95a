/*
 * Settings screen built from an XML preference resource that applies its changes only when it
 * leaves the foreground, not per change. On pause it calls attributesReset on the
 * ConnectionAssociateTool singleton, and on stop it calls restartWifiStatusReceiver; both calls
 * are skipped while getInstance() returns null. Because Android calls onPause before onStop, the
 * reset always comes before the receiver restart.
 */
package com.elnobex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.elnobex.tool.ConnectionAssociateTool;

public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	

    public static final String NAME = "setting";

    // BOOT、WIFIが接続されたとき(WIFI_STATE_ENABLED)の動きの設定。設定値を格納する一時データ
	public static final String BROADCAST_AUTO_START_WHEN_BOOT_UP = "broadcast_auto_start_when_boot_up";
	public static final String BROADCAST_AUTO_START_SERVICE_WHEN_WIFI_ON ="broadcast_auto_start_service_when_wifi_on";

	//ロック解除時、指定のSSIDと接続しているか否か検証を行う。接続されてない場合、Serviceを動作させてWIFIを再接続する
	public static final String BROADCAST_REASSOCIATE_WHEN_SCREEN_ON = "broadcast_reassociate_when_screen_on";
	//ScreenOff処理の中で、現在の電波レベルで接続されているかを検証し、処理を行う。指定の電波レベルを下回っている場合、再接続を対象とするか、、、
	public static final String BROADCAST_WIFI_DISCONNECT_RSSI_STRENGTH = "broadcast_wifi_disconnect_rssi_strength";
	//当該時間が経っても、ネット接続されていない場合、WIFIを自動的に解除する
	public static final String BROADCAST_AUTO_WIFI_TURN_OFF_TIME = "broadcast_auto_wifi_turn_off_time";
	//ロック解除後、当該時間が経ってもネット接続されていない場合、Serviceを動作させる
	public static final String BROADCAST_AUTO_WIFI_TURN_ON_CHECK_TIME = "broadcast_auto_wifi_turn_on_check_time";

    // ログメッセージをToastで出すか
    public static final String TOAST_VIEW_TOAST_MESSAGE = "toast_view_toast_message";

    // ログメッセージを出す方式を設定
    public static final String NOTI_VIEW_NOTI_MESSAGE = "noti_view_noti_message";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the next statement, since getPreferenceScreen() has no screen to return
        // until preferences have been added.
        addPreferencesFromResource(R.xml.setting_preference);
        // The listener is registered, but the callback below is empty, so each change is picked up
        // only when onPause and onStop run.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
 
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Skipped when no tool instance exists, so leaving the settings then changes nothing until
        // the instance is created elsewhere.
        if(ConnectionAssociateTool.getInstance() != null){
            ConnectionAssociateTool.getInstance().restartWifiStatusReceiver();
        }
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        // The reset runs whenever the screen pauses, also when it finishes (Back), so the
        // settings changed here are applied. As in onStop, it is skipped when there is no instance.
        if(ConnectionAssociateTool.getInstance() != null){
            ConnectionAssociateTool.getInstance().attributesReset();
        }
    }

}
