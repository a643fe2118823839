package com.solvovel.weymouthNT;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a playlist item the default ringtone, notification sound or alarm sound. The item's audio (an asset, a
 * local file, or a remote episode's downloaded copy in the audio cache) is copied to the shared Ringtones,
 * Notifications or Alarms folder, registered with the media store and set as the default of its type. Answers with
 * a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    static final String EXTRA_AUDIO_ITEM = "com.solvovel.weymouthNT.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.solvovel.weymouthNT.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_TYPE";

    static final String BROADCAST_RINGTONE_SET = "com.solvovel.weymouthNT.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.solvovel.weymouthNT.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = BROADCAST_ERROR;
        try {
            InputStream in = openAudio(item, folder);
            if (in != null) {
                File file = new File(getSoundFolder(type), Uri.parse(item.uri).getLastPathSegment());
                copy(in, file);
                Uri uri = addToMediaStore(item, file, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = BROADCAST_RINGTONE_SET;
                }
            }
        } catch (IOException | SecurityException e) {
            // SecurityException: the app may not write system settings
            Log.w(TAG, "Cannot set " + (item != null ? item.uri : null) + " as sound type " + type, e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * The item's audio, or null when there is none on the device (a remote file not downloaded, a live stream).
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item == null || item.uri == null) {
            return null;
        }
        if (item.isAsset()) {
            String name = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(name);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        }
        // a remote episode: its downloaded copy in the cache the screens load
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        String path = cache != null ? cache.getPath(item.uri) : null;
        if (path == null || !new File(path).isFile()) {
            Log.w(TAG, item.uri + " is not downloaded");
            return null;
        }
        return new FileInputStream(path);
    }

    private static File getSoundFolder(int type) {
        String name = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        return Environment.getExternalStoragePublicDirectory(name);
    }

    private static void copy(InputStream in, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Registers the copied file as a sound of the given type; returns its media store uri, or null.
     */
    private Uri addToMediaStore(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // the shared sound folders are on the external storage
        ContentResolver resolver = getContentResolver();
        // an earlier copy of the same file is replaced
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[] {path});
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
