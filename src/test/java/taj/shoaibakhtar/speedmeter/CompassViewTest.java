/*
 * Draws CompassView into bitmaps with native graphics and reads pixel alpha at offsets from the
 * view's centre. One test sends a heading through MainActivity's orientation listener and checks
 * that the dial turns the opposite way. The other test checks that a dial larger than its view
 * shrinks over repeated draws until it fits.
 */
package taj.shoaibakhtar.speedmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The dial, turned against the heading and kept inside the view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompassViewTest {

    /**
     * The view must already be laid out, since a bitmap cannot be created with zero width or
     * height.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The alpha at a point off the view's centre. */
    private static int alpha(Bitmap bitmap, int dx, int dy) {
        // The unsigned shift takes the top byte of the ARGB pixel as 0 to 255, so an opaque pixel
        // reads 255 rather than a negative number.
        return bitmap.getPixel(bitmap.getWidth() / 2 + dx, bitmap.getHeight() / 2 + dy) >>> 24;
    }

    @Test
    public void headingTurnsTheDialAgainstIt() {
        // The orientation sensor has to exist before the activity is set up, because onResume
        // looks up the default sensor then.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View compass = activity.findViewById(R.id.compass);
        Bitmap north = draw(compass);
        //the pointer stands up from the centre: narrow at the top, wide at the bottom
        assertEquals(0, alpha(north, 40, -90));
        assertEquals(255, alpha(north, 40, 90));

        // Clearing the flag first means the check below proves that this event caused the
        // invalidate.
        shadowOf(compass).clearWasInvalidated();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{90, 0, 0}).build());//heading east
        assertTrue(shadowOf(compass).wasInvalidated());
        Bitmap east = draw(compass);
        //turned a quarter back, it points west
        assertEquals(0, alpha(east, -90, 40));
        assertEquals(255, alpha(east, 90, 40));
    }

    @Test
    public void dialLargerThanTheViewShrinksUntilItFits() {
        // Measuring to exactly 150 by 150 and laying out gives the view the size that draw uses
        // for its bitmap.
        CompassView compass = new CompassView(RuntimeEnvironment.getApplication());
        compass.measure(View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        compass.layout(0, 0, 150, 150);
        Bitmap first = draw(compass);
        // The top-centre pixel is opaque only while the dial still reaches the view's top edge.
        assertNotEquals(0, first.getPixel(75, 0) >>> 24);//the 200 px dial runs past the top
        int draws = 1;
        // Counts draws until the top-centre pixel clears, capped at 100 so a dial that never
        // shrinks ends the loop instead of hanging.
        while (draw(compass).getPixel(75, 0) >>> 24 != 0 && draws < 100)
            draws++;
        assertTrue(draws > 10 && draws < 40);//1 % a draw: about 29 draws to fit 150 px
        // Seventy pixels above the centre is still inside the shrunk dial, which shows it got
        // smaller rather than disappearing.
        assertEquals(255, alpha(draw(compass), 0, -70));
    }
}
