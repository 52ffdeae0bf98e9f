package com.miredor.clipboard.drive;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.miredor.clipboard.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps the latest clipboard in the Drive app-data folder of the signed-in Google account, so
 * that the user's other devices can load it.
 */
public class DriveSync {
    private static final String TAG = "DriveSync";
    private static final String APP_DATA_FOLDER = "appDataFolder";
    private static final String FILE_PROVIDER = "com.miredor.clipboard.fileprovider";
    // The system property that points the Drive client at another address than Drive's own.
    public static final String DRIVE_URL_PROPERTY = "clipboard.drive.url";
    // One upload at a time, so that each share replaces the one before it whole.
    private static final Executor UPLOADS = Executors.newSingleThreadExecutor();

    /**
     * Returns at once; the upload runs off the main thread. The shared items replace the latest
     * clipboard when an account is signed in.
     */
    public static void syncDriveAppData(Context context, ArrayList<Uri> uris) {
        final Context appContext = context.getApplicationContext();
        UPLOADS.execute(() -> {
            Drive drive = getDrive(appContext);
            if (drive == null || uris == null) {
                return;
            }
            ContentResolver resolver = appContext.getContentResolver();
            try {
                for (File file : listClipboard(drive)) {
                    drive.files().delete(file.getId()).execute();
                }
                for (Uri uri : uris) {
                    String type = resolver.getType(uri);
                    File metadata = new File()
                            .setName(getDisplayName(resolver, uri))
                            .setMimeType(type)
                            .setParents(Collections.singletonList(APP_DATA_FOLDER));
                    try (InputStream in = resolver.openInputStream(uri)) {
                        drive.files().create(metadata, new InputStreamContent(type, in))
                                .setFields("id")
                                .execute();
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "Drive upload failed", e);
            }
        });
    }

    /**
     * Downloads the latest clipboard into the cache. Call it off the main thread. Gives the files'
     * content URIs, or an empty list when nobody is signed in, nothing is stored or Drive can't
     * be reached.
     */
    public static ArrayList<String> readDriveAppData(Context context) {
        ArrayList<String> uris = new ArrayList<>();
        Drive drive = getDrive(context);
        if (drive == null) {
            return uris;
        }
        try {
            java.io.File dir = new java.io.File(context.getCacheDir(), "clipboard");
            dir.mkdirs();
            for (File file : listClipboard(drive)) {
                java.io.File local = new java.io.File(dir, file.getName());
                try (OutputStream out = new FileOutputStream(local)) {
                    drive.files().get(file.getId()).executeMediaAndDownloadTo(out);
                }
                uris.add(FileProvider.getUriForFile(context, FILE_PROVIDER, local).toString());
            }
        } catch (IOException e) {
            Log.w(TAG, "Drive download failed", e);
            uris.clear();
        }
        return uris;
    }

    private static Drive getDrive(Context context) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || account.getAccount() == null) {
            return null;
        }
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton(DriveScopes.DRIVE_APPDATA));
        credential.setSelectedAccount(account.getAccount());
        return new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setRootUrl(System.getProperty(DRIVE_URL_PROPERTY, Drive.DEFAULT_ROOT_URL))
                .setApplicationName(context.getString(R.string.app_name))
                .build();
    }

    private static List<File> listClipboard(Drive drive) throws IOException {
        return drive.files().list()
                .setSpaces(APP_DATA_FOLDER)
                .setFields("files(id, name)")
                .execute()
                .getFiles();
    }

    private static String getDisplayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }
}
