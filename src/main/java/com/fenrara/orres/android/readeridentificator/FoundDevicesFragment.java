/*
 * Shows the Bluetooth LE readers reported by SmartIdBleMainService in a list and lets the user
 * pick one as the control device. onResume registers a receiver for the service's found and lost
 * broadcasts and builds a fresh adapter. It then asks the hosting CardActivity to turn Bluetooth
 * on before starting the service. onPause unregisters the receiver, empties the list and tells the
 * service to stop. The view binds to the service once it is created, and a tap passes the chosen
 * reader's address to the bound service. A searching view collapses when the list gets its first
 * entry and expands again when the list empties, is cleared or is refreshed.
 */
package com.fenrara.orres.android.readeridentificator;

import android.Manifest;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenrara.orres.android.readeridentificator.databinding.FragmentFoundDevicesBinding;

import java.util.ArrayList;

public class FoundDevicesFragment extends Fragment {

    /**
     * Sent as a bare broadcast at the end of each onResume.
     */
    public static final String ACTION_START_MAIN_ACTIVITY = "com.orres.android.readeridentificator.TrackingActivity.ACTION_END_SETTINGS";
    public static final String ACTION_PERMISSION_ACCES    = "com.orres.android.readeridentificator.ACTION_PERMISSION_ACCES";
    private CardActivity mTrackingActivity;
    /**
     * Set only while bound: filled in onServiceConnected and cleared in onServiceDisconnected, so
     * callers must check it for null.
     */
    private SmartIdBleMainService   mMfIdService;
    /**
     * Created anew in each onResume and emptied in onPause. The receiver, the refresh path and
     * onPause all use it, so they assume onResume has already run.
     */
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private static final String TAG = "FoundDevicesFragment";
    private FragmentFoundDevicesBinding binding;

    /**
     * Both stay null until the post in onCreateView runs after the first layout pass. Refresh,
     * onPause and the adapter's add and remove all start them, so they assume that pass has
     * happened.
     */
    ValueAnimator hideReadersFindAnimation = null;
    ValueAnimator showReadersFindAnimation = null;

    /**
     * Start value only; it is overwritten with the measured height before either animator is
     * built.
     */
    int readersFinInProcessHeight = 111;

    private static final int REQ_CODE_ENBL_BLE = 3;
    /**
     * Request code passed to every requestPermissions call below.
     */
    private static final int REQ_CODE_REQ_PERM = 1;


    @Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
    binding = FragmentFoundDevicesBinding.inflate(inflater, container, false);

    // Build the collapse/expand animations once the "searching" view has been measured
    binding.readersFindInProcess.post(()-> {
        // The measured height becomes the fully open value: hide animates from it to 0 and show
        // from 0 back to it. A view with no height yet gives 0, so both animations then change
        // nothing.
        readersFinInProcessHeight = binding.readersFindInProcess.getHeight();
        hideReadersFindAnimation = ValueAnimator.ofInt(readersFinInProcessHeight, 0);

        hideReadersFindAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // Each frame writes the animated pixel value as the view's height, which resizes
                // the layout as it runs.
                binding.readersFindInProcess.setHeight(value.intValue());
            }
        });

        showReadersFindAnimation = ValueAnimator.ofInt(0, readersFinInProcessHeight);

        showReadersFindAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                binding.readersFindInProcess.setHeight(value.intValue());
                }
        });
    });

    return binding.getRoot();
}



/**
 * Do initializing after the view was created
 * @param view  Already created view
 * @param savedInstanceState
 */
