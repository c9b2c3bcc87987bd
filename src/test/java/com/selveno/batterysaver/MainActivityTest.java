/*
 * Robolectric tests that drive MainActivity through an ActivityController and check what the main
 * screen shows and which activities and services it starts. Each test builds the activity with
 * launch and then changes state outside the activity: preferences, the active device admin, the
 * device model or the installed packages. It then calls reopen, so that a pause and resume makes
 * the screen read that state again. The helpers read views back by id. startedActions empties the
 * application's queue of started activities, so each call sees only the intents started since the
 * one before.
 */
package com.selveno.batterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.selveno.batterysaver.receiver.MyDeviceAdminReceiver;
import com.selveno.batterysaver.service.BatteryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit creates a new instance for each test method, so these are looked up again for every
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    /**
     * Tests mark this component active through the shadow DevicePolicyManager, and the screen is
     * expected to switch on it.
     */
    private final ComponentName admin = new ComponentName(app, MyDeviceAdminReceiver.class);

    /**
     * setup runs create, start, postCreate, resume and visible. Idling the main looper afterwards
     * runs any work the activity posted during those steps, so the assertions see its settled
     * state.
     */
    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * A pause followed by a resume sends the same activity object through onResume again without
     * recreating it, so views fetched earlier stay valid. The tests rely on the screen being
     * refreshed there.
     */
    private static void reopen(ActivityController<MainActivity> controller) {
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Pops started intents from the shadow application until none is left, so calling it also
     * discards them. downloadButtonOpensTheLink calls it only to skip what launch started.
     */
    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Compares with value.equals, so null entries, such as intents that have no action, are passed
     * over instead of throwing.
     */
    private static int count(List<String> list, String value) {
        int n = 0;
        for (String s : list) if (value.equals(s)) n++;
        return n;
    }

    /**
     * With nothing stored, the airplane delay shows 0s and the lock delay shows 2s. Stored "5" and
     * "7" show as 5s and 7s after reopen. A non-number such as "soon" falls back to 2s, which is
     * the same fallback parseOrDefault gives.
     */
    @Test
    public void delaysShowStoredSecondsOrTheDefaults() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertEquals("0s", text(activity, R.id.tvDelayAirplaneMode));
        assertEquals("2s", text(activity, R.id.tvDelayLockScreen));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the values are in place before reopen reads them.
        prefs.edit().putString("delay_airplane_mode", "5").putString("delay_lock_screen", "7").commit();
        reopen(controller);
        assertEquals("5s", text(activity, R.id.tvDelayAirplaneMode));
        assertEquals("7s", text(activity, R.id.tvDelayLockScreen));

        prefs.edit().putString("delay_lock_screen", "soon").commit();
        reopen(controller);
        assertEquals("2s", text(activity, R.id.tvDelayLockScreen));
    }

    @Test
    public void adminStateSwitchesBetweenRequestButtonAndSettings() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, visibility(activity, R.id.buttonSetAdmin));
        assertEquals(View.GONE, visibility(activity, R.id.layoutSetting));

        shadowOf(dpm).setActiveAdmin(admin);
        reopen(controller);
        assertEquals(View.GONE, visibility(activity, R.id.buttonSetAdmin));
        assertEquals(View.VISIBLE, visibility(activity, R.id.layoutSetting));
    }

    @Test
    public void shutdownAppStateShowsOnlyOnHandheldModels() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertEquals(View.GONE, visibility(activity, R.id.textViewVersion));
        assertEquals(View.GONE, visibility(activity, R.id.buttonDownloadShutdown));

        // Robolectric resets ShadowBuild after each test, so this model change stays within this
        // test.
        ShadowBuild.setModel("NAUTIZ_X6P");
        reopen(controller);
        assertEquals(app.getString(R.string.shutdown_app_not_installed),
                text(activity, R.id.textViewVersion));
        assertEquals(View.VISIBLE, visibility(activity, R.id.buttonDownloadShutdown));

        PackageInfo shutdown = new PackageInfo();
        shutdown.packageName = "com.handheldgroup.shutdown";
        shutdown.versionName = "1.4";
        shadowOf(app.getPackageManager()).installPackage(shutdown);
        reopen(controller);
        assertEquals("Shutdown App v1.4", text(activity, R.id.textViewVersion));
        assertEquals(View.GONE, visibility(activity, R.id.buttonDownloadShutdown));
    }

    @Test
    public void adminIsRequestedOnceOnOpenAndOnEveryTap() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        reopen(controller);
        assertEquals(1, count(startedActions(), DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN));

        activity.findViewById(R.id.buttonSetAdmin).performClick();
        activity.findViewById(R.id.buttonSetAdmin).performClick();
        assertEquals(2, count(startedActions(), DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN));
    }

    @Test
    public void removeButtonDeactivatesAdmin() {
        shadowOf(dpm).setActiveAdmin(admin);
        MainActivity activity = launch().get();
        ((ViewGroup) activity.findViewById(R.id.layoutSetting)).getChildAt(2).performClick();
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void downloadButtonOpensTheLink() {
        ShadowBuild.setModel("ALGIZ_RT8");
        MainActivity activity = launch().get();
        startedActions();
        activity.findViewById(R.id.buttonDownloadShutdown).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://downloads.example/apps/shutdown-debug.apk"), intent.getData());
    }

    @Test
    public void serviceToggleAppearsWhenReadyAndStartsThenStopsTheService() {
        SharedPreferences running = app.getSharedPreferences("running", 0);
        running.edit().putBoolean("service", false).commit();
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // A null view here means the menu item is not shown in the toolbar.
        assertNull(activity.findViewById(R.id.menu_service_status));

        shadowOf(dpm).setActiveAdmin(admin);
        ShadowBuild.setModel("ALGIZ_RT10");
        reopen(controller);
        assertNull(activity.findViewById(R.id.menu_service_status));

        ShadowBuild.setModel("Pixel");
        reopen(controller);
        // Clearing the list drops anything launch and reopen started, so getNextStartedService
        // returns the service the tap started.
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.menu_service_status).performClick();
        assertEquals(BatteryService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(running.getBoolean("service", false));

        // Lets anything the first tap posted to the main looper run before the second tap.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.menu_service_status).performClick();
        assertEquals(BatteryService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(running.getBoolean("service", true));
    }

    @Test
    public void notificationPermissionIsAskedAndTheAnswerStartsTheService() {
        shadowOf(dpm).setActiveAdmin(admin);
        MainActivity activity = launch().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        shadowOf(app).clearStartedServices();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
