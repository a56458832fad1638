/*
 * Drives MainActivity's button, builds the GpsServices it starts, feeds simulated GPS fixes
 * through the shadow LocationManager, and reads both the text views and the service's foreground
 * notification. Each test first swaps in a fresh static tracker, so readings from one test cannot
 * leak into the next. fix moves the main looper clock ahead before each location and drains it
 * afterwards, so spaced-out updates are accepted and the resulting screen updates land before the
 * assertions.
 */
package taj.shoaibakhtar.speedmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;

/** The trip, through MainActivity's button and the GpsServices it starts. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        // The tracker lives as long as the class, which outlives one test here.
        Field tracker = MainActivity.class.getDeclaredField("tripTracker");
        tracker.setAccessible(true);
        // The reset has to come before the activity is built, so that onCreate attaches showTrip
        // to the new tracker.
        tracker.set(null, new TripTracker());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses the button and builds the GpsServices it starts, as the system would. */
    private ServiceController<GpsServices> startTrip() {
        activity.findViewById(R.id.start_stop).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GpsServices.class.getName(), started.getComponent().getClassName());
        // The click only records the start intent; the service is built from that intent and then
        // created and started, as the system would.
        return Robolectric.buildService(GpsServices.class, started).create().startCommand(0, 1);
    }

    private void fix(double latitude, float speed) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));//past the 500 ms between updates
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Stamps the fix with the current elapsed-realtime clock, the same clock the looper has
        // just advanced.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(latitude);
        location.setLongitude(0);
        // The 8 m accuracy is the threshold the distance test depends on.
        location.setAccuracy(8);
        location.setSpeed(speed);
        shadowOf(locationManager).simulateLocation(location);
        // Runs the callbacks posted by the location delivery before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(GpsServices service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void opensOnZeroReadingsAndStart() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // A fresh tracker formats to zero distance and speed.
        assertEquals("0.0 km/h", text(R.id.speed));
        assertEquals("0.00 km", text(R.id.distance));
        assertEquals("Stopped 0 s", text(R.id.time_stopped));
        assertEquals("Start", text(R.id.start_stop));
    }

    @Test
    public void startRunsServiceInForegroundWithDashes() {
        // The grant comes before the service is created, so the service starts with permission
        // already in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GpsServices service = startTrip().get();
        assertTrue(MainActivity.getTripTracker().isRunning());
        assertEquals("Stop", text(R.id.start_stop));
        assertEquals("Trip running", notification(service).extras.getString(Notification.EXTRA_TITLE));
        // Dashes stand in for distance and speed until the first fix arrives.
        assertEquals("- km, - km/h", notification(service).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void fixesAddDistanceBeyondAccuracyAndShowSpeed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GpsServices service = startTrip().get();
        fix(51, 10);
        assertEquals("0.00 km", text(R.id.distance));
        // 0.001 degrees of latitude is about 111 m, so the total becomes 0.111 km, shown as
        // "0.11".
        fix(51.001, 10);//about 111 m
        assertEquals("0.11 km", text(R.id.distance));
        fix(51.001045, 10);//5 m, inside the 8 m accuracy: not counted yet
        assertEquals("0.11 km", text(R.id.distance));
        // 0.00009 degrees is about 10 m, so the total becomes about 0.121 km, shown as "0.12".
        fix(51.00109, 10);//10 m from the last counted point
        assertEquals("0.12 km", text(R.id.distance));
        // A speed of 10 m/s times 3.6 gives 36.0 km/h.
        assertEquals("36.0 km/h", text(R.id.speed));
        assertEquals("0.12 km, 36.0 km/h", notification(service).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void standingStillAddsStoppedSeconds() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startTrip();
        fix(51, 0);
        fix(51, 0);//the same stop: no second wait task starts
        // Real wall time passes here, not only looper time.
        Thread.sleep(1500);
        fix(51.001, 10);
        TripTracker tracker = MainActivity.getTripTracker();
        // Polls for up to about 5 s, idling the looper each round, until a stopped time has been
        // recorded.
        for (int i = 0; i < 50 && tracker.getTimeStopped() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // One more fix sends an update, so the label shows the final stopped total.
        fix(51.002, 10);
        int stopped = tracker.getTimeStopped();
        assertTrue(stopped >= 2);
        assertEquals("Stopped " + stopped + " s", text(R.id.time_stopped));
    }

    @Test
    public void pressedAgainStopsServiceAndItsUpdates() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<GpsServices> controller = startTrip();
        // While a trip is running, exactly one GPS location request is registered.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        activity.findViewById(R.id.start_stop).performClick();
        assertEquals(GpsServices.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stopping only records the intent; destroying the service is what removes its location
        // request.
        controller.destroy();
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals("Start", text(R.id.start_stop));
    }

    @Test
    public void notificationOpensMainActivity() throws Exception {
        GpsServices service = startTrip().get();
        // Fires the notification's pending intent, which the shadow application records as a
        // started activity.
        notification(service).contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void withoutPermissionAsksAndGetsNoFixes() {
        // onCreate asked for fine location because the permission was never granted.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        GpsServices service = startTrip().get();
        assertEquals("- km, - km/h", notification(service).extras.getString(Notification.EXTRA_TEXT));
        // The service still runs in the foreground, but no GPS request is registered, so no fixes
        // can arrive.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
