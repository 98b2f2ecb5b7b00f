package com.dornebex.util;

import android.content.Context;

/** Looks up the app's resources by name, as the SDK does not know the app's R class. */
public class ResourceUtil {
	public static int getStringId(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
