package com.syteto.wardamusic;

import android.content.Context;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the screen at index in activity_000_classes: the string named after its class
     * with "_activity_title". An unknown index gives "".
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index < 0) || (index >= classNames.length)) {
            return "";
        }
        int resId = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string",
                context.getPackageName());
        // getIdentifier gives 0 when no string of that name exists; returning "" then avoids the
        // exception getString would throw.
        return (resId != 0) ? context.getString(resId) : "";
    }
}
