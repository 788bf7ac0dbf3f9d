/*
 * Extends the Qt activity with file sharing, file viewing and a blocking message dialog, and
 * records incoming VIEW intents. onCreate and onNewIntent write the static intent fields.
 * getIntentUri then hands the stored URI out once. share and view turn a file path into an
 * AppFileProvider content URI and pass it to other apps through intents. popupDialog posts its
 * dialog to the main looper and blocks the caller until OK is pressed.
 */
package com.bribevel.trontracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ShareCompat;

import java.io.File;
import java.util.concurrent.Semaphore;

import org.qtproject.qt.android.QtNative;
import org.qtproject.qt.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
    public static String logName = "TronTracker";
    public static String intentUri;
    public static String intentType;
    /**
     * Set when a VIEW intent URI arrives and cleared by getIntentUri, so each URI is returned at
     * most once.
     */
    public static boolean intentPending;

    public static boolean initialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setIntentUri(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntentUri(intent);
    }

    public String getIntentUri()
    {
        if (!intentPending)
            return null;
        intentPending = false;
        return intentUri;
    }

    /**
     * Never cleared, so this keeps the type of the last VIEW intent even after its URI has been
     * consumed.
     */
    public String getIntentType()
    {
        return intentType;
    }

    private void setIntentUri(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        // Only ACTION_VIEW intents that carry a data URI are recorded. Any other intent leaves a
        // pending URI untouched.
        if (action == null || !Intent.ACTION_VIEW.equals(action))
            return;
        Uri uri = intent.getData();
        if (uri == null)
            return;
        intentUri = uri.toString();
        intentType = intent.getType();
        intentPending = true;
        System.out.println("Got intent with URI: " + intentUri);
    }

    /**
     * Must run on the main looper because it builds UI. The OK handler is what releases the
     * semaphore that popupDialog waits on.
     */
    private void popupDialogBuilder(String msg, final Semaphore wait)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
        .setCancelable(true)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                wait.release();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The caller waits on a zero-permit semaphore until the posted dialog's OK button releases it.
     * It must be called off the main thread, since waiting there would keep the posted dialog from
     * ever running.
     */
    public void popupDialog(final String msg)
    {
        final Semaphore waitSem = new Semaphore(0);
        Context context = getApplicationContext();
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                popupDialogBuilder(msg, waitSem);
            }
        });
        try
        {
            // An interrupt ends the wait early and is swallowed, so the method can return before
            // OK is pressed.
            waitSem.acquire();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Returns false when no Qt activity exists or when building the URI or starting the chooser
     * throws. One example is a path outside the provider's configured paths, for which
     * getUriForFile throws IllegalArgumentException.
     */
    public static boolean share(String what, String filePath, String mimeType)
    {
        Activity activity = QtNative.activity();
        if (activity == null)
            return false;
        try
        {
            File file = new File(filePath);

            Uri uri = AppFileProvider.getUriForFile(activity, AppFileProvider
            .AUTHORITY, file);
            // A null or empty mimeType falls back to the type the content resolver reports for the
            // provider URI.
            boolean useProvidedMimeType = mimeType != null && !mimeType
            .isEmpty();
            new ShareCompat.IntentBuilder(activity)
            .setType(useProvidedMimeType ? mimeType : activity
            .getContentResolver().getType(uri))
            .addStream(uri)
            .setSubject(what)
            .setChooserTitle("Share " + what)
            .startChooser();

            return true;
        }
        catch (Exception e)
        {
            Log.d(logName, "cannot share file " + filePath + ": " + e
            .getMessage());
            return false;
        }
    }

    public static boolean view(String what, String filePath, String mimeType)
    {
        Activity activity = QtNative.activity();
        try
        {
            File srcFile = new File(filePath);
            Log.d(logName, "Trying to open " + filePath);
            Uri uri = AppFileProvider.getUriForFile(activity, AppFileProvider
            .AUTHORITY, srcFile);
            Log.d(logName, "Trying to open URI: " + uri.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (what != null && !what.isEmpty())
                intent.putExtra(Intent.EXTRA_TEXT, what);
            // setDataAndType keeps the same URI and adds the type. setType alone would clear the
            // data URI.
            if (mimeType != null && !mimeType.isEmpty())
                intent.setDataAndType(uri, mimeType);
            // Lets the receiving app read the content URI. setFlags replaces any flags already on
            // the intent.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException anfe)
        {
            Log.w(logName, "ActivityNotFoundException: cannot open file " +
                filePath + ": " + anfe.getMessage());
            return false;
        }
        catch (Exception e)
        {
            Log.w(logName, "cannot open file " + filePath + ": " +
            e.getClass().getCanonicalName() + ": " + e.getMessage());
            return false;
        }
    }
}
