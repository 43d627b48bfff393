/*
 * Passes each GCM token refresh request on to GcmTokenManager, which handles fetching and storing
 * the new token.
 */
package com.lge.jansky.service;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.lge.lib.util.log.Logger;

public class JanskyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Logger.V("onTokenRefresh");
        GcmTokenManager gcmTokenManager = GcmTokenManager.getInstance();
        gcmTokenManager.refreshToken();
    }
}
