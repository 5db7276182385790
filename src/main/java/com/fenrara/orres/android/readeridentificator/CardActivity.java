/*
 * Hosts the card screens in a navigation graph, runs a first-launch setup on each resume, and on
 * pause starts or stops SmartIdBleMainService according to the chosen interface before
 * broadcasting that the app went to the background. Many methods are asynchronous flows chained
 * through Callback: each checks one condition (a runtime permission, Bluetooth, GPS, NFC or the
 * battery-optimization exemption), prompts the user, and reports true or false. Prompts go through
 * the two launchers registered at construction. Their results go to whichever callback field the
 * latest flow assigned, and that callback re-enters its flow so the condition is read again.
 * Per-flow boolean fields record that a prompt was already shown, so the re-entry gives a final
 * answer instead of prompting again.
 */
package com.fenrara.orres.android.readeridentificator;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.fenrara.orres.android.readeridentificator.databinding.ActivityCardBinding;

import java.util.Map;

public class CardActivity extends AppCompatActivity {

    /**
     * Receives the outcome of a flow: true means the checked condition holds or the step finished,
     * false means it does not or the user declined.
     */
    interface Callback
    {
        void onCallback(boolean success);
    }

    /**
     * The title, message and handlers live in plain fields. A dialog recreated by the fragment
     * manager, for example after rotation, gets none of them back and closes at once: the flow
     * that showed it went with the old activity.
     */
    public static class QuestionDialog extends DialogFragment
    {
        /**
         * The fragment manager recreates dialogs through this constructor, so a recreated instance
         * has every field null, which onCreate detects.
         */
        public QuestionDialog() {}

        public QuestionDialog(String t, String m, DialogInterface.OnClickListener h, DialogInterface.OnClickListener ch)
        {
            Title = t;
            Message = m;
            SuccessHandler = h;
            CancelHandler = ch;
        }

        public String Title;
        public String Message;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A null SuccessHandler marks a recreated instance; setShowsDialog(false) stops
            // onCreateDialog from building an empty AlertDialog before dismiss removes the
            // fragment.
            if (SuccessHandler == null) { setShowsDialog(false); dismiss(); }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Wrapping the context applies R.style.DialogTheme. Each button passes its listener
            // straight through, so the caller's handler must cancel the dialog itself and decide
            // what comes next, for example launching a permission request.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.DialogTheme));
            builder.setTitle(Title).setMessage(Message)
                    .setPositiveButton(getResources().getString(R.string.button_ok), SuccessHandler)
                    .setNegativeButton(getResources().getString(R.string.button_cancel), CancelHandler);
            // Create the AlertDialog object and return it
            return builder.create();
        }