@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    final SwipeRefreshLayout pullToRefresh = binding.swipeContainer;
    pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The refresh spinner is dropped at once rather than kept until results arrive.
            // restartBleService empties the list, and the searching view expands until the next
            // scan broadcast adds a device.
            restartBleService();
            pullToRefresh.setRefreshing(false);
            showReadersFindAnimation.start();
        }
    });
    // Binding happens once per created view; onDestroyView unbinds only when mServiceBound records
    // that this bind succeeded.
    bindBleService();
}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Their update listeners use binding, which goes here; onCreateView builds new ones.
        if (hideReadersFindAnimation != null) hideReadersFindAnimation.cancel();
        if (showReadersFindAnimation != null) showReadersFindAnimation.cancel();
        binding = null;
        // Pairs with the bindService call in bindBleService, which runs from onViewCreated
        // unless the phone has no Bluetooth.
        if (mServiceBound) getContext().unbindService(mServiceConnection);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must pair with the register in onResume. Unregistering first means no scan broadcast can
        // reach the adapter after it is cleared below.
        getContext().unregisterReceiver(mGattUpdateReceiver);
        // The service is told to stop below, so the devices shown now would go stale. The list is
        // rebuilt from new scan broadcasts after the next resume, so the searching indicator
        // expands again.
        if (mLeDeviceListAdapter.getCount() > 0) showReadersFindAnimation.start();
        mLeDeviceListAdapter.clear();
        mLeDeviceListAdapter.notifyDataSetChanged();

        Intent intent = new Intent(getContext(), SmartIdBleMainService.class);
        intent.setAction("com.orres.android.readeridentificator.SmartIdBleMainService.ACTION_STOP_SERVICE");
        // The service is stopped through startService carrying a stop action, not through
        // stopService.
        getContext().startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // API 33 and later take the not-exported flag directly; older versions get the same
        // behaviour through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(getContext(), mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        ((CardActivity) getActivity()).startBluetooth(isConnected -> {
            // The service starts only when CardActivity reports that Bluetooth is on; on false
            // nothing is started here.
            if (isConnected) {
                Intent intent = new Intent(getContext(), SmartIdBleMainService.class);
                intent.setAction("com.orres.android.readeridentificator.SmartIdBleMainService.ACTION_START_SERVICE_EX_CONTROL");
                getContext().startService(intent);
            }
        });

        getContext().sendBroadcast(new Intent(ACTION_START_MAIN_ACTIVITY));
        // A new adapter on each resume pairs with the clear in onPause, so rows and the searching
        // state begin from empty.
        mLeDeviceListAdapter = new LeDeviceListAdapter();
        binding.list.setAdapter(mLeDeviceListAdapter);
        binding.list.setOnItemClickListener((AdapterView<?> parent, View view, int position,
                                             long id) -> {
            if(mMfIdService != null) {
                 // getItemId returns the position, so id indexes the adapter's list directly. A
                 // tap before the service connects does nothing.
                 mMfIdService.setControlDeviceAddr(mLeDeviceListAdapter.getDevice((int) id).addres);
            }
        });
    }


    /**
     * Reports whether every permission needed on this API level is granted. Below Q it checks fine
     * and coarse location plus phone state. From Q through R it adds background location. From S
     * on it checks phone state and BLUETOOTH_SCAN.
     */
    private boolean checkIfAlreadyhavePermission() {
        boolean permissionIsGood;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissionIsGood = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R){
            permissionIsGood = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        else {
            permissionIsGood = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;

        }
        return permissionIsGood;
    }
/**
 * Request Android permissions
 */
    private void requestForSpecificPermission() {
        // Uses the same API split as checkIfAlreadyhavePermission. When everything is already held
        // the activity is recreated; otherwise the missing group is requested with
        // REQ_CODE_REQ_PERM, and the result goes to the activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                getActivity().recreate();

            } else {

                ActivityCompat.requestPermissions(getActivity(), new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                        , Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE
                }, REQ_CODE_REQ_PERM);

            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                // From Q through R, background location is asked for on its own and only after the
                // three foreground permissions are granted, so full access takes two rounds of
                // this method.
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQ_CODE_REQ_PERM);
                } else {
                    getActivity().recreate();
                }
            }
            else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                        , Manifest.permission.ACCESS_COARSE_LOCATION
                        , Manifest.permission.READ_PHONE_STATE
                }, REQ_CODE_REQ_PERM);
            }
        } else{

            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                getActivity().recreate();

            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_SCAN
                }, REQ_CODE_REQ_PERM);

            }
        }

    }

