/*
 * Covers registration and the start-up check of a stored registration against the database. A
 * company record written with limits 30 to 140 is looked up by the typed number; a valid number
 * writes a phone record under the company, keyed by the phone id, stores the company and dates in
 * internal files and moves to Discover. On later launches the stored registration is checked
 * against the phone's and the company's activation flags, LastConnectedDate is refreshed and the
 * company speed limits are loaded into MainActivity's statics.
 */
package za.co.solberex.speedconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTest {

    @Test
    public void registerRecordsThePhoneStoresItAndShowsDiscover() {
        company("Acme", "1234", "Yes");
        MainActivity activity = launch();
        EditText number = activity.findViewById(R.id.txtCompanyNumber);
        Button register = activity.findViewById(R.id.btnRegister);
        // Register stays disabled while the number is empty; typing "1" and then deleting it shows
        // the error on the field.
        assertFalse(register.isEnabled());
        number.setText("1");
        number.setText("");
        assertEquals("Enter valid Company Number", number.getError().toString());
        number.setText("1234");
        assertTrue(register.isEnabled());

        register.performClick();
        idle();

        // The phone record carries Activated, PhoneID and both dates, each matching what the phone
        // stored locally.
        String id = activity.readFileInternalStorage("MyUniqueID");
        DataSnapshot phone = read("Companies/Acme/" + id);
        assertEquals("Yes", phone.child("Activated").getValue(String.class));
        assertEquals(id, phone.child("PhoneID").getValue(String.class));
        assertEquals(activity.readFileInternalStorage("RegisteredDate"), phone.child("RegisteredDate").getValue(String.class));
        assertEquals(activity.readFileInternalStorage("LastConnectedDate"), phone.child("LastConnectedDate").getValue(String.class));
        assertEquals("Acme", activity.readFileInternalStorage("CompanyName"));
        assertEquals("1234", activity.readFileInternalStorage("CompanyNumber"));
        assertTrue(screen(activity) instanceof DiscoverFragment);
        // The Config screen checks typed speeds against these.
        assertEquals("140", MainActivity.strCompanyMaxSpeed);
        assertEquals("30", MainActivity.strCompanyMinSpeed);
    }

    @Test
    public void registerRefusesAnUnknownNumberAndACompanyNotActivated() {
        company("Acme", "1234", "No");
        company("Beta", "5678", null);
        // 9999 matches no company, 1234 belongs to one set to "No" and 5678 to one with no
        // activation value; each is refused alike.
        for (String number : new String[]{"9999", "1234", "5678"}) {
            ShadowToast.reset();
            MainActivity activity = register(number);

            assertEquals("Invalid Company", ShadowToast.getTextOfLatestToast());
            assertEquals("", activity.readFileInternalStorage("MyUniqueID"));
            assertEquals("", activity.readFileInternalStorage("CompanyName"));
            assertTrue(screen(activity) instanceof RegisterFragment);
        }
    }

    /** Acme, activated, registered from a first launch: the phone's id. */
    private static String registeredPhone() {
        company("Acme", "1234", "Yes");
        return register("1234").readFileInternalStorage("MyUniqueID");
    }

    @Test
    public void startWithAStoredRegistrationUpdatesLastConnectedAndShowsDiscover() {
        String id = registeredPhone();
        // A known old value and a cleared max speed let the test see that the launch both writes a
        // new date and reloads the limits.
        ref("Companies/Acme/" + id + "/LastConnectedDate").setValue("before");
        MainActivity.strCompanyMaxSpeed = null;

        MainActivity activity = launch();

        String lastConnected = read("Companies/Acme/" + id + "/LastConnectedDate").getValue(String.class);
        assertNotEquals("before", lastConnected);
        // The locally stored date ends with the value written to the database.
        assertTrue(activity.readFileInternalStorage("LastConnectedDate").endsWith(lastConnected));
        assertEquals("140", MainActivity.strCompanyMaxSpeed);
        assertTrue(screen(activity) instanceof DiscoverFragment);
    }

    @Test
    public void startShowsRegisterWhenThePhoneOrTheCompanyIsNotActivated() {
        String id = registeredPhone();

        // Any of these falls back to Register: the phone deactivated, the company deactivated, or
        // the company's activation value missing.
        ref("Companies/Acme/" + id + "/Activated").setValue("No");
        assertTrue(screen(launch()) instanceof RegisterFragment);

        ref("Companies/Acme/" + id + "/Activated").setValue("Yes");
        ref("Companies/Acme/CompanyActivated").setValue("No");
        assertTrue(screen(launch()) instanceof RegisterFragment);
        ref("Companies/Acme/CompanyActivated").setValue(null);
        assertTrue(screen(launch()) instanceof RegisterFragment);
    }
}
