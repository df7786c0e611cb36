/*
 * Covers the Details screen reached through the options menu after a registration, and
 * de-registration from it. registeredOnDetails writes an activated company, registers with its
 * number and clicks the Details menu item, so each test starts on Details with files for the
 * company name, number and device id stored. The first test checks the menu, the shown values and
 * the Back and About paths; the second checks that De-Register asks for confirmation and that only
 * a confirmed answer deletes the company files.
 */
package za.co.solberex.speedconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest extends AppTest {

    private MainActivity registeredOnDetails() {
        company("Acme", "1234", "Yes");
        MainActivity activity = register("1234");
        shadowOf(activity).clickMenuItem(R.id.details);
        idle();
        return activity;
    }

    @Test
    public void menuOffersAboutAndDetailsWithTheStoredRegistration() {
        MainActivity activity = registeredOnDetails();
        // The PopupMenu only supplies an empty Menu for the activity to inflate its items into.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertEquals("About", menu.findItem(R.id.about).getTitle());
        assertEquals("Details", menu.findItem(R.id.details).getTitle());
        // The Details screen's onPrepareOptionsMenu empties the menu, so no menu items show while
        // Details is on screen.
        screen(activity).onPrepareOptionsMenu(menu);
        assertEquals(0, menu.size());

        assertTrue(screen(activity) instanceof DetailsFregmant);
        assertEquals("Acme", ((TextView) activity.findViewById(R.id.txtCompanyName)).getText().toString());
        assertEquals("1234", ((TextView) activity.findViewById(R.id.txtCompanyNumber)).getText().toString());
        assertEquals(activity.readFileInternalStorage("MyUniqueID"),
                ((TextView) activity.findViewById(R.id.txtDeviceID)).getText().toString());

        activity.findViewById(R.id.btnBackDetails).performClick();
        idle();
        assertTrue(screen(activity) instanceof DiscoverFragment);
        shadowOf(activity).clickMenuItem(R.id.about);
        assertEquals("About", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deRegisterAsksFirstThenDeletesTheCompanyFiles() {
        MainActivity activity = registeredOnDetails();
        String id = activity.readFileInternalStorage("MyUniqueID");

        activity.findViewById(R.id.btnDeRegister).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm", shadowOf(dialog).getTitle().toString());
        assertEquals("Are you sure you want to De-Register from the Company?", shadowOf(dialog).getMessage().toString());
        // The negative answer closes the dialog and keeps the registration and the Details screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Acme", activity.readFileInternalStorage("CompanyName"));
        assertTrue(screen(activity) instanceof DetailsFregmant);

        activity.findViewById(R.id.btnDeRegister).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A deleted file reads back as an empty string; the device id file is kept, so the phone's
        // id survives a later new registration.
        assertEquals("", activity.readFileInternalStorage("CompanyName"));
        assertEquals("", activity.readFileInternalStorage("CompanyNumber"));
        assertEquals("", activity.readFileInternalStorage("RegisteredDate"));
        assertEquals(id, activity.readFileInternalStorage("MyUniqueID"));
        assertTrue(screen(activity) instanceof RegisterFragment);
    }
}
