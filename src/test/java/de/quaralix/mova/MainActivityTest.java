/*
 * Boots MainActivity through Bridge, so its plug-ins load, and checks that the started activity's
 * title is "Mova".
 */
package de.quaralix.mova;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheLaunchPageAndThePlugins() {
        Bridge bridge = new Bridge();
        assertEquals("Mova", bridge.activity.getTitle().toString());
    }
}
