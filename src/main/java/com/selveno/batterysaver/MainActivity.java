/*
 * Hosts the main screen, which runs a battery-saving foreground service only after device-admin
 * activation and, on three listed device models, an installed companion shutdown app. onCreate
 * seeds a preference, applies the stored run flag from the "running" preferences, draws the UI,
 * asks once for admin and then requests notification permission. The permission result, or no
 * request being needed, leads to autoStartServiceIfReady. The serviceRunning field is shared by
 * the start and stop paths and the options menu, whose status icon is shown only when
 * prerequisites are met and is tinted from that field. onResume redraws the screen and retries the
 * auto-start.
 */
package com.selveno.batterysaver;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.selveno.batterysaver.receiver.MyDeviceAdminReceiver;
import com.selveno.batterysaver.service.BatteryService;

public class MainActivity extends AppCompatActivity {

    /**
     * The "app" preference file holds only the battery_armed flag; the service run flag lives in a
     * separate file named "running".
     */
    private static final String PREF_APP = "app";
    private static final String KEY_BATTERY_ARMED = "battery_armed";

    /**
     * Matched again in onRequestPermissionsResult; it only needs to be unique among this
     * activity's requests.
     */
    private static final int REQ_POST_NOTIFICATIONS = 1001;

    private DevicePolicyManager dpm;
    private ComponentName admin;

    /**
     * In-memory mirror of the "running"/"service" preference; it decides the menu icon tint and
     * whether the menu toggle stops or starts the service.
     */
    private boolean serviceRunning = false;

    /**
     * Keeps onCreate from launching the admin prompt more than once per instance; as a plain field
     * it resets to false whenever the activity is recreated.
     */
    private boolean adminRequestTriggered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        admin = new ComponentName(this, MyDeviceAdminReceiver.class);

        initBatteryArming();

        // Runs before updateUI because updateUI calls invalidateOptionsMenu, and the menu tint
        // reads the serviceRunning value set here.
        handleServiceState();
        updateUI();

        checkAndRequestAdminOnce();

