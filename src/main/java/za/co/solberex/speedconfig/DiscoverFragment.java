/*
 * Lists nearby Bluetooth devices and opens ConfigFragment for the one the user taps. onCreateView
 * sets remote-config defaults and starts a fetch. It sets the scan button from the adapter state
 * and the location permission, and registers mBroadcastReceiver2 for found devices. A scan resets
 * the list and the rows, then starts discovery. Each named device found is appended to
 * stringArrayList and devicesArray at the same index, so a tapped list position picks the row
 * whose name and address go to ConfigFragment. mBroadcastReceiver1 is registered only when
 * enabling Bluetooth is requested and updates the indicator and scan button; onDestroy unregisters
 * both receivers.
 */
package za.co.solberex.speedconfig;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscoverFragment extends Fragment {
    /**
     * Request code sent with the location permission request.
     */
    private final int REQUEST_PERMISSION_BLUETOOTH = 1;
    private static final String[]  BLUETOOTH_PERMISSION = {Manifest.permission.ACCESS_FINE_LOCATION};
    private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    private TextView txtMaxSpeed, txtMinSpeed,  txtVersion;
    private Button btnEnable, btnNext;
    /**
     * Static, so these refer to the views from whichever instance last ran onCreateView.
     */
    public static Button btnScan,  btnPermissions;
    public static ImageView  imgEnabledDiscover, imgPermission;
    /**
     * Local version text shown by GetMaxSpeed; it is not taken from remote config.
     */
    String versionName = "1.6";
    /**
     * Names shown in the list; item i corresponds to row i of devicesArray.
     */
    ArrayList<String> stringArrayList = new ArrayList<>();
    ArrayAdapter arrayAdapter;
    ListView scanListView;
    public ArrayList<BluetoothDevice> mBTDevices = new ArrayList<>();
    BluetoothAdapter blueToothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Rows of {name, address}; starts with 10 rows and is replaced by 20 fresh rows on every scan.
     */
    String[][] devicesArray=new String[10][2];

    /**
     * Next free row in devicesArray, which is also the number of devices listed since the last
     * reset.
     */
    private int deviceCount=0;


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering a receiver that is not registered throws IllegalArgumentException, and
        // mBroadcastReceiver1 is registered only after an enable request, so each call is guarded.
        try{ getActivity().unregisterReceiver(mBroadcastReceiver1);}catch(Exception e ){}
        try{ getActivity().unregisterReceiver(mBroadcastReceiver2);}catch(Exception e ){}

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment



        View v = inflater.inflate(R.layout.fragment_discover, container, false);



        btnScan=v.findViewById(R.id.btnScan);
        btnEnable=v.findViewById(R.id.btnEnabled);
        btnPermissions=v.findViewById(R.id.btnPermissions);

        scanListView= v.findViewById(R.id.lvScan);

        btnNext=v.findViewById(R.id.btnNext);

        txtMaxSpeed=v.findViewById(R.id.txtMaxSpeed);
        txtMinSpeed=v.findViewById(R.id.txtMinSpeed);

        imgPermission=v.findViewById(R.id.imgPermissions);

        txtVersion=v.findViewById(R.id.txtVersion);

        // Hidden until CheckPermissions finds the permission missing and shows it.
        btnPermissions.setAlpha(0);



        //---------Remote Config Setup---------------------

        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Normal fetches are throttled to one per 3600 seconds.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();

        remoteConfig.setConfigSettingsAsync(configSettings);



        // String defaults, used until fetched values are activated.
        HashMap<String,Object> defaultConfig = new HashMap<>();
        defaultConfig.put("App_Max_Speed","160");
        defaultConfig.put("App_Min_Speed","20");
        defaultConfig.put("App_Expiry","1580554800000");
        defaultConfig.put("App_Version","1");


        remoteConfig.setDefaultsAsync(defaultConfig);

        // Runs before the fetch finishes so the version text appears at once; it runs again after
        // activation.
        GetMaxSpeed();

        // fetch(0) asks with a zero cache expiry, so it bypasses the one-hour interval set above.
        remoteConfig.fetch(0).addOnSuccessListener(getActivity(), new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                remoteConfig.activateFetched();
                GetMaxSpeed();
            }
        });





        //Bluetooth Button Set Up

        if(blueToothAdapter != null && blueToothAdapter.isEnabled())
        {
            ImageView imgEnabled= v.findViewById(R.id.imgEnabled);
            imgEnabled.setImageResource(R.drawable.greenlight);
            btnScan.setAlpha(1);
            btnScan.setClickable(true);
            btnScan.setEnabled(true);


            btnEnable.setVisibility(View.GONE);


        }
        else {

            btnScan.setAlpha(0.5f);
            btnScan.setClickable(false);
            btnScan.setEnabled(false);

            btnEnable.setVisibility(View.VISIBLE);


        }

        // When Bluetooth is off this launches the system enable request and registers
        // mBroadcastReceiver1.
        CheckIfBluetoothIsEnabled();

        // Runs last so that a missing permission disables Scan even when the adapter is on,
        // overriding the state set above.
        CheckPermissions();


