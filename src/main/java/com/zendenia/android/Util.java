package com.zendenia.android;

import android.os.Build;

public class Util 
{
	public static final float getVersion()
	{
		// Build.VERSION.RELEASE is read as a float, dropping any suffix after '-' and any part
		// after a second '.' ("2.3.4" gives 2.3); an unparseable value yields 2.2.
		String ver = Build.VERSION.RELEASE;
		int pos = ver.indexOf('-');
		if (pos != -1) {
			ver = ver.substring(0, pos);
		}
		pos = ver.indexOf('.', ver.indexOf('.') + 1);
		if (pos != -1) {
			ver = ver.substring(0, pos);
		}
		
		float version = 2.2f;
		try {
			version = Float.parseFloat(ver);
		} catch (Exception e) {}
		
		return version;
	}
}