        // Kept last; below Android 13, or with permission already granted, it goes straight to
        // autoStartServiceIfReady.
        requestNotificationPermissionIfNeeded();
    }

    /* ================= Battery armed ================= */

    private void initBatteryArming() {
        SharedPreferences prefs =
                getSharedPreferences(PREF_APP, Context.MODE_PRIVATE);
        // Writes false only when the key is absent, so an existing value is never overwritten.
        if (!prefs.contains(KEY_BATTERY_ARMED)) {
            prefs.edit().putBoolean(KEY_BATTERY_ARMED, false).apply();
        }
    }

    /* ================= Permisos ================= */

    private void requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // always take the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQ_POST_NOTIFICATIONS
            );
        } else {
            autoStartServiceIfReady();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults is not inspected, so the auto-start attempt follows both a grant and a
        // denial.
        if (requestCode == REQ_POST_NOTIFICATIONS) {
            autoStartServiceIfReady();
        }
    }

    /* ================= Admin ================= */

    private void checkAndRequestAdminOnce() {

        // An already activated admin never sees the system prompt.
        if (isAdminActive()) {
            return;
        }

        if (adminRequestTriggered) {
            return;
        }

        // Set before startActivity, so a later call in the same instance returns early even if the
        // user cancels the system dialog.
        adminRequestTriggered = true;

        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
        intent.putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "Enable this to allow screen lock for battery saver."
        );

        startActivity(intent);
    }

    /**
     * Handler bound from the layout. removeActiveAdmin takes the receiver component, while
     * clearDeviceOwnerApp takes the package name and is only allowed for the device owner.
     */
    public void removeDeviceOwner(View view) {
        dpm.removeActiveAdmin(admin);
        if (dpm.isDeviceOwnerApp(getPackageName())) dpm.clearDeviceOwnerApp(getPackageName());
    }

    /**
     * Button handler bound from the layout; unlike checkAndRequestAdminOnce it has no one-shot
     * guard, so each tap relaunches the prompt while admin is inactive.
     */
    public void requestAdminPermission(View view) {
        if (isAdminActive()) return;

        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
        intent.putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "Enable this to allow screen lock for battery saver."
        );

        startActivity(intent);
    }

    /* ================= UI ================= */

    private void updateUI() {
        boolean adminActive = isAdminActive();
        boolean isHandheld = isHandheldDevice();
        boolean shutdownInstalled = isShutdownInstalled();

        View buttonSetAdmin = findViewById(R.id.buttonSetAdmin);
        View layoutSetting = findViewById(R.id.layoutSetting);
        View buttonDownload = findViewById(R.id.buttonDownloadShutdown);
        TextView versionText = findViewById(R.id.textViewVersion);

        // Admin state switches between the activation button and the settings block, so exactly
        // one of them is visible.
        if (adminActive) {
            buttonSetAdmin.setVisibility(View.GONE);
            layoutSetting.setVisibility(View.VISIBLE);
        } else {
            buttonSetAdmin.setVisibility(View.VISIBLE);
            layoutSetting.setVisibility(View.GONE);
        }

        // Three cases: an unlisted model hides both the version text and the download button; a
        // listed model with the companion app shows its version name; a listed model without it
        // shows a not-installed message and the download button.
        if (!isHandheld) {
            versionText.setVisibility(View.GONE);
            buttonDownload.setVisibility(View.GONE);
        } else if (shutdownInstalled) {
            try {
                PackageInfo pInfo = getPackageManager()
                        .getPackageInfo("com.handheldgroup.shutdown", 0);
                versionText.setVisibility(View.VISIBLE);
                versionText.setText("Shutdown App v" + pInfo.versionName);
                buttonDownload.setVisibility(View.GONE);
            } catch (PackageManager.NameNotFoundException ignored) {}
        } else {
            versionText.setVisibility(View.VISIBLE);
            versionText.setText(R.string.shutdown_app_not_installed);
            buttonDownload.setVisibility(View.VISIBLE);
        }

        // Actualizar el estado de habilitación visual del icono de servicio
        invalidateOptionsMenu();

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Both delays are shown as whole seconds with an "s" suffix; 0 and 2 are the fallbacks
        // handed to SettingsActivity.parseOrDefault.
        int delayAirplane = SettingsActivity.parseOrDefault(prefs.getString("delay_airplane_mode", ""), 0);
        int delayLock = SettingsActivity.parseOrDefault(prefs.getString("delay_lock_screen", ""), 2);

        TextView tvDelayAirplaneMode = findViewById(R.id.tvDelayAirplaneMode);
        TextView tvDelayLockScreen = findViewById(R.id.tvDelayLockScreen);

        tvDelayAirplaneMode.setText(String.format("%ds",delayAirplane));
        tvDelayLockScreen.setText(String.format("%ds",delayLock));

    }

    /**
     * Exact, case-sensitive match on three model strings; only these models also require the
     * companion shutdown app.
     */
    public static boolean isHandheldDevice() {
        return Build.MODEL.equals("ALGIZ_RT8")
                || Build.MODEL.equals("ALGIZ_RT10")
                || Build.MODEL.equals("NAUTIZ_X6P");
    }

    /* ================= Estado / servicio ================= */

    private boolean arePrerequisitesMet() {
        // Listed models need both admin and the companion app; every other model needs admin
        // alone.
        if (isHandheldDevice()) {
            return isAdminActive() && isShutdownInstalled();
        } else {
            return isAdminActive();
        }
    }

    private void autoStartServiceIfReady() {

        if (!arePrerequisitesMet()) return;

        SharedPreferences prefs =
                getSharedPreferences("running", Context.MODE_PRIVATE);
        // Defaults to true here, so on a first run with prerequisites met the service starts;
        // handleServiceState reads the same key with a default of false.
        boolean shouldRun =
                prefs.getBoolean("service", true);

        Intent serviceIntent =
                new Intent(this, BatteryService.class);
        // A false flag stops nothing and leaves serviceRunning at its previous value.
        if (shouldRun) {
            ContextCompat.startForegroundService(this, serviceIntent);

            serviceRunning = true;
        }
    }

    private boolean isAdminActive() {
        // The null check covers any call made before onCreate assigns dpm.
        return dpm != null && dpm.isAdminActive(admin);
    }

    private boolean isShutdownInstalled() {
        // Any exception, not only NameNotFoundException, is treated as not installed.
        try {
            getPackageManager().getPackageInfo("com.handheldgroup.shutdown", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Applies the stored flag without checking prerequisites: true starts the service in the
     * foreground, false stops it.
     */
    private void handleServiceState() {
        SharedPreferences prefs =
                getSharedPreferences("running", MODE_PRIVATE);
        serviceRunning = prefs.getBoolean("service", false);
        Intent serviceIntent =
                new Intent(this, BatteryService.class);
        if (serviceRunning) {
            ContextCompat.startForegroundService(this, serviceIntent);
        } else {
            stopService(serviceIntent);
        }
    }

    /* ================= Menu ================= */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);

        // El estado visual del icono se define en onPrepareOptionsMenu.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_service_status);

        // 1. Comprobamos si todo está listo (Admin activo y Shutdown instalado si aplica)
        boolean ready = arePrerequisitesMet();

        // 2. Establecemos visibilidad
        item.setVisible(ready);

        // 3. Gestión del color/estado activo del icono según serviceRunning
        if (item.getIcon() != null) {
            if (serviceRunning) {
                // Color Verde: Servicio en marcha
                item.getIcon().setColorFilter(
                        Color.parseColor("#66df6d"),
                        PorterDuff.Mode.MULTIPLY
                );
            } else {
                // Color Naranja: Servicio detenido
                item.getIcon().setColorFilter(
                        Color.parseColor("#fbab18"),
                        PorterDuff.Mode.MULTIPLY
                );
            }
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 1. Actualiza la UI (esto también llama internamente a invalidateOptionsMenu/onPrepareOptionsMenu)
        updateUI();

        // 2. Intenta el arranque automático del servicio si Admin/Shutdown ya están listos.
        //    autoStartServiceIfReady actualiza serviceRunning si arranca.
        autoStartServiceIfReady();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences.Editor editor =
                getSharedPreferences("running",MODE_PRIVATE).edit();
        // The editor is opened before this check but is only committed in the service-status
        // branch.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }


        if (item.getItemId() == R.id.menu_service_status) {
            Intent serviceIntent = new Intent(this, BatteryService.class);

            // Flips both the field and the persisted flag, so the choice survives restarts and is
            // what handleServiceState and autoStartServiceIfReady read later.
            if (serviceRunning) {
                // CASO: Está ON -> Lo APAGAMOS manualmente
                stopService(serviceIntent);
                serviceRunning = false;
                editor.putBoolean("service", false).apply();
            } else {
                // CASO: Está OFF -> Lo ENCENDEMOS manualmente
                ContextCompat.startForegroundService(this, serviceIntent);
                serviceRunning = true;
                editor.putBoolean("service", true).apply();
            }
            // Forzamos a redibujar el icono (verde o naranja según serviceRunning)
            invalidateOptionsMenu();
            return true;
        } else if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands the download address to whichever installed app handles ACTION_VIEW for it.
     */
    public void downloadShutDown(View view) {
        String url = "https://downloads.example/apps/shutdown-debug.apk";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }
}
