/*
 * Wraps android.util.Log so that SDK messages go to logcat only when MNGConstants.DEBUG_MODE is on
 * or setDebugEvent(true) has been called. Each public method maps to a private level code, and the
 * shared Log helpers check that gate, reformat the tag through LogTagFormatter and dispatch to the
 * matching Log call.
 */
package com.soltebex.util;

import android.util.Log;

import com.zalnelia.bluestack.logger.LogTagFormatter;
import com.soltebex.global.MNGConstants;

public class MNGDebugLog {
	private static final int E = 0;
	private static final int W = 1;
	private static final int D = 2;
	private static final int I = 3;
	private static final int V = 4;
	/**
	 * Runtime switch that enables logging even when DEBUG_MODE is off.
	 */
	private static boolean mDebugEvent = false;

	private static void Log(int level, String tag, String msg) {
		if (!MNGConstants.DEBUG_MODE && !mDebugEvent)
			return;
		tag = LogTagFormatter.INSTANCE.formatTag(tag);
		// A level code outside the five constants logs nothing.
		switch (level) {
		case V:
			Log.v(tag, msg);
			break;
		case D:
			Log.d(tag, msg);
			break;
		case I:
			Log.i(tag, msg);
			break;
		case W:
			Log.w(tag, msg);
			break;
		case E:
			Log.e(tag, msg);
			break;
		}

	}

	/**
	 * Same gate and tag formatting as the three-argument form, but it passes the throwable so that
	 * Log prints its stack trace.
	 */
	private static void Log(int level, String tag, String msg, Throwable tr) {
		if (!MNGConstants.DEBUG_MODE && !mDebugEvent)
			return;
		tag = LogTagFormatter.INSTANCE.formatTag(tag);

		switch (level) {
		case V:
			Log.v(tag, msg, tr);
			break;
		case D:
			Log.d(tag, msg, tr);
			break;
		case I:
			Log.i(tag, msg, tr);
			break;
		case W:
			Log.w(tag, msg, tr);
			break;
		case E:
			Log.e(tag, msg, tr);
			break;
		}

	}

	public static void e(String tag, String msg) {
		Log(E, tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log(E, tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		Log(W, tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log(W, tag, msg, tr);
	}

	public static void d(String tag, String msg) {
		Log(D, tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log(D, tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		Log(I, tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		Log(I, tag, msg, tr);
	}

	public static void v(String tag, String msg) {
		Log(V, tag, msg);
	}

	public static void v(String tag, String msg, Throwable tr) {
		Log(V, tag, msg, tr);
	}

	private static String getTag(String originalTag) {
		return "MNG-Ads-SDK-v5.0.1: "
				+ originalTag;
	}
	
	public static void setDebugEvent(boolean isDebugEvent) {
		mDebugEvent = isDebugEvent;
	}
}
