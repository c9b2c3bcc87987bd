/*
 * Stand-in for the device platform's content provider. The real provider is part of the device's
 * firmware, a program outside this project; this class does only what
 * com.selveno.devtools.device.Device calls, for runs and tests under Robolectric. Register it under
 * com.selveno.devtools.device or com.handheldgroup.devtools.device.
 */
package platform;

import android.app.StatusBarManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DevicePlatformProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd." + uri.getAuthority();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String name = uri.getLastPathSegment();
        String value;
        switch (name) {
            case "serial":
                value = Build.getSerial();
                break;
            case "currentVersion":
                value = Build.VERSION.INCREMENTAL;
                break;
            case "name":
                value = Settings.Global.getString(getContext().getContentResolver(),
                        Settings.Global.DEVICE_NAME);
                break;
            case "deviceKey":
                value = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                break;
            default:
                return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{name});
        cursor.addRow(new Object[]{value});
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        switch (method) {
            case "setAirplaneMode":
                Settings.Global.putInt(getContext().getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, extras.getBoolean("isAirplaneModeOn") ? 1 : 0);
                break;
            case "statusBarDisable":
                StatusBarManager statusBar = getContext().getSystemService(StatusBarManager.class);
                statusBar.disable(extras.getInt("what"));
                statusBar.disable2(extras.getInt("what2"));
                break;
            case "setNodePower":
                try {
                    Files.write(Paths.get(extras.getString("node")),
                            (extras.getBoolean("powerOn") ? "1" : "0").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    result.putSerializable("error", e);
                }
                break;
            case "getNodeState":
                try {
                    result.putString("data", new String(Files.readAllBytes(Paths.get(extras.getString("node"))),
                            StandardCharsets.US_ASCII).trim());
                } catch (IOException ignored) {
                    // An unreadable node has no state: "data" stays absent.
                }
                break;
            default:
                return null;
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
