/*
 * Handles the delayed re-check broadcast by fetching the shared ConnectionAssociateTool singleton
 * and asking it to ping or reconnect. REASSOCIATE_INTENT is a ready-made Intent carrying the
 * REQUEST_CHECK_REASSOCIATE action.
 */
package com.elnobex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnobex.tool.ConnectionAssociateTool;

// Pendingintent alarm 으로 수신되어야 한다.
public class ConnectionCheckReceiver extends BroadcastReceiver {
	
	public static final String REQUEST_CHECK_REASSOCIATE = "com.wifireconn.receiver.REQUEST_CHECK_REASSOCIATE";
	public static final Intent REASSOCIATE_INTENT = new Intent(REQUEST_CHECK_REASSOCIATE);
	protected ConnectionAssociateTool connectionAssociateTool;
	
	public static final int FLAGS_REQUEST_RESET = 1;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// 만약 처음부터 instance가 없다면? 바로끝낸다.
		connectionAssociateTool = ConnectionAssociateTool.getInstance();
		// A null instance means nothing has created the tool yet, so the broadcast is ignored.
		if( connectionAssociateTool != null ) connectionAssociateTool.sendPingOrReconnect();
		
	}

}
