package taj.shoaibakhtar.speedmeter;

/**
 * The trip that GpsServices records and MainActivity shows: distance, current speed and the
 * seconds stood still.
 */
public class TripTracker {
    private boolean running;
    private boolean firstTime;
    private double distance;//metres
    private double currentSpeed;//km/h
    private int timeStopped;//seconds
    private Runnable onUpdate;

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isFirstTime() {
        return firstTime;
    }

    public void setFirstTime(boolean firstTime) {
        this.firstTime = firstTime;
    }

    public void addDistance(double metres) {
        distance += metres;
    }

    public double getCurrentSpeed() {
        return currentSpeed;
    }

    public void setCurrentSpeed(double currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    public int getTimeStopped() {
        return timeStopped;
    }

    /** Adds the seconds of one stop. */
    public void setTimeStopped(int seconds) {
        timeStopped += seconds;
    }

    /** The screen to show the trip on each update; null for none. */
    public void setOnUpdate(Runnable onUpdate) {
        this.onUpdate = onUpdate;
    }

    public void update() {
        if (onUpdate != null)
            onUpdate.run();
    }

    /** The distance in km, with two decimals. */
    public String getDistance() {
        return String.format("%.2f", distance / 1000);
    }

    /** The current speed in km/h, with one decimal. */
    public String getSpeed() {
        return String.format("%.1f", currentSpeed);
    }
}
