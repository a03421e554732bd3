package com.solrovia.orbach.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.solrovia.orbach.WZApplication;

public class BaseActivity extends Activity {

    protected WZApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (WZApplication) getApplication();
    }

    public Activity getActivity() {
        return this;
    }

    /** No user is signed in: the screen closes, so the user starts again from sign-in. */
    public void startOver() {
        finish();
    }

    // The top bar's images reach these; a screen overrides what it acts on. A null view is fine.

    public void onTopLeftClick(View view) {
    }

    public void onTopRightClick(View view) {
    }
}
