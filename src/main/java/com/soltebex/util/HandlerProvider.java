/*
 * Creates a new Handler bound to the given Looper on every call.
 */
package com.soltebex.util;

import android.os.Handler;
import android.os.Looper;

public class HandlerProvider {

    public static Handler getHandler(Looper looper) {
        return new Handler(looper);
    }
}
