/*
 * Runs as an IntentService, so requests are handled one at a time on its worker thread.
 * onHandleIntent unpacks the item, asset folder and sound type from prefixed extras. setRingtone
 * then copies the audio, inserts the media-store row and sets it as the default, with open
 * choosing where the bytes come from. The outcome goes out only within the app through
 * LocalBroadcastManager, as an action made of the same prefix plus the result word.
 */
package com.syteto.wardamusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store as that kind of sound and makes it the default one; then RINGTONE_SET, or ERROR when any
 * step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Used for both the extra keys and the result actions, so senders and receivers must build
     * every name with this prefix.
     */
    private static final String PREFIX = "com.syteto.wardamusic.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "RINGTONE_SET";
        try {
            // A missing AUDIO_ITEM extra gives a null item, and the NullPointerException in
            // setRingtone falls into the RuntimeException catch, so the result is ERROR.
            setRingtone((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                    intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                    intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        // Intent filters match only when they list every category of the intent, so receivers must
        // declare CATEGORY_DEFAULT to get the result.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Any type other than ringtone or notification goes to the Alarms folder.
        String directory = (type == RingtoneManager.TYPE_RINGTONE) ? Environment.DIRECTORY_RINGTONES :
                (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS :
                        Environment.DIRECTORY_ALARMS;
        String location = AudioItem.normalizeLocation(item.location);
        String name = location.split("[?#]")[0];
        name = name.substring(name.lastIndexOf('/') + 1);
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is not checked: if the folder cannot be made, the FileOutputStream below
        // throws and the request ends as ERROR.
        dir.mkdirs();
        File file = new File(dir, name);
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Drops the partly written file before rethrowing, so a failed copy leaves no
            // truncated sound in the public folder.
            file.delete();
            throw e;
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        // These three flags follow the requested type; the folder chosen above follows the same
        // type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // getContentUriForPath chooses the internal or external media table from the file's path.
        Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }
        // The default setting points at the media-store row, so it needs the inserted URI rather
        // than the file path.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * The track's audio: the bundled asset, the downloaded file, or the remote location.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets resolve under the optional folder, e.g. folder music and location a.mp3 open
            // music/a.mp3; a null or empty folder opens the location as is.
            return getAssets().open(((folder != null) && !folder.isEmpty()) ? folder + "/" + item.location : item.location);
        }
        // A downloaded copy is preferred, so no network is used when the cache already holds the
        // track.
        String path = AudioCacheMap.findDownloadedFile(item.location);
        if (path != null) {
            return new FileInputStream(path);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.location).openConnection();
        // 15 s to connect and 30 s between reads, so a stalled server ends in ERROR instead of
        // holding the worker thread.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // getResponseCode sends the request; status 400 and up becomes an IOException, so an error
        // page is never saved as a sound.
        if (connection.getResponseCode() >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.location);
        }
        return connection.getInputStream();
    }
}
