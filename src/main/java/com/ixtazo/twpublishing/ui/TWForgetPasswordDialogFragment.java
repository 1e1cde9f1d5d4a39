/*
 * Sends a forgot-password request for the e-mail address the user enters. The send button checks
 * the trimmed address, disables itself, shows the progress view and runs ForgotPasswordTask off
 * the main thread with the application context. The task posts the address to the session service
 * and reduces the reply to null on success or to a message otherwise. onAnswer then shows the
 * result on the main thread, re-enables the button and, on success, dismisses the dialog.
 */
package com.ixtazo.twpublishing.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.utils.TWToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to send a password-reset e-mail to the address the user enters. Used when the
 * publisher has no password-reset web page (no redirector URL).
 */
public class TWForgetPasswordDialogFragment extends DialogFragment {

    /**
     * Path relative to the base returned by TWApiClient.getApiUrl.
     */
    private static final String FORGOT_PASSWORD_PATH = "Session/SessionService.svc/json/ForgotPassword";

    private EditText txtEmail;
    private View btnSend;
    private View progressSend;

    public TWForgetPasswordDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.forget_password);
        View v = inflater.inflate(R.layout.dialog_forget_password, container, false);
        txtEmail = v.findViewById(R.id.txtEmail);
        progressSend = v.findViewById(R.id.progressSend);
        btnSend = v.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = txtEmail.getText().toString().trim();
                // Only emptiness is checked, after trimming, so "   " is rejected but the address
                // format is not validated.
                if (email.length() == 0) {
                    txtEmail.setError(getString(R.string.login_email_validation_error));
                    return;
                }
                // The button stays disabled until onAnswer, so one request is in flight at a time.
                btnSend.setEnabled(false);
                progressSend.setVisibility(View.VISIBLE);
                new ForgotPasswordTask(getActivity().getApplicationContext(), email).execute();
            }
        });
        return v;
    }

    private void onAnswer(String errorMessage) {
        // The task can finish after the dialog has gone; getActivity() is then null and there are
        // no views to update.
        if (getActivity() == null) {
            return;
        }
        btnSend.setEnabled(true);
        progressSend.setVisibility(View.GONE);
        // Null is the task's success signal; any non-null string is an error to show.
        if (errorMessage == null) {
            TWToastUtil.showTWToast(getActivity(), R.string.forget_password_sent);
            dismissAllowingStateLoss();
        } else {
            TWToastUtil.showTWToast(getActivity(), errorMessage);
        }
    }

    /**
     * Posts the e-mail address; the result is null when the mail went out, else the message to
     * show.
     */
    private class ForgotPasswordTask extends AsyncTask<Void, Void, String> {

        private final Context mContext;
        private final String mEmail;

        ForgotPasswordTask(Context context, String email) {
            mContext = context;
            mEmail = email;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                TWApiClient client = new TWApiClient(mContext);
                JSONObject body = client.getDefaultJsonPostObject();
                body.put("Email", mEmail);
                // A null answer is reported as no internet, whatever the cause was.
                JSONObject answer = client.execute(TWApiClient.getApiUrl(mContext), FORGOT_PASSWORD_PATH, body);
                if (answer == null) {
                    return mContext.getString(R.string.no_internet);
                }
                // Status is compared with "success" ignoring case, and optString yields "" for a
                // missing key, so a reply without Status counts as failure. For example,
                // {"Status":"Failed","CustomStatusMessage":"","StatusMessage":"Unknown address"}
                // returns "Unknown address".
                if (!answer.optString("Status").equalsIgnoreCase("success")) {
                    String custom = answer.optString("CustomStatusMessage");
                    return custom.length() > 0 ? custom : answer.optString("StatusMessage");
                }
                return null;
            } catch (JSONException e) {
                // Only building the JSON body can throw here; its message becomes the toast.
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // onPostExecute runs on the main thread, so onAnswer may touch views.
            onAnswer(errorMessage);
        }
    }
}
