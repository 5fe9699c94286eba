/*
 * Robolectric tests of the SDK's life cycle and location handling. They cover the guards that init
 * and finish place on getLocator and getOutputdir, the output folder made under external storage,
 * updates flowing through the Locator until stopped, and error texts from the SDK's resources. The
 * SDK keeps its state statically, so each test that calls init also calls finish.
 */
package ru.cyvavo.nine00secondssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;


import com.google.android.gms.common.ConnectionResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.cyvavo.location.LocationServiceErrorMessages;
import ru.cyvavo.location.Locator;
import ru.cyvavo.nine00secondssdk.Nine00SecondsSDK.StorageType;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The time matters, because the last-known lookup keeps the fix with the greatest time. A
     * later time therefore decides which fix getLatLng reports.
     */
    static Location fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    @Test
    public void initAndFinishGuardTheLocator() {
        // init with a null context throws, and so does getLocator before any init.
        assertThrows(RuntimeException.class, () -> Nine00SecondsSDK.init(null, "app", StorageType.AMAZON_S3));
        assertThrows(RuntimeException.class, Nine00SecondsSDK::getLocator);
        Nine00SecondsSDK.init(context, "app", StorageType.AMAZON_S3);
        assertTrue(Nine00SecondsSDK.getLocator() != null);
        Nine00SecondsSDK.finish();
        assertThrows(RuntimeException.class, Nine00SecondsSDK::getLocator);
    }

    @Test
    public void outputDirIsMadeUnderTheApplicationDir() {
        assertThrows(RuntimeException.class, Nine00SecondsSDK::getOutputdir);
        Nine00SecondsSDK.init(context, "app", StorageType.AMAZON_S3);
        Nine00SecondsSDK.setApplicationDir("videos", "chunks");
        File dir = Nine00SecondsSDK.getOutputdir();
        // finish runs before the asserts, so a failing assert cannot leave the SDK initialised for
        // the next test.
        Nine00SecondsSDK.finish();
        assertEquals(new File(new File(Environment.getExternalStorageDirectory(), "videos"), "chunks"), dir);
        assertTrue(dir.isDirectory());
    }

    @Test
    public void updatesAskedBeforeConnectingArriveUntilStopped() {
        Nine00SecondsSDK.init(context, "app", StorageType.AMAZON_S3);
        Locator locator = Nine00SecondsSDK.getLocator();
        assertNull(locator.getLocation());
        List<Location> received = new ArrayList<Location>();
        // Updates are asked for before the location client has connected. Idling the main looper
        // lets the connection complete, and the first fix is then delivered exactly once.
        locator.startUpdates(received::add);
        shadowOf(Looper.getMainLooper()).idle();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix(55.75, 37.62, 1000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        // After stopUpdates the second fix is not delivered, yet getLatLng reports it: at time
        // 200000 against 1000, it is the newest last-known fix.
        locator.stopUpdates();
        shadowOf(manager).simulateLocation(fix(59.93, 30.31, 200000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(59.93, locator.getLatLng().latitude, 0);
        assertEquals(30.31, locator.getLatLng().longitude, 0);
        Nine00SecondsSDK.finish();
    }

    @Test
    public void errorTextsComeFromTheSdkResources() {
        assertEquals(context.getString(R.string.connection_error_network),
                LocationServiceErrorMessages.getErrorString(context, ConnectionResult.NETWORK_ERROR));
        // SUCCESS has no text of its own, so it falls to the unknown-error text.
        assertEquals(context.getString(R.string.connection_error_unknown),
                LocationServiceErrorMessages.getErrorString(context, ConnectionResult.SUCCESS));
    }
}
