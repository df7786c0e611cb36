/*
 * Covers the Discover screen shown after registration: the Bluetooth and location permission
 * lights, the Enable, Permissions and Scan buttons, and the list of found devices. discover sets
 * the Bluetooth state and optionally grants location before registering, so Discover's first
 * checks see them. State changes and found devices reach the app as broadcasts sent through the
 * activity, each followed by idle() so the receivers' UI updates run. Permission answers come back
 * through answerPermission, and a tap on a listed device opens the Config screen with its name and
 * address.
 */
package za.co.solberex.speedconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest extends AppTest {
    /**
     * One shadowed adapter serves every test in this class, so its enabled state is set anew at
     * the start of each.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private MainActivity discover(boolean bluetoothOn, boolean locationGranted) {
        shadowOf(adapter).setEnabled(bluetoothOn);
        if (locationGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        company("Acme", "1234", "Yes");
        return register("1234");
    }

    private static void bluetoothState(MainActivity activity, int state) {
        // The broadcast carries only the new state; the adapter's own enabled flag is set
        // separately by the caller before sending it.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    /** Answers the oldest pending permission request through the activity's real result path. */
    private static void answerPermission(MainActivity activity, int result) {
        // Takes the next intent started for a result, which is the permission request, and returns
        // the result extras the platform's permission dialog would, so the activity's own
        // permission callback handles the answer.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        idle();
    }

    @Test
    public void discoverShowsTheVersionAndFollowsBluetooth() {
        MainActivity activity = discover(false, true);
        View enable = activity.findViewById(R.id.btnEnabled);
        assertEquals("Ver 1.6", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals(R.drawable.greenlight, light(activity, R.id.imgPermissions));
        assertEquals(View.VISIBLE, enable.getVisibility());
        // started consumes the intents it checks, so each assert sees a fresh enable request: one
        // at start, one from Enable and one from Scan while Bluetooth is off.
        assertTrue(started(activity, BluetoothAdapter.ACTION_REQUEST_ENABLE));
        enable.performClick();
        assertTrue(started(activity, BluetoothAdapter.ACTION_REQUEST_ENABLE));
        activity.findViewById(R.id.btnScan).performClick();
        assertTrue(started(activity, BluetoothAdapter.ACTION_REQUEST_ENABLE));

        shadowOf(adapter).setEnabled(true);
        bluetoothState(activity, BluetoothAdapter.STATE_ON);
        assertEquals(R.drawable.greenlight, light(activity, R.id.imgEnabled));
        assertEquals(View.GONE, enable.getVisibility());
        assertTrue(activity.findViewById(R.id.btnScan).isEnabled());

        shadowOf(adapter).setEnabled(false);
        bluetoothState(activity, BluetoothAdapter.STATE_OFF);
        assertEquals(R.drawable.redlight, light(activity, R.id.imgEnabled));
        assertEquals(View.VISIBLE, enable.getVisibility());
        assertFalse(activity.findViewById(R.id.btnScan).isEnabled());
        assertEquals("Bluetooth is now Disabled", ShadowToast.getTextOfLatestToast());

        // Turned on while the Config screen covers Discover: Discover shows it on return.
        MainActivity.fragmentManager.beginTransaction().replace(R.id.fragmentContainerMain, new ConfigFragment(), null).addToBackStack(null).commit();
        idle();
        shadowOf(adapter).setEnabled(true);
        bluetoothState(activity, BluetoothAdapter.STATE_ON);
        activity.onBackPressed();
        idle();
        assertEquals(R.drawable.greenlight, light(activity, R.id.imgEnabled));
        assertEquals(View.GONE, activity.findViewById(R.id.btnEnabled).getVisibility());
        assertTrue(activity.findViewById(R.id.btnScan).isEnabled());
    }

    @Test
    public void locationPermissionIsAskedAgainAndItsAnswerSetsScan() {
        MainActivity activity = discover(true, false);
        View scan = activity.findViewById(R.id.btnScan);
        assertEquals(R.drawable.redlight, light(activity, R.id.imgPermissions));
        assertFalse(scan.isEnabled());
        assertEquals(1f, activity.findViewById(R.id.btnPermissions).getAlpha(), 0f);

        // A denied answer leaves the light red and Scan disabled; Permissions then asks again.
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(R.drawable.redlight, light(activity, R.id.imgPermissions));
        assertFalse(scan.isEnabled());

        activity.findViewById(R.id.btnPermissions).performClick();
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(R.drawable.greenlight, light(activity, R.id.imgPermissions));
        assertTrue(scan.isEnabled());
    }

    @Test
    public void anAnswerToTheStartUpRequestOnTheRegisterScreenIsTaken() {
        // A new user's first start: no Discover screen has been made in this process.
        DiscoverFragment.imgPermission = null;
        DiscoverFragment.btnScan = null;
        DiscoverFragment.btnPermissions = null;
        MainActivity activity = launch();

        answerPermission(activity, PackageManager.PERMISSION_GRANTED);

        assertTrue(screen(activity) instanceof RegisterFragment);
    }

    private void found(MainActivity activity, String address, String name) {
        // The device's name is set on its shadow before the ACTION_FOUND broadcast, which may
        // carry a null name.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /** Taps a listed device: the Config screen opens for it. */
    private static void tap(MainActivity activity, int position, String name, String address) {
        shadowOf((ListView) activity.findViewById(R.id.lvScan)).performItemClick(position);
        idle();
        assertTrue(screen(activity) instanceof ConfigFragment);
        assertEquals(name, ((TextView) activity.findViewById(R.id.txtDeviceName)).getText().toString());
        assertEquals(address, ((TextView) activity.findViewById(R.id.txtDeviceAddress)).getText().toString());
    }

    @Test
    public void scanListsNamedDevicesAndATapOpensConfig() {
        MainActivity activity = discover(true, true);
        // Found before Scan, as when another app scans: the list keeps to its ten rows.
        for (int i = 0; i < 11; i++) {
            found(activity, "00:11:22:33:44:" + (10 + i), "Unit " + i);
        }
        assertEquals(10, ((ListView) activity.findViewById(R.id.lvScan)).getAdapter().getCount());
        tap(activity, 9, "Unit 9", "00:11:22:33:44:19");
        activity.onBackPressed();
        idle();

        // Two Scan clicks in a row still leave discovery running.
        activity.findViewById(R.id.btnScan).performClick();
        activity.findViewById(R.id.btnScan).performClick();
        assertTrue(adapter.isDiscovering());
        found(activity, "00:11:22:33:AA:CC", null);
        found(activity, "00:11:22:33:AA:BB", "Limiter");

        ListView list = activity.findViewById(R.id.lvScan);
        // The ten earlier rows are gone after Scan and the unnamed device is not listed, so only
        // "Limiter" remains.
        assertEquals(1, list.getCount());
        assertEquals("Limiter", list.getItemAtPosition(0));
        tap(activity, 0, "Limiter", "00:11:22:33:AA:BB");
    }
}
