/*
 * Builds a readable device name from the build manufacturer and model, and reads the country of
 * the current locale configuration.
 */
package com.evtebex.electronwheel.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class DeviceInfo {
	static final String TAG = DeviceInfo.class.getSimpleName();
	
	public static String getDeviceName() {
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    // The prefix check is case-sensitive; when the model already starts with the manufacturer,
	    // the model alone is returned to avoid repeating it.
	    if (model.startsWith(manufacturer)){
	        return model;} else {
	    	// A manufacturer spelled "HTC" in any case is normalised to the upper-case prefix "HTC
	    	// "; any other manufacturer is joined to the model with a space.
	    	if(manufacturer.equalsIgnoreCase( "HTC")) {
	    	return "HTC " + model;
	    	}
	    	else {
	    	return manufacturer + " " + model;
	    	}
    }
}
	public static String countryCode(Context c) {
		String cc = "Unknown";
		try {
			// getCountry can return an empty string; "Unknown" is returned only when the lookup
			// throws.
			cc = c.getResources().getConfiguration().locale.getCountry();
		} catch (Exception e) {
	        Log.e(TAG, "Failed to get device country code.", e);
	    }
	    
	    return cc;
	}
}
