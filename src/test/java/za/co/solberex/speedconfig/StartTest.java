/*
 * Launches MainActivity under Robolectric through AppTest's launch helper and checks the result:
 * an "App Expired" toast, the activity finishing, a request for fine location only, and
 * RegisterFragment as the shown screen.
 */
package za.co.solberex.speedconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void firstStartIsExpiredAsksForLocationAndShowsRegister() {
        MainActivity activity = launch();

        assertEquals("App Expired", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The location request is checked after isFinishing, so it must still be made once the
        // activity has begun to finish.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(screen(activity) instanceof RegisterFragment);
    }
}
