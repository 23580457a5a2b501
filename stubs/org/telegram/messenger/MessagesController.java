/*
 * Plain stand-in for the host messenger app's MessagesController: the host's main settings.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

public class MessagesController {

    public static SharedPreferences getGlobalMainSettings() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }
}
