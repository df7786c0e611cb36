/*
 * Application subclass that adds nothing beyond the default startup.
 */
package za.co.solberex.speedconfig;

import android.app.Application;

public class SpeedConfig extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
