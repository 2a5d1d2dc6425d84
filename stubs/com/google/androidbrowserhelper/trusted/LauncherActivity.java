/*
 * Stand-in for the Android Browser Helper library's launcher activity (Maven Central serves only
 * 2.0.0, which lacks the members called here): opens the web app with a plain ACTION_VIEW intent.
 * The browser is not rebuilt.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) {
            launchTwa();
        }
    }

    // A notification link, else the start URL in the activity's meta-data.
    protected Uri getLaunchingUrl() {
        if (getIntent().getData() != null) {
            return getIntent().getData();
        }
        try {
            Bundle metaData = getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            return Uri.parse(metaData.getString("android.support.customtabs.trusted.DEFAULT_URL"));
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // Whether onCreate opens the browser at once.
    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected void launchTwa() {
        startActivity(new Intent(Intent.ACTION_VIEW, getLaunchingUrl()));
    }
}
