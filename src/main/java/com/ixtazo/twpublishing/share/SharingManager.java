package com.ixtazo.twpublishing.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixtazo.twpublishing.R;

/**
 * Shares an article or a page through the system's share sheet. Every app gets the subject and the
 * web address; when a separate e-mail is asked for, the mail apps are offered first with the
 * e-mail's own body and address.
 */
public class SharingManager {

    public static final String SHARING_TYPE_ARTICLE = "article";
    public static final String SHARING_TYPE_PAGE = "page";

    public interface SharingCallback {
        void onSharingDone(long sharedObjectId, String sharingType);
    }

    public SharingManager() {
    }

    /**
     * Opens the share sheet; the callback is told once it is open.
     *
     * @param sharedObjectId the shared package, handed back to the callback
     * @param isPage         a replica page is shared rather than an article
     * @param separateEmail  mail apps get emailBody and emailUrl instead of the plain address
     */
    public void share(Activity activity, long sharedObjectId, boolean isPage, boolean separateEmail, String url, String emailUrl, String subject, String emailBody, SharingCallback callback) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, url);
        Intent chooser = Intent.createChooser(send, activity.getString(R.string.share_chooser_title));

        if (separateEmail && emailUrl != null) {
            Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            email.putExtra(Intent.EXTRA_SUBJECT, subject);
            email.putExtra(Intent.EXTRA_TEXT, emailBody != null ? emailBody + "\n\n" + emailUrl : emailUrl);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{email});
        }
        activity.startActivity(chooser);

        if (callback != null) {
            callback.onSharingDone(sharedObjectId, isPage ? SHARING_TYPE_PAGE : SHARING_TYPE_ARTICLE);
        }
    }
}
