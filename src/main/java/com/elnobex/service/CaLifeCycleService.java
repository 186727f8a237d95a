package com.elnobex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by MainActivity and stopped by ConnectionAssociateTool.instanceClose. While it runs it
 * keeps the process, and with it the tool's static instance, its receiver and its alarm, alive.
 */
public class CaLifeCycleService extends Service {

	/** Nothing binds to this service. */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
