/*
 * Restores backup files from the app's Google Drive app folder onto local files, then exits the
 * app. restoreFromDrive chains asynchronous Drive calls: a sync request, then a listing of the app
 * folder's children, then one open per listed file. Each listed file is matched by original
 * filename, case-insensitively, against BackupTask.getBackupFiles(), and its contents are copied
 * by writeFile into the matching local file. All open callbacks share the restoredCount field.
 * Once that count reaches the number of listed files, the metadata buffer is released and
 * AppLifecycle.forceExit is called.
 */
package com.bridatra.touiteur.backup;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.bridatra.AppLifecycle;
import com.bridatra.ToastUtils;
import com.bridatra.touiteur.log.PlumeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveRestorer {
    /**
     * Counts successful writes across all open callbacks of this instance and is compared against
     * the listed file count to decide when to exit; it is never reset.
     */
    int restoredCount = 0;
    public GoogleApiClient apiClient;

    public DriveRestorer(Context context, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                         GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // Requests both the app-folder and file scopes; connection success or failure is reported
        // to the listeners passed in, not to restoreFromDrive.
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_APPFOLDER)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .build();
    }

    public final void restoreFromDrive(Context context, final RestoreCallback callback) {
        ToastUtils.show(context, "Restoring from Google Drive", 0, 0);


        // The sync result's status is never checked, so the listing below runs whether or not the
        // sync succeeded.
        Drive.DriveApi.requestSync(apiClient).setResultCallback(new ResultCallback() {
            @Override
            public final void onResult(Result result) {
                Drive.DriveApi.getAppFolder(apiClient)
                        .listChildren(apiClient)
                        .setResultCallback(new ResultCallback() {
                            @Override
                            public final void onResult(Result res) {
                                final DriveApi.MetadataBufferResult result = (DriveApi.MetadataBufferResult) res;
                                // A failed listing reports onFailure before any local file is
                                // touched.
                                if (!result.getStatus().isSuccess()) {
                                    callback.onFailure();
                                    return;
                                }

                                // Local restore targets; a Drive file whose name is not among
                                // these cannot be restored.
                                final BackupFile[] files = BackupTask.getBackupFiles();
                                final MetadataBuffer metadataBuffer = result.getMetadataBuffer();
                                final int fileCount = metadataBuffer.getCount();
                                // An empty app folder is treated as "no backup" rather than as a
                                // failure.
                                if (fileCount == 0) {
                                    callback.onNoBackupFound();
                                    return;
                                }

                                for (Metadata metadata : metadataBuffer) {
                                    DriveFile file = metadata.getDriveId().asDriveFile();
                                    // Placeholder with an empty name; if it is still empty after
                                    // the search, no local target matched.
                                    final BackupFile backupFile = new BackupFile("", false);
                                    for (BackupFile backup : files) {
                                        // Matching ignores case, so a Drive file named "Prefs.XML"
                                        // would map to a local entry named "prefs.xml".
                                        if (backup.name.equalsIgnoreCase(metadata.getOriginalFilename())) {
                                            backupFile.name = backup.name;
                                            backupFile.file = backup.file;
                                            break;
                                        }
                                    }
                                    // An unmatched file ends the loop, but opens already requested
                                    // for earlier files stay pending and may still write their
                                    // files.
                                    if (backupFile.name.length() == 0) {
                                        callback.onNoBackupFound();
                                        final String msg = "Cant find file to restore: " + metadata.getOriginalFilename();
                                        PlumeLog.logWtf(DriveRestorer.class, msg, new IllegalStateException(msg));
                                        return;
                                    }

                                    // Opens run asynchronously and may complete in any order,
                                    // which is why completion is detected by counting writes
                                    // rather than by loop position.
                                    file.open(apiClient, DriveFile.MODE_READ_ONLY, null).setResultCallback(
                                            new ResultCallback() {
                                                @Override
                                                public final void onResult(Result res) {
                                                    final DriveApi.DriveContentsResult result = (DriveApi.DriveContentsResult) res;
                                                    if (!result.getStatus().isSuccess()) {
                                                        metadataBuffer.release();
                                                        callback.onFailure();
                                                        return;
                                                    }
                                                    final DriveContents contents = result.getDriveContents();
                                                    final InputStream inputStream = contents.getInputStream();
                                                    boolean written = false;
                                                    try {
                                                        // writeFile turns any IOException into
                                                        // IllegalStateException, which is caught below;
                                                        // `written` stays false on that path.
                                                        writeFile(backupFile.file, inputStream);
                                                        written = true;
                                                    } catch (IllegalStateException e) {
                                                        metadataBuffer.release();
                                                        callback.onFailure();
                                                    } finally {
                                                        try {
                                                            if (written) {
                                                                restoredCount++;
                                                                // Example: with 3 listed files, the third successful
                                                                // write raises restoredCount to 3, which releases
                                                                // the buffer and forces the exit.
                                                                if (restoredCount >= fileCount) {
                                                                    metadataBuffer.release();
                                                                    AppLifecycle.forceExit();
                                                                }
                                                            }
                                                            // The input stream is closed whether or not the
                                                            // write succeeded.
                                                            inputStream.close();
                                                        } catch (IOException e) {
                                                            callback.onFailure();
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

    /**
     * Replaces dstFile with every byte read from inputStream, copied in 1024-byte chunks. An
     * IOException during creation or copying is rethrown as IllegalStateException carrying the
     * path. Errors from closing the output are only printed. The input stream is not closed here;
     * the caller owns it.
     */
    static void writeFile(File dstFile, InputStream inputStream) {
        OutputStream out = null;
        try {
            PlumeLog.logDebug(DriveRestorer.class, "creating file " + dstFile.getPath());
            // For a new file the parent directories are created first. An existing file is deleted
            // and recreated, so none of its old content survives.
            if (!dstFile.exists()) {
                dstFile.getParentFile().mkdirs();
                dstFile.createNewFile();
            } else {
                dstFile.delete();
                dstFile.createNewFile();
            }

            //write the inputStream to a FileOutputStream
            out = new FileOutputStream(dstFile);
            int read;
            byte[] bytes = new byte[1024];

            // read returns -1 at end of stream; only `read` bytes are written because the last
            // chunk may not fill the buffer.
            while ((read = inputStream.read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException("Could not write " + dstFile.getPath(), e);
        } finally {
            // A failure while closing is printed but not rethrown, so a completed copy still
            // returns normally.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
