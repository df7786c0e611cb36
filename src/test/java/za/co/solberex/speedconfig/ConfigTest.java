/*
 * Drives the Config screen of a registered company against a simulated speed limiter unit on a
 * Robolectric Bluetooth socket. openConfig registers Acme, opens ConfigFragment with the device
 * name and address that a tap in the Discover list passes, then builds the socket for that address
 * and UUID and starts a SpeedLimiterUnit thread on its streams. Connecting, the handshake and
 * saving run on worker threads that post their results to the UI, so tests click a button and then
 * poll with await, which runs the main looper between real sleeps. RealSleepClock makes the
 * handshake's SystemClock.sleep pause in real time, which these waits rely on.
 */
package za.co.solberex.speedconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import speedlimiter.SpeedLimiterUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class ConfigTest extends AppTest {
    /**
     * The same address goes into the fragment's arguments and into the socket the unit is attached
     * to, so the fragment's connect reaches the unit.
     */
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private MainActivity activity;
    private BluetoothSocket socket;
    private SpeedLimiterUnit unit;

    /**
     * A registered company (speeds 30 to 140), its Config screen as the Discover list opens it, the
     * unit on the socket: it reports its speeds as plain numbers, buzzer 45 and cut-off 80.
     */
    @Before
    public void openConfig() throws IOException {
        company("Acme", "1234", "Yes");
        activity = register("1234");
        ConfigFragment config = new ConfigFragment();
        Bundle args = new Bundle();
        args.putString("devName", "Limiter");
        args.putString("devAddress", ADDRESS);
        config.setArguments(args);
        MainActivity.fragmentManager.beginTransaction().replace(R.id.fragmentContainerMain, config, null).addToBackStack(null).commit();
        idle();
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(ConfigFragment.mUUID);
        // The unit reads what the phone writes from the socket's output sink and puts its replies
        // into the input feeder; "45" and "80" are its starting buzzer and cut-off speeds.
        unit = new SpeedLimiterUnit(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), "45", "80");
        unit.start();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Polls every 100 ms for up to 20 s of wall time and fails with "timed out" after that. The
     * condition is checked before any sleep, so one already true returns at once; idle() runs each
     * round so UI updates posted by worker threads land before the next check.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
        }
    }

    /**
     * Clicks Connect and returns only once the handshake has finished, so callers start from a
     * connected, ready unit with three commands sent.
     */
    private void connect() throws Exception {
        activity.findViewById(R.id.btnConnect).performClick();
        awaitHandshake();
    }

    /** Waits for the connect thread, which also runs the handshake, to end. */
    private static void awaitConnectThread() throws InterruptedException {
        // The connect thread is found by its class's simple name among all live threads and joined
        // for up to 20 s; if none is alive, only the final idle runs.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("ClientClass")) {
                thread.join(20000);
            }
        }
        idle();
    }

    /** Waits until the handshake has shown the speeds and cleared its progress. */
    private void awaitHandshake() throws Exception {
        // Both conditions are needed: the buzzer label's alpha turns to 1 when the speeds are
        // shown, and the progress text empties at the very end.
        await(() -> activity.findViewById(R.id.lblBuzzerSpeed).getAlpha() == 1 && text(R.id.txtProgress).isEmpty());
    }

    @Test
    public void connectHandshakesAndShowsTheUnitsSpeeds() throws Exception {
        // Holding connect open lets the intermediate "Connecting" status be seen before the
        // handshake replaces it.
        shadowOf(socket).blockConnect();
        activity.findViewById(R.id.btnConnect).performClick();
        idle();
        assertEquals("Connecting", text(R.id.txtStatus));
        shadowOf(socket).unblockConnect();
        awaitHandshake();

        assertEquals("Connected", text(R.id.txtStatus));
        assertEquals(R.drawable.greenlight, light(activity, R.id.imgStatus));
        // The handshake sends bye, then hi, then ras, in that order.
        assertEquals(Arrays.asList("bye", "hi", "ras"), unit.getCommands());
        // The speeds are padded to three digits: 45 shows as "045" and 80 as "080".
        assertEquals("Buzzer: 045 km/h", text(R.id.txtBuzzerSpeedCurrrent));
        assertEquals("Cut Off: 080 km/h", text(R.id.txtMaxSpeedCurrrent));
        assertEquals("045", text(R.id.txtBuzzerSpeed));
        assertEquals("080", text(R.id.txtMaxSpeed));
        assertTrue(activity.findViewById(R.id.btnSave).isClickable());
        assertEquals("b = 45 c = 80", text(R.id.txtMessageReceived).trim());
    }

    @Test
    public void connectFailureShowsConnectionFailed() throws Exception {
        shadowOf(socket).blockConnect();
        activity.findViewById(R.id.btnConnect).performClick();
        idle();
        // Closing the socket while connect is held makes the connect fail, which must end in
        // "Connection Failed" and the red light.
        socket.close();
        await(() -> text(R.id.txtStatus).equals("Connection Failed"));
        assertEquals(R.drawable.redlight, light(activity, R.id.imgStatus));
    }

    @Test
    public void saveWritesOnlyChangedSpeedsAndReadsThemBack() throws Exception {
        connect();
        type(R.id.txtBuzzerSpeed, "60");
        // Timing the click shows the writes do not block the UI thread for the waits the unit
        // needs.
        long start = System.currentTimeMillis();
        activity.findViewById(R.id.btnSave).performClick();
        // The writes and the waits for the unit run off the UI thread.
        assertTrue(System.currentTimeMillis() - start < 1000);
        await(() -> text(R.id.txtBuzzerSpeedCurrrent).equals("Buzzer: 060 km/h"));
        // Only the changed buzzer is written, as b=060 for 60, then ras reads the speeds back; no
        // c= command is sent for the unchanged cut-off.
        assertEquals(Arrays.asList("bye", "hi", "ras", "b=060", "ras"), unit.getCommands());
        assertEquals("Cut Off: 080 km/h", text(R.id.txtMaxSpeedCurrrent));

        await(() -> text(R.id.txtProgress).isEmpty());
        activity.findViewById(R.id.btnSave).performClick();
        // Task by task: "No Changes Made" shows before the progress is cleared.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs one main-looper task at a time so the brief "No Changes Made" text is seen before a
        // later task clears it; await's idle would run both tasks in one go and miss it.
        for (long end = System.currentTimeMillis() + 20000; !text(R.id.txtProgress).equals("No Changes Made"); ) {
            assertTrue(System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        await(() -> text(R.id.txtProgress).isEmpty());
        // A Save with nothing changed sends nothing, so the count stays at the five commands from
        // before.
        assertEquals(5, unit.getCommands().size());
    }

    @Test
    public void saveRefusesSpeedsOutsideTheCompanyLimitsAndWritesNeedAConnection() {
        // Each row holds the buzzer text, the max text, the error expected on the buzzer field and
        // the error expected on the max field; the null entry marks the field that is not checked.
        String[][] cases = {
                {"", "120", "Speed cannot be empty", null},
                {"150", "160", "Speed cannot be bigger than 140km p/h", null},
                {"20", "120", "Speed cannot be smaller than 30km p/h", null},
                {"60", "", null, "Speed cannot be empty"},
                {"60", "150", null, "Speed cannot be bigger than 140km p/h"},
                {"60", "20", null, "Speed cannot be smaller than 30km p/h"},
                {"80", "80", null, "Max Speed must be higher than Buzzer Speed"},
        };
        for (String[] c : cases) {
            // Max is emptied before the buzzer is typed, so each row's buzzer check is not made
            // against the previous row's max.
            type(R.id.txtMaxSpeed, "");
            type(R.id.txtBuzzerSpeed, c[0]);
            type(R.id.txtMaxSpeed, c[1]);
            // The field checked is the buzzer when the row's third entry is set, otherwise the max
            // field; its error must be the one message expected.
            EditText wrong = activity.findViewById(c[2] != null ? R.id.txtBuzzerSpeed : R.id.txtMaxSpeed);
            String which = Arrays.toString(c);
            assertEquals(which, c[2] != null ? c[2] : c[3], String.valueOf(wrong.getError()));
            assertFalse(which, activity.findViewById(R.id.btnSave).isClickable());
        }

        // After the last row's buzzer of 80, a max of 81 is valid, so Save becomes clickable
        // again.
        type(R.id.txtMaxSpeed, "81");
        assertTrue(activity.findViewById(R.id.btnSave).isClickable());
        // With no connection made, Save and both Send buttons each show the "Error Connecting"
        // toast.
        for (int write : new int[]{R.id.btnSave, R.id.btnSendData, R.id.btnSendData2}) {
            ShadowToast.reset();
            activity.findViewById(write).performClick();
            assertEquals("Error Connecting", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sendWritesTypedLinesByeEndsReadinessAndBackCloses() throws Exception {
        connect();
        // A reply to ras cut short is shown, not parsed.
        shadowOf(socket).getInputStreamFeeder().write("b = 60\r\n".getBytes());
        await(() -> text(R.id.txtMessageReceived).trim().equals("b = 60"));
        // The current buzzer still shows 045, so the lone "b = 60" line changed nothing.
        assertEquals("Buzzer: 045 km/h", text(R.id.txtBuzzerSpeedCurrrent));
        type(R.id.txtDataToSend, "hello");
        activity.findViewById(R.id.btnSendData).performClick();
        activity.findViewById(R.id.btnSendData2).performClick();
        await(() -> unit.getCommands().size() == 5);
        // After the handshake's three commands at indexes 0 to 2, the typed line and the second
        // Send's bye sit at indexes 3 and 4.
        assertEquals(Arrays.asList("hello", "bye"), unit.getCommands().subList(3, 5));

        await(() -> text(R.id.txtMessageReceived).trim().equals("bye"));
        // hi makes the unit ready again, but a reply to hi without "ready, " (here a late bye) ends it.
        type(R.id.txtDataToSend, "hi");
        activity.findViewById(R.id.btnSendData).performClick();
        await(() -> text(R.id.txtMessageReceived).trim().equals("ready, talk to me"));
        shadowOf(socket).getInputStreamFeeder().write("bye\r\n".getBytes());
        await(() -> text(R.id.txtMessageReceived).trim().equals("bye"));
        // No longer ready: Save goes through the handshake again instead of writing b=.
        type(R.id.txtBuzzerSpeed, "60");
        activity.findViewById(R.id.btnSave).performClick();
        await(() -> text(R.id.txtProgress).equals("Done"));
        await(() -> text(R.id.txtProgress).isEmpty());
        // Indexes 3 to 5 hold hello, bye and the typed hi, so a fresh handshake starts at index 6.
        assertEquals(Arrays.asList("bye", "hi", "ras"), unit.getCommands().subList(6, 9));

        ConfigFragment config = (ConfigFragment) screen(activity);
        activity.findViewById(R.id.btnBack).performClick();
        idle();
        // Back must end the reader thread, disconnect the socket and let the unit thread end;
        // writing to the feeder then throws IOException because the phone's input side is closed.
        Thread reader = config.sendReceive;
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertTrue(screen(activity) instanceof DiscoverFragment);
        assertFalse(socket.isConnected());
        unit.join(5000);
        assertFalse(unit.isAlive());
        try {
            shadowOf(socket).getInputStreamFeeder().write(1);
            fail("the phone's input is still open");
        } catch (IOException expected) {
        }
    }

    @Test
    public void leavingWhileConnectingAbortsTheConnect() throws Exception {
        // Back is pressed while connect is still held, so the connect completes only after the
        // Config screen is gone.
        shadowOf(socket).blockConnect();
        activity.findViewById(R.id.btnConnect).performClick();
        idle();
        activity.onBackPressed();
        idle();
        assertTrue(screen(activity) instanceof DiscoverFragment);

        shadowOf(socket).unblockConnect();
        awaitConnectThread();
        // A connect that finishes after the screen has been left sends no command to the unit.
        assertEquals(Collections.emptyList(), unit.getCommands());
    }

    @Test
    public void leavingDuringTheHandshakeClosesTheConnection() throws Exception {
        ConfigFragment config = (ConfigFragment) screen(activity);
        activity.findViewById(R.id.btnConnect).performClick();
        // The reader thread exists once the connection is made, so leaving here falls inside the
        // handshake.
        await(() -> config.sendReceive != null);
        activity.onBackPressed();
        idle();

        Thread reader = config.sendReceive;
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertFalse(socket.isConnected());
        awaitConnectThread();
    }
}
