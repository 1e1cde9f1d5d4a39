package com.ixtazo.twpublishing.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * TWAnalyticsXiti as the application initialises it from res/values/config.xml (Xiti on, level 2
 * is 1, xiti_events holds "default" and "tel").
 */
@RunWith(RobolectricTestRunner.class)
public class TWAnalyticsXitiTest {

    private static List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ATInternet")) {
            if (item.msg.startsWith("hit ")) {
                hits.add(item.msg);
            }
        }
        return hits;
    }

    @Test
    public void sendsAScreenViewOnlyForTheEventTypesListedInXitiEvents() {
        TWAnalyticsXiti xiti = TWAnalyticsXiti.getInstance();
        xiti.sendScreenView("Paywall");
        xiti.sendScreenViewType("Une::PDF::A1_42_01-02-2024", "tel");
        xiti.sendScreenViewType("Liege-01 fevrier 2024-1", "vim");
        xiti.sendScreenViewType("20240201::journal::une::pdf_1", "lmo");

        List<String> hits = hits();
        assertEquals(2, hits.size());
        assertTrue(hits.get(0), hits.get(0).contains("tracker=defaultTracker host=logc1.xiti.com/hit.xiti"));
        assertTrue(hits.get(0), hits.get(0).contains("screen=Paywall level2=1 "));
        assertTrue(hits.get(1), hits.get(1).contains("screen=Une::PDF::A1_42_01-02-2024 "));
    }

    @Test
    public void setCnilTrueSwitchesTheTrackerToExemptModeKeepingLevel2AndFalseBackToOptIn() {
        TWAnalyticsXiti xiti = TWAnalyticsXiti.getInstance();
        xiti.setCnil(true);
        xiti.sendScreenView("Archives");
        xiti.setCnil(false);
        xiti.sendScreenView("Archives");

        List<String> hits = hits();
        assertEquals(2, hits.size());
        assertTrue(hits.get(0), hits.get(0).endsWith("screen=Archives level2=1 visitorMode=Exempt"));
        assertTrue(hits.get(1), hits.get(1).endsWith("screen=Archives level2=1 visitorMode=OptIn"));
    }

    @Test
    public void normalizeStringDropsAccentsAndTurnsSpacesIntoHyphens() {
        assertEquals("economie-generale", TWAnalyticsXiti.normalizeString("Économie Générale"));
        assertEquals("hors--series", TWAnalyticsXiti.normalizeString("Hors  Séries"));
    }
}
