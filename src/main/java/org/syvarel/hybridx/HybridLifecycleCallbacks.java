/*
 * Application lifecycle callbacks that keep ActivityStack in step with live activities, pushing
 * each one when it is created and removing it when it is destroyed. On every resume of an activity
 * that is not an UpdateActivity, they call UpdateManager.showUpdateIfAvailable with that activity.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.syvarel.hybridx.update.UpdateActivity;
import org.syvarel.hybridx.update.UpdateManager;

public class HybridLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ActivityStack.getInstance().push(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!(activity instanceof UpdateActivity)) {
            UpdateManager.getInstance().showUpdateIfAvailable(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removes the matching entry wherever it sits, not just the top, because activities need
        // not be destroyed in reverse order of creation.
        ActivityStack.getInstance().remove(activity);
    }
}