/**
 * Bind Bluetooth LE service and get connection to services
 */
    private void bindBleService() {
        // A null BluetoothManager means the device has no Bluetooth. Only a toast is shown, and
        // mServiceBound stays false.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager == null) {
            Toast.makeText(getContext(), R.string.information_not_supported_ble,
                    Toast.LENGTH_SHORT).show();
        }
        else {
            Intent intent = new Intent(getContext(), SmartIdBleMainService.class);
            intent.setAction("com.orres.android.readeridentificator.SmartIdBleMainService.ACTION_BIND_SERVICE");
            // bindService returns false when binding fails, and that value decides whether
            // onDestroyView unbinds.
            mServiceBound = getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Set only by bindBleService; the rebind in onServiceDisconnected leaves it unchanged.
     */
    private boolean mServiceBound = false;

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service runs in-process, so its LocalBinder hands back the service object
            // itself.
            mMfIdService =
                    ((SmartIdBleMainService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mMfIdService = null;
            // Reconnect to the service right away
            Intent intent = new Intent(getContext(), SmartIdBleMainService.class);
            intent.setAction("com.orres.android.readeridentificator.SmartIdBleMainService.ACTION_BIND_SERVICE");
            // Rebinds with this same connection object, so a later onServiceConnected fills
            // mMfIdService again.
            getContext().bindService(intent, FoundDevicesFragment.this.mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    };


    /**
     * Unlike onPause, this keeps the receiver registered, so devices reported after the restart
     * are added to the freshly cleared list. The caller expands the searching view, not this
     * method.
     */
    private void restartBleService() {
        Intent intent = new Intent(getContext(), SmartIdBleMainService.class);
        intent.setAction("com.orres.android.readeridentificator.SmartIdBleMainService.ACTION_RESTART_SERVICE");
        getContext().startService(intent);
        mLeDeviceListAdapter.clear();
        mLeDeviceListAdapter.notifyDataSetChanged();
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.orres.android.readeridentificator.ACTION_END_SEND_IDENTIFICATOR".equals(action)) {

            }
            else if ("com.orres.android.readeridentificator.ACTION_FIND_NEW_DEV".equals(action)) {

                // The found reader arrives as a parcelable MfInfo; addDevice either updates an
                // equal entry in place or appends it.
                MfInfo scanResult = intent.getParcelableExtra("com.orres.android.le.EXTRA_DATA_OBJECT_SCAN_RESULT");
                mLeDeviceListAdapter.addDevice(scanResult);
                mLeDeviceListAdapter.notifyDataSetChanged();
            }

            else if (!"com.orres.android.readeridentificator.ACTION_FIND_NEW_DEV".equals(action)) {
                // Only the lost-device action does anything in this branch. Removing the last row
                // expands the searching view.
                if ("com.orres.android.readeridentificator.ACTION_LOSE_DEVISE".equals(action)) {

                    MfInfo scanResult = intent.getParcelableExtra("com.orres.android.le.EXTRA_DATA_OBJECT_SCAN_RESULT");
                    mLeDeviceListAdapter.removeDevice(scanResult);
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Lists the actions that onReceive tests; it is static because it touches no fragment state.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.orres.android.readeridentificator.ACTION_END_SEND_IDENTIFICATOR");
        intentFilter.addAction("com.orres.android.readeridentificator.ACTION_FIND_NEW_DEV");
        intentFilter.addAction("com.orres.android.readeridentificator.ACTION_FIND_NEW_DEV");
        intentFilter.addAction("com.orres.android.readeridentificator.ACTION_LOSE_DEVISE");
        return intentFilter;
    }

// Adapter for holding devices found through scanning.
private class LeDeviceListAdapter extends BaseAdapter {
    /**
     * Backing list in arrival order; each position here is also the row id given to the click
     * listener.
     */
    private ArrayList<MfInfo> mLeDevices;
    private LayoutInflater mInflator;

    public LeDeviceListAdapter() {
        super();
        mLeDevices = new ArrayList<MfInfo>();
        // Uses the fragment's inflater, so the adapter must be built while the fragment is
        // attached, as it is in onResume.
        mInflator = getLayoutInflater();
    }

    public void addDevice(MfInfo ldi) {

        // Matches are found with MfInfo.equals. The stored object is refreshed from the new one
        // and keeps its row, so appends through here never add a second equal entry.
        for (MfInfo device : mLeDevices) {
            if (device.equals(ldi)) {
                device.refresh(ldi);
                return;
            }
        }
        mLeDevices.add(ldi);
        // A size of 1 right after an append means the list went from empty to one entry, which
        // collapses the searching view. A refreshed entry returns before this check.
        if(mLeDevices.size() == 1)
        {
            hideReadersFindAnimation.start();
        }
    }

    public void removeDevice(MfInfo ldi) {
        // List.remove drops the first equal entry and does nothing if none matches. The size check
        // still runs, so a remove on an already empty list starts the show animation again.
        mLeDevices.remove( ldi);
        if(mLeDevices.size() == 0) {
            showReadersFindAnimation.start();
        }
    }

    public MfInfo getDevice(int position) {
        return mLeDevices.get(position);
    }

    public void clear() {
        mLeDevices.clear();
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mLeDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // General ListView optimization code.
        if (view == null) {
            // Inflated with a null parent, so the row's root layout parameters are not resolved
            // against the list.
            view = mInflator.inflate(R.layout.mf_device, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceName = view.findViewById(R.id.mf_name);
            viewHolder.deviceDescripion = view.findViewById(R.id.mf_description);
            viewHolder.deviceDistance = view.findViewById(R.id.mf_distance);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        MfInfo ldi = mLeDevices.get(i);

        // These three model names get the serial number added in parentheses; every other reader
        // shows only its name.
        if("SW18-MF".equals(ldi.name) || "USB-Multi".equals(ldi.name) || "SW78-Multi".equals(ldi.name))
            viewHolder.deviceName.setText(ldi.name + " (" + ldi.getSerialNumber() + ")");
        else
            viewHolder.deviceName.setText(ldi.name);

        // The distance text is matched exactly. "< 20м" and any other value, null included, both
        // get the 15 m icon.
        String distance = ldi.getVisibleDistanse();
        if ("< 30см".equals(distance)) {
            viewHolder.deviceDistance.setImageResource(R.drawable.ic__30cm_icon);
        } else if ("< 2м".equals(distance)) {
            viewHolder.deviceDistance.setImageResource(R.drawable.ic_2m_icon);
        } else if ("< 5м".equals(distance)) {
            viewHolder.deviceDistance.setImageResource(R.drawable.ic_5m_icon);
        } else if ("< 20м".equals(distance)) {
            viewHolder.deviceDistance.setImageResource(R.drawable.ic_15m_icon);
        } else {
            viewHolder.deviceDistance.setImageResource(R.drawable.ic_15m_icon);
        }

        viewHolder.deviceDescripion.setText(ldi.getBleModeDescriptionId());
        return view;
    }

    /**
     * Keeps the row's views in its tag, so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        TextView deviceName;
        TextView deviceDescripion;
        ImageView deviceDistance;

    }
}
}
