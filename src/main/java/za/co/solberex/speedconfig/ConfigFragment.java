/*
 * Drives a Bluetooth configuration screen. It connects to a device by its hardware address over an
 * RFCOMM socket, runs a text handshake, reads the device's buzzer and cut-off speeds, and lets the
 * user edit and save them. The Connect button starts ClientClass, which makes up to three connect
 * attempts, starts the SendReceive reader thread and then runs InitializeDevice on its own thread.
 * Commands are CRLF-ended lines written through SendReceive.write, and strCommand records the last
 * one so the reader knows how to parse the next reply. The reader sets strIsReadyForSpeedUpdate
 * and the read-back speeds, which SaveValuesToDevice checks before writing. Worker threads change
 * views only through runOnUiThread or by posting state codes to handler.
 */
package za.co.solberex.speedconfig;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

public class ConfigFragment extends Fragment {
    private Button btnConnect;
    private Button btnSendData;
    private Button btnSendData2;
    private EditText txtDataToSend;
    private TextView txtDeviceName;
    private TextView txtDeviceAddress;
    private TextView txtText;
    private TextView txtMessageReceived;

    /**
     * Obtained once in onCreateView; Connect uses it to stop discovery and to look up the device
     * by address.
     */
    BluetoothAdapter bluetoothAdapter;
    /**
     * The socket most recently created by a ClientClass. CloseConnections closes it, which also
     * ends a connect that is still pending on it.
     */
    BluetoothSocket bluetoothSocket;

    private static final String TAG = "MY_APP_DEBUG_TAG";


    /**
     * Codes posted to handler as Message.what; handleMessage switches on them to update the status
     * text, the light image and the progress text.
     */
    static final int STATE_LISTENING = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;
    static final int STATE_CONNECTION_FAILED = 4;
    static final int STATE_MESSAGE_RECEIVED = 5;
    static final int STATE_BUZZER_SET = 6;
    static final int STATE_CUTOFF_SET = 7;
    /**
     * Shares the value 6 with STATE_BUZZER_SET, and the next constant shares 7 with
     * STATE_CUTOFF_SET, so a message with what 6 or 7 lands in these names' cases in
     * handleMessage. Two constants of equal value can't both label cases of one switch.
     */
    static final int STATE_UPDATE_PROGRESS_SAVING_BUZZER=6;
    static final int STATE_UPDATE_PROGRESS_SAVING_CUTOFF = 7;
    static final int STATE_UPDATE_PROGRESS_SAVING_empty = 8;

    static final int STATE_UPDATE_PROGRESS_READING_VALUES = 9;
    static final int STATE_UPDATE_PROGRESS_NO_CHANGES = 10;

    private String sState;


    /**
     * Holds "No" or "Yes" wherever this class assigns it. The reader thread sets it from the reply
     * to hi or bye, and InitializeDevice and SaveValuesToDevice branch on it from other threads,
     * hence volatile.
     */
    private volatile String strIsReadyForSpeedUpdate="No";
    /**
     * The last command sent, written by whichever thread sends it; the reader uses it to decide
     * how to parse the next reply. Every assignment in this class is a string literal, which the
     * reader's == tests depend on.
     */
    private volatile String strCommand ;
    private String strLastReply;
    /**
     * Speeds parsed from the last ras reply, padded to three digits; SaveValuesToDevice compares
     * its padded new values against them to skip unchanged settings.
     */
    private volatile String strBuzzerRead="";
    private volatile String strCutOffRead="";

    /**
     * Reader thread for the live connection, set by ClientClass once connected. It is null until
     * then, and the send and save buttons check for that.
     */
    SendReceive sendReceive;

    static final UUID mUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private EditText txtBuzzerSpeed;
    private EditText txtMaxSpeed;
    private TextView lblBuzzerSpeed;
    private TextView lblMaxSpeed;
    private Button btnSave;
    private Button btnEnabled;
    private TextView txtProgress;
    private ImageButton btnRefresh;
    private TextView txtStatus;
    private ImageView imgStatus;

    private Button btnBack;

