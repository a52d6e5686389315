package com.brisalio.live.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Resource helpers that work on every API level.
 */
public class Utils {

    /**
     * The colour of a colour resource, using the context's theme from API 23 on.
     */
    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
