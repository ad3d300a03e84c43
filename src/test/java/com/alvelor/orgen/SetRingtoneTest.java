/*
 * Tests setting a playlist track as the ringtone, notification or alarm sound from a row's context
 * menu, with Host running the service that the pick starts. setUp mounts external storage,
 * launches the screen and records the service's two local broadcasts. assertSet checks that the
 * system default for a type points to a media store row whose file lies in that type's folder,
 * carries the track's title, and has its own flag set with the other two cleared. The tests go
 * through both permission paths, storage as a runtime permission and write settings as an app op,
 * and check that refusals leave the default unset.
 */
package com.alvelor.orgen;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /**
     * The service's broadcast actions for success and for failure.
     */
    private static final String SET = "com.example.orgen.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.example.orgen.SetRingtoneService.ERROR";
    private final List<String> broadcasts = new ArrayList<>();
    private Host host;
    private Audio580452 activity;

    @Before
    public void setUp() {
        // Storage is mounted before the launch; refusalsShowTheirToasts switches it to read-only
        // later to reach the storage refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = host.launch();
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered after the launch, so broadcasts holds only the results of
        // setting sounds, in the order they were sent.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Picks a row's context menu item of a group (1 ringtone, 2 notification, 3 alarm). */
    private void pick(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Running the host lets the permission checks and the started service finish before
        // anything is asserted.
        host.run();
    }

    /** The sound of the type is a new media store row, flagged for its type, of a file in the folder. */
    private void assertSet(int type, String folder, String title, String flag) {
        // Reads the system's default sound setting for the type; the other tests use a null here
        // to mean nothing was set.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        String[] flags = {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM};
        try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The DATA column holds the copied file's path. Its parent must be the type's public
            // folder under external storage, and the file must not be empty.
            File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
            assertTrue(file.length() > 0);
            assertEquals(title, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            for (String column : flags) {
                assertEquals(column.equals(flag) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(column)));
            }
        }
        // The latest broadcast must be a success, not just any broadcast received earlier.
        assertEquals(SET, broadcasts.get(broadcasts.size() - 1));
    }

    private void grantStorage() {
        // Granting on the application shadow makes the permission check pass without any request
        // being shown.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    /** Answers the system's storage permission request as the platform does: as the request's activity result. */
    private void answer(int result) {
        // The permission request shows up as an activity started for result. The grant result goes
        // back in these two extras, with names and results in matching order.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{WRITE_EXTERNAL_STORAGE})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        host.run();
    }

    /** WRITE_SETTINGS is an app op: Settings.System.canWrite reads its mode. */
    private void canWrite(boolean allowed) {
        // MODE_ERRORED makes canWrite return false, and MODE_ALLOWED makes it return true.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs the handlers that the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetAsRingtoneNotificationAndAlarmSound() {
        grantStorage();
        // Group 1 on row 0 sets Morning Bell as the ringtone. The alarm then uses row 0 again, so
        // one asset can serve more than one type.
        pick(1, 0);
        assertSet(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "Morning Bell", IS_RINGTONE);
        pick(2, 1);
        assertSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "Evening Chime", IS_NOTIFICATION);
        pick(3, 0);
        assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "Morning Bell", IS_ALARM);
    }

    @Test
    public void withoutWriteSettingsConfirmsThenOpensTheSettingsScreen() {
        grantStorage();
        // When writing settings is refused, the pick shows a confirmation dialog instead of
        // setting the sound.
        canWrite(false);
        pick(2, 0);
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the system's write-settings screen for result, with request
        // code 50.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // Writing is allowed before the result comes back, so the pending notification from row 0
        // is set on return.
        canWrite(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();
        assertSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "Morning Bell", IS_NOTIFICATION);

        canWrite(false);
        pick(3, 0);
        // After the negative button, even a later result with code 50 and writing allowed sets no
        // alarm.
        click(AlertDialog.BUTTON_NEGATIVE);
        canWrite(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_ALARM));
    }

    @Test
    public void withoutStoragePermissionAsksAndAGrantSetsTheSound() {
        pick(3, 1);
        // Without the storage grant, the pick asks for the storage permission, and a denial sets
        // nothing.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(PackageManager.PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_ALARM));

        // After the refusal the rationale comes first; the system request follows its OK button.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(3, 1);
        assertEquals(activity.getString(R.string.file_save_permission_request),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // While the rationale dialog is up, no permission request has been started yet.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        click(AlertDialog.BUTTON_POSITIVE);
        // The permission is granted before the answer, so the service's own checks pass as well.
        grantStorage();
        answer(PackageManager.PERMISSION_GRANTED);
        assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "Evening Chime", IS_ALARM);
    }

    @Test
    public void refusalsShowTheirToasts() {
        grantStorage();
        // With read-only storage, the toast names the sound type that could not be set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        pick(2, 0);
        assertEquals("No external storage: unable to set notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 3 is the live stream, which cannot be set as a sound.
        pick(3, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // With no phone type, the ringtone group is refused with its own message.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // None of the refusals sends a broadcast, not even ERROR.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void copiesAWebTrackFromItsUriOrItsDownloadedCopy() throws Exception {
        grantStorage();
        // Port 0 takes a free port. The server answers only the night_drone.mp3 path, with a short
        // body, and returns 404 for anything else.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "ID3 drone".getBytes();
            boolean found = exchange.getRequestURI().getPath().equals("/night_drone.mp3");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // The current playlist's item is changed in place, which sends the service's download to
        // the local server.
        AudioItem item = Audio580452_PlaylistManager.getCurrentPlaylist().getItem(2);
        try {
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/night_drone.mp3";
            pick(2, 2);
            assertSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "Night Drone", IS_NOTIFICATION);
            // The renamed path gets a 404. That makes ERROR the second broadcast, after the SET
            // from the first pick.
            item.uri = item.uri.replace("night", "lost");
            pick(3, 2);
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
        assertEquals(ERROR, broadcasts.get(1));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_ALARM));

        // Once the audio cache holds a downloaded copy, that copy is used.
        AudioCacheMap map = new AudioCacheMap(null);
        // The cache map is built the way the cache service would build it: a path, a keep flag,
        // the directory and a non-empty file. It is registered under the name the service looks
        // up.
        map.setPath(item.uri, map.buildPath(item.uri));
        map.setKeep(item.uri, true);
        new File(map.getCacheDir()).mkdirs();
        Files.write(new File(map.getCachedPath(item.uri)).toPath(), "ID3 drone".getBytes());
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        // The URI still points to the path that returns 404, so success here shows the cached copy
        // was used.
        pick(3, 2);
        assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "Night Drone", IS_ALARM);
    }
}
