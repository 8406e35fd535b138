/*
 * On startup, hands any crash trace saved by the previous run to LogManager on a background thread
 * and clears it, then installs a handler that saves each new uncaught exception's trace before
 * passing it on.
 */
package com.zenvaria.airair.application;

import android.app.Application;
import android.content.SharedPreferences;

import com.zenvaria.airair.util.LogManager;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AirAirApplication extends Application {
	

	/**
	 * Kept so crashes still reach the previous default handler and the process ends as usual.
	 */
	private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
	SharedPreferences sp;
	private void setupUncaughtExceptionHandler() {
		mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
		
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// Store the crash trace so it can be sent on the next start
				StringWriter errors = new StringWriter();
				ex.printStackTrace(new PrintWriter(errors));
				SharedPreferences.Editor se = sp.edit();
				se.putString("ex", "Force Close: "+errors.toString());
				// commit() writes synchronously, so the trace is stored before the process dies.
				se.commit();
				mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
			}
		});
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		sp = getSharedPreferences("log", MODE_PRIVATE);
		final String log = sp.getString("ex", null);
		if(log != null){
			Thread t = new Thread() {
				
				@Override
				public void run() {
					LogManager.sLog(log);
				}
			};
			t.start();
			SharedPreferences.Editor se = sp.edit();
			// Cleared right after the sender starts, so each saved trace is attempted only once.
			se.clear();
			se.commit();
		}
		// Must follow the assignment of sp, which the handler uses.
		setupUncaughtExceptionHandler();
	}
}
