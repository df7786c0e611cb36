/*
 * Startup activity that checks an expiry timestamp from Firebase Remote Config, asks for fine
 * location permission, and then picks the first screen for fragmentContainerMain. It reads
 * registration details from private files that RegisterFragment wrote. When the check on those
 * values passes, it queries the Companies node in the Realtime Database by company number and
 * then, inside that answer, by this phone's ID. DiscoverFragment is shown only when both records
 * say "Yes"; every other outcome shows RegisterFragment. The static fragmentManager and company
 * speed fields are shared with RegisterFragment, which also uses the file helpers defined here.
 */
package za.co.solberex.speedconfig;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Must stay the host of RegisterFragment, because that fragment casts getActivity() to this class
 * to reach the file helpers.
 */
public class MainActivity extends AppCompatActivity {

    private TextView txtConnectingMain;

    /**
     * Request code sent with the ACCESS_FINE_LOCATION request in onCreate and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_BLUETOOTH = 1;

    private static final int REQUEST_PERMISSION_TELEPHONY = 2;


    /**
     * Filled from the last matching company record, both here and in RegisterFragment; a value is
     * null when the record has no such child.
     */
    public static String strCompanyMaxSpeed, strCompanyMinSpeed;


    public String strRegisteredDate;
    private Button btnExit;

    /**
     * myUniqueID comes from the "MyUniqueID" file and is also the key and PhoneID of this phone's
     * record under its company node.
     */
    public String myUniqueID = "", strBuzzerSpeed="", strCutOffSpeed = "";

    /**
     * Static so that RegisterFragment can start transactions on it; onCreate assigns it again
     * every time the activity is created.
     */
    public static FragmentManager fragmentManager;

    DatabaseReference mRootRef = FirebaseDatabase.getInstance().getReference();
    /**
     * Each child is treated as a company record when queried by CompanyNumber, and phone records
     * are written under the child named by the company name.
     */
    DatabaseReference mCompaniesRef = mRootRef.child("Companies");

    private FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();




    /**
     * RegisterFragment clears this menu in its onPrepareOptionsMenu, so these items appear only
     * while another screen is showing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {


            case R.id.about:
                Toast.makeText(this, "About", Toast.LENGTH_LONG).show();
                return true;


            case R.id.details:
                DetailsFregmant detailsFregmant = new DetailsFregmant();
                // replace plus addToBackStack means Back removes the details screen and restores
                // the fragment it replaced.
                fragmentManager.beginTransaction().replace(R.id.fragmentContainerMain, detailsFregmant, null).addToBackStack( null ).commit();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public String strDateUntil = "";

    /**
     * Both flags are set inside the database callbacks; the inner phone callback reads the company
     * flag, which the outer callback has already set because the queries are nested.
     */
    private Boolean blIsCompanyValid, blIsPhoneValid;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        blIsCompanyValid = false;
        blIsPhoneValid = false;

        txtConnectingMain = findViewById(R.id.txtConnectingMain);


        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        Map<String, Object> defaultConfigMap = new HashMap<>();
        defaultConfigMap.put("App_Max_Speed","160");
        defaultConfigMap.put("App_Min_Speed","20");
        defaultConfigMap.put("App_Expiry", "1580554800123");
        defaultConfigMap.put("App_Version", "1");
        mFirebaseRemoteConfig.setDefaultsAsync(defaultConfigMap);

