package com.solrovia.orbach;

import android.app.Application;

import com.solrovia.orbach.entity.PhotographerInfo;
import com.solrovia.orbach.entity.UserInfo;
import com.solrovia.orbach.utils.MyLog;

public class WZApplication extends Application {

    /** The texts and colours that the screens show. */
    public static PhotographerInfo photographerInfo;
    /** The signed-in user. Sign-in is not part of this app: the code that launches a screen sets it. */
    public static UserInfo userInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        photographerInfo = new PhotographerInfo();
    }

    // Stand-in for the analytics service: each call is only logged.

    public void handleScreenTrackingAnalytics(String screenName) {
        MyLog.d("Analytics screen: %s", screenName);
    }

    public void handleEventTrackingAnalytics(String category, String action, String label) {
        MyLog.d("Analytics event: %s, %s, %s", category, action, label);
    }
}
