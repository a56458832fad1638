/*
 * Shows a trip held in one class-wide TripTracker, and lets a single button start or stop it
 * together with the GpsServices service, while a compass view turns with the device heading.
 * onCreate binds the views and asks for fine location if it is not yet granted. It then registers
 * showTrip as the tracker's update callback, so updates pushed through the tracker repaint the
 * readings. The orientation listener is registered in onResume and removed in onPause, so the
 * compass gets headings only while the activity is in the foreground.
 */
package taj.shoaibakhtar.speedmeter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends Activity implements SensorEventListener {
    // Held by the class, so that a GpsServices restarted without the screen still finds it.
    private static TripTracker tripTracker = new TripTracker();
    private TextView speed;
    private TextView distance;
    private TextView timeStopped;
    private Button startStop;
    private CompassView compass;
    private SensorManager sensorManager;

    public static TripTracker getTripTracker() {
        return tripTracker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        speed = findViewById(R.id.speed);
        distance = findViewById(R.id.distance);
        timeStopped = findViewById(R.id.time_stopped);
        startStop = findViewById(R.id.start_stop);
        compass = findViewById(R.id.compass);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Only asks for the permission; nothing waits for the answer, and the button can start a
        // trip either way.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        startStop.setOnClickListener(v -> startOrStopTrip());
        // Replaces any callback set by an earlier instance of this activity, because the static
        // tracker outlives each instance; showTrip then paints the current values at once.
        tripTracker.setOnUpdate(this::showTrip);
        showTrip();
    }

    /** Starts a trip with its GpsServices, or stops both. */
    private void startOrStopTrip() {
        Intent service = new Intent(this, GpsServices.class);
        // The tracker's running flag alone decides the direction, and showTrip at the end relabels
        // the button from that same flag.
        if (tripTracker.isRunning()) {
            tripTracker.setRunning(false);
            stopService(service);
        } else {
            tripTracker.setRunning(true);
            tripTracker.setFirstTime(true);
            startService(service);
        }
        showTrip();
    }

    private void showTrip() {
        // The tracker hands over ready-formatted strings, for example "0.0" for speed, which the
        // string resources wrap with their units.
        speed.setText(getString(R.string.speed, tripTracker.getSpeed()));
        distance.setText(getString(R.string.distance, tripTracker.getDistance()));
        timeStopped.setText(getString(R.string.time_stopped, tripTracker.getTimeStopped()));
        startStop.setText(tripTracker.isRunning() ? R.string.stop : R.string.start);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For TYPE_ORIENTATION, values[0] is the azimuth in degrees from north, so onSensorChanged
        // receives headings at the UI delay rate.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        // Unregistering here stops heading updates for a view that is no longer shown.
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For example, 90 means the device faces east.
        compass.setBearing(event.values[0]);//heading in degrees
        // Forces a redraw so the new bearing appears.
        compass.invalidate();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
