/*
 * Shows the regios the server offers as a single-choice list and saves the one the user taps. When
 * the application reports a download in progress, or there is no network connection, a message
 * replaces the list and nothing is fetched. Otherwise downloadRegios() fills the list
 * asynchronously and checks the row whose download token matches the one stored in preferences. A
 * tap calls saveSelectedRegio(), which updates the user profile and, on success, stores the choice
 * and finishes the activity. It also logs analytics, labelled by the screen that opened this one.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWRegioAdapter;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWRegioHelper;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.List;

/**
 * This fragment displays a list of selectable regios
 */
public class TWPhoneRegioFragment extends Fragment {
    private static final String TAG = "TWPhoneRegioFragment";
    private ListView regioListView;
    /**
     * Set by the caller through setOpenFromSetting(); read only when a row is tapped, to pick the
     * "|reglages" or "|home" suffix of the Firebase label.
     */
    private boolean isOpenFromSetting;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.preferences_regio_layout, null);
        regioListView = view.findViewById(android.R.id.list);
        final TextView textView = view.findViewById(R.id.txtHeaderRegio);

        // The download-busy check comes before the network check, so a busy download shows its
        // message even when offline. Only when neither applies is the regio list requested, and
        // the list stays empty until the helper calls back.
        boolean downloading = ((TWApplication)getActivity().getApplicationContext()).isDownloading();
        if(downloading){
            regioListView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(R.string.regio_download_busy);
        }
        else if(!TWUtils.haveNetworkConnection(getActivity())){
            regioListView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(R.string.regio_nointernet);
        }else{
            downloadRegios();
        }
        return view;
    }

    public void setOpenFromSetting(boolean openFromSetting) {
        isOpenFromSetting = openFromSetting;
    }

    /**
     * This method is used to log an analytics click event
     * @param label the event label
     */
    public void fireTrackerEvent(final String label) {
        // The event is logged through the analytics singleton with category "Regio", action
        // "Click" and value 0.
        Context context = getActivity().getApplicationContext();
        final AnalyticsUtils mAnalyticsUtils = AnalyticsUtils.getInstance(context);
        mAnalyticsUtils.trackEvent("Regio", "Click", label, 0);
    }

    /**
     * This method is used to download all the regios from server and display in the ListView
     */
    private void downloadRegios() {
        TWRegioHelper regioHelper = new TWRegioHelper(getActivity());
        // The listener is registered before downloadRegios() is started so that the helper's
        // result or error reaches this fragment.
        regioHelper.setOnRegioHelperListener(new TWRegioHelper.onRegioHelperListener() {

            @Override
            public void onCompleted(final List<TWRegio> regios) {
                // The list can arrive after the user has left the screen; nothing is shown then.
                if (getActivity() == null)
                    return;
                // setup the adapter
                TWRegioAdapter adapter = new TWRegioAdapter(getActivity(), true, regioListView);
                adapter.setData(regios);
                regioListView.setAdapter(adapter);
                // Single choice mode makes setItemChecked(true) uncheck any other row, so at most
                // one regio appears selected.
                regioListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                regioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        TWRegio selectedRegio = (TWRegio)regioListView.getItemAtPosition(position);
                        Log.d(TAG, "selectedRegio " + selectedRegio.getName());

                        saveSelectedRegio(selectedRegio);
                        // Log the end of the download token and the origin screen to Firebase
                        final String token = selectedRegio.getDownloadToken();
                        // The label keeps only the last two characters of the token: a token
                        // ending in "12", opened from settings, is logged as "12|reglages".
                        String labelTagManager = token.substring(token.length() - 2);
                        if(isOpenFromSetting){
                            labelTagManager = labelTagManager + "|reglages";
                        }else{
                            labelTagManager = labelTagManager + "|home";
                        }
                        FirebaseManager.getInstance().logTelClickEvent(labelTagManager, "choix_edition");
                        fireTrackerEvent("RegioChange");
                    }
                });
                // item selection state
                for (TWRegio regio : regios) {
                    // Matching ignores case. Every row is explicitly set to checked or unchecked,
                    // and the position comes from indexOf(). If several regios match, the last one
                    // set to checked stays checked in single choice mode.
                    String selectedRegioDownloadToken = TWPreferencesHelper.getDownloadToken(getActivity()); 
                    if (regio.getDownloadToken().equalsIgnoreCase(selectedRegioDownloadToken)) {
                        Log.e(TAG, "check item "+regios.indexOf(regio)+" for region "+regio.getName());

                        regioListView.setItemChecked(regios.indexOf(regio), true);
                    } else {
                        regioListView.setItemChecked(regios.indexOf(regio), false);
                    }
                }
            }

            @Override
            public void onApiException(TWApiException apiException) {
                // On failure the list is hidden, but the header text is not made visible or
                // changed.
                regioListView.setVisibility(View.GONE);
            }
        });

        regioHelper.downloadRegios();

    }

    /**
     * This method is used to update the user profile with the selected regio and finish the activity
     * @param selectedRegio the regio chosen by the user
     */
    private void saveSelectedRegio(final TWRegio selectedRegio) {
        // The application context is captured up front so the success callback can still write
        // preferences after the fragment has lost its activity.
        final Context context = getActivity().getApplicationContext();
        // The dialog is shown before the request starts and is dismissed in both the success and
        // the error callback.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.show();

        Log.d(TAG, "regio " + selectedRegio.getName() + " token "+ selectedRegio.getDownloadToken());

        TWUserValidationHelper userHelper = new TWUserValidationHelper(getActivity());
        userHelper.setOnUserValidationHelperListener(new TWUserValidationHelper.onUserValidationHelperListener() {

            @Override
            public void onCompleted() {
                Log.d(TAG, "complete!!");
                progressDialog.dismiss();                              

                // store the download token in shared preferences, also when the user has left
                // the screen
                if (!TWAppManager.getUseDefaultDownloadToken(context)) {
                    TWPreferencesHelper.setDownloadToken(context, selectedRegio.getDownloadToken());
                }
                TWPreferencesHelper.setRegioName(context, selectedRegio.getName());
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void onApiException(TWApiException apiException) {
                    progressDialog.dismiss();
            }
        });
        // The name is written under the "UD_REGIO_NAME" key before the request is sent, so it is
        // kept even if the profile update fails.
        TWPreferencesHelper.saveStringValue(getActivity().getApplicationContext(), selectedRegio.getName(), "UD_REGIO_NAME");
        userHelper.updateUserProfileWithRegio(selectedRegio);
    }
}
