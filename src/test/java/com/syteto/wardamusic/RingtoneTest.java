/*
 * Robolectric tests for setting a track as ringtone, notification sound or alarm from the screen's
 * context menu. launch starts the screen through AppHost and records the last segment of each
 * RINGTONE_SET or ERROR broadcast from SetRingtoneService. setFromMenu chooses a menu entry and
 * waits for the first result. assertDefault checks that the track was copied into the public
 * folder for its type and that the system default for that type points to a media store row with
 * that path and flag set. Other tests cover downloading a remote track, refusals shown as toasts,
 * and the permission and rationale dialogs.
 */
package com.syteto.wardamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.Window;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private AppHost host;
    private Audio546383 screen;
    private final List<String> results = new ArrayList<>();

    @Before
    public void launch() {
        host = new AppHost();
        screen = host.launch();
        IntentFilter filter = new IntentFilter("com.syteto.wardamusic.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.syteto.wardamusic.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so an action ending in ".RINGTONE_SET"
                // is stored as "RINGTONE_SET".
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private void grantStorage() {
        // Grants storage up front so these tests skip the runtime permission request.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private String setFromMenu(int position, int titleResId) {
        // Cleared first so the returned result belongs to this choice and not to an earlier one.
        results.clear();
        host.chooseFromContextMenu(screen, position, titleResId);
        host.runUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    private void assertDefault(int type, String folder, String name, String flag) {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertTrue(file + " exists", file.exists());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // Media store rows are stored in a list, so a URI whose id is 1 reads index 0; parseId
        // takes the number from the URI's last segment.
        ContentValues row = host.mediaStore.rows.get((int) android.content.ContentUris.parseId(uri) - 1);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // The flag's column name is used both as the failure message and as the key read from the
        // row.
        assertTrue(flag, row.getAsBoolean(flag));
    }

    @Test
    public void aBundledTrackBecomesRingtoneNotificationSoundAndAlarm() {
        grantStorage();
        // Row 0 (morning.wav) is set twice, as ringtone and then as notification sound, and each
        // type lands in its own public folder; row 1 (evening.wav) becomes the alarm.
        assertEquals("RINGTONE_SET", setFromMenu(0, R.string.audio_context_menu_ringtone));
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "morning.wav",
                MediaStore.Audio.Media.IS_RINGTONE);
        assertEquals("RINGTONE_SET", setFromMenu(0, R.string.audio_context_menu_notification_sound));
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "morning.wav",
                MediaStore.Audio.Media.IS_NOTIFICATION);
        assertEquals("RINGTONE_SET", setFromMenu(1, R.string.audio_context_menu_alarm_sound));
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "evening.wav",
                MediaStore.Audio.Media.IS_ALARM);
    }

    @Test
    public void aRemoteTrackIsDownloadedFirst() throws IOException {
        grantStorage();
        // The content is just 5000 non-empty bytes, which the server sends as two halves of 2500.
        byte[] audio = new byte[5000];
        Arrays.fill(audio, (byte) 3);
        try (LocalHttpServer server = new LocalHttpServer().serve("/tone.mp3", "audio/mpeg", audio)) {
            RecyclerView rows = screen.findViewById(R.id.recycler);
            ((PlaylistAdapter) rows.getAdapter()).playlist.getItem(2).location = server.url("/tone.mp3");
            assertEquals("RINGTONE_SET", setFromMenu(2, R.string.audio_context_menu_alarm_sound));
            assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone.mp3",
                    MediaStore.Audio.Media.IS_ALARM);

            ((PlaylistAdapter) rows.getAdapter()).playlist.getItem(2).location = server.url("/missing.mp3");
            assertEquals("a track that cannot be read", "ERROR",
                    setFromMenu(2, R.string.audio_context_menu_alarm_sound));
            assertTrue(!new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                    "missing.mp3").exists());
        }
    }

    @Test
    public void theRefusals() {
        grantStorage();
        // Row 3 is a live stream, so the request is refused with a toast and nothing is broadcast.
        host.chooseFromContextMenu(screen, 3, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // The item is fetched while the phone type still allows ringtones; once the type is NONE
        // the item is hidden, and selecting the saved item directly still gives the Wi-Fi refusal.
        MenuItem ringtone = AppHost.contextItem(screen, 0, R.string.audio_context_menu_ringtone);
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(AppHost.contextItem(screen, 0, R.string.audio_context_menu_ringtone));
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage unmounted the alarm request is refused; an empty results list shows that
        // none of the three refusals reached the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    @Test
    public void withoutThePermissionsTheDialogsAskAndARefusalSetsNothing() {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Putting the write-settings op into MODE_ERRORED makes the app ask for that access in a
        // dialog, and the negative button dismisses it.
        shadowOf(appOps).setMode(AppOpsManager.strOpToOp(AppOpsManager.OPSTR_WRITE_SETTINGS), Process.myUid(),
                host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // With write-settings allowed but storage not granted, the choice leads to a runtime
        // request for WRITE_EXTERNAL_STORAGE; denying it must set nothing and leave no default
        // ringtone.
        shadowOf(appOps).setMode(AppOpsManager.strOpToOp(AppOpsManager.OPSTR_WRITE_SETTINGS), Process.myUid(),
                host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        host.answerPermissionRequest(screen, false);
        host.runUntil(() -> true);
        assertTrue(results.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // With the rationale flag on, a new dialog, not the earlier one, explains the request; its
        // positive button leads to the permission request, and idling the main looper lets that
        // request be made before it is granted.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale != dialog && rationale.isShowing());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host.answerPermissionRequest(screen, true);
        host.runUntil(() -> !results.isEmpty());
        assertEquals("RINGTONE_SET", results.get(0));
    }
}
