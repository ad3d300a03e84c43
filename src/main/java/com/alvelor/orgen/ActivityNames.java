package com.alvelor.orgen;

import android.content.Context;

final class ActivityNames {

    private ActivityNames() {
    }

    /** The display name of the screen at that index of activity_000_classes, or "" for none. */
    static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_names);
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
