/*
 * Checks that DeveloperPayload joins the product id, content package id and download token with
 * colons and reads them back, and that malformed strings leave its fields null.
 */
package com.ixtazo.twpublishing.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DeveloperPayloadTest {

    @Test
    public void packsAndUnpacksTheThreeParts() {
        String payload = new DeveloperPayload("day_issue", 42, "TWPVIMTOU").getPayload();
        assertEquals("day_issue:42:TWPVIMTOU", payload);

        DeveloperPayload parsed = new DeveloperPayload(payload);
        assertEquals("day_issue", parsed.getProductId());
        assertEquals(Long.valueOf(42), parsed.getContentPackageId());
        assertEquals("TWPVIMTOU", parsed.getDownloadToken());
    }

    @Test
    public void aPayloadThatDoesNotSplitIntoThreePartsLeavesEverythingUnset() {
        // The three inputs break the three-part shape in different ways: an empty token, four
        // parts, and no separator at all.
        for (String bad : new String[] {"day_issue:42:", "a:b:42:tok", "day_issue"}) {
            DeveloperPayload parsed = new DeveloperPayload(bad);
            assertNull(parsed.getProductId());
            assertNull(parsed.getContentPackageId());
            assertNull(parsed.getPayload());
        }
        // Three parts with a non-numeric id still give no payload.
        assertNull(new DeveloperPayload("day_issue:x:tok").getPayload());
    }
}