        public DialogInterface.OnClickListener SuccessHandler;
        public DialogInterface.OnClickListener CancelHandler;
    }

    /**
     * Recreated by the fragment manager, it closes at once like QuestionDialog.
     */
    public static class SelectDialog extends DialogFragment
    {
        public SelectDialog() {}

        public SelectDialog(String title, String message, String items[], DialogInterface.OnClickListener handler)
        {
            Title = title;
            Message = message;
            Handler = handler;
            Items = items;
        }

        public String Title;
        public String Message;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Same recreation guard as QuestionDialog, keyed on Handler instead of SuccessHandler.
            if (Handler == null) { setShowsDialog(false); dismiss(); }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.DialogTheme));
            // AlertDialog calls Handler with the index of the tapped entry in Items as its which
            // argument, and closes the list after the tap.
            builder.setTitle(Title).setItems(Items, Handler);
            // Create the AlertDialog object and return it
            return builder.create();
        }

        public DialogInterface.OnClickListener Handler;
        public DialogInterface.OnClickListener CancelHandler;
        public String Items[];
    }

    public static final String ACTION_START_SETTINGS = "com.orres.android.readeridentificator.TrackingActivity.ACTION_START_SETTINGS";
    public static final String ACTION_START_MAIN_ACTIVITY = "com.orres.android.readeridentificator.TrackingActivity.ACTION_END_SETTINGS";
    /**
     * Sent by onPause each time the activity leaves the foreground.
     */
    public static final String ACTION_APPLICATION_IN_BACKGROUND = "com.orres.android.readeridentificator.TrackingActivity.ACTION_APPLICATION_IN_BACKGROUND";

    /**
     * Flags named Requested or Checked record that a flow has already shown its prompt. The paired
     * Request or Check flag marks that the next re-entry is the one that comes right after that
     * prompt. Together they decide whether a flow prompts, silently reports false, or shows a
     * toast and reports false. Only the phone and notification flags are reset after a final
     * answer. The others stay set for the life of this activity instance, so those prompts appear
     * once per instance.
     */
    boolean mRequestedPhonePermission = false;
    boolean mRequestedPostNotif = false;
    boolean mCheckBle = false;
    boolean mCheckedBle = false;
    boolean mCheckedLocation = false;
    boolean mCheckLocation = false;
    boolean mRequestedBluetoothPermission = false;
    boolean mRequestBluetoothPermission = false;
    boolean mRequestedIgnoreBatteryOptimization = false;
    boolean mRequestedBackGroundLocationPermissions = false;
    static private final int REQ_CODE_REQ_PERM = 1;
    static private final int REQ_CODE_ENBL_BLE = 3;
    boolean mRequestedBackGroundLocation = false;
    private AppBarConfiguration appBarConfiguration;
    private ActivityCardBinding binding;
    /**
     * Holds the handler for the next result of activityLauncher. Each flow that launches an
     * intent replaces it first, so only the most recently started flow receives the result.
     */
    ActivityResultCallback<ActivityResult> mActivityLauncherCallback = new ActivityResultCallback<ActivityResult>() {
        // The default does nothing, so a result that arrives before any flow has assigned this
        // field is dropped.
        @Override
        public void onActivityResult(ActivityResult result) {
        }
    };

    /**
     * Receives a map from permission name to granted. Every flow shown ignores the map and, on
     * re-entry, asks checkSelfPermission again, so the map's contents never decide an outcome.
     */
    ActivityResultCallback<Map<String, Boolean>> mRequestPermissionLauncherCallback = new ActivityResultCallback<Map<String, Boolean>>() {
        @Override
        public void onActivityResult(Map<String, Boolean> result) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        binding = ActivityCardBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setSupportActionBar(binding.toolbar);

        // The lookup searches the view hierarchy by id, so it only works after setContentView has
        // run on the line above.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_card);
        // Built from the graph, so only the graph's start destination counts as top level and
        // shows no up arrow.
        appBarConfiguration = new AppBarConfiguration.Builder(navController.getGraph()).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
    }

    /**
     * Registered in a field initializer so registration happens before the activity is started,
     * which registerForActivityResult requires. The lambda reads mActivityLauncherCallback when
     * the result arrives, not when it is registered, so reassigning the field redirects the
     * result.
     */
    ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> { mActivityLauncherCallback.onActivityResult(result); }
    );

    /**
     * Registered in a field initializer for the same reason as activityLauncher, and routed the
     * same way through mRequestPermissionLauncherCallback.
     */
    ActivityResultLauncher<String[]> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), isGranted -> {
                mRequestPermissionLauncherCallback.onActivityResult(isGranted);
            });
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, and the empty callback discards whether this was a first launch.
        checkFirstLaunch(firstLaunch -> {});
    }

    /**
     * Reports true after running the first-launch setup, or false when that setup is already
     * complete. In both cases the activity goes on normally; false does not mean failure.
     */
    public void checkFirstLaunch(Callback callback)
    {
        ApplicationSettings settings = new ApplicationSettings(this);
        MfIdetificator mfIdetificator = new MfIdetificator(this);

        if (settings.isFirstLaunch())
        {
            // firstLaunch calls back synchronously, so the NFC setting, the callback and
            // firstLaunchComplate all run before checkFirstLaunch returns.
            firstLaunch(settings, mfIdetificator, result -> {
                if (checkSupportNfc())
                {
                    // checkSupportNfc only tests whether the device has an NFC adapter, not
                    // whether it is switched on, so NFC is chosen on any device that has the
                    // hardware.
                    settings.setNfcInterface(true);
                }
                // The caller's callback runs before firstLaunchComplate, so anything it reads from
                // settings sees the first launch as still pending.
                callback.onCallback(true);
                settings.firstLaunchComplate();
            });
        }
        else
        {
            mfIdetificator.identifierIsActive();
            callback.onCallback(false);
        }
    }
    /**
     * Always reports true right after generateIdentificatorAndroid returns.
     */
    public void firstLaunch(ApplicationSettings settings, MfIdetificator mfIdetificator, Callback callback)
    {
        mfIdetificator.generateIdentificatorAndroid();
        callback.onCallback(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        ApplicationSettings settings = new ApplicationSettings(this);

        // The service is started in both branches; only the action decides whether it should run
        // BLE control or stop. On a device with NFC, the first launch leaves the interface set to
        // NFC unless the user changes it.
        if (settings.interfaceIsBle()) {
            Intent intentStartService = new Intent(this, SmartIdBleMainService.class);
            intentStartService.setAction("com.orres.android.readeridentificator.SmartIdBleMainService.ACTION_START_SERVICE_CONTROL_FROM_SETTINGS");
            startService(intentStartService);
        }
        else
        {
            Intent intentStartService = new Intent(this, SmartIdBleMainService.class);
            intentStartService.setAction("com.orres.android.readeridentificator.SmartIdBleMainService.ACTION_STOP_SERVICE");
            startService(intentStartService);
        }

        // The intent names no package or component, so any receiver registered for this action
        // receives it.
        sendBroadcast(new Intent(ACTION_APPLICATION_IN_BACKGROUND));
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_card);
        // Returns to the previous destination in the graph. The activity's own handling runs only
        // when the controller has nowhere to go up to.
        return NavigationUI.navigateUp(navController, appBarConfiguration)
                || super.onSupportNavigateUp();
    }

    /**
     * Flow: if the permission is granted, report true. On the first miss, show a rationale dialog
     * whose OK launches the request and whose Cancel re-enters directly. On the re-entry after
     * either, a still-missing permission gives a toast and false. The flag is reset at both ends,
     * so a later call shows the dialog again.
     */
    void requestPhonePermissionForIdentifier(Callback callback)
    {
        if (checkPhonePermission(this))
        {
            mRequestedPhonePermission = false;
            callback.onCallback(true);
            return;
        }
        else if (!mRequestedPhonePermission) {

            // Assigned before the dialog appears, so the request that OK launches re-enters here
            // whatever the user answered.
            mRequestPermissionLauncherCallback = new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    requestPhonePermissionForIdentifier(callback);
                }
            };

            onCreateQuestionDialog(getResources().getString(R.string.identifier), getResources().getString(R.string.need_permission_for_imei_sim),
                    (dialog, id) -> {
                        dialog.cancel();
                        requestPermissionLauncher.launch(new String[]{Manifest.permission.READ_PHONE_STATE});
                    },
                    (dialog, id) -> { dialog.cancel(); requestPhonePermissionForIdentifier(callback); });

            // Set after showing the dialog; this is still in time because show commits its
            // transaction asynchronously and the user cannot tap before this method returns.
            mRequestedPhonePermission = true;
        } else {

            Toast.makeText(getApplicationContext(), R.string.need_permission_for_imei_sim, Toast.LENGTH_LONG).show();
            // Cleared so the next call starts over with the rationale dialog instead of going
            // straight to this toast.
            mRequestedPhonePermission = false;

            callback.onCallback(false);
        }
    }

    void requestPermissionForPostNotif(Callback callback) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
            // versions notifications need no request and the flow reports true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) {
                    mRequestedPostNotif = false;
                    callback.onCallback(true);
                    return;
                } else if (!mRequestedPostNotif) {

                    mRequestPermissionLauncherCallback = new ActivityResultCallback<Map<String, Boolean>>() {
                        @Override
                        public void onActivityResult(Map<String, Boolean> result) {
                            requestPermissionForPostNotif(callback);
                        }
                    };

                    // Set before the launch: a request made while another is pending is
                    // cancelled at once, re-entering here through the callback.
                    mRequestedPostNotif = true;
                    requestPermissionLauncher.launch(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS});
                } else {
                    // Reached on the re-entry after a denied request. Clearing the flag lets a
                    // later call launch the request again.
                    mRequestedPostNotif = false;
                    callback.onCallback(false);
                }
            } else {
                callback.onCallback(true);
            }
    }

    /**
     * Two stages. First, Bluetooth must be on: the system enable prompt is launched once, and on
     * re-entry a still-disabled adapter gives false. Once Bluetooth is on, API 23 through 30 also
     * require the GPS provider, which is handled by the same once-only pattern through a question
     * dialog and the location settings screen. Example: on API 30 with Bluetooth and GPS off, the
     * first call opens the enable prompt. If the user turns Bluetooth on, the re-entry reaches the
     * GPS check and shows the location dialog.
     */
    private void checkEnabledBle(Callback callback)
    {
        BluetoothManager bluetooth = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (!bluetooth.getAdapter().isEnabled())
        {
            if (!mCheckedBle)
            {
                // The result code is ignored; re-entering reads the adapter state again, so
                // turning Bluetooth on by any route counts.
                mActivityLauncherCallback = new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) { checkEnabledBle(callback);
                    }
                };

                activityLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                // Both flags are set together. mCheckedBle stays true for this instance, so the
                // enable prompt is launched at most once.
                mCheckBle = true;
                mCheckedBle = true;
            }
            else if (!mCheckBle)
            {
                Toast.makeText(getApplicationContext(),
                        R.string.need_bluetooth, Toast.LENGTH_SHORT).show();
                callback.onCallback(false);
            }
            else
            {
                // This is the re-entry right after the enable prompt while Bluetooth is still off.
                // It clears the flag and reports false, so a later call takes the toast-and-false
                // branch.
                mCheckBle = false;
                callback.onCallback(false);
            }
        }
        else
        {

            // Only API 23 through 30 (M to R) also need the GPS provider enabled here; on every
            // other version Bluetooth being on is enough.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {

                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (!mCheckedLocation) {

                        mActivityLauncherCallback = new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                checkEnabledBle(callback);
                            }
                        };

                        onCreateQuestionDialog(getResources().getString(R.string.bluetooth), getResources().getString(R.string.need_location_description),
                                (dialog, id) -> {
                                    dialog.cancel();
                                    activityLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }, (dialog, id) ->
                                {
                                    // Cancel reports false directly, and clearing mCheckLocation
                                    // makes any later call take the toast branch instead of
                                    // reporting silently.
                                    mCheckLocation = false;
                                    callback.onCallback(false);
                                    dialog.cancel();
                                });

                        mCheckLocation = true;
                        // mCheckedLocation stays true for this instance, so the location dialog
                        // appears at most once.
                        mCheckedLocation = true;
                    } else if (!mCheckLocation) {
                        Toast.makeText(getApplicationContext(),
                                R.string.need_location, Toast.LENGTH_SHORT).show();
                        callback.onCallback(false);
                    } else {
                        // This is the re-entry from the location settings screen while GPS is
                        // still off. It mirrors the Bluetooth branch: the flag is cleared and the
                        // result is false.
                        mCheckLocation = false;
                        callback.onCallback(false);
                    }
                }
                else {
                    callback.onCallback(true);
                }
            }
            else
            {
                callback.onCallback(true);
            }
        }
    }

    /**
     * Needs the scan permissions first, then hands off to checkEnabledBle for the adapter and
     * location state. If the permissions are missing, it asks once: a rationale dialog up to API
     * 30, or a direct request from API 31. The result re-enters this method, and the re-entry
     * either moves on to checkEnabledBle or reports false.
     */
    public void startBluetooth(Callback callback)
    {
        if (checkBluetoothScanPermission(this))
        {
            // Both outcomes clear mRequestBluetoothPermission and pass the result through
            // unchanged.
            checkEnabledBle(result ->
            {
                if (result)
                {
                    mRequestBluetoothPermission = false;
                    callback.onCallback(true);
                }
                else
                {
                    mRequestBluetoothPermission = false;
                    callback.onCallback(false);
                }
            });
        }
        else if (!mRequestedBluetoothPermission)
        {

            mRequestPermissionLauncherCallback = new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    startBluetooth(callback);
                }
            };

            // Both flags are set even if the dialog is still showing, and before any launch: a
            // request made while another is pending is cancelled at once, re-entering here. If the
            // user picks cancel, the cancel handler reports false itself, and the flag it clears
            // lets a later call show the toast.
            mRequestBluetoothPermission = true;
            mRequestedBluetoothPermission = true;

             // Up to API 30 the check uses location permissions, so a dialog explains them before
             // the request. From API 31 the Bluetooth runtime permissions are requested directly,
             // with no dialog.
             if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
            {

                onCreateQuestionDialog(getResources().getString(R.string.bluetooth), getResources().getString(R.string.need_location_description),
                        (dialog, id) -> {
                            dialog.cancel();
                            requestPermissionLauncher.launch(
                                    new String[]{
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION});

                        },
                        (dialog, id) ->
                        {
                            mRequestBluetoothPermission = false;
                            callback.onCallback(false);
                            dialog.cancel();
                        });
            }
            else
            {
                 requestPermissionLauncher.launch(
                         new String[]{
                             Manifest.permission.BLUETOOTH_SCAN,
                             Manifest.permission.BLUETOOTH_CONNECT});
            }
        }
        else if (!mRequestBluetoothPermission)
        {
            // The toast matches the permission set that checkBluetoothScanPermission tests on this
            // version.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
            {
                Toast.makeText(getApplicationContext(), R.string.need_permission_location, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(getApplicationContext(), R.string.need_permisson_ble, Toast.LENGTH_LONG).show();
            }
            callback.onCallback(false);
        }

        else {
            // This is the re-entry right after the permission result with permission still
            // missing. It clears the flag and reports false, so the next call shows the toast and
            // reports false.
            mRequestBluetoothPermission = false;
            callback.onCallback(false);
        }

    }

    /**
     * show adds the fragment and commits the transaction asynchronously, so the dialog appears
     * after this method returns. Every dialog uses the tag "dialog"; the tag is shared, not
     * unique, so earlier dialogs are not replaced.
     */
    void onCreateQuestionDialog(String title, String message,
                          DialogInterface.OnClickListener successHandler,
                          DialogInterface.OnClickListener cancelHandler) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        QuestionDialog questionDialog = new QuestionDialog(title, message, successHandler, cancelHandler);
        questionDialog.show(fragmentTransaction, "dialog");
    }

    /**
     * Shown the same way as onCreateQuestionDialog, with the same shared tag.
     */
    void onCreateSelectDialog(String title, String message, String items[],
                                DialogInterface.OnClickListener Handler) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        SelectDialog selectDialog = new SelectDialog(title, message, items, Handler);
        selectDialog.show(fragmentTransaction, "dialog");
    }


    /**
     * ACCESS_BACKGROUND_LOCATION is requested only on API 29 and 30 (Q to R). On other versions
     * the flow reports true without checking.
     */
    public void requestBackgroundLocation(Callback callback)
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                callback.onCallback(true);
                return;
            }
            else if (!mRequestedBackGroundLocation) {

                mRequestPermissionLauncherCallback = new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        requestBackgroundLocation(callback);
                    }
                };
                // Never cleared, so after one denied request every later call on this instance
                // reports false without prompting.
                mRequestedBackGroundLocation = true;
                requestPermissionLauncher.launch(
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        });
            } else {
                callback.onCallback(false);
            }
        }
        else
        {
            callback.onCallback(true);
        }
    }

    /**
     * Non-interactive counterpart of requestBackgroundBleIdentification: it toasts the first
     * missing requirement and returns false, otherwise true. Example: on API 30 with the battery
     * exemption granted but background location denied, it shows the background-location toast and
     * returns false. Below API 23 it returns true with no checks.
     */
    public boolean checkBackgroundBleIdentification()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations(getPackageName()))
            {
                Toast.makeText(getApplicationContext(), R.string.need_off_energy_saving, Toast.LENGTH_LONG).show();
                result = false;
            }
            else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                }
                else
                {
                    Toast.makeText(getApplicationContext(), R.string.need_permisson_location_background, Toast.LENGTH_LONG).show();
                    result = false;
                }
            }
            else
            {
                result = true;
            }

        }

        return result;
    }

    /**
     * Checks the same requirements as checkBackgroundBleIdentification, in the same order, but
     * prompts for them. The battery-optimization exemption comes first, through a dialog and the
     * system request screen. Then, on API 29 and 30, background location is handled through a
     * prominent-disclosure screen. thisFragment must be at a destination that defines the
     * navigation action used below, or navigate throws IllegalArgumentException.
     */
    public void requestBackgroundBleIdentification(Callback callback, Fragment thisFragment, int idFragment)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (!powerManager.isIgnoringBatteryOptimizations(getPackageName()))
            {

                if (!mRequestedIgnoreBatteryOptimization)
                {

                    mActivityLauncherCallback = new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Re-entering after the system screen re-reads the exemption. If it is
                            // now granted, the flow goes on to the background-location step. If
                            // not, the set flag leads to the toast and false.
                            requestBackgroundBleIdentification(callback, thisFragment, idFragment);
                        }
                    };

                    onCreateQuestionDialog(getResources().getString(R.string.background_identification), getResources().getString(R.string.need_off_energy_saving),
                            (dialog, id) -> {
                                dialog.cancel();
                                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                activityLauncher.launch(intent);
                            },
                            (dialog, id) ->
                            {
                                callback.onCallback(false);
                                dialog.cancel();
                            });

                    // Stays true for this instance, so the exemption dialog is shown at most once.
                    mRequestedIgnoreBatteryOptimization = true;
                }
                else
                {
                    Toast.makeText(getApplicationContext(), R.string.need_off_energy_saving, Toast.LENGTH_SHORT).show();
                    callback.onCallback(false);
                }
            }
            else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.onCallback(true);
                }
                else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

                    // The disclosure screen is used only once per instance, and only when
                    // shouldShowRequestPermissionRationale returns true for background location.
                    // In every other case this step shows a toast and reports false.
                    if (!mRequestedBackGroundLocationPermissions && shouldShowRequestPermissionRationale(
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                    {

                        mRequestPermissionLauncherCallback = new ActivityResultCallback<Map<String, Boolean>>() {
                            @Override
                            public void onActivityResult(Map<String, Boolean> result) {
                                requestBackgroundBleIdentification(callback, thisFragment, idFragment);
                            }
                        };

                        // The entry is taken before navigating, so it belongs to the calling
                        // screen, which is where the disclosure result is expected to arrive.
                        NavBackStackEntry navBackStackEntry = Navigation
                                .findNavController(this, R.id.nav_host_fragment_content_card)
                                .getCurrentBackStackEntry();

                        SavedStateHandle savedStateHandle = navBackStackEntry.getSavedStateHandle();

                        LiveData<Object> liveData = savedStateHandle
                                .getLiveData("ProminentDisclosureResult");

                        // the disclosure screen reports the user's decision through the saved state
                        liveData.observe(this, (Object result) -> {
                            // The stored value must be a non-null Boolean; anything else throws on
                            // the cast or on unboxing. The observer is bound to the activity's
                            // lifecycle, so it stays attached after the disclosure screen closes.
                            if ((Boolean) result) {
                                callback.onCallback(true);
                            }
                            else
                            {
                                callback.onCallback(false);
                            }
                        });

                        mRequestedBackGroundLocationPermissions = true;
                        NavController navController = NavHostFragment.findNavController(thisFragment);
                        navController.navigate(R.id.action_SettingsFragment_to_ProminentDisclosureFragment);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), R.string.need_permisson_location_background, Toast.LENGTH_SHORT).show();
                        callback.onCallback(false);
                    }
                }
                else
                {
                    // Without both foreground location permissions, background location is not
                    // requested at all.
                    Toast.makeText(getApplicationContext(), R.string.need_permission_location, Toast.LENGTH_SHORT).show();
                    callback.onCallback(false);
                }
            }
            else
            {
                // Outside API 29 and 30, the exemption alone is enough.
                callback.onCallback(true);
            }
        }
    }

    public boolean checkSupportNfc()
    {
        // Both lookups must succeed: getSystemService returns null when the device has no NFC
        // feature, and getDefaultAdapter returns null when there is no adapter.
        return (getSystemService(Context.NFC_SERVICE) != null) && ((NfcManager) getSystemService(Context.NFC_SERVICE)).getDefaultAdapter() != null;
    }

    /**
     * Set after the NFC settings screen is first launched and never cleared, so that screen opens
     * at most once per activity instance.
     */
    boolean mCheckNfc = false;

    /**
     * The settings screen is opened once, and the result re-enters this method. After that, NFC
     * that is still disabled reports false. When NFC is unsupported, a toast is shown and the
     * result is false.
     */
    public void checkEnableNfc(Callback callback)
    {
        if (checkSupportNfc())
        {
            boolean result = ((NfcManager) getSystemService(Context.NFC_SERVICE)).getDefaultAdapter().isEnabled();

            if (result)
            {
                callback.onCallback(true);
            }
            else if (!mCheckNfc)
            {
                mActivityLauncherCallback = new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result)
                    {
                        checkEnableNfc(callback);
                    }
                };

                // The result is ignored and checkEnableNfc re-enters to read the adapter state
                // again. The toast is shown alongside the settings screen so the user knows what
                // to switch on.
                activityLauncher.launch(new Intent(Settings.ACTION_NFC_SETTINGS));
                Toast.makeText(getApplicationContext(),
                        R.string.information_need_enable_nfc, Toast.LENGTH_SHORT).show();
                mCheckNfc = true;
            }
            else
            {
                Toast.makeText(getApplicationContext(),
                        R.string.information_need_enable_nfc, Toast.LENGTH_SHORT).show();
                callback.onCallback(false);
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(),
                    R.string.information_not_supported_nfc, Toast.LENGTH_SHORT).show();
            callback.onCallback(false);
        }
    }

    /**
     * Static so it can be used from any Context. Through API 30, scanning is gated by the fine and
     * coarse location permissions, and both are required. From API 31, BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT are required instead.
     */
    public static boolean checkBluetoothScanPermission(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED;
        }
        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
        {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                            == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Static, and a plain check with no prompt; requestPhonePermissionForIdentifier handles asking
     * for the permission.
     */
    public static boolean checkPhonePermission(Context context)
    {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkIfAlreadyhavePermission() {
        return checkBluetoothScanPermission(this) && checkBluetoothScanPermission(this);
    }
}
