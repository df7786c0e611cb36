package za.co.solberex.speedconfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Steps the tests share: companies written into the database stand-in, the app driven as a user would. */
abstract class AppTest {
    private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void emptyDatabase() {
        // Statics outlive a test: start each one as a fresh process would.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        MainActivity.strCompanyMaxSpeed = null;
        MainActivity.strCompanyMinSpeed = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    /** On Android an exception that escapes a worker thread ends the app. */
    @After
    public void noThreadCrashed() {
        assertEquals(Collections.emptyList(), crashes);
    }

    /** Writes a company as its administrator would: speed limits 30 to 140 km/h. */
    static void company(String name, String number, String activated) {
        DatabaseReference company = ref("Companies/" + name);
        company.child("CompanyName").setValue(name);
        company.child("CompanyNumber").setValue(number);
        company.child("CompanyActivated").setValue(activated);
        company.child("CompanyMaxSpeed").setValue("140");
        company.child("CompanyMinSpeed").setValue("30");
    }

    static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    static DataSnapshot read(String path) {
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        return snapshot[0];
    }

    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** A first launch, then Register with the given company number. */
    static MainActivity register(String number) {
        MainActivity activity = launch();
        ((EditText) activity.findViewById(R.id.txtCompanyNumber)).setText(number);
        activity.findViewById(R.id.btnRegister).performClick();
        idle();
        return activity;
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerMain);
    }

    /** The drawable an ImageView shows, as its resource id. */
    static int light(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the activity started one with this action, taking all that it started. */
    static boolean started(Activity activity, String action) {
        boolean found = false;
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            found |= action.equals(intent.getAction());
        }
        return found;
    }
}
