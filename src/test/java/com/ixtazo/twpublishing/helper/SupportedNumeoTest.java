/*
 * Checks that SupportedNumeo takes one URL template per edition type from the JSON stored under
 * the "SupportedNumeo" preference. It puts the given date in place of [date_parution], and gives
 * null when no template is stored.
 */
package com.ixtazo.twpublishing.helper;

import static com.ixtazo.twpublishing.helper.DataFixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixtazo.twpublishing.api.model.SupportedNumeo;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportedNumeoTest {

    @Test
    public void fillsTheDateIntoTheStoredTemplateOfEachEditionType() {
        // Each key is an edition type name and each value is a template with the [date_parution]
        // placeholder.
        TWPreferencesHelper.saveStringValue(context(), "{\"Daily\":\"http://127.0.0.1:8765/d?n=[date_parution]\","
                + "\"Weekend\":\"http://127.0.0.1:8765/w?n=[date_parution]\",\"Sunday\":\"http://127.0.0.1:8765/s?n=[date_parution]\"}", "SupportedNumeo");
        SupportedNumeo numeo = SupportedNumeo.getLocalSupportedNumeo(context());

        // The date is put in as given, so "[date_parution]" in the Daily template becomes
        // "20240302".
        assertEquals("http://127.0.0.1:8765/d?n=20240302", numeo.getUrl(SupportedNumeo.Type.DAILY, "20240302"));
        assertEquals("http://127.0.0.1:8765/w?n=20240302", numeo.getUrl(SupportedNumeo.Type.WEEKEND, "20240302"));
        assertEquals("http://127.0.0.1:8765/s?n=20240302", numeo.getUrl(SupportedNumeo.Type.SUNDAY, "20240302"));
    }

    @Test
    public void givesNoUrlWithNoTemplateStored() {
        // Robolectric gives each test a fresh application, so nothing is stored under
        // "SupportedNumeo" here.
        SupportedNumeo numeo = SupportedNumeo.getLocalSupportedNumeo(context());
        assertNull(numeo.getUrl(SupportedNumeo.Type.DAILY, "20240302"));
        assertNull(numeo.getUrl(SupportedNumeo.Type.SUNDAY, "20240302"));
    }
}
