package com.ixtazo.twpublishing.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWHomeScreenCoverTypeEnum;
import com.ixtazo.twpublishing.api.TWHorsSerieValidationEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TWUtilsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void shippedConfigurationReachesTheMainJobs() {
        assertEquals(4, TWAppManager.getHomeStyle(ctx));
        assertTrue(TWAppManager.isInAppBillingAvailable(ctx) && TWAppManager.getSubscriptionAvailable(ctx)
                && TWAppManager.isInAppSubscriptionAvailable(ctx) && TWAppManager.hasXiti(ctx));
        assertFalse(TWAppManager.isCustomNumeo(ctx));
        assertEquals(TWHorsSerieValidationEnum.INAPP, TWAppManager.getHorsSerieValidation(ctx));
        assertEquals(TWHomeScreenCoverTypeEnum.PORTRAIT, TWAppManager.getHomeScreenCoverType(ctx));
        assertEquals(4.0f, TWAppManager.getImageViewerMaxZoomScale(ctx), 0f);
        assertTrue(TWAppManager.getLiveNewsImageUrl(ctx).startsWith("http://127.0.0.1:8765/"));
        assertTrue(TWAppManager.getLiveNewsImageUrl(ctx).endsWith("/"));
    }

    @Test
    public void phoneOrTabletComesFromTheResources() {
        assertFalse(TWUtils.isTablet(ctx));
        assertEquals("AndroidPhone", TWUtils.deviceIdentifier(ctx));

        RuntimeEnvironment.setQualifiers("sw720dp-w1280dp-h800dp-land");
        Context tablet = RuntimeEnvironment.getApplication();
        assertTrue(TWUtils.isTablet(tablet));
        assertTrue(TWUtils.isHoneycombTablet(tablet));
        assertEquals("AndroidTablet", TWUtils.deviceIdentifier(tablet));
    }

    @Test
    public void haveNetworkConnectionFollowsTheActiveNetwork() {
        assertTrue(TWUtils.haveNetworkConnection(ctx));
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(TWUtils.haveNetworkConnection(ctx));
    }

    @Test
    public void filesAndAssets() throws IOException {
        File dir = new File(ctx.getFilesDir(), "1234/html");
        assertTrue(dir.mkdirs());
        File page = new File(dir, "index.html");
        FileWriter writer = new FileWriter(page);
        writer.write("<p>Économie</p>");
        writer.close();
        assertEquals("<p>Économie</p>", TWUtils.loadFile(page.getPath(), true, ctx));

        TWUtils.deleteRecursive(new File(ctx.getFilesDir(), "1234"));
        assertFalse(new File(ctx.getFilesDir(), "1234").exists());
        try {
            TWUtils.loadFile("no/such/template.html", false, ctx);
            fail("a missing asset must throw");
        } catch (IOException expected) {
        }

        assertNotNull(Typefaces.get(ctx, "fonts/MDTWR___.ttf"));
        assertNull(Typefaces.get(ctx, "fonts/missing.ttf"));

        TWUtils.writeLogToFile("TypeError: a", ctx);
        TWUtils.writeLogToFile("TypeError: b", ctx);
        String log = TWUtils.loadFile(new File(ctx.getFilesDir(), TWUtils.LOG_FILE_NAME).getPath(), true, ctx);
        assertTrue(log, log.matches("(?s)\\S+ \\S+ TypeError: a\n\\S+ \\S+ TypeError: b\n"));
    }

    @Test
    public void serverMessagesAndStoredProducts() {
        assertEquals("Wrong e-mail or password", TWUtils.getErrorMessageForException(new TWApiException("Wrong e-mail or password"), ctx));
        assertNull(TWUtils.getErrorMessageForException(new TWApiException(""), ctx));
        assertNull(TWUtils.getChannelProducts(ctx));
    }
}
