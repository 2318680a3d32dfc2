// Stand-in for the consent SDK's consent check (not served here). There is no consent server, so
// the location is unknown: the update answers UNKNOWN on the main thread, as a network answer
// would. Only a test's call to setAnswer changes that.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static ConsentInformation instance;
    private ConsentStatus status = ConsentStatus.UNKNOWN;
    private boolean inEeaOrUnknown = true;
    private String failure;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    /** For tests only: what the next updates answer; a non-null failure makes them fail. */
    public void setAnswer(ConsentStatus status, boolean inEeaOrUnknown, String failure) {
        this.status = status;
        this.inEeaOrUnknown = inEeaOrUnknown;
        this.failure = failure;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) listener.onFailedToUpdateConsentInfo(failure);
                else listener.onConsentInfoUpdated(status);
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return inEeaOrUnknown;
    }
}
