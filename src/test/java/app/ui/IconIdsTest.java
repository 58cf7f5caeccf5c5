/*
 * Checks that IconIds.drawableIds holds exactly 20 ids and that each resolves to a drawable-type
 * resource which loads as a non-null Drawable.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconIdsTest {

    @Test
    public void everyIdIsADrawable() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(20, IconIds.drawableIds.length);
        for (int id : IconIds.drawableIds) {
            assertEquals("drawable", res.getResourceTypeName(id));
            // A null theme loads the drawable without theme attributes.
            assertNotNull(res.getDrawable(id, null));
        }
    }
}