        // A zero cache age asks for a network fetch regardless of the 3600-second minimum
        // interval. activateFetched only makes the fetched values visible later, so the expiry
        // check below does not wait for this fetch.
        mFirebaseRemoteConfig.fetch(0).addOnSuccessListener(this, new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                mFirebaseRemoteConfig.activateFetched();
            }
        });

        // Assigned before the early return so that restored activities also have a usable manager.
        fragmentManager = getSupportFragmentManager();

        // The framework restores the fragment that was already in the container, so adding one
        // again here would stack a second screen.
        if (savedInstanceState != null) {
            // Recreated activity: nothing further to set up
            return;
        }

        ///////// Check Expiry Date

        strDateUntil = mFirebaseRemoteConfig.getString("App_Expiry");

        // The config string must contain only digits; anything else makes Long.valueOf throw
        // NumberFormatException here.
        Long long1 = Long.valueOf(strDateUntil);

        Date dateUntil = new Date();

        // The value is used as milliseconds since the epoch, the same unit as
        // System.currentTimeMillis() below.
        dateUntil.setTime(long1);

        Date todayDate = new Date();

        todayDate.setTime(System.currentTimeMillis());

        // Only a moment strictly later than the expiry counts as expired; an equal instant does
        // not.
        if (todayDate.after(dateUntil)){
            Toast.makeText(this, "App Expired", Toast.LENGTH_LONG).show();
            finish();
        }


         ////////// Request Permissions
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is sent only when the system reports that no rationale is needed;
            // otherwise nothing is requested here.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_PERMISSION_BLUETOOTH);
                }
            }

            // readFileInternalStorage returns "" when a file does not exist, so a phone that was
            // never registered gets empty strings.
            String strCompanyName = readFileInternalStorage("CompanyName");
            String strCompanyNumber = readFileInternalStorage("CompanyNumber");
            strRegisteredDate = readFileInternalStorage("RegisteredDate");
            myUniqueID = readFileInternalStorage("MyUniqueID");


            if (strCompanyName != "" && strCompanyNumber != ""  && myUniqueID !="")
            {
                // Single read: the snapshot holds every company whose CompanyNumber equals the
                // stored number.
                mCompaniesRef.orderByChild("CompanyNumber").equalTo(strCompanyNumber).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        String strCompanyActivated = "No";
                        String strCompanyName = "";


                        // With several matches the last one wins; with none, activated stays "No"
                        // and the name stays "".
                        for(DataSnapshot data: dataSnapshot.getChildren()) {
                            strCompanyActivated = data.child("CompanyActivated").getValue(String.class);
                            strCompanyName = data.child("CompanyName").getValue(String.class);

                            strCompanyMaxSpeed = data.child("CompanyMaxSpeed").getValue(String.class);
                            strCompanyMinSpeed = data.child("CompanyMinSpeed").getValue(String.class);


                        }
                        // The null check covers a record that has no CompanyActivated child;
                        // surrounding spaces are ignored, so " Yes " also counts.
                        if (strCompanyActivated != null && strCompanyActivated.trim().equals("Yes")){
                            blIsCompanyValid = true;
                        }
                        else{
                            blIsCompanyValid = false;
                        }

                        // Declared final so the nested listener can capture it for the
                        // LastConnectedDate write.
                        final DatabaseReference mRefCompanyPhone = mCompaniesRef.child(strCompanyName);

                        // Runs only after the company lookup returns, searching that company's
                        // node for a child whose PhoneID equals this phone's stored ID.
                        mCompaniesRef.child(strCompanyName).orderByChild("PhoneID").equalTo(myUniqueID).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                String strPhoneActivated = "No";

                                // No matching phone leaves "No", which leads to the register
                                // screen below.
                                for (DataSnapshot data : dataSnapshot.getChildren()) {
                                    strPhoneActivated = data.child("Activated").getValue(String.class);


                                }

                                if (strPhoneActivated.trim().equals("Yes")) {
                                    blIsPhoneValid = true;
                                } else {
                                    blIsPhoneValid = false;
                                }

                                if (blIsCompanyValid == true && blIsPhoneValid == true ) {
                                    // Timestamp in the form yyyyMMdd_HHmmss, for example eight
                                    // date digits, an underscore and six time digits, formatted
                                    // with the device's default locale.
                                    String currentDate = new SimpleDateFormat("yyyyMMdd_HHmmss",
                                            Locale.getDefault()).format(new Date());

                                    mRefCompanyPhone.child(myUniqueID).child("LastConnectedDate").setValue(currentDate);
                                    // Append mode, so each successful connection adds another
                                    // timestamp directly after the previous one with no separator;
                                    // RegisterFragment overwrites this file on registration.
                                    createUpdateFile("LastConnectedDate", currentDate, true);
                                    txtConnectingMain.setText("");
                                    // add rather than replace, since the container is still empty
                                    // on a fresh start.
                                    FragmentTransaction ft = fragmentManager.beginTransaction();

                                    DiscoverFragment discoverFragment = new DiscoverFragment();
                                    ft.add(R.id.fragmentContainerMain, discoverFragment, null);

                                    ft.commit();
                                } else {
                                    txtConnectingMain.setText("");
                                    FragmentTransaction ft = fragmentManager.beginTransaction();

                                    RegisterFragment registerFragment = new RegisterFragment();
                                    ft.add(R.id.fragmentContainerMain, registerFragment, null);

                                    ft.commit();

                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });


                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
            else
            {
                // Stored registration not accepted: show the register screen without contacting
                // the database.
                txtConnectingMain.setText("");
                FragmentTransaction ft = fragmentManager.beginTransaction();

                RegisterFragment registerFragment = new RegisterFragment();
                ft.add(R.id.fragmentContainerMain, registerFragment, null);

                ft.commit();

            }


    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Handles the answer to the location request made in onCreate; the Discover views are
            // static fields, which is why they can be reached from here.
            case REQUEST_PERMISSION_BLUETOOTH: {
                    // On the Register screen there are no Discover views yet; that screen checks
                    // the permission itself when it opens.
                    if (DiscoverFragment.imgPermission == null) break;
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted

                        DiscoverFragment.imgPermission.setImageResource(R.drawable.greenlight);
                        // Granted: enable scanning and hide the permissions button by making it
                        // transparent and unclickable.
                        DiscoverFragment.btnScan.setAlpha(1f);
                        DiscoverFragment.btnScan.setClickable(true);
                        DiscoverFragment.btnScan.setEnabled(true);
                        DiscoverFragment.btnPermissions.setAlpha(0f);
                        DiscoverFragment.btnPermissions.setClickable(false);
                        DiscoverFragment.btnPermissions.setEnabled(false);

                    } else {

                        // Denied: dim and disable scanning and bring the permissions button back
                        // so the user can ask again.
                        DiscoverFragment.imgPermission.setImageResource(R.drawable.redlight);

                        DiscoverFragment.btnScan.setAlpha(.5f);
                        DiscoverFragment.btnScan.setClickable(false);
                        DiscoverFragment.btnScan.setEnabled(false);

                        DiscoverFragment.btnPermissions.setAlpha(1f);
                        DiscoverFragment.btnPermissions.setClickable(true);
                        DiscoverFragment.btnPermissions.setEnabled(true);

                        boolean showRationale;


                        // After a denial, a false rationale result means the user chose not to be
                        // asked again, so only the app settings can grant the permission now.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                            if (!showRationale) {
                                Toast.makeText(MainActivity.this, "Permission needs to be granted in Speed Config App Settings", Toast.LENGTH_LONG).show();
                            }
                        }


                    }
            }
        }
    }


    /**
     * MODE_PRIVATE overwrites the file, while adding MODE_APPEND writes after its existing bytes;
     * errors are only printed, so callers never learn that a write failed.
     */
    public void createUpdateFile(String filename, String content, boolean append) {
        int mode;
        if (append) {mode = MODE_PRIVATE | MODE_APPEND;}
        else        {mode = MODE_PRIVATE;}
        try {
            FileOutputStream fileOutputStream;
            fileOutputStream = openFileOutput(filename, mode);
            // Encodes with the platform default charset and writes no trailing newline.
            fileOutputStream.write(content.getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the whole file as one string, or "" when it is missing or unreadable, because every
     * exception is caught.
     */
    public String readFileInternalStorage(String filename) {
        String temp = "";
        try {
            FileInputStream fileInputStream;
            fileInputStream = openFileInput(filename);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
            StringBuffer stringBuffer = new StringBuffer();
            String lines;
            // Line breaks are dropped: a file holding "ab", a newline and "cd" comes back as
            // "abcd".
            while ((lines = bufferedReader.readLine()) != null) {
                stringBuffer.append(lines);
            }
            bufferedReader.close();
            temp = stringBuffer.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return temp;
    }

    /**
     * Removes the named file from this app's private storage; deleteFile reports success through a
     * boolean that is ignored here.
     */
    public void deleteFileName(String filename) {
        getFilesDir();
        deleteFile(filename);
    }


}
