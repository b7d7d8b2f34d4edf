/*
 * Stores int arrays in the default SharedPreferences as comma-joined strings. For example,
 * saveIntArray writes {3,-1,7} as "3,-1,7" and an empty array as "", and loadIntArray splits such
 * a string back into ints.
 */
package app.http2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PrefIntArrays {
	public static int[] loadIntArray(Context context, String key, int[] defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String arrStr = prefs.getString(key, null);
		// A missing key returns the caller's defaultValue array itself.
		if(arrStr == null) { return defaultValue; }
		// An empty array is stored as "".
		if(arrStr.isEmpty()) { return new int[0]; }
		String[] arr = arrStr.split(",");
		int[] r = new int[arr.length];
		try {
			for(int i = 0; i < arr.length; i++) {
				r[i] = Integer.parseInt(arr[i]);
			}
		} catch(NumberFormatException e) {
			// Any bad element, such as in "3,x" or "1,,2", discards the partial result.
			r = defaultValue;
		}
		return r;
	}

	public static void saveIntArray(Context context, String key, int[] values) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < values.length; i++) {
			builder.append(values[i]);
			if(i < values.length - 1) {
				builder.append(",");
			}
		}
		editor.putString(key, builder.toString());
		// apply commits in memory right away and writes to disk in the background.
		editor.apply();
	}
}
