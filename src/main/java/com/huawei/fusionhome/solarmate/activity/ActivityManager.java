package com.huawei.fusionhome.solarmate.activity;

import android.app.Activity;

import java.util.Stack;

/**
 * Process-wide stack of the app's open activities. Screens push themselves when created and pop
 * themselves when destroyed; the newest entry is the current activity.
 */
public class ActivityManager {
    private static final ActivityManager INSTANCE = new ActivityManager();

    private final Stack<Activity> activityStack = new Stack<>();

    private ActivityManager() {
    }

    public static ActivityManager getActivityManager() {
        return INSTANCE;
    }

    public void pushActivity(Activity activity) {
        activityStack.push(activity);
    }

    /**
     * Removes the activity from the stack without finishing it.
     */
    public void popActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * The most recently pushed activity still on the stack, or null when the stack is empty.
     */
    public Activity getCurrentActivity() {
        synchronized (activityStack) {
            return activityStack.isEmpty() ? null : activityStack.lastElement();
        }
    }

    /**
     * Finishes every tracked activity, newest first, and empties the stack.
     */
    public void popAllActivity() {
        synchronized (activityStack) {
            while (!activityStack.isEmpty()) {
                activityStack.pop().finish();
            }
        }
    }

    /**
     * Closes every tracked activity as popAllActivity does, leaving the login state untouched.
     */
    public void exitActivityIgnoreLogin() {
        popAllActivity();
    }
}
