package com.ixtazo.twpublishing.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ixtazo.twpublishing.ApiServerRule;
import com.ixtazo.twpublishing.api.model.TWRegio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TWRegioHelperTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();

    private Object updateProfile(final TWRegio regio) throws Exception {
        results.clear();
        TWUserValidationHelper helper = new TWUserValidationHelper(context);
        helper.setOnUserValidationHelperListener(new TWUserValidationHelper.onUserValidationHelperListener() {
            @Override
            public void onCompleted() {
                results.add("completed");
            }

            @Override
            public void onApiException(TWApiException e) {
                results.add(e);
            }
        });
        helper.updateUserProfileWithRegio(regio);
        ApiServerRule.idleUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void regionListAndRegionChange() throws Exception {
        final List<TWRegio> regios = new ArrayList<>();
        TWRegioHelper regioHelper = new TWRegioHelper(context);
        regioHelper.setOnRegioHelperListener(new TWRegioHelper.onRegioHelperListener() {
            @Override
            public void onCompleted(List<TWRegio> list) {
                regios.addAll(list);
            }

            @Override
            public void onApiException(TWApiException e) {
            }
        });
        regioHelper.downloadRegios();
        ApiServerRule.idleUntil(() -> !regios.isEmpty());
        assertEquals(3, regios.size());
        assertEquals("Gent", regios.get(1).getName());
        assertEquals("TWPGENT02", regios.get(1).getDownloadToken());

        // the screens store the token and name once the profile holds the region (PhoneHomeTest)
        assertEquals("completed", updateProfile(regios.get(1)));
    }

    @Test
    public void unknownRegionIsRefused() throws Exception {
        Object result = updateProfile(new TWRegio("Atlantis", "TWPATLANTIS99"));

        assertEquals("Unknown region", ((TWApiException) result).getMessage());
    }
}
