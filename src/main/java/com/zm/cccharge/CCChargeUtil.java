/*
 * Looks up a string resource by name and shows a long toast.
 */
package com.zm.cccharge;

import android.content.Context;
import android.widget.Toast;

public class CCChargeUtil {
	public static String GetResourceString(Context ctx, String name) {
		int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
		// getIdentifier gives 0 when no string of that name exists, so the empty string is
		// returned.
		if (id == 0)
			return "";
		return ctx.getString(id);
	}

	public static void showToast(Context ctx, String text) {
		Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
	}
}
