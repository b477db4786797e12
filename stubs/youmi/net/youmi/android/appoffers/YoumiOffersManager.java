package net.youmi.android.appoffers;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the Youmi offers wall, which can't be had here: it only says that no offers can be
 * shown, so no points are ever earned through it.
 */
public final class YoumiOffersManager {
	public static void init(Context context, String appId, String appSecret) {
	}

	public static void showOffers(Context context, int type) {
		Toast.makeText(context, "Offers are not available", Toast.LENGTH_SHORT).show();
	}
}