    /**
     * Called because onCreate calls setHasOptionsMenu(true); emptying the menu hides every options
     * item while this fragment is shown.
     */
    public void onPrepareOptionsMenu(Menu menu){
        menu.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving by the system back key closes the connection as the Back button does.
        CloseConnections();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_config, container, false);
        // These locals shadow the fields of the same names, which stay null here. The Save and
        // Connect listeners below capture these locals.
        TextView txtDeviceName=rootView.findViewById(R.id.txtDeviceName);
        TextView txtDeviceAddress=rootView.findViewById(R.id.txtDeviceAddress);
        TextView txtBuzzerSpeed=rootView.findViewById(R.id.txtBuzzerSpeed);
        TextView txtMaxSpeed=rootView.findViewById(R.id.txtMaxSpeed);
        txtDataToSend=rootView.findViewById(R.id.txtDataToSend);
        txtProgress=rootView.findViewById(R.id.txtProgress);
        txtProgress.setText("");
        lblBuzzerSpeed=rootView.findViewById(R.id.lblBuzzerSpeed);
        // The speed fields, their labels and Save start invisible. EnableSpeedLabels shows the
        // fields after the handshake, and SetCurrentSpeeds enables them once values are read.
        txtBuzzerSpeed.setAlpha(0);
        txtBuzzerSpeed.setEnabled(false);
        lblBuzzerSpeed.setAlpha(0);
        lblMaxSpeed=rootView.findViewById(R.id.lblMaxSpeed);
        txtMaxSpeed.setAlpha(0);
        txtMaxSpeed.setEnabled(false);
        lblMaxSpeed.setAlpha(0);
        txtBuzzerSpeed.setError(null);
        txtMaxSpeed.setError(null);


        bluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
        // Each text change revalidates both fields, which dims or restores Save and sets error
        // text; SetCurrentSpeeds filling the fields fires these watchers too.
        txtBuzzerSpeed.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AllValidValues();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        txtMaxSpeed.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AllValidValues();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });




        // The device's name and address come from the fragment arguments; a missing key leaves the
        // text "error". Connect reads the address back from txtDeviceAddress.
        Bundle bundle = getArguments();
        if(bundle != null) {
            String devName = bundle.getString("devName", "error");
            String devAddress = bundle.getString("devAddress", "error");
            txtDeviceName.setText(devName);
            txtDeviceAddress.setText(devAddress);

        }


        // Wire up all the buttons
        btnSave=rootView.findViewById(R.id.btnSave);
        btnSave.setAlpha(0);
        btnSave.setClickable(false);
        btnSave.setEnabled(false);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Boolean blnCanSend = true;

                // Only write the data if the connection exists
                if(sendReceive == null || sendReceive.inputStream == null || sendReceive.outputStream == null){
                    blnCanSend = false;
                    Context context = getActivity();
                    CharSequence text = "Error Connecting";
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }


                // Update the values
                if (blnCanSend){
                    // Validation runs again at click time; failing values dim Save until a later
                    // text change passes every check.
                    if (AllValidValues()){
                        // SaveValuesToDevice waits for the unit's replies, so it runs off the UI
                        // thread.
                        final String strBuzzer = txtBuzzerSpeed.getText().toString(), strCutOff = txtMaxSpeed.getText().toString();
                        new Thread(new Runnable() {
                            public void run() {
                                SaveValuesToDevice(strBuzzer, strCutOff);
                            }
                        }).start();
                    }
                    else {
                        btnSave.setAlpha(0.5f);
                        btnSave.setClickable(false);
                        btnSave.setEnabled(false);
                        txtProgress .setText("Values not acceptable");
                    }
                }




            }
        });


        //Back Button
        btnBack=rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseConnections();
                // CloseConnections runs first so the reader thread and socket end before the
                // screen is left. onDestroy then calls it again, and every close there catches its
                // exceptions.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        //Send Data
        btnSendData=rootView.findViewById(R.id.btnSendData);
        btnSendData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                System.out.println("QZ - Start Send");
                if (sendReceive == null || sendReceive.outputStream == null) {
                    Toast.makeText(getActivity(), "Error Connecting", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sends any typed text as one CRLF-ended line. Only "hi" and "ras" update
                // strCommand, so the reply to any other text is parsed as if it answered the last
                // command set.
                String strToSend = String.valueOf(txtDataToSend.getText());

                if (strToSend.equals("hi")) {strCommand = "hi";}
                else if (strToSend.equals("ras")) {strCommand = "ras";}

                strToSend = strToSend +"\r\n";

                sendReceive.write(strToSend.getBytes());
                System.out.println("QZ - After Send: " +strToSend);
            }
        });

        //Send Data 2
        btnSendData2=rootView.findViewById(R.id.btnSendData2);
        btnSendData2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                System.out.println("QZ - Start Send bye");
                if (sendReceive == null || sendReceive.outputStream == null) {
                    Toast.makeText(getActivity(), "Error Connecting", Toast.LENGTH_SHORT).show();
                    return;
                }
                // When the reply arrives, the reader resets strIsReadyForSpeedUpdate to "No".
                strCommand = "bye";

                String strToSend = "bye" +"\r\n";

                sendReceive.write(strToSend.getBytes());
                System.out.println("QZ - After Send bye");
            }
        });


        //Connect
        btnConnect=rootView.findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SetProgress("Connecting...");

                // Discovery slows a Bluetooth connection, so it is stopped before connecting.
                bluetoothAdapter.cancelDiscovery();

                String strDeviceAddress = txtDeviceAddress.getText().toString();
                    // getRemoteDevice throws IllegalArgumentException if the text isn't a valid
                    // hardware address, such as the "error" default.
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(strDeviceAddress);

                    ClientClass clientClass = new ClientClass(device);
                    // connect() blocks, so it runs on ClientClass's own thread, and the status
                    // messages it posts arrive through handler.
                    clientClass.start();

                    Message message = Message.obtain();
                    message.what = STATE_CONNECTING;
                    handler.sendMessage(message);

            }
        });


        return rootView;
    }

    // Once the connection made, send the query
    private void InitializeDevice(){

        // Runs on a worker thread (the ClientClass thread after connecting, or Save's thread), so
        // the sleeps below block that thread, not the UI; view changes go through runOnUiThread.
        // Hiding the connect button first keeps a second ClientClass from starting meanwhile.
        DisableRefreshButton();

        // With the flag "No", the full handshake runs. bye makes the reader set "No", hi lets it
        // set "Yes" from a "talk to me" reply, and ras makes it parse and show the speeds. Each 2
        // s sleep gives a reply time to arrive, since the reader also pauses 0.5 s after every
        // read. This path takes about 7 s.
        if (strIsReadyForSpeedUpdate.equals("No")) {

            SetProgress("Connected...");

            strCommand = "bye";

            String strToSend = strCommand + "\r\n";

            sendReceive.write(strToSend.getBytes());

            //Sleep for 2 sec here
            SystemClock.sleep(2000);
            strCommand = "hi";
            sendReceive.write("hi\r\n".getBytes());

            //Sleep for 2 sec here
            SystemClock.sleep(2000);
            SetProgress("Reading Values...");
            strCommand = "ras";
            sendReceive.write("ras\r\n".getBytes());

            //Sleep for 2 sec here

            SystemClock.sleep(2000);
            // Shows the speed fields whether or not the ras reply has been parsed;
            // SetCurrentSpeeds fills and enables them when it is.
            EnableSpeedLabels();

            //write done to txtprogress
            updateTextView("Done");

            SystemClock.sleep(1000);

            //blank txtprogress
            updateTextView("");


        }
        else if (strIsReadyForSpeedUpdate.equals("Yes")) {
            //Send ras command
            strCommand = "ras";
            // Already ready, so only the values are read again; the reader's ras branch fills the
            // fields.
            sendReceive.write("ras\r\n".getBytes());


        }
        else{

            // For any other flag value, it sends bye, waits 1.5 s and starts over. The recursion
            // ends once the flag reads "No" or "Yes".
            strCommand = "bye";
            sendReceive.write("bye\r\n".getBytes());
            SystemClock.sleep(1500);
            InitializeDevice();

        }


        // Save and Back become usable after every branch, whether or not the replies were parsed.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                EnableButtons();
            }
        });

    }

    /**
     * Runs on a worker thread started by the Save button. It pads each value to three digits, as
     * the reader pads what it reads, and writes only the settings that differ from the last read.
     * It then asks for the values again with ras.
     */
    private void SaveValuesToDevice(String strNewBuzzer,String strNewCutOff) {
        String strTempBuzzer;
        String strTempCutOff;


        // Example: "5" becomes "005" and "45" becomes "045", so "b=045" is sent; three or more
        // characters are left unchanged. The padding also makes an entered "45" equal a read-back
        // "045".
        if (strNewBuzzer.length() == 1) {
            strNewBuzzer = "00" + strNewBuzzer;
        } else if (strNewBuzzer.length() == 2) {
            strNewBuzzer = "0" + strNewBuzzer;
        }
        strTempBuzzer = "b=" + strNewBuzzer;

        if (strNewCutOff.length() == 1) {
            strNewCutOff = "00" + strNewCutOff;
        } else if (strNewCutOff.length() == 2) {
            strNewCutOff = "0" + strNewCutOff;
        }
        strTempCutOff = "c=" + strNewCutOff;


        Message message;
        Boolean blnChangesMade = false;

        // Without a completed handshake nothing is written. InitializeDevice runs instead, and the
        // new values are sent only on a later Save.
        if (strIsReadyForSpeedUpdate.equals("Yes")) {

            // if changed save buzzer
            if (!strBuzzerRead.equals(strNewBuzzer)) {
                SetProgress("Saving Buzzer...");
                final CharSequence text = "Saving Buzzer...";
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                    }
                });
                // "b" and "c" match none of the reader's branches, so replies to these writes
                // change no state. The 2 s sleep is the time allowed for the device to store the
                // value.
                strCommand = "b";
                String strToSend = strTempBuzzer + "\r\n";
                sendReceive.write(strToSend.getBytes());
                // delay by 2 sec to allow save
                SystemClock.sleep(2000);
                blnChangesMade = true;
            }

            if (!strCutOffRead.equals(strNewCutOff)) {
                SetProgress("CutOff Buzzer...");
                strCommand = "c";
                String strToSend = strTempCutOff + "\r\n";
                sendReceive.write(strToSend.getBytes());

                SystemClock.sleep(2000);
                blnChangesMade = true;
            }
            // When something was written, ras makes the reader parse the stored values and refresh
            // both the current-speed labels and the edit fields.
            if (blnChangesMade) {
                message = Message.obtain();
                message.what = STATE_UPDATE_PROGRESS_READING_VALUES;
                handler.sendMessage(message);


                strCommand = "ras";
                sendReceive.write("ras\r\n".getBytes());

            }
            else {
                message = Message.obtain();
                message.what = STATE_UPDATE_PROGRESS_NO_CHANGES;
                handler.sendMessage(message);
            }


        } else {
            InitializeDevice();

        }





        // Posted after the messages above, so handleMessage blanks the progress text after showing
        // them.
        message = Message.obtain();
        message.what = STATE_UPDATE_PROGRESS_SAVING_empty;
        handler.sendMessage(message);
    }

    /**
     * Called on the reader thread after a ras reply; the view lookups happen there and the changes
     * are posted to the UI thread. Example: "045" shows as "Buzzer: 045 km/h" and fills the edit
     * field, where validation parses it as 45.
     */
    public void SetCurrentSpeeds(String strBuz, String strCut){

        final TextView txtBuzzerSpeed1=getActivity().findViewById(R.id.txtBuzzerSpeedCurrrent);
        final TextView txtCutOffSpeed1=getActivity().findViewById(R.id.txtMaxSpeedCurrrent);
        final EditText txtBuzzerSpeed2=getActivity().findViewById(R.id.txtBuzzerSpeed);
        final EditText txtCutOffSpeed2=getActivity().findViewById(R.id.txtMaxSpeed);

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                txtBuzzerSpeed1.setEnabled(true);
                txtBuzzerSpeed1.setText("Buzzer: " + strBuz+" km/h");
                txtCutOffSpeed1.setEnabled(true);
                txtCutOffSpeed1.setText("Cut Off: " + strCut+" km/h");

                txtBuzzerSpeed2.setEnabled(true);
                // Setting the text fires the text watchers, so AllValidValues runs once for each
                // field and once more below.
                txtBuzzerSpeed2.setText(strBuz, TextView.BufferType.EDITABLE);
                txtCutOffSpeed2.setEnabled(true);
                txtCutOffSpeed2.setText(strCut, TextView.BufferType.EDITABLE);

                AllValidValues();

            }
        });
   }

    private void DisableButtons(){
        btnSave.setAlpha(.5f);
        btnSave.setClickable(false);
        btnSave.setEnabled(true);
        btnBack.setAlpha(.5f);
        btnBack.setClickable(false);
    }
    /**
     * Makes Save usable without validating the fields; the next text change or AllValidValues call
     * applies the checks again.
     */
    private void EnableButtons(){
        btnSave.setAlpha(1);
        btnSave.setClickable(true);
        btnSave.setEnabled(true);
        btnBack.setAlpha(1);
        btnBack.setClickable(true);
    }

    /**
     * Checks the buzzer field, then the cut-off field, then that cut-off is strictly above buzzer,
     * and stops at the first failure. Each failure sets an error on that field and makes Save
     * unclickable; only a full pass makes it clickable and clears both errors. The limits come
     * from MainActivity.strCompanyMinSpeed and strCompanyMaxSpeed, parsed on each call.
     */
    private boolean AllValidValues() {
        TextView txtBuzzerSpeed1 = getView().findViewById(R.id.txtBuzzerSpeed);
        String strBuzValue = txtBuzzerSpeed1.getText().toString();
        TextView txtCutOffSpeed1 = getView().findViewById(R.id.txtMaxSpeed);
        String strCutValue = txtCutOffSpeed1.getText().toString();
        int intBuzValue = 0;
        // Text that isn't an integer counts as 0 and is then judged only by the range checks;
        // blank text is caught first by its own check.
        try { intBuzValue = Integer.parseInt(strBuzValue); } catch (NumberFormatException e) { intBuzValue = 0;}
        int intCutValue = 0;
        try { intCutValue = Integer.parseInt(strCutValue); } catch (NumberFormatException e) { intCutValue = 0;}



        //Check if blank
        if (strBuzValue.length() == 0){
            txtBuzzerSpeed1.requestFocus();
            txtBuzzerSpeed1.setError("Speed cannot be empty");
            btnSave.setAlpha(.5f);
            btnSave.setClickable(false);
            btnSave.setEnabled(true);
            return false;
        }

        //Check if bigger than max
        if (intBuzValue > Integer.parseInt(MainActivity.strCompanyMaxSpeed)){
            txtBuzzerSpeed1.requestFocus();
            txtBuzzerSpeed1.setError("Speed cannot be bigger than "+ MainActivity.strCompanyMaxSpeed + "km p/h");
            btnSave.setAlpha(.5f);
            btnSave.setClickable(false);
            btnSave.setEnabled(true);
            return false;
        }

        //Check if smaller than min
        if (intBuzValue < Integer.parseInt(MainActivity.strCompanyMinSpeed)){
            txtBuzzerSpeed1.requestFocus();
            txtBuzzerSpeed1.setError("Speed cannot be smaller than "+ MainActivity.strCompanyMinSpeed + "km p/h");
            btnSave.setAlpha(.5f);
            btnSave.setClickable(false);
            btnSave.setEnabled(true);
            return false;
        }

        //Check if blank
        if (strCutValue.length() == 0){
            txtCutOffSpeed1.setError("Speed cannot be empty");
            btnSave.setAlpha(.5f);
            btnSave.setClickable(false);
            btnSave.setEnabled(true);
            return false;
        }

        //Check if bigger than max
        if (intCutValue > Integer.parseInt(MainActivity.strCompanyMaxSpeed)){
            txtCutOffSpeed1.setError("Speed cannot be bigger than "+ Integer.parseInt(MainActivity.strCompanyMaxSpeed) + "km p/h");
            btnSave.setAlpha(.5f);
            btnSave.setClickable(false);
            return false;
        }

        //Check if smaller than min
        if (intCutValue < Integer.parseInt(MainActivity.strCompanyMinSpeed)){
            txtCutOffSpeed1.setError("Speed cannot be smaller than "+ MainActivity.strCompanyMinSpeed + "km p/h");
            btnSave.setAlpha(.5f);
            btnSave.setClickable(false);
            return false;
        }

        // Example: with both values inside the limits, buzzer 80 and cut-off 80 fail here, while
        // buzzer 80 and cut-off 100 pass.
        if (intCutValue <= intBuzValue){
            txtCutOffSpeed1.setError("Max Speed must be higher than Buzzer Speed");
            btnSave.setAlpha(.5f);
            btnSave.setClickable(false);
            return false;
        }


        btnSave.setAlpha(1);
        btnSave.setClickable(true);
        btnSave.setEnabled(true);
        txtBuzzerSpeed1.setError(null);
        txtCutOffSpeed1.setError(null);
        return true;
    }


    /**
     * Callable from worker threads: the text change is posted to the UI thread and also makes the
     * progress text visible.
     */
    public void SetProgress(String strProgress) {
        // Worker threads can outlive the screen; once it has gone there is nothing to show.
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                txtProgress.setAlpha(1);
                txtProgress.setText(strProgress);
            }
        });
    }

    /**
     * Sets the text directly, so it must run on the UI thread; handleMessage is its caller.
     */
    public void SetProgress2(String str) {
        txtProgress.setText(str);
    }

    /**
     * Like SetProgress, but it leaves the progress text's alpha unchanged.
     */
    private void updateTextView(final String str) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                txtProgress.setText(str);
            }
        });
    }

    public void SetProgressLocal(String str) {
        TextView tv=getView().findViewById(R.id.txtProgress);
        tv.setText(str);

        TextView tv1=getActivity().findViewById(R.id.txtProgress);
        tv1.setText("Saving 3...");
    }

    /**
     * Makes the speed fields and labels visible and the fields clickable. It does not enable the
     * fields; SetCurrentSpeeds does that.
     */
    public void EnableSpeedLabels() {
        if (getActivity() == null) return;
        //set the label properties for when successfully connected
        final TextView txtBuzzerSpeed1=getActivity().findViewById(R.id.txtBuzzerSpeed);
        final TextView txtMaxSpeed1=getActivity().findViewById(R.id.txtMaxSpeed);
        final TextView lblBuzzerSpeed1=getActivity().findViewById(R.id.lblBuzzerSpeed);
        final TextView lblMaxSpeed1=getActivity().findViewById(R.id.lblMaxSpeed);

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                txtBuzzerSpeed1.setAlpha(1);
                txtBuzzerSpeed1.setClickable(true);
                lblBuzzerSpeed1.setAlpha(1);
                txtMaxSpeed1.setAlpha(1);
                txtMaxSpeed1.setClickable(true);
                lblMaxSpeed1.setAlpha(1);
            }
        });

    }

    /**
     * Hides and disables Connect, posting the change to the UI thread because InitializeDevice
     * calls it from a worker.
     */
    public void DisableRefreshButton() {
        if (getActivity() == null) return;
        //Disable the connect button
        final Button btnConnectTemp=getActivity().findViewById(R.id.btnConnect);

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                btnConnectTemp.setAlpha(0);
                btnConnectTemp.setEnabled(false);
            }
        });

    }

    /**
     * Closing the streams makes the reader's blocked read throw, which ends its loop; the
     * interrupt covers the loop test.
     */
    private void CloseConnections(){
        if(sendReceive != null){
            if (sendReceive.inputStream != null){
                try {
                    sendReceive.inputStream.close();
                } catch (Exception e1) {}
            }
            if (sendReceive.outputStream != null){
                try {
                    sendReceive.outputStream.close();
                } catch (Exception e1) {}
            }

            if(bluetoothSocket != null){
                try {
                    bluetoothSocket.close();
                }catch (Exception e1){}
                bluetoothSocket = null;
            }
            sendReceive.interrupt();

        }
        else if (bluetoothSocket != null) {
            // Not connected yet: closing the socket ends a connect that is still pending.
            try {
                bluetoothSocket.close();
            } catch (Exception e1) {}
        }


    }


    // Creates a string for reading data received

    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    // Gets the socket object for connecting to the physical unit
    private class ClientClass extends Thread{
        /**
         * Created in the constructor and published to the outer bluetoothSocket, so
         * CloseConnections can close it while connect() is still blocking.
         */
        private BluetoothSocket socket;
        private BluetoothDevice device;

        public ClientClass(BluetoothDevice device1){
            device = device1;
            try {
                // Creating the socket does not connect it; run() does that on this thread.
                socket = this.device.createRfcommSocketToServiceRecord(mUUID);
                bluetoothSocket = socket;
                System.out.println("QZ - Socket:"+socket);
            }
            catch (IOException e){
                e.printStackTrace();
            }
        }

        public void run() {
            // Up to three connect attempts. After a success, InitializeDevice runs on this thread
            // before the loop test, which then sees the socket connected and stops.
            int intTries = 0;
            do {
                try{
                    System.out.println("QZ - Socket:"+socket+ " Try "+intTries);
                    socket.connect();
                    System.out.println("QZ - Connected "+socket.isConnected());
                    Message message = Message.obtain();
                    message.what = STATE_CONNECTED;

                    handler.sendMessage(message);


                    // Reading starts before InitializeDevice sends anything, so replies to its
                    // commands reach the parser.
                    sendReceive = new SendReceive(socket);
                    sendReceive.start();

                    InitializeDevice();

                }catch (IOException e){
                    e.printStackTrace();
                }

                intTries++;
            }
            while (socket.isConnected()==false&&intTries<3);

            // The failure is posted only after the third failed attempt; handleMessage then blanks
            // the progress text.
            if (socket.isConnected()==false){
                Message message = Message.obtain();
                message.what = STATE_CONNECTION_FAILED;
                handler.sendMessage(message);
            }

            System.out.println("QZ - Done trying");
        }

    }


    /**
     * Created with the fragment, so it is bound to the looper of the thread that constructs it,
     * and handleMessage runs there. Worker threads post state codes to it instead of touching
     * views, and views are looked up from the activity on each message.
     */
    Handler handler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A worker thread may post after the screen has gone.
            if (getActivity() == null) return true;
            TextView txtStatus=getActivity().findViewById(R.id.txtStatus);
            TextView txtMessageReceived=getActivity().findViewById(R.id.txtMessageReceived);
            ImageView imgStatus=getActivity().findViewById(R.id.imgStatus);
            TextView txtProgress=getActivity().findViewById(R.id.txtProgress);
            switch (msg.what){
                case STATE_LISTENING:
                    sState = "1";
                    txtStatus.setText("Listening");
                    imgStatus.setImageResource(R.drawable.redlight);
                    break;
                case STATE_CONNECTING:
                    sState = "2";
                    txtStatus.setText("Connecting");
                    imgStatus.setImageResource(R.drawable.redlight);
                    break;
                case STATE_CONNECTED:
                    sState = "3";
                    txtStatus.setText("Connected");
                    imgStatus.setImageResource(R.drawable.greenlight);
                    break;
                case STATE_CONNECTION_FAILED:
                    txtStatus.setText("Connection Failed");
                    imgStatus.setImageResource(R.drawable.redlight);
                    SetProgress("");
                    break;
                case STATE_MESSAGE_RECEIVED:
                    // Decodes only the arg1 bytes that the read filled, using the platform default
                    // charset.
                    byte[] readBuff= (byte[]) msg.obj;
                    String tempMeg=new String(readBuff,0,msg.arg1);
                    txtMessageReceived.setText(tempMeg);
                    break;
                case STATE_UPDATE_PROGRESS_SAVING_BUZZER:
                    SetProgress2("Saving Buzzer...");
                    break;
                case STATE_UPDATE_PROGRESS_SAVING_CUTOFF:
                    SetProgress2("Saving CutOff...");
                    break;
                case STATE_UPDATE_PROGRESS_SAVING_empty:
                    SetProgress2("");
                    break;

                case STATE_UPDATE_PROGRESS_READING_VALUES:
                    SetProgress2("Reading Values...");
                    break;
                case STATE_UPDATE_PROGRESS_NO_CHANGES:
                    SetProgress2("No Changes Made");
                    break;

            }


            return true;
        }
    });

    /**
     * Owns the connected socket's streams. run() reads and parses replies on this thread, and
     * write() is called from the UI thread or from other worker threads.
     */
    private class SendReceive extends Thread{
        private final BluetoothSocket bluetoothSocket;
        private InputStream inputStream;
        private final OutputStream outputStream;


        private SendReceive (BluetoothSocket socket){
            bluetoothSocket = socket;
            InputStream tempIn = null;
            OutputStream tempOut = null;

            // If getting a stream fails, that field stays null; the button handlers check for null
            // before using it.
            try {
                tempIn = bluetoothSocket.getInputStream();
                tempOut = bluetoothSocket.getOutputStream();
            } catch (IOException e){
                e.printStackTrace();
            }

            inputStream = tempIn;
            outputStream = tempOut;

        }


        public void run(){
            // Each read takes at most 256 bytes, so a longer reply, or one split across reads, is
            // handled as separate pieces.
            byte[] buffer = new byte[256];
            int bytes;

            // The loop ends once this thread is interrupted or a read fails: CloseConnections
            // closes the streams, and a dropped connection fails every read.
            while (sendReceive.isInterrupted()==false) {

                try {
                    bytes = inputStream.read(buffer);
                    String strInput = new String(buffer, 0, bytes);
                    // The 0.5 s pause runs after each read and before parsing, and
                    // InitializeDevice's 2 s waits allow for it.
                    SystemClock.sleep(500);

                    strInput.replace("\r","".replace("\n",""));

                    // The nested replace calls act on the empty string, so this removes only
                    // carriage returns. The next line removes line feeds, and trim strips the
                    // remaining spaces at the ends.
                    strLastReply = strInput.replace("\r","".replace("\n","".replace("\r\n"," ")));
                    strLastReply = strLastReply.replace("\n","");
                    strLastReply = strLastReply.trim();

                    // Replies that are one character or empty after trimming are ignored.
                    if (strLastReply.length()>1) {
                        // The == test compares references. It matches because strCommand is only
                        // given string literals, and equal literals are the same interned object.
                        if ((strCommand) == "hi") {
                            // A reply to hi without "ready, " leaves the flag "No". The flag
                            // becomes "Yes" only when the text after it is exactly "talk to me".
                            String[] strValues = strLastReply.split("ready, ");

                            String strSecond = strValues.length > 1 ? strValues[1] : "";

                            if (strSecond.trim().equals("talk to me")) {
                                strIsReadyForSpeedUpdate = "Yes";
                            } else {
                                strIsReadyForSpeedUpdate = "No";
                            }
                        }
                        else if ((strCommand) == "bye") {

                            strIsReadyForSpeedUpdate="No";

                        }
                        else if ((strCommand) == "ras" && strLastReply.split(" = ").length > 2) {
                            // A reply cut short has fewer than three parts and is not parsed.
                            // Example: "b = 45 c = 80" gives "b", "45 c" and "80"; up to the first
                            // three characters of the last two, trimmed, give "45" and "80".
                            String[] strValues = strLastReply.split(" = ");

                            String strSecond = strValues[1];
                            String strThird = strValues[2];

                            // substring(0,3) expects the buzzer part to hold at least three
                            // characters, as "45 c" does in the example.
                            strBuzzerRead= strSecond.substring(0,3).trim();
                            strCutOffRead= strThird.substring(0,Math.min(3, strThird.length())).trim();



                            // Padded the same way SaveValuesToDevice pads its input, e.g. "45" to
                            // "045", so the two compare as strings.
                            if (strBuzzerRead.length() == 1) {
                                strBuzzerRead = "00" + strBuzzerRead;
                            } else if (strBuzzerRead.length() == 2) {
                                strBuzzerRead = "0" + strBuzzerRead;
                            }

                            if (strCutOffRead.length() == 1) {
                                strCutOffRead = "00" + strCutOffRead;
                            } else if (strCutOffRead.length() == 2) {
                                strCutOffRead = "0" + strCutOffRead;
                            }

                            SetCurrentSpeeds(strBuzzerRead, strCutOffRead);

                        }

                    }



                    if (bytes >1) {
                        System.out.println("QZ - "+strInput);


                        // arg1 carries the byte count and obj a copy of the buffer, as the next
                        // read refills it; the handler decodes only the first arg1 bytes.
                        handler.obtainMessage(STATE_MESSAGE_RECEIVED, bytes, -1, buffer.clone()).sendToTarget();

                    }
                } catch (IOException e){
                    // A failed read, including one caused by CloseConnections closing the stream,
                    // ends the reader.
                    e.printStackTrace();
                    break;
                }

            }

        }

        /**
         * Blocks until the bytes are written and flushed. An IOException is only printed, so
         * callers carry on as if the line was sent.
         */
        public void write (byte[] bytes){
            try {
                System.out.println("QZ - Start Write");
                outputStream.write(bytes);
                outputStream.flush();

                System.out.println("QZ - After Write "+new String(bytes));

            } catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    private void findViewByIDs() {


    }
}
