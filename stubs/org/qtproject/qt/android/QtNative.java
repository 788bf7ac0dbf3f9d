// Stand-in for Qt for Android's Java runtime class QtNative, which no registry serves:
// it only hands out the activity that QtActivity registered on creation.
package org.qtproject.qt.android;

import android.app.Activity;

public class QtNative
{
    private static Activity activity;

    public static Activity activity()
    {
        return activity;
    }

    public static void setActivity(Activity qtActivity)
    {
        activity = qtActivity;
    }
}
