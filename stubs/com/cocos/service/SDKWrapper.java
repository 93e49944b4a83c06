// Stand-in for the Cocos service SDK wrapper: the lifecycle hooks are where third-party SDKs would
// be told, and none is registered here, so they do nothing; init keeps the activity.
package com.cocos.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class SDKWrapper {
    private static final SDKWrapper instance = new SDKWrapper();
    private Activity activity;

    public static SDKWrapper shared() {
        return instance;
    }

    public void init(Context context) {
        activity = (Activity) context;
    }

    public Activity getActivity() {
        return activity;
    }

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onNewIntent(Intent intent) {}

    public void onRestart() {}

    public void onStop() {}

    public void onBackPressed() {}

    public void onConfigurationChanged(Configuration newConfig) {}

    public void onRestoreInstanceState(Bundle savedInstanceState) {}

    public void onSaveInstanceState(Bundle outState) {}

    public void onStart() {}

    public void onLowMemory() {}
}
