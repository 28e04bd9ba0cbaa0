/*
 * Calls the PayPalMagnes module through Bridge. initMagnesSdk must succeed, and
 * getPayPalClientMetadataId must fail with a message until init has run, then return an id.
 */
package de.torterio.paypalmagnes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.quaralix.mova.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayPalMagnesTest {
    @Test
    public void initMagnesSdkAnswersTrue() {
        Bridge.Result result = new Bridge().call("PayPalMagnes", "initMagnesSdk");
        assertTrue(result.ok());
        assertEquals("strue", result.payload);
    }

    @Test
    public void getPayPalClientMetadataIdAnswersTheIdOnceInitialized() {
        Bridge bridge = new Bridge();
        Bridge.Result before = bridge.call("PayPalMagnes", "getPayPalClientMetadataId");
        assertEquals("sMagnes sdk not initialized or id not received from sdk.", before.payload);
        assertTrue(!before.ok());

        bridge.call("PayPalMagnes", "initMagnesSdk");
        Bridge.Result after = bridge.call("PayPalMagnes", "getPayPalClientMetadataId");
        assertTrue(after.ok());
        // After init, the payload is "s" followed by 32 lowercase hex digits; passing it as the
        // assertion message shows it when the check fails.
        assertTrue(after.payload, after.payload.matches("s[0-9a-f]{32}"));
    }
}
