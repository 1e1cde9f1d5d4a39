package com.ixtazo.twpublishing.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.QueuedWork;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWDownloadHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TWPreferencesHelperTest {

    /**
     * Writes what is pending to disk and forgets the loaded preferences, as a new start of the app
     * does: the next read loads them from the file again.
     */
    private static Application restartApp() throws Exception {
        QueuedWork.waitToFinish();
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void storedValuesSurviveANewInstanceOfTheApp() throws Exception {
        TWApplication app = (TWApplication) RuntimeEnvironment.getApplication();
        assertNull(TWPreferencesHelper.getDownloadToken(app));
        assertEquals(TWDownloadHelper.DownloadMode.DownloadModePDF, TWPreferencesHelper.getPreferedReaderVersion(app));

        TWPreferencesHelper.setDownloadToken(app, "TWPVIMLIE");
        TWPreferencesHelper.setRegioName(app, "Liège");
        TWPreferencesHelper.saveIntValue(app, TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized.ordinal(), "UD_PREFERED_READER");
        TWPreferencesHelper.setReplicaPageMode(1, app);
        TWPreferencesHelper.saveStringValue(app, "TWPVIM", "UD_BRANDPREFIX");

        Application restarted = restartApp();
        assertEquals("TWPVIMLIE", TWPreferencesHelper.getDownloadToken(restarted));
        assertEquals("Liège", TWPreferencesHelper.getRegioName(restarted));
        assertEquals("Liège", TWPreferencesHelper.getStringValue(restarted, "UD_REGIO_NAME"));
        assertEquals(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, TWPreferencesHelper.getPreferedReaderVersion(restarted));
        assertEquals(1, TWPreferencesHelper.getReplicaPageMode(restarted));
        assertEquals("TWPVIM", TWPreferencesHelper.getStringValue(restarted, "UD_BRANDPREFIX"));
        assertEquals(0, TWPreferencesHelper.getIntvalue(restarted, "UD_SESSION_ID"));
    }
}
