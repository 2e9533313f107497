/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the extras
 * and hands them to setSound, which picks the shared folder for the type and opens the source
 * through openAudio. setSound then writes the bytes either through the MediaStore (Android Q and
 * later) or to a plain file that it registers afterwards. The default sound is set only after that
 * succeeds. The outcome reaches callers only as a broadcast; nothing is returned or thrown.
 */
package com.dradario.musiksholawatoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The screens start it
 * once the user has allowed writing settings and storage; it copies the track's audio into the
 * shared Ringtones, Notifications or Alarms folder, registers the copy with the MediaStore, sets
 * it as the default sound of the type and broadcasts RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    /**
     * These extra keys are private, so code outside this class cannot name them directly.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.dradario.musiksholawatoffline.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.dradario.musiksholawatoffline.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.dradario.musiksholawatoffline.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.dradario.musiksholawatoffline.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.dradario.musiksholawatoffline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * AUDIO_ITEM is the track, AUDIO_FOLDER the playlist's asset folder and RINGTONE_TYPE one of
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When the type extra is missing, the sound is set as the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String action;
        try {
            setSound(item, folder, type);
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent();
        result.setAction(action);
        // Every category of a broadcast must appear in a receiver's filter, so receivers have to
        // declare CATEGORY_DEFAULT to get this.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Any other type value, such as TYPE_ALL, goes to the Ringtones folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        // The copy keeps only the last path segment of the track's uri, for example "a/b.mp3"
        // becomes "b.mp3".
        String fileName = Uri.parse(item.uri).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // Exactly one of the three flags is true for the three known types. For any other type all
        // three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        // The source is opened before either branch, so a missing track fails before anything is
        // written or inserted.
        InputStream in = openAudio(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore creates the file in the shared folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // On Q and later the insert creates the entry and its file first, and the audio is
                // then written through the returned uri.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + fileName);
                }
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder cannot be made, the FileOutputStream below throws and the ERROR
                // broadcast follows.
                dir.mkdirs();
                File file = new File(dir, fileName);
                // A file of the same name already in the folder is overwritten.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Before Q the file is written first. DATA then tells the MediaStore its path, and
                // getContentUriForPath picks the internal or external table from that path.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + file);
                }
            }
        } finally {
            // The input is closed here whatever happens, while copy closes the output.
            in.close();
        }
        // This is reached only after both the copy and the insert succeeded, so the default sound
        // never points at an entry whose write failed.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Assets are read at folder/uri (the bare uri without a folder), anything else as a file
     * path or file: URI.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "x" with uri "y.mp3" opens "x/y.mp3", while a null or empty
            // folder opens "y.mp3".
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // The audio is copied in 8 KB chunks. Only count bytes are written each time, because
            // the last read is usually shorter, and read returns -1 at the end.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // copy owns the output and always closes it, even on failure, but it leaves the input
            // to the caller.
            out.close();
        }
    }
}
