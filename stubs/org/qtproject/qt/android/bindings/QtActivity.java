// Stand-in for Qt for Android's QtActivity, which no registry serves: a plain Activity that,
// once created, is what QtNative.activity() returns. It starts no Qt runtime.
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt.android.QtNative;

public class QtActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this);
    }
}
