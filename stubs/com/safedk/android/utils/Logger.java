// Stand-in for the ad SDK's monitoring logger, which no reachable registry serves: it writes to Android's log.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
