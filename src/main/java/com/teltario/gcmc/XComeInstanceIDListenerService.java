package com.teltario.gcmc;

import android.content.Intent;

import com.teltario.livedemoservice.tool.SystemUtils;
import com.teltario.livedemoservice.tool.ZLogger;
import com.google.android.gms.iid.InstanceIDListenerService;

public class XComeInstanceIDListenerService extends InstanceIDListenerService {
    private static final String LOG_TAG = "LiveDemoSrv3:GCM:XComeInstanceIDListenerService";

    @Override
    public void onTokenRefresh() {
        SystemUtils.initSysProp(getApplicationContext());
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(onTokenRefresh) new Intent(this, RegistrationIntentService.class)");
        }

        // The service skips registration if a token is stored and the version code is unchanged.
        Intent it = new Intent(this, RegistrationIntentService.class);
        startService(it);
    }

}
