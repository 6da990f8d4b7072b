/*
 * Responds to a GCM token refresh by starting RegistrationIntentService with the refresh extra
 * set, after initializing system properties.
 */
package com.teltario.gcmc;

import android.content.Intent;

import com.teltario.livedemoservice.tool.SystemUtils;
import com.teltario.livedemoservice.tool.ZLogger;
import com.google.android.gms.iid.InstanceIDListenerService;

public class XComeInstanceIDListenerService extends InstanceIDListenerService {
    private static final String LOG_TAG = "LiveDemoSrv3:GCM:XComeInstanceIDListenerService";

    @Override
    public void onTokenRefresh() {
        // System properties are initialized before the registration service is started.
        SystemUtils.initSysProp(getApplicationContext());
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(onTokenRefresh) new Intent(this, RegistrationIntentService.class)");
        }

        // The refreshed token is fetched and sent even when a token is stored.
        Intent it = new Intent(this, RegistrationIntentService.class)
                .putExtra(RegistrationIntentService.EXTRA_TOKEN_REFRESH, true);
        startService(it);
    }

}
