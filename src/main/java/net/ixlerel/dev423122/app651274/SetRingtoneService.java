/*
 * Runs one request at a time on the IntentService worker thread. onHandleIntent reads the track
 * and the sound type; copyToStorage copies the sound, read through open, into that type's public
 * folder; register adds the copy to MediaStore; and the copy's content URI becomes the type's
 * default. An IOException or RuntimeException at any step ends in the ERROR branch. toast posts
 * its text to a main-looper handler, because this work runs off the UI thread.
 */
package net.ixlerel.dev423122.app651274;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it to the
 * public folder of that kind of sound, registers the copy in MediaStore and makes it the default
 * through RingtoneManager. Then it broadcasts RINGTONE_SET or ERROR locally and shows the result.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "net.ixlerel.dev423122.app651274.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "net.ixlerel.dev423122.app651274.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "net.ixlerel.dev423122.app651274.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "net.ixlerel.dev423122.app651274.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "net.ixlerel.dev423122.app651274.SetRingtoneService.ERROR";

    /**
     * Bound to the main looper, so toasts are made on the UI thread and not on the worker.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = (intent != null) ? intent.getParcelableExtra(AUDIO_ITEM) : null;
        // A missing type counts as TYPE_RINGTONE, as does any value that is neither alarm nor
        // notification when the name and folder are picked.
        final int type = (intent != null) ? intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE) : RingtoneManager.TYPE_RINGTONE;
        final String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        try {
            if (item == null || item.uri == null || item.uri.length() == 0) {
                throw new IOException("No track to set");
            }
            // intent is non-null here, since item can only be non-null when intent was.
            final File file = copyToStorage(item, intent.getStringExtra(AUDIO_FOLDER), type);
            final Uri uri = register(file, item.title, type);
            // The order is required: the copy must exist and be registered before its content URI
            // can be set as the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // RingtoneManager ignores a URI it cannot read without saying so.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("The default was not changed to " + uri);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
            toast(getString(R.string.ringtone_set, item.title, typeName));
        } catch (IOException | RuntimeException e) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ERROR));
            toast(getString(R.string.unable_to_set_ringtone, typeName));
        }
    }

    private File copyToStorage(final AudioItem item, final String folder, final int type) throws IOException {
        final String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // An existing directory is used as is; mkdirs is only tried when it is missing, and if
        // that fails, nothing is read.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The copy keeps the track's last path segment as its name, so a URI ending in /a/b.mp3
        // becomes b.mp3, and a later track of the same name overwrites it. A URI with no path
        // segment gives a null name, and the exception File throws lands in the catch of
        // onHandleIntent.
        final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // The source is opened before the output file is created, so a source that cannot be
        // opened leaves no new empty file.
        final InputStream in = open(item, folder);
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The output is closed in its own finally and the input in the outer one, so both
                // close even if the copy or the FileOutputStream constructor throws.
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** The track's sound: an asset under the playlist's folder, a web URL, a content URI or a file. */
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist's folder: folder "sounds" and uri
            // "boom.mp3" open sounds/boom.mp3, while a null or empty folder opens the uri alone.
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        }
        final Uri uri = Uri.parse(item.uri);
        final String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return new URL(item.uri).openStream();
        }
        if ("content".equals(scheme)) {
            return getContentResolver().openInputStream(uri);
        }
        // A file: URI is turned into its path; anything else, such as a plain path with no scheme,
        // is opened as given.
        return new FileInputStream("file".equals(scheme) ? uri.getPath() : item.uri);
    }

    private Uri register(final File file, final String title, final int type) throws IOException {
        final String path = file.getAbsolutePath();
        final String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            // An extension that MimeTypeMap does not know is guessed as audio/ plus the extension,
            // e.g. audio/xyz; a name with no extension gives audio/.
            mimeType = "audio/" + extension;
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, (title != null && title.length() > 0) ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // At most one of these flags is true, matching the folder that copyToStorage picked for
        // the same type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set before is registered again with the new values.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        final Uri uri = resolver.insert(table, values);
        // A null from insert means the provider added no row; turning it into an IOException sends
        // the request to the ERROR branch.
        if (uri == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        return uri;
    }

    private void toast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
