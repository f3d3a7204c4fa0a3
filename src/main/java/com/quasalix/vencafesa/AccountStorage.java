package com.quasalix.vencafesa;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the tag of this phone's card, which CardService answers a reader with.
 */
public class AccountStorage {
    /**
     * "00000000" until a tag is known. TaskHCE answers unknown-command for it.
     */
    public static String DEFAULT_ACCOUNT_NUMBER = "00000000";
    private static final String PREF_ACCOUNT_NUMBER = "account_number";

    public static void SetAccount(Context context, String account) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_ACCOUNT_NUMBER, account).apply();
    }

    public static String GetAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        return prefs.getString(PREF_ACCOUNT_NUMBER, DEFAULT_ACCOUNT_NUMBER);
    }
}
