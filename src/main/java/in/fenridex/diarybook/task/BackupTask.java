/*
 * Backs up the diary as a timestamped zip on external storage, using an AsyncTask. onPreExecute
 * shows a progress dialog that cannot be cancelled. The background step copies the database file
 * into a temp directory, then zips that copy together with every file in the images directory into
 * the backup directory, and then removes the temp directory. The failed flag is set on the
 * background thread and read in onPostExecute, which dismisses the dialog created in onPreExecute
 * and shows a success or error toast.
 */
package in.fenridex.diarybook.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.util.DiaryUtils;
import in.fenridex.diarybook.util.LApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import styled.toast.util.StyledToast;

public class BackupTask extends AsyncTask<Void, Void, Void> {

    /**
     * Used for resource strings, the database path, the dialog and the toasts.
     */
    private final Context context;
    /**
     * Written in runBackup and read in showResult; AsyncTask runs onPostExecute after
     * doInBackground has finished.
     */
    private boolean failed;
    private ProgressDialog progressDialog;

    public BackupTask(Context context) {
        this.context = context;
    }

    private void deleteDirectory(File dir) { // delete the directory and the files directly inside it
        if (dir.exists()) {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (String child : children) {
                    new File(dir, child).delete();
                }
            }
            dir.delete();
        }

    }

    /**
     * Each entry is named by the last path segment of its file: first the database copy, then each
     * name in the images directory. Exceptions are printed and rethrown, so runBackup marks the
     * backup as failed.
     */
    private void zipFiles(String sourceFilePath, String outputFilePath) throws IOException {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(outputFilePath);
            ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            // One 1024-byte buffer serves every entry; writing only count bytes keeps a short
            // final read from adding stale bytes.
            byte[] buffer = new byte[1024];

            FileInputStream sourceFileInputStream = new FileInputStream(sourceFilePath);
            BufferedInputStream inputBufferedInputStream = new BufferedInputStream(sourceFileInputStream, 1024);
            // If the path has no slash, lastIndexOf gives -1 and substring(0) keeps the whole
            // name.
            zip.putNextEntry(new ZipEntry(sourceFilePath.substring(sourceFilePath.lastIndexOf("/") + 1))); //separate path from zip compressed file
            int count;
            while ((count = inputBufferedInputStream.read(buffer, 0, 1024)) != -1) {
                zip.write(buffer, 0, count);
            }
            inputBufferedInputStream.close();

            // This is the same directory listImageNames reads; list() returns bare names, so the
            // full path is rebuilt from it here.
            File imagesDir = new File(Environment.getExternalStorageDirectory(), LApplication.getAppContext().getResources().getString(R.string.images_path));
            String[] files = listImageNames();
            // File.list returns null when the images directory is missing, and then the zip holds
            // only the database.
            if (files != null) {
                for (String file : files) {
                    sourceFileInputStream = new FileInputStream(imagesDir.getPath() + "/" + file);
                    inputBufferedInputStream = new BufferedInputStream(sourceFileInputStream, 1024);
                    zip.putNextEntry(new ZipEntry(file.substring(file.lastIndexOf("/") + 1))); //separate path from zip compressed file
                    while ((count = inputBufferedInputStream.read(buffer, 0, 1024)) != -1) {
                        zip.write(buffer, 0, count);
                    }
                    inputBufferedInputStream.close();
                }
            }
            // Closing ends the last entry and writes the zip's central directory; without this the
            // archive cannot be read.
            zip.close();

        } catch (Exception e) {
            e.printStackTrace();
            // The try only throws IOException, so Java's precise rethrow lets e be rethrown under
            // the declared throws IOException.
            throw e;
        }
    }

    /**
     * Returns names relative to the images directory, in whatever order File.list gives, or null
     * if the directory does not exist.
     */
    private String[] listImageNames() {
        File imagesDir = new File(Environment.getExternalStorageDirectory(), LApplication.getAppContext().getResources().getString(R.string.images_path));
        return imagesDir.list();
    }

    /**
     * Runs on the background thread; any exception along the way ends with failed set to true
     * instead of being thrown.
     */
    protected Void runBackup(Void... params) {
        try {
            File backupDirectory = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.backup_path));
            File tempDirectory = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.temp_path));

            // The mkdirs result is not checked; canWrite below decides whether the backup goes
            // ahead.
            if (!backupDirectory.exists()) {
                backupDirectory.mkdirs(); // create backup directory, if not exists
            }

            // Clears what an earlier run left behind, so the temp directory holds only this run's
            // database copy.
            deleteDirectory(tempDirectory);// delete existing temp directory

            tempDirectory.mkdirs(); // create temp directory
            Calendar calendar = Calendar.getInstance();

            // The file name is the backup label, "_", the formatted time and ".zip";
            // Calendar.MONTH is zero-based, hence the +1 (March gives 3). If the directory cannot
            // be written, nothing is copied and the run fails.
            if (backupDirectory.canWrite()) {
                // backup file name
                String backupFileName = context
                        .getString(R.string.text_dairy_backup)
                        + "_"
                        + DiaryUtils.formatFileTimestamp(context,
                        calendar.get(Calendar.YEAR),
                        (calendar.get(Calendar.MONTH) + 1),
                        calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE)) + ".zip";
                // copy database to temp directory
                File currentDB = context.getDatabasePath("SkydotDatabase");
                // The database named "SkydotDatabase" is copied under the name diary_book.db,
                // which is also its entry name inside the zip.
                File backupDB = new File(tempDirectory,
                        "diary_book.db");
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                // Copies src.size() bytes from the start of the database into the new file.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

                // Adding the File to a string uses its path, so the zip goes directly into the
                // backup directory.
                zipFiles(backupDB.getPath(), backupDirectory + "/"
                        + backupFileName);

                // Reached only on success; after an exception the temp directory stays until the
                // next run clears it at the start.
                deleteDirectory(tempDirectory); // delete temp directory
                failed = false;
            } else {
                failed = true;
            }

        } catch (Exception e) {
            // Catches IOException from the copy or zipFiles as well as runtime errors.
            failed = true;
        }
        return null;
    }

    /**
     * progressDialog must already exist from onPreExecute; success shows a long toast and failure
     * a short one.
     */
    protected void showResult(Void result) {
        Toast toast;
        progressDialog.dismiss();
        if (!failed) {
            toast = StyledToast.success(context,
                    context.getString(R.string.message_db_saved),
                    Toast.LENGTH_LONG);
        } else {
            toast = StyledToast.error(context,
                    context.getString(R.string.something_went_wrong),
                    Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runBackup(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        showResult(result);
    }

    @Override
    protected void onPreExecute() {
        // A value of 1 from getLightDark selects the light dialog style; any other value uses the
        // dark Holo theme.
        if (1 == LApplication.getLightDark()) {
            progressDialog = new ProgressDialog(context,
                    R.style.ProgressDialogLight);
        } else {
            progressDialog = new ProgressDialog(context,
                    android.app.AlertDialog.THEME_HOLO_DARK);
        }
        // Touches and back presses cannot close the dialog, so it stays up until showResult
        // dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.saving_backup));
        progressDialog.show();
    }

}
