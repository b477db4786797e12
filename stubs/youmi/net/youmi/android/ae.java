package net.youmi.android;

import android.content.Context;

/**
 * Stand-in for the Youmi ad SDK's start call, which can't be had here. It registers nothing and
 * shows no ads.
 */
public final class ae {
	public static void a(Context context, String appId, String appSecret) {
	}
}
