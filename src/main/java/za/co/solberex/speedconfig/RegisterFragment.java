/*
 * Registration screen: the user types a company number, the register button is enabled once the
 * field is not empty, and a click looks up that number under Companies. If the company is active
 * and its number matches, this phone gets a record under the company's node, the same details are
 * saved to private files through MainActivity, and the container switches to DiscoverFragment. The
 * host activity must be MainActivity, whose static fragmentManager and speed fields this class
 * also uses.
 */
package za.co.solberex.speedconfig;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class RegisterFragment extends Fragment {




    private EditText txtCompanyName, txtCompanyNumber;

    /**
     * Static and public, so its state outlives this view; its dimmed, disabled start is set in
     * onCreateView and changed only by AllValidValues.
     */
    public static Button btnRegister;

    private Boolean blIsCompanyValid = true;

    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    public RegisterFragment() {
        // Required empty public constructor
    }


    DatabaseReference mRootRef = FirebaseDatabase.getInstance().getReference();
    DatabaseReference mTestRef = mRootRef.child("Testing");
    /**
     * Same Companies node that MainActivity queries at startup.
     */
    DatabaseReference mCompaniesRef = mRootRef.child("Companies");
    DatabaseReference mRef = mRootRef.child("Companies");


    // TODO: Rename and change types and number of parameters
    public static RegisterFragment newInstance(String param1, String param2) {
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Needed so the framework calls onPrepareOptionsMenu, which empties the activity's menu
        // while this screen is showing.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        View view = inflater.inflate(R.layout.fragment_register, container, false);

        txtCompanyNumber = view.findViewById(R.id.txtCompanyNumber);


        mTestRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        btnRegister = view.findViewById(R.id.btnRegister);
        // Starts dimmed and disabled until the first text change calls AllValidValues.
        btnRegister.setAlpha(.5f);
        btnRegister.setClickable(false);
        btnRegister.setEnabled(false);


        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                String strCompanyNumber = txtCompanyNumber.getText().toString();
                // Reads the number at click time; the lookup and everything after it happen later,
                // in the database callback.
                IsCompanyValid(strCompanyNumber);


            }
        });


        // Runs the check on every edit, so the button follows the field's emptiness as the user
        // types.
        txtCompanyNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                AllValidValues();

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        return view;
    }



    /**
     * Looks up the typed number and, on success, registers this phone and moves on; on failure it
     * shows a toast and stays on this screen.
     */
    private void IsCompanyValid(String strCompanyNumber) {



    mCompaniesRef.orderByChild("CompanyNumber").equalTo(strCompanyNumber).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // The user may have left this screen before the answer arrived.
            if (getActivity() == null) return;
            String strCompanyActivated = "No";
            String strCompanyNumberReturn = "";
            String strCompanyName = "";


            // The last matching record supplies the name, number and speeds; with no match the
            // values stay "No" and "".
            for(DataSnapshot data: dataSnapshot.getChildren()) {
                strCompanyActivated = data.child("CompanyActivated").getValue(String.class);
                strCompanyNumberReturn = data.child("CompanyNumber").getValue(String.class);
                strCompanyName = data.child("CompanyName").getValue(String.class);
                MainActivity.strCompanyMaxSpeed = data.child("CompanyMaxSpeed").getValue(String.class);
                MainActivity.strCompanyMinSpeed = data.child("CompanyMinSpeed").getValue(String.class);


            }
            // The query already matched the typed text exactly, so the trimmed comparison only
            // confirms a record that was found; a missing CompanyActivated child counts as
            // invalid.
            if (strCompanyActivated != null && strCompanyActivated.trim().equals("Yes") && strCompanyNumber.trim().equals(strCompanyNumberReturn.trim())){
                blIsCompanyValid = true;

            }else{
                blIsCompanyValid = false;
            }


            if (blIsCompanyValid){

                String currentDate = new SimpleDateFormat("yyyyMMdd_HHmmss",
                        Locale.getDefault()).format(new Date());



                // The stored ID lets re-registration reuse the same phone record instead of
                // creating a new one.
                String strMyUniqueID = ((MainActivity)getActivity()).readFileInternalStorage("MyUniqueID");

                if (strMyUniqueID == "") {
                            // push().getKey() builds a new unique key on the device without
                            // writing anything; the writes below create the record under it.
                            strMyUniqueID = mCompaniesRef.child(strCompanyName).push().getKey(); //get key
                }
                else{
                    mCompaniesRef.child(strCompanyName).child(strMyUniqueID).child("CompanyName").setValue(strCompanyName);
                }

                mCompaniesRef.child(strCompanyName).child(strMyUniqueID).child("RegisteredDate").setValue(currentDate);
                mCompaniesRef.child(strCompanyName).child(strMyUniqueID).child("LastConnectedDate").setValue(currentDate);
                mCompaniesRef.child(strCompanyName).child(strMyUniqueID).child("Activated").setValue("Yes");
                // PhoneID equals the record key so MainActivity's orderByChild("PhoneID") query
                // finds this phone on its next start.
                mCompaniesRef.child(strCompanyName).child(strMyUniqueID).child("PhoneID").setValue(strMyUniqueID);

                ((MainActivity)getActivity()).createUpdateFile("CompanyName", strCompanyName, false);
                ((MainActivity)getActivity()).createUpdateFile("CompanyNumber", strCompanyNumber, false);
                ((MainActivity)getActivity()).createUpdateFile("MyUniqueID", strMyUniqueID, false);
                ((MainActivity)getActivity()).createUpdateFile("RegisteredDate", currentDate, false);
                ((MainActivity)getActivity()).createUpdateFile("LastConnectedDate", currentDate, false);


                // Create new fragment and transaction
                DiscoverFragment discoverFragment = new DiscoverFragment();


                FragmentTransaction ft = MainActivity.fragmentManager.beginTransaction();
                // replace plus addToBackStack means Back returns from DiscoverFragment to this
                // screen.
                ft.replace(R.id.fragmentContainerMain, discoverFragment, null);
                ft.addToBackStack( null);
                ft.commit();

            }
            else {
                Toast.makeText(getActivity(), "Invalid Company", Toast.LENGTH_LONG).show();
            }


        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    });

    }

    private void IsCompanyValid2(String strCompanyName, String strCompanyNumber) {

        mRef =  mCompaniesRef.child(strCompanyName);

        mRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                blIsCompanyValid = true;

                Map<String, String> map = (Map<String, String>) dataSnapshot.getValue();

                String strCompanyActivated= (map.get("CompanyActivated")).toString();
                String strCompanyNumberFromDB = map.get("CompanyNumber");

                if (!strCompanyActivated.trim().equals("Yes")){
                    blIsCompanyValid = false;
                }
                if (!strCompanyNumber.trim().equals(strCompanyNumberFromDB.trim())){
                    blIsCompanyValid = false;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


    }

    /**
     * Returns true and enables the button when the field has at least one character; when empty it
     * shows an error, dims the button and makes it unclickable.
     */
    private  boolean AllValidValues() {

        if (txtCompanyNumber.length() ==0 )
        {
            txtCompanyNumber.setError( "Enter valid Company Number"  );
            btnRegister.setAlpha(.5f);
            btnRegister.setClickable(false);
            return false;
        }
        else
        {
            txtCompanyNumber.setError( null );
            btnRegister.setAlpha(1f);
            btnRegister.setClickable(true);
            btnRegister.setEnabled(true);
            return true;
        }
    }
}
