package com.selveno.devtools.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.Serializable;

/**
 * Controls various device features through the platform's content provider.
 */
public class Device {
    /**
     * Providers are tried in this order everywhere; the first one found wins.
     */
    private static final String AUTHORITY_SELVENO = "com.selveno.devtools.device";
    private static final String AUTHORITY_HANDHELD = "com.handheldgroup.devtools.device";

    Context context;
    private final Uri AUTHORITY_URI;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public Device(Context context) {
        this.context = context;
        // Resolved once per instance. It is null when neither provider answers, and every call
        // below needs it non-null, so check isSupported first.
        AUTHORITY_URI = getAuthority(context);
    }

    /**
     * Checks if Device is supported by the current system.
     *
     * @param context Context of the application.
     * @return True if System is supported.
     */
    public static boolean isSupported(Context context) {
        if (isSupported(context, Uri.parse("content://" + AUTHORITY_SELVENO))) return true;
        if (isSupported(context, Uri.parse("content://" + AUTHORITY_HANDHELD))) return true;
        return false;
    }

    /**
     * Get the authority URI of the content provider.
     *
     * @param context The context.
     * @return The Uri.
     */
    public static Uri getAuthority(Context context) {
        if (isSupported(context, Uri.parse("content://" + AUTHORITY_SELVENO)))
            return Uri.parse("content://" + AUTHORITY_SELVENO);
        if (isSupported(context, Uri.parse("content://" + AUTHORITY_HANDHELD)))
            return Uri.parse("content://" + AUTHORITY_HANDHELD);
        return null;
    }

    /**
     * Get the authority URI of the content provider.
     *
     * @return The Uri.
     */
    public Uri getAuthority() {
        return AUTHORITY_URI;
    }

    /**
     * A provider counts as present only when getType on its bare authority URI returns non-null.
     */
    private static boolean isSupported(Context context, Uri authorityUri) {
        return context.getContentResolver().getType(authorityUri) != null;
    }

    /**
     * Access the version of the class.
     *
     * @return String with version of the class.
     */
    public static String getVersion() {
        return "0.1.0";
    }

    /**
     * Checks if Device is supported by the current system.
     *
     * @return True if System is supported.
     */
    public boolean isSupported() {
        return isSupported(context);
    }

    /**
     * Information about the Platform (Provider for this library).
     */
    public static class PlatformInfo {
        private final String packageName;
        private final long versionCode;
        private final String versionName;

        private PlatformInfo(String packageName, long versionCode, String versionName) {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
        }

        /**
         * Get the package name.
         *
         * @return The package name.
         */
        public String getPackageName() {
            return packageName;
        }

        /**
         * Get the version code.
         *
         * @return The version code.
         */
        public long getVersionCode() {
            return versionCode;
        }

        /**
         * Get the version name.
         *
         * @return The version name.
         */
        public String getVersionName() {
            return versionName;
        }
    }

    /**
     * Get information about the platform (Provider for this library).
     *
     * @param context The context.
     * @return The PlatformInfo object or <code>null</code> if the platform isn't supported.
     */
    public static PlatformInfo getPlatform(Context context) {
        // Same lookup order as getAuthority.
        PlatformInfo platformInfo;

        platformInfo = getPlatform(context, AUTHORITY_SELVENO);
        if (null != platformInfo) return platformInfo;

        platformInfo = getPlatform(context, AUTHORITY_HANDHELD);
        if (null != platformInfo) return platformInfo;

        return null;
    }

    private static PlatformInfo getPlatform(Context context, String authority) {
        PackageManager packageManager = context.getPackageManager();

        // Finds the package owning the authority without querying the provider itself.
        ProviderInfo info = packageManager.resolveContentProvider(authority,
                PackageManager.GET_META_DATA);
        if (null == info) return null;

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(info.packageName,
                    PackageManager.GET_META_DATA);
            if (null == packageInfo) return null;

            // Uses the int versionCode field, widened to long.
            return new PlatformInfo(packageInfo.packageName, packageInfo.versionCode,
                    packageInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Get device serial number
     *
     * @return Serial number as set in firmware.
     */
    public String getSerial() {
        return getValue("serial");
    }

    /**
     * Get device firmware version
     *
     * @return Version as set in firmware.
     */
    public String getCurrentVersion() {
        return getValue("currentVersion");
    }

    /**
     * Get device firmware name
     *
     * @return Name as set in firmware.
     */
    public String getName() {
        return getValue("name");
    }

    public String getDeviceKey() {
        return getValue("deviceKey");
    }

    /**
     * Disable the status bar
     */
    public void statusBarDisable(int what) {
        // -1 is sent as what2 when only the first flag set is given.
        statusBarDisable(what, -1);
    }

    /**
     * Disable the status bar
     */
    public void statusBarDisable(int what, int what2) {
        Bundle kwargs = new Bundle();
        kwargs.putInt("what", what);
        kwargs.putInt("what2", what2);

        // The method name and extra keys must match what the provider expects.
        context.getContentResolver().call(AUTHORITY_URI, "statusBarDisable", null, kwargs);
    }

    /**
     * Set airplane mode
     */
    public void setAirplaneMode(boolean isAirplaneModeOn) {
        Bundle kwargs = new Bundle();
        kwargs.putBoolean("isAirplaneModeOn", isAirplaneModeOn);

        // The result Bundle is ignored, so errors reported by the provider are not surfaced here,
        // unlike setNodePower.
        context.getContentResolver().call(AUTHORITY_URI, "setAirplaneMode", null, kwargs);
    }

    /**
     * Set the power of a node
     */
    public void setNodePower(String node, boolean powerOn) throws Exception {
        Bundle kwargs = new Bundle();
        kwargs.putString("node", node);
        kwargs.putBoolean("powerOn", powerOn);

        // The provider reports failure by putting an exception under "error", which is rethrown
        // unchanged. A null result or a missing key means success.
        Bundle result = context.getContentResolver().call(
                AUTHORITY_URI, "setNodePower", null, kwargs);
        if (result != null && result.containsKey("error")) {
            Serializable e = result.getSerializable("error");
            if (e != null) throw (Exception) e;
        }
    }

    /**
     * Get the on/off state of a node.
     */
    public String getNodeState(String node) {
        Bundle kwargs = new Bundle();
        kwargs.putString("node", node);

        Bundle result = context.getContentResolver().call(
                AUTHORITY_URI, "getNodeState", null, kwargs);

        // Returns null when the provider gives no bundle or no "data" entry.
        return result == null ? null : result.getString("data", null);
    }

    /**
     * Each value is a path under the authority; the first column of the first row is returned.
     * Returns null when there is no cursor or no rows.
     */
    private String getValue(String name) {
        Uri uri = AUTHORITY_URI.buildUpon().appendPath(name).build();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (null != cursor && cursor.getCount() > 0) {
            // Moves from before-first onto row 0.
            cursor.moveToNext();
            String currentValue = cursor.getString(0);
            cursor.close();
            return currentValue;
        }
        if (cursor != null) cursor.close();
        return null;
    }
}
