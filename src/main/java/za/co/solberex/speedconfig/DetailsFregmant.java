/*
 * Shows the stored company name, company number and device ID, read through MainActivity's
 * internal-storage helpers, and offers Back and De-Register buttons. De-registering asks for a
 * YES/NO confirmation first. On YES it deletes the three stored registration entries, pops this
 * screen and shows RegisterFragment in the main container on the back stack. The options menu is
 * emptied while this screen is shown.
 */
package za.co.solberex.speedconfig;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class DetailsFregmant extends Fragment {
    private Button btnBackDetails, btnDeRegister;
    private  TextView txtCompanyName,txtCompanyNumber, txtDeviceID;

    public DetailsFregmant() {
        // Required empty public constructor
    }

    /**
     * Clears every item the host contributed, so the options menu is empty on this screen; it runs
     * only because onCreate calls setHasOptionsMenu(true).
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear(); // remove the items from the menu
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this the fragment takes no part in menu callbacks and onPrepareOptionsMenu would
        // never run.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_details_fregmant, container, false);


        txtCompanyName=v.findViewById(R.id.txtCompanyName);
        txtCompanyNumber=v.findViewById(R.id.txtCompanyNumber);

        txtDeviceID=v.findViewById(R.id.txtDeviceID);


        btnBackDetails = v.findViewById(R.id.btnBackDetails);
        btnBackDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Pops the transaction that opened this screen, returning to the previous one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        btnDeRegister = v.findViewById(R.id.btnDeRegister);
        btnDeRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Confirm");
                builder.setMessage("Are you sure you want to De-Register from the Company?");

                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Remove the stored registration and go back to the register screen

                        ((MainActivity) getActivity()).deleteFileName("CompanyName");
                        ((MainActivity) getActivity()).deleteFileName("CompanyNumber");
                        ((MainActivity) getActivity()).deleteFileName("RegisteredDate");

                        // The details entry is popped before RegisterFragment is pushed, so
                        // pressing Back from the register screen does not return to details of a
                        // registration that was just deleted.
                        getActivity().getSupportFragmentManager().popBackStack();
                        RegisterFragment nextFrag= new RegisterFragment();

                        MainActivity.fragmentManager.beginTransaction()

                                .replace(R.id.fragmentContainerMain, nextFrag , null)
                                .addToBackStack(null)
                                .commit();

                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

            }
        });

        // The host must be MainActivity for these casts; whatever each stored entry holds is shown
        // unchanged.
        String strCompanyName= ((MainActivity) getActivity()).readFileInternalStorage("CompanyName");

        String strCompanyNumber= ((MainActivity) getActivity()).readFileInternalStorage("CompanyNumber");

        // The device ID lives in its own "MyUniqueID" entry, which de-registration leaves in
        // place.
        String strDeviceID= ((MainActivity) getActivity()).readFileInternalStorage("MyUniqueID");

        txtCompanyName.setText(strCompanyName);
        txtCompanyNumber.setText(strCompanyNumber);
        txtDeviceID.setText(strDeviceID);


        return v;
    }

}
