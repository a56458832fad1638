/*
 * Reads each public constant of DrawableRes and LayoutRes by reflection. It checks that the app's
 * Resources map each id back to an entry with the field's own name and to the matching type,
 * drawable or layout.
 */
package taj.shoaibakhtar.speedmeter;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import app.res.DrawableRes;
import app.res.LayoutRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Each constant of app.res names its own resource in the packaged table. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void everyConstantResolvesToItsName() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : new Class<?>[]{DrawableRes.class, LayoutRes.class}) {
            String typeName = type == DrawableRes.class ? "drawable" : "layout";
            for (Field field : type.getFields()) {
                // Reading with a null target works only for static int fields.
                int id = field.getInt(null);
                // The field name is the failure message, so a mismatch names the constant.
                assertEquals(field.getName(), resources.getResourceEntryName(id));
                assertEquals(field.getName(), typeName, resources.getResourceTypeName(id));
            }
        }
    }
}
