/*
 * Holds one process-wide stack of Activity objects, built lazily by the nested holder class on the
 * first getInstance call; each operation hands straight to java.util.Stack, whose methods are
 * synchronized.
 */
package org.syvarel.hybridx;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {
    private Stack<Activity> activities = new Stack<>();

    private ActivityStack() {

    }

    public static ActivityStack getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public Activity push(Activity activity) {
        return activities.push(activity);
    }

    /**
     * Throws EmptyStackException when the stack is empty, as pop does.
     */
    public Activity peek() {
        return activities.peek();
    }

    public boolean remove(Activity activity) {
        return activities.remove(activity);
    }


    public Activity pop() {
        return activities.pop();
    }

    public int size() {
        return activities.size();
    }

    private static class SingletonHolder {
        private static final ActivityStack INSTANCE = new ActivityStack();
    }
}
