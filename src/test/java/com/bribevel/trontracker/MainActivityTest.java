/*
 * Robolectric tests of how MainActivity hands out incoming view intents, opens or shares files,
 * and shows blocking dialogs. Before each test the FileProvider root cache is cleared, the
 * activity is launched, and track.gpx is written into its files dir. The static share and view
 * calls take no activity, yet each test reads the intents they start from this launched activity.
 * share must wrap an ACTION_SEND in a chooser, and view must start an ACTION_VIEW. Both must carry
 * an AppFileProvider content URI that reads back the written bytes, and both must refuse paths
 * outside the provider roots.
 */
package com.bribevel.trontracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Written to the track file and compared with what the content resolver reads back through the
     * provider URI.
     */
    private static final byte[] TRACK = "<gpx/>".getBytes();
    private MainActivity activity;
    private File track;

    /** FileProvider caches its roots statically, but each test gets a new files dir. */
    @Before
    public void launch() throws Exception
    {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lies inside getFilesDir so the provider can map it to a content URI.
        track = new File(activity.getFilesDir(), "track.gpx");
        Files.write(track.toPath(), TRACK);
    }

    private static Intent view(String uri, String type)
    {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), type);
    }

    private Intent startedSend()
    {
        // Takes the chooser off the queue and returns the send intent nested in it as
        // EXTRA_INTENT.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void launchHandsOutTheViewIntentOnce()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(
            MainActivity.class, view("content://a/first.gpx", "application/gpx+xml")).setup();
        MainActivity main = controller.get();
        // The first call returns the URI and clears it, so the second returns null, while the type
        // stays readable.
        assertEquals("content://a/first.gpx", main.getIntentUri());
        assertNull(main.getIntentUri());
        assertEquals("application/gpx+xml", main.getIntentType());

        // A later VIEW intent replaces the stored one; the ACTION_SEND after it must leave that
        // untouched.
        controller.newIntent(view("content://a/second.kml", "application/kml"));
        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("content://a/other")));
        assertEquals("content://a/second.kml", main.getIntentUri());
        assertNull(main.getIntentUri());
        assertEquals("application/kml", main.getIntentType());
    }

    @Test
    public void shareOffersTheFileThroughTheProvider() throws Exception
    {
        assertTrue(MainActivity.share("track", track.getPath(), "application/gpx+xml"));
        // Peeking leaves the chooser queued so startedSend can still take it.
        Intent chooser = shadowOf(activity).peekNextStartedActivity();
        assertEquals("Share track", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = startedSend();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/gpx+xml", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AppFileProvider.AUTHORITY, uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri))
        {
            assertArrayEquals(TRACK, in.readAllBytes());
        }
    }

    @Test
    public void shareFallsBackToTheProviderTypeAndRefusesPathsOutsideItsRoots() throws Exception
    {
        // With an empty type, the send type must equal whatever the provider reports for the URI.
        assertTrue(MainActivity.share("track", track.getPath(), ""));
        Intent send = startedSend();
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getContentResolver().getType(uri), send.getType());

        // Created in the system temp dir, outside the provider roots, so share must return false.
        File outside = File.createTempFile("outside", ".gpx");
        assertFalse(MainActivity.share("track", outside.getPath(), "application/gpx+xml"));
    }

    @Test
    public void viewOpensTheFileWithItsType()
    {
        assertTrue(MainActivity.view("track", track.getPath(), "application/gpx+xml"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AppFileProvider.AUTHORITY, view.getData().getAuthority());
        assertEquals("application/gpx+xml", view.getType());
        assertEquals("track", view.getStringExtra(Intent.EXTRA_TEXT));
        // Equality rather than a bit test means no flag other than the read grant may be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
    }

    @Test
    public void popupDialogBlocksTheCallerUntilOk() throws Exception
    {
        // Run off the main thread because popupDialog blocks its caller until the dialog is
        // answered.
        Thread caller = new Thread(() -> activity.popupDialog("Tracker lost"));
        caller.start();
        AlertDialog dialog = null;
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so the
        // posted dialog gets shown.
        for (int i = 0; dialog == null && i < 500; i++, Thread.sleep(10))
        {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Tracker lost", shadowOf(dialog).getMessage().toString());
        // The 200 ms join times out while popupDialog still waits, so isAlive shows it is
        // blocking.
        caller.join(200);
        assertTrue(caller.isAlive());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work on the main looper, which must release the waiting caller
        // within 5 s.
        shadowOf(Looper.getMainLooper()).idle();
        caller.join(5000);
        assertFalse(caller.isAlive());
    }
}
