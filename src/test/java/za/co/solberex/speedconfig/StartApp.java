/*
 * Starts the app the way Android's launcher would and prints what the first screen shows. The
 * launch intent is looked up from the package manager, its component class is loaded and built
 * through Robolectric with that intent, and the main looper is idled so start-up work posted there
 * finishes. It then prints the latest toast, the fragment in the main container, and every
 * TextView under that container, walking the view tree recursively.
 */
package za.co.solberex.speedconfig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its Android host: the launcher's intent starts MainActivity
 * as Android would, then what the screen shows is printed. Run it with
 * mvn -q test -Dtest=StartApp (it is not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent, so the test follows whichever activity the
        // manifest names as the launcher; the cast to MainActivity below assumes that is the one.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + launcher.getSimpleName() + ", toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Screen: " + activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainerMain).getClass().getSimpleName());
        print(activity.findViewById(R.id.fragmentContainerMain));
    }

    private static void print(View view) {
        // Buttons and EditTexts are TextViews too, so they are printed; a TextView with empty text
        // shows its hint instead.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId()) + ": "
                    + (text.getText().length() > 0 ? text.getText() : "(hint: " + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
