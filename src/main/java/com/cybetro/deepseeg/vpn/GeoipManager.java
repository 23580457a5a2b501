package com.cybetro.deepseeg.vpn;

import android.content.Context;

import java.io.File;

/** Where the geoip-cn database lives, which RULE mode routes by. */
public abstract class GeoipManager {

    public static File getGeoipFile(Context context) {
        return new File(context.getFilesDir(), "geoip-cn.db");
    }

    /** The file exists and is not empty. */
    public static boolean isAvailable(Context context) {
        File file = getGeoipFile(context);
        return file.isFile() && file.length() > 0;
    }
}
