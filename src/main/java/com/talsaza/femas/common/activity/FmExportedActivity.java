/*
 * Gates entry to an exported screen on the policy check. If PolicyDialog.checkPolicyRule fails, it
 * restarts the app's launch activity with the same uri, params and options and finishes itself;
 * otherwise it runs doOnCreate. onCreate is final, so subclasses put their setup in doOnCreate.
 */
package com.talsaza.femas.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talsaza.femas.common.view.dialog.PolicyDialog;

public abstract class FmExportedActivity extends FmRootActivity {

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (!PolicyDialog.checkPolicyRule(this)) {
      try {
        Intent splashIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        splashIntent.putExtra("uri", mPageUri);
        splashIntent.putExtra("params", mPageParams);
        splashIntent.putExtra("options", mPageOptions);
        // NEW_TASK with CLEAR_TASK starts the launch screen in a fresh task, so this screen is not
        // left behind it.
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(splashIntent);
        this.finish();

        Log.d("FmExportedActivity", "launchSplash from FmExportedActivity.");

        return;
      } catch (Exception e) {
        // If the relaunch throws, for example when the package has no launch intent, the error is
        // printed and setup continues with doOnCreate.
        e.printStackTrace();
      }
    }

    doOnCreate(savedInstanceState);

  }

  protected void doOnCreate(Bundle savedInstanceState) {
  }

}
