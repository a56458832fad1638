/*
 * Runs as a foreground service that takes GPS fixes and feeds a trip tracker owned by
 * MainActivity. Each fix adds distance, sets the current speed in km/h and refreshes the ongoing
 * notification. When a fix reports zero speed, a background task counts the seconds until the
 * speed leaves zero and then passes that count to the tracker as stopped time. The tracker is
 * fetched again on every fix, and the service does no tracking while the tracker says it is not
 * running.
 */
package taj.shoaibakhtar.speedmeter;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class GpsServices extends Service implements LocationListener, GpsStatus.Listener {
    /**
     * Set only in onLocationChanged, so it is null until the first fix; the wait task and the
     * notification text read it.
     */
    TripTracker tripTracker;
    /**
     * Reused on every fix to hold the reference point that distance is measured from.
     */
    Location lastLocation = new Location("last");
    PendingIntent contentIntent;
    private  LocationManager locationManager;
    double longitude=0;
    double latitude=0;
    /**
     * The reference point moves only when a segment is counted, so small moves add up against one
     * fixed point.
     */
    double refLongitude=0;
    double refLatitude=0;
    SpeedWaitTask speedWaitTask;
    /** class SpeedWaitTask.
     * Counts the seconds for which the speed stays zero. It is started when the speed is zero.
     */
    class SpeedWaitTask extends AsyncTask<Void, Integer, String> {
        /**
         * Seconds counted while the speed stays zero; handed over only if the task finishes
         * normally.
         */
        int time = 0;

        @Override
        protected String doInBackground(Void... unused) {
            try {
                // Polls once a second the speed that onLocationChanged writes on the main thread.
                while (tripTracker.getCurrentSpeed() == 0) {//when speed is zero
                    Thread.sleep(1000);//waits for one second
                    time = time + 1;//incrementing waiting time
                }
                return ("return object when task is finished");
            } catch (InterruptedException eT) {

            }
            // The sleep is interrupted by cancel(true) when the service is destroyed; then
            // onCancelled runs in place of onPostExecute, and the seconds counted are not passed on.
            return ("The sleep operation failed");
        }

        /**
         * Passes the counted waiting time in seconds to the trip tracker.
         *
         * @param data status message of the background task.
         */
        @Override
        protected void onPostExecute(String data) {
            tripTracker.setTimeStopped(time);
        }
    }
    /**
     * Updates the notification.
     * updates all notification information. It is shown under the notification bar.
     *
     * @param distAndSpeedAvailabel true for showing data in notification. false for showing dashes.
     */
    public void updateNotification(boolean distAndSpeedAvailabel) {
        // From Android O on a notification needs a channel, so the channel is created on every
        // call with the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "My Data Service";
            String channelName = "My Background Service";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext());
            notificationBuilder.setContentTitle(getString(R.string.running));
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setContentIntent(contentIntent);
            // With false the text shows dashes and the tracker is not read, which lets onCreate
            // call this before any fix.
            if (distAndSpeedAvailabel)
                notificationBuilder.setContentText(String.format(getString(R.string.notification), tripTracker.getDistance(), tripTracker.getSpeed()));
            else
                notificationBuilder.setContentText(String.format(getString(R.string.notification), '-', '-'));

            Notification notification = notificationBuilder.build();
            // Calling again with the same id replaces the shown notification, so each fix updates
            // it in place.
            startForeground(R.string.noti_id, notification);
        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext());
            notificationBuilder.setContentTitle(getString(R.string.running));
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setChannelId("My Data Service");
            notificationBuilder.setContentIntent(contentIntent);
            if (distAndSpeedAvailabel)
                notificationBuilder.setContentText(String.format(getString(R.string.notification), tripTracker.getDistance(), tripTracker.getSpeed()));
            else
                notificationBuilder.setContentText(String.format(getString(R.string.notification), '-', '-'));

            Notification notification = notificationBuilder.build();
            startForeground(R.string.noti_id, notification);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        // whichever way the notification was clicked on, we will go back to MainActivity.
        final Intent notificationIntent = new Intent(this, MainActivity.class);
        // These flags bring back an existing MainActivity rather than stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        //notification starts
        updateNotification(false);
        //notification ends
        locationManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without fine location permission it returns early: no updates arrive and the
        // notification keeps its dashes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return ;
        }
        // The status listener is registered below Android S only, and onDestroy removes it under
        // the same condition.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            locationManager.addGpsStatusListener(this);
        }
        // Asks for GPS fixes at most every 500 ms with no minimum distance, so any movement can
        // arrive.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, this);
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            locationManager.removeGpsStatusListener(this);
        }
        // Cancelling with interruption ends the wait loop's sleep, so the task thread stops along
        // with the service.
        if (speedWaitTask != null)
            speedWaitTask.cancel(true);
        // Passing true also removes the notification.
        stopForeground(true);
    }

    @Override
    public void onGpsStatusChanged(int i) {
    }

    @Override
    public void onLocationChanged(Location location) {
        tripTracker = MainActivity.getTripTracker();
        if (tripTracker.isRunning()) {
            double distanceMetres;
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // On a trip's first fix the reference is set to that fix, so the first distance
            // measured is zero.
            if (tripTracker.isFirstTime()) {
                refLatitude = latitude;
                refLongitude = longitude;
                tripTracker.setFirstTime(false);
            }
            lastLocation.setLatitude(refLatitude);
            lastLocation.setLongitude(refLongitude);
            distanceMetres = lastLocation.distanceTo(location);
            // A step counts only when it is larger than the fix's accuracy radius; with 10 m
            // accuracy a 6 m move is ignored, while a later fix 12 m from the same reference adds
            // 12 m and moves the reference.
            if (location.getAccuracy() < distanceMetres) {
                tripTracker.addDistance(distanceMetres);

                refLatitude = latitude;
                refLongitude = longitude;
            }
            if (location.hasSpeed()) {
                tripTracker.setCurrentSpeed(location.getSpeed() * 3.6);//3.6 for changing m/s to km/h
                // One wait task counts the whole stop; further zero fixes start none while it runs.
                if (location.getSpeed() == 0 && (speedWaitTask == null || speedWaitTask.getStatus() == AsyncTask.Status.FINISHED)) {
                    speedWaitTask = new SpeedWaitTask();
                    speedWaitTask.execute();//Speedcheck thread starts here.
                }
            }
            // Called after distance and speed are set, so the notification below shows the values
            // from this fix.
            tripTracker.update();
            updateNotification(true);
        }
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // Asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle b) {

    }
}
