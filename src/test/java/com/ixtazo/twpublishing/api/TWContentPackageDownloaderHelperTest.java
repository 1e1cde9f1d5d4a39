package com.ixtazo.twpublishing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TWContentPackageDownloaderHelperTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Lists the packages of the token as the home screen does; returns the error, or null. */
    static TWApiException downloadList(Context context, String token) throws Exception {
        TWPreferencesHelper.setDownloadToken(context, token);
        final List<Object> result = new ArrayList<>();
        TWContentPackageDownloaderHelper helper = new TWContentPackageDownloaderHelper(context);
        helper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
            @Override
            public void onContentPackageListFinished() {
                result.add("done");
            }

            @Override
            public void onApiException(TWApiException e) {
                result.add(e);
            }
        });
        helper.downloadContentPackageList();
        ApiServerRule.idleUntil(() -> !result.isEmpty());
        return result.get(0) instanceof TWApiException ? (TWApiException) result.get(0) : null;
    }

    @Test
    public void aListedAgainPackageKeepsWhatTheAppKnows() throws Exception {
        assertNull(downloadList(context, "TWPANTWERP01"));
        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(1002, context);
        cp.setContentPackageDownloaded(true);
        cp.setOrderId(7001);
        ((TWApplication) context).daoSession.getContentPackageDao().update(cp);
        assertNull(downloadList(context, "TWPANTWERP01"));
        cp = ContentPackageHelper.contentPackageForContentPackageId(1002, context);
        assertEquals(Boolean.TRUE, cp.getContentPackageDownloaded());
        assertEquals(7001, cp.getOrderId());
    }
}
