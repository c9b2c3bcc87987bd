/*
 * Robolectric tests for Device, which talks to the device platform through a content provider it
 * finds by authority. Most tests register the platform provider class under one of two authorities
 * before creating a Device. They then check the authority lookup, the owning package's info, and
 * values read as provider rows. They also check status-bar flags sent through call, and file-node
 * power written and read back. SilentProvider covers a provider that answers without a bundle.
 */
package com.selveno.devtools.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.StatusBarManager;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatusBarManager;

import java.io.File;
import java.io.IOException;

import platform.DevicePlatformProvider;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private static final String SELVENO = "com.selveno.devtools.device";
    private static final String HANDHELD = "com.handheldgroup.devtools.device";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The provider is registered before the Device is constructed, so it is in place from the
     * start.
     */
    private Device device(String authority) {
        Robolectric.setupContentProvider(DevicePlatformProvider.class, authority);
        return new Device(app);
    }

    @Test
    public void authorityIsTheFirstProviderThatAnswers() {
        assertFalse(Device.isSupported(app));
        assertNull(Device.getAuthority(app));

        assertEquals(Uri.parse("content://" + HANDHELD), device(HANDHELD).getAuthority());
        assertTrue(Device.isSupported(app));

        assertEquals(Uri.parse("content://" + SELVENO), device(SELVENO).getAuthority());
    }

    @Test
    public void platformIsThePackageOwningTheProvider() {
        assertNull(Device.getPlatform(app));

        ProviderInfo provider = new ProviderInfo();
        provider.authority = HANDHELD;
        provider.packageName = "com.example.platform";
        provider.name = DevicePlatformProvider.class.getName();
        PackageInfo owner = new PackageInfo();
        owner.packageName = provider.packageName;
        owner.versionCode = 12;
        owner.versionName = "3.1";
        owner.providers = new ProviderInfo[]{provider};
        shadowOf(app.getPackageManager()).installPackage(owner);

        Device.PlatformInfo platform = Device.getPlatform(app);
        assertEquals("com.example.platform", platform.getPackageName());
        assertEquals(12, platform.getVersionCode());
        assertEquals("3.1", platform.getVersionName());
    }

    @Test
    public void valuesComeFromTheProvidersRows() {
        ShadowBuild.setSerial("SN-4711");
        ShadowBuild.setVersionIncremental("fw-20");
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "Van 7");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "key-99");

        Device device = device(SELVENO);
        assertEquals("SN-4711", device.getSerial());
        assertEquals("fw-20", device.getCurrentVersion());
        assertEquals("Van 7", device.getName());
        assertEquals("key-99", device.getDeviceKey());
    }

    @Test
    public void statusBarFlagsReachTheStatusBar() {
        Device device = device(SELVENO);
        ShadowStatusBarManager statusBar = Shadow.extract(app.getSystemService(StatusBarManager.class));

        device.statusBarDisable(StatusBarManager.DISABLE_EXPAND);
        assertEquals(StatusBarManager.DISABLE_EXPAND, statusBar.getDisableFlags());
        assertEquals(-1, statusBar.getDisable2Flags());

        device.statusBarDisable(StatusBarManager.DISABLE_NONE, StatusBarManager.DISABLE2_NONE);
        assertEquals(StatusBarManager.DISABLE_NONE, statusBar.getDisableFlags());
        assertEquals(StatusBarManager.DISABLE2_NONE, statusBar.getDisable2Flags());
    }

    @Test
    public void nodePowerIsSetAndReadBackAndFailuresAreThrown() throws Exception {
        Device device = device(SELVENO);
        String node = folder.newFile("power").getPath();
        device.setNodePower(node, true);
        assertEquals("1", device.getNodeState(node));
        device.setNodePower(node, false);
        assertEquals("0", device.getNodeState(node));

        try {
            device.setNodePower(new File(folder.getRoot(), "missing/power").getPath(), true);
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("missing"));
        }
    }

    @Test
    public void nodeStateIsNullWhenTheProviderGivesNoBundle() {
        Robolectric.setupContentProvider(SilentProvider.class, SELVENO);
        assertNull(new Device(app).getNodeState(folder.getRoot().getPath()));
    }

    /** A platform provider that answers every call without a bundle. */
    public static class SilentProvider extends DevicePlatformProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return null;
        }
    }
}
