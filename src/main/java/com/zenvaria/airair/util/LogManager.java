/*
 * Sends log text, prefixed with the device model and Android version, to a remote endpoint by HTTP
 * POST on a background thread. sLog forwards to a single static instance. log returns at once
 * while logEnable is false or a previous post is still running, and a reply of "0" turns logging
 * off.
 */
package com.zenvaria.airair.util;

import android.os.Build;

public class LogManager {
	
    private static LogManager sLogManager = new LogManager();

	private static final String LOG_URL = "http://log.example/log/receive_log_ex.php";
	private boolean logEnable = false;
	private boolean isLogging = false;
	String mDeviceInfo;
    
    public static void sLog(String log) {
    	sLogManager.log(log);
    }
	
    public LogManager() {
    	isLogging = false;
    	mDeviceInfo = "Model : " + getDeviceName() + " , Android Version : " + Build.VERSION.RELEASE + "\n";
    }
    
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    } 
    
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already starts with the manufacturer name, only the model is used so the
        // name is not repeated.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public void log(final String log) {
    	if (!logEnable || isLogging) {
    		return;
    	}
    	isLogging = true;
    	new Thread(){
    		@Override
			public void run() {
    			String result = HTTPManager.POSTLog(LOG_URL, mDeviceInfo + log);
    			if (result != null && result.equals("0")) {
    				logEnable = false;
    			}
    			isLogging = false;
			}
    	}.start();
    }
}
