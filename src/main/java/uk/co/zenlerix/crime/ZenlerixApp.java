/*
 * Sets up process-wide state at app start: keeps a static reference to the application, holds the
 * injected preferences read elsewhere, optionally starts Crashlytics reporting, and installs the
 * default EventBus configuration. On low memory it shows a short toast.
 */
package uk.co.zenlerix.crime;

import android.annotation.SuppressLint;
import android.app.Application;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import org.androidannotations.annotations.EApplication;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.EventBus;

import uk.co.zenlerix.crime.helpers.IPrefs_;

@SuppressLint("Registered")
@EApplication
public class ZenlerixApp extends Application {

    public static ZenlerixApp app;

    @Pref
    public static IPrefs_ prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;

        if (BuildConfig.enableFabric) {
            Fabric.with(this, new Crashlytics());
        }

        // Must run before any EventBus.getDefault() call; events without subscribers are neither
        // logged nor reposted, and subscriber exceptions are not rethrown.
        EventBus.builder()
                .logNoSubscriberMessages(false)
                .sendNoSubscriberEvent(false)
                .throwSubscriberException(false)
                .installDefaultEventBus();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Toast.makeText(this, "Device Memory Is Low", Toast.LENGTH_SHORT).show();
    }

}
