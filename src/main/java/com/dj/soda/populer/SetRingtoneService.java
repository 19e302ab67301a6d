/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, folder and sound type from extras; setSound copies the track into a new media store
 * entry; and the returned Uri becomes the default sound for that type. Any exception, from opening
 * the source to setting the default, becomes a local ERROR broadcast. That broadcast carries a
 * message built from the type's name and the exception, and both replies carry CATEGORY_DEFAULT.
 */
package com.dj.soda.populer;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset under the playlist folder, or a web file) to the public Ringtones,
 * Notifications or Alarms folder, registers it with the media store and makes it the default sound
 * of the requested RingtoneManager type. Replies with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra key and action name, which senders and receivers of these intents must
     * share.
     */
    private static final String PREFIX = "com.dj.soda.populer.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            Uri uri = setSound(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply = new Intent(PREFIX + "RINGTONE_SET");
        } catch (Exception e) {
            reply = new Intent(PREFIX + "ERROR");
            reply.putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound, typeName(type), e.toString()));
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Opens the track, registers it with the media store in the folder of its type and copies its
     * bytes into the new entry. From Android 10 the store places the file; before, it goes in the
     * public folder of the type.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types get their own folders; every other value falls back to
        // Ringtones.
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The last path segment names the file: audio/bell.mp3 gives bell.mp3. A url with no slash
        // is used whole, since lastIndexOf gives -1.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        // Guessed from the file extension; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10 the store places the file by RELATIVE_PATH. Before that, DATA names the
        // full path, so the folder is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }

        InputStream in;
        HttpURLConnection connection = null;
        // The source is opened before the insert, so an unreadable asset or URL fails before any
        // store entry exists. Assets are read from folder/url, or from url alone when no folder is
        // given.
        if (item.isAsset()) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            in = connection.getInputStream();
        }
        Uri uri;
        try {
            ContentResolver resolver = getContentResolver();
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null Uri means the store refused the insert; throwing here leads to the ERROR
            // broadcast.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            OutputStream out = resolver.openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            // Runs whether the insert and copy succeed or fail, closing the source and dropping
            // any connection.
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return uri;
    }

    private String typeName(int type) {
        // Names the sound type in the error message, with the same fallback to ringtone as the
        // folder choice.
        return getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
    }
}
