/*
 * Persists the cloud user name, password and gateway id in one private SharedPreferences file
 * named by SP_NAME, each under its own key. Setters write with commit, which blocks until the
 * write finishes and returns whether it succeeded. Getters return an empty string when the key is
 * absent or the context is null.
 */
package com.tortavan.gateway.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {
    private static final String SP_NAME = "canall_sp";

    /**
     * Setters have no null check, so a null context throws NullPointerException at
     * getSharedPreferences.
     */
    public static boolean setCloudUname(Context context, String uname) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("uname", uname);
        return editor.commit();
    }

    public static String getCloudUname(Context context) {
        String uname = "";
        // A null context returns "" here instead of throwing, unlike the setters.
        if (context == null) {
            return uname;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        uname = sharedPreferences.getString("uname", "");
        return uname;
    }

    public static boolean setCloudPwd(Context context, String pwd) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("pwd", pwd);
        return editor.commit();
    }

    public static String getCloudPwd(Context context) {
        String pwd = "";
        if (context == null) {
            return pwd;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        pwd = sharedPreferences.getString("pwd", "");
        return pwd;
    }

    public static boolean setGwId(Context context, String GwId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("GwId", GwId);
        return editor.commit();
    }

    public static String getGwId(Context context) {
        String GwId = "";
        if (context == null) {
            return GwId;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        GwId = sharedPreferences.getString("GwId", "");
        return GwId;
    }
}