//---------------Nearby Devices ----------------------------------------------------------------------


        IntentFilter intentFilter=new IntentFilter(BluetoothDevice.ACTION_FOUND);

        // Registered here so found devices are listed even before Scan is pressed;
        // ScanForBluetoothDevices unregisters and re-registers it.
        getActivity().registerReceiver(mBroadcastReceiver2,intentFilter);

//---------------------------------------------------------------------



        btnEnable=v.findViewById(R.id.btnEnabled);
        btnEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CheckIfBluetoothIsEnabled();
            }
        });


        btnScan=v.findViewById(R.id.btnScan);
        // Any running discovery is cancelled first; if Bluetooth was turned off meanwhile,
        // enabling is requested instead of scanning.
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Stop Discovering
                if(blueToothAdapter.isDiscovering())
                {
                    blueToothAdapter.cancelDiscovery();
                }

                //Start Disovering

               if(blueToothAdapter.isEnabled()){

                   ScanForBluetoothDevices();
               }
                else {


                    CheckIfBluetoothIsEnabled();

               }

            }
        });

        btnPermissions= v.findViewById(R.id.btnPermissions);
        btnPermissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                CheckPermissions();
            }
        });


        scanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stops discovery so it does not keep running while the device is configured.
                blueToothAdapter.cancelDiscovery();




                ConfigFragment nextFrag = new ConfigFragment();
                Bundle args = new Bundle();
                // List items and rows are filled in the same order, so position indexes the row
                // directly: tapping the third item gives position 2, which reads devicesArray[2].
                args.putString("devName",devicesArray[position][0]);
                args.putString("devAddress",devicesArray[position][1]);
                nextFrag.setArguments(args);


                MainActivity.fragmentManager.beginTransaction()

                        .replace(R.id.fragmentContainerMain, nextFrag, null)
                        .addToBackStack(null)
                        .commit();


            }
        });

        btnNext = v.findViewById(R.id.btnNext);

        // Hidden and disabled here, so its listener runs only if the button is enabled again.
        btnNext.setAlpha(0f);
        btnNext.setClickable(false);
        btnNext.setEnabled(false);


        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                blueToothAdapter.cancelDiscovery();

                ConfigFragment nextFrag = new ConfigFragment();
                Bundle args = new Bundle();
                // Opens ConfigFragment with a fixed name and address rather than a scanned device,
                // then deletes the stored company name and number.
                args.putString("devName","HC-06" );
                args.putString("devAddress","00-00-00-00-00");
                nextFrag.setArguments(args);


                MainActivity.fragmentManager.beginTransaction()

                        .replace(R.id.fragmentContainerMain, nextFrag, null)
                        .addToBackStack(null)
                        .commit();

                ((MainActivity) getActivity()).deleteFileName("CompanyName");
                ((MainActivity) getActivity()).deleteFileName("CompanyNumber");
            }
        });


        return v;
    }
    //**************************************SCAN *********************************

    private BroadcastReceiver mBroadcastReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                try {

                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String name = device.getName();
                    String address = device.getAddress();

                    // Devices without a name are skipped, so they get neither a list item nor a
                    // row. The row is written first: when the rows are full it throws, and the
                    // device is not listed either.
                    if ((name != null) && (!name.equals(address))) {


                        devicesArray[deviceCount][0]=device.getName();
                        devicesArray[deviceCount][1]=device.getAddress();

                        stringArrayList.add(device.getName());

                        deviceCount++;


                        // A new adapter over the whole name list is built and attached on every
                        // find.
                        arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, stringArrayList);
                        scanListView.setAdapter(arrayAdapter);

                        arrayAdapter.notifyDataSetChanged();


                    }
                } catch (Exception e) {

                    // Any failure, such as a null device or a full devicesArray, ends here; the
                    // device is skipped and only this toast is shown.
                    Toast.makeText(getActivity(),"Exception 2",Toast.LENGTH_SHORT).show();
                }

            }
        }
    };




    //************************** ENABLE BLUETOOTH ***********************************
    private final BroadcastReceiver mBroadcastReceiver1 = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Behind the Config screen this fragment has no view; onCreateView shows the state
            // when it returns.
            if(action.equals(blueToothAdapter.ACTION_STATE_CHANGED) && getView() != null) {

                // A missing extra yields ERROR, which matches neither case; intermediate
                // turning-on and turning-off states are ignored as well.
                final int state = intent.getIntExtra(blueToothAdapter.EXTRA_STATE, blueToothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:


                        // Looked up again on each change because the fragment's view can be
                        // recreated; the result is kept in the static field.
                        imgEnabledDiscover=getView().findViewById(R.id.imgEnabled);
                        imgEnabledDiscover.setImageResource(R.drawable.redlight);
                        btnScan.setAlpha(0.5f);
                        btnScan.setClickable(false);
                        btnScan.setEnabled(false);
                        btnEnable.setVisibility(View.VISIBLE);



                        Toast.makeText(getActivity(),"Bluetooth is now Disabled",Toast.LENGTH_SHORT).show();

                        break;


                    case BluetoothAdapter.STATE_ON:



                        imgEnabledDiscover=getView().findViewById(R.id.imgEnabled);
                        imgEnabledDiscover.setImageResource(R.drawable.greenlight);


                        btnScan.setAlpha(1f);
                        btnScan.setClickable(true);
                        btnScan.setEnabled(true);
                        btnEnable.setVisibility(View.GONE);

                        break;



                }


            }

        }



    };


    /**
     * Handles three cases. With no adapter it only shows a toast. When Bluetooth is off it
     * launches the system enable screen and registers mBroadcastReceiver1, which updates the UI
     * once the state changes. When it is on it cancels any discovery and re-enables Scan.
     */
    private void CheckIfBluetoothIsEnabled() {

        if (blueToothAdapter == null) {
            Toast.makeText(getActivity(), "Bluetooth is not functional", Toast.LENGTH_SHORT).show();
        } else {
            if (!blueToothAdapter.isEnabled()) {
                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(enableBluetoothIntent);

                IntentFilter bluetoothIntent = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                getActivity().registerReceiver(mBroadcastReceiver1, bluetoothIntent);


            }
            else {

                if(blueToothAdapter.isDiscovering())
                {
                    blueToothAdapter.cancelDiscovery();

                }

                btnScan.setAlpha(1f);
                btnScan.setClickable(true);
                btnScan.setEnabled(true);

            }

        }


    }


    /**
     * Reads all four remote values but sets only the version text, and that text comes from
     * versionName.
     */
    private void GetMaxSpeed() {

        // Remote values are read but not displayed
        remoteConfig.getString("App_Max_Speed");
        remoteConfig.getString("App_Min_Speed");
        remoteConfig.getString("App_Expiry");
        remoteConfig.getString("App_Version");

        txtVersion.setText("Ver " + versionName );

    }


    /**
     * Discovery must be cancelled before restarting it; the list and the rows are cleared so
     * positions start again from 0.
     */
    private void ScanForBluetoothDevices(){

        if(blueToothAdapter.isDiscovering())
        {
            blueToothAdapter.cancelDiscovery();

        }
        stringArrayList.clear();

        // Twenty fresh rows, so at most 20 named devices can be recorded per scan.
        devicesArray=new String[20][2];
        deviceCount=0;

        blueToothAdapter.startDiscovery();
        IntentFilter discoverDevicesIntent=new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Registered once only, or each device found would be delivered once per registration.
        try{ getActivity().unregisterReceiver(mBroadcastReceiver2);}catch(Exception e ){}
        getActivity().registerReceiver(mBroadcastReceiver2,discoverDevicesIntent);

    }


    //----------------PERMISSIONS -------------------------------------------------------------------------------


    public boolean CheckPermissions() {

        // Before Android M there are no runtime permissions, so the result stays true.
        boolean permissions=true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {

                // The request is asynchronous and its result is not awaited, so this call returns
                // false even if the user then grants it; pressing the permission button checks
                // again.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_BLUETOOTH);
                permissions = false;

            }
        }

        // Both branches also set the Scan button, so whichever of this method and
        // CheckIfBluetoothIsEnabled runs last decides its state.
        if(permissions)
        {

            imgPermission.setImageResource(R.drawable.greenlight);

            btnScan.setAlpha(1f);
            btnScan.setClickable(true);
            btnScan.setEnabled(true);

            btnPermissions.setAlpha(0f);
            btnPermissions.setClickable(false);
            btnPermissions.setEnabled(false);
        } else {

            imgPermission.setImageResource(R.drawable.redlight);

            btnScan.setAlpha(0.5f);
            btnScan.setClickable(false);
            btnScan.setEnabled(false);

            btnPermissions.setAlpha(1f);
            btnPermissions.setClickable(true);
            btnPermissions.setEnabled(true);

        }


        return  permissions;

    }




}
