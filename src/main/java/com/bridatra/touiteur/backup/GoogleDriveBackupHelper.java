/*
 * Restores backup files from the Google Drive app folder onto local storage paths, using a
 * GoogleApiClient limited to the app-folder and per-file scopes. The constructor builds the
 * client, and authorize must connect it before restoreData is used; connection results go to the
 * listeners passed in. restoreData chains asynchronous callbacks: a sync request, then a listing
 * of the app folder, then an open of each listed file whose original name matches one of the
 * entries from AbstractBackupTask.getAllStorage, whose bytes writeFile copies over that entry's
 * system path. The per-file callbacks share restoredCount, and when it reaches the listed count
 * the metadata buffer is released and the app exits; other outcomes reach the listener as onFail
 * or onNoFilesToRestore.
 */
package com.bridatra.touiteur.backup;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.Metadata;
import com.bridatra.AppExit;
import com.bridatra.Toaster;
import com.bridatra.touiteur.log.TouiteurLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GoogleDriveBackupHelper {

    /**
     * Built once in the constructor; getClient passes it to every Drive call in restoreData, so
     * those calls depend on authorize having connected it.
     */
    private GoogleApiClient client;
    /**
     * Counts files written successfully across all open callbacks of restoreData. It is only
     * incremented, never reset in this class, so a second restore on the same helper starts from
     * the earlier total.
     */
    private int restoredCount = 0;

    public GoogleDriveBackupHelper(
            final Context context,
            final GoogleApiClient.ConnectionCallbacks connectedListener,
            final GoogleApiClient.OnConnectionFailedListener failedListener) {
        // Drive.API with the app-folder scope is what lets restoreData list the app folder; the
        // file scope allows opening the listed files.
        client = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_APPFOLDER)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(connectedListener)
                .addOnConnectionFailedListener(failedListener)
                .build();
    }

    public GoogleApiClient getClient() {
        return client;
    }

    /**
     * Connection is asynchronous: nothing is returned here, and success or failure arrives through
     * the callbacks given to the constructor.
     */
    public void authorize() {
        client.connect();
    }

    /**
     * Replaces dest with the bytes of in. Any I/O error is printed and rethrown unchecked, so the
     * caller can tell a failed write from a good one. The stream in is not closed here.
     */
    private void writeFile(File dest, InputStream in) {
        OutputStream out;
        try {
            TouiteurLog.d(GoogleDriveBackupHelper.class, "creating file " + dest.getPath());
            // A missing file gets its parent directories made first, so createNewFile has a
            // directory to create in; an existing file is deleted and recreated, so the copy
            // starts from an empty file.
            if (!dest.exists()) {
                dest.getParentFile().mkdirs();
                dest.createNewFile();
            } else {
                dest.delete();
                dest.createNewFile();
            }
            out = new FileOutputStream(dest);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        try {
            try {
                // Copies in 1024-byte chunks until read returns -1; a 2500-byte stream, for
                // example, takes writes of 1024, 1024 and 452 bytes.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns at once; every result comes later through listener callbacks or an app exit. The
     * client must already be connected.
     */
    public void restoreData(final Context context, final GoogleBackupListener listener) {
        Toaster.showShortToast(context, "Restoring from Google Drive", 0);

        PendingResult<Status> sync = Drive.DriveApi.requestSync(getClient());
        sync.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {

                // Listing starts once the sync request reports back, whatever status it reports.
                Drive.DriveApi.getAppFolder(getClient()).listChildren(getClient())
                        .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                            @Override
                            public void onResult(@NonNull final DriveApi.MetadataBufferResult result) {
                                // A failed listing reports onFail and writes nothing.
                                if (!result.getStatus().isSuccess()) {
                                    listener.onFail();
                                    return;
                                }

                                // The known storage files decide which Drive files are accepted;
                                // every Drive file must be restored before exit.
                                final ExternalSettings[] files = AbstractBackupTask.getAllStorage();
                                final int fileCount = result.getMetadataBuffer().getCount();
                                // An empty app folder is reported as nothing to restore.
                                if (fileCount == 0) {
                                    listener.onNoFilesToRestore();
                                    return;
                                }

                                for (Metadata md : result.getMetadataBuffer()) {
                                    final Metadata metadata = md;
                                    final DriveFile file = md.getDriveId().asDriveFile();
                                    // The empty filename marks "no match yet"; it stays empty when
                                    // no storage entry matches, which the check below relies on.
                                    final ExternalSettings target = new ExternalSettings("", false);
                                    for (ExternalSettings settings : files) {
                                        // Names match case-insensitively and the first match wins;
                                        // a Drive file named "ACCOUNTS.DB" would match a storage
                                        // entry "accounts.db", and the entry's own filename and
                                        // path are used.
                                        if (settings.getFilename().equalsIgnoreCase(metadata.getOriginalFilename())) {
                                            target.filename = settings.getFilename();
                                            target.systemPath = settings.getSystemPath();
                                            break;
                                        }
                                    }
                                    // An unmatched file ends the loop: later files are never
                                    // opened, while opens already requested for earlier files
                                    // still complete.
                                    if (target.getFilename().length() == 0) {
                                        listener.onNoFilesToRestore();
                                        TouiteurLog.wtf(GoogleDriveBackupHelper.class, "Cant find file to restore: " + metadata.getOriginalFilename(),
                                                new IllegalStateException("Cant find file to restore: " + metadata.getOriginalFilename()));
                                        return;
                                    }

                                    // Each file's callback runs on its own and in no set order, so
                                    // the callbacks coordinate only through restoredCount.
                                    file.open(getClient(), DriveFile.MODE_READ_ONLY, null)
                                            .setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                                                @Override
                                                public void onResult(@NonNull DriveApi.DriveContentsResult contentsResult) {
                                                    // A failed open releases the buffer and reports
                                                    // onFail without incrementing the count, so this
                                                    // restore never reaches the exit.
                                                    if (!contentsResult.getStatus().isSuccess()) {
                                                        result.getMetadataBuffer().release();
                                                        listener.onFail();
                                                    } else {
                                                        DriveContents contents = contentsResult.getDriveContents();
                                                        InputStream stream = contents.getInputStream();
                                                        boolean written = false;
                                                        try {
                                                            // writeFile turns any I/O error into a
                                                            // RuntimeException, caught below so one bad write
                                                            // becomes onFail instead of escaping the callback.
                                                            writeFile(target.getSystemPath(), stream);
                                                            written = true;
                                                        } catch (RuntimeException e) {
                                                            result.getMetadataBuffer().release();
                                                            listener.onFail();
                                                        }finally {
                                                            try {
                                                                // Only a write that completed counts toward the exit.
                                                                if (written) {
                                                                    ++restoredCount;
                                                                }
                                                                // A failed file keeps the count short: the buffer was
                                                                // released on the failure and the app does not exit.
                                                                if(restoredCount >= fileCount) {
                                                                    result.getMetadataBuffer().release();
                                                                    AppExit.doExit();
                                                                }
                                                                // The stream is closed after the exit check; an
                                                                // IOException while closing is reported as onFail.
                                                                stream.close();
                                                            } catch (IOException e) {
                                                                listener.onFail();
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                }

                            }
                        });
            }
        });
    }
}
