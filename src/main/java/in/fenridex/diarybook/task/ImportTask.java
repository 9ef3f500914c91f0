package in.fenridex.diarybook.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.database.EntryDatabase;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.model.ExportEntry;
import in.fenridex.diarybook.util.AppLog;
import in.fenridex.diarybook.util.LApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import styled.toast.util.StyledToast;

/**
 * Restores a backup from a .zip or .db file. importMode 0 merges entries into the current
 * database; any other value overwrites the database file. restoreImages 1 runs without dialog or
 * toast and also unpacks images_restored.zip.
 */
public class ImportTask extends AsyncTask<Void, Void, Void> {
    private boolean failed;
    private String errorMessage;

    private final Context context;
    private final String filePath;
    private final int importMode, restoreImages;
    private final ImportCallback listener;
    private ProgressDialog progressDialog;

    /**
     * Computed once, when the class loads. The application context must already exist before
     * ImportTask is first referenced.
     */
    public static final String IMAGES_DIR =
            Environment.getExternalStorageDirectory() +
                    LApplication.getAppContext().getResources().getString(R.string.images_path) + "/";

    public ImportTask(Context context, ImportCallback listener, String filePath, int importMode, int restoreImages) {
        this.context = context;
        this.listener = listener;
        this.filePath = filePath;
        this.importMode = importMode;
        this.restoreImages = restoreImages;
    }

    /**
     * Deletes only direct children, then the directory. File.delete leaves non-empty
     * subdirectories, and then the directory itself.
     */
    private void clearImagesDir() {
        File dataImageDirectory = new File(IMAGES_DIR);
        if (dataImageDirectory.exists()) {
            if (dataImageDirectory.isDirectory()) {
                for (String child : dataImageDirectory.list()) {
                    new File(dataImageDirectory, child).delete();
                }
            }
            dataImageDirectory.delete();
        }
    }

    private void copyDatabase(String source) {

        boolean converted = false;
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(source, null, SQLiteDatabase.OPEN_READWRITE);

            try {
                // Probe query: a file without this table or column is rejected before the app
                // database is touched.
                db.rawQuery("SELECT entry_id FROM table_notes_skydot", null).close();
            } catch (SQLException e) {
                failed = true;
                errorMessage = context.getString(R.string.message_error_invalid_db);
                db.close();
                return;
            }

            // A version 1 file is upgraded on a copy in the images directory, so the selected file
            // itself is not altered.
            if (1 == db.getVersion()) {
                converted = true;

                // upgrade a version 1 database to the version 2 schema on a copy
                File dataImageDirectory = new File(IMAGES_DIR);
                if (!dataImageDirectory.exists()) {
                    dataImageDirectory.mkdirs();
                }

                // From here on, source points at the upgraded copy, which is what gets copied into
                // the app database.
                source = IMAGES_DIR + "diary_book_2.db";

                File from = new File(db.getPath());
                File to = new File(source);

                FileChannel inChannel = new FileInputStream(from).getChannel();
                FileChannel outChannel = new FileOutputStream(to).getChannel();
                outChannel.transferFrom(inChannel, 0, inChannel.size());

                inChannel.close();
                outChannel.close();

                db.close();
                db = SQLiteDatabase.openDatabase(source, null, SQLiteDatabase.OPEN_READWRITE);

                db.execSQL("ALTER TABLE table_notes_skydot ADD COLUMN title TEXT");
                db.execSQL("ALTER TABLE table_notes_skydot ADD COLUMN plain_description TEXT");
                db.execSQL("ALTER TABLE table_notes_skydot ADD COLUMN font_style INTEGER");
                db.execSQL("ALTER TABLE table_notes_skydot ADD COLUMN tags TEXT");
                db.execSQL("ALTER TABLE table_notes_skydot ADD COLUMN images TEXT");
                db.execSQL("ALTER TABLE table_notes_skydot ADD COLUMN db_version INTEGER");
                db.execSQL("ALTER TABLE table_notes_skydot ADD COLUMN mood TEXT");
                db.execSQL("ALTER TABLE table_notes_skydot ADD COLUMN rating INTEGER");
                db.execSQL("ALTER TABLE table_notes_skydot ADD COLUMN location TEXT");
                db.execSQL("ALTER TABLE table_notes_skydot ADD COLUMN extra_col_2 TEXT");
                db.execSQL("ALTER TABLE table_notes_skydot ADD COLUMN extra_col_3 TEXT");
                db.execSQL("ALTER TABLE table_notes_skydot ADD COLUMN extra_col_4 TEXT");

                db.setVersion(2);
            }
            db.close();

            File oldDb = context.getDatabasePath("SkydotDatabase");
            File newDb = new File(source);

            // FileOutputStream truncates the app database first, then the whole source is copied
            // over it byte for byte.
            FileChannel outChannel = new FileOutputStream(oldDb).getChannel();
            FileChannel inChannel = new FileInputStream(newDb).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());

            inChannel.close();
            outChannel.close();

            // if the file was converted
            if (converted) {
                newDb.delete();
            }

            // Reached only when every step succeeded; any exception skips the flag.
            LApplication.saveBoolean("db_imported", true);
        } catch (Exception e) {
            failed = true;
            errorMessage = context.getString(R.string.message_error);
        }
    }

    /**
     * A dump row is treated as already present when column 10 equals the text of an existing
     * entry. currEntries is read once and never refreshed, so identical rows within the dump are
     * all inserted.
     */
    private void mergeEntries(SQLiteDatabase dumpDatabase) {
        EntryDatabase entryDatabase = new EntryDatabase(context);

        try {
            dumpDatabase.rawQuery("SELECT entry_id FROM table_notes_skydot", null).close();
        } catch (SQLException e) {
            failed = true;
            errorMessage = context.getString(R.string.message_error_invalid_db);
            return;
        }

        ArrayList<ExportEntry> currEntries = entryDatabase.getEntrySummaries();

        try {
            Cursor cursor = dumpDatabase.rawQuery("SELECT * FROM table_notes_skydot", null);
            // An empty dump returns before db_imported is set.
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            if (cursor.moveToFirst()) {
                do {
                    boolean isInserted = false;
                    for (ExportEntry entry : currEntries) {
                        String description = cursor.getString(10);
                        if (entry.getText().equals(description)) {
                            isInserted = true;
                            break;
                        }
                    }

                    if (!isInserted) {
                        // Columns 1 to 19 map by position to the DiaryEntry constructor; column 0
                        // is not passed. This depends on the column order of SELECT * in the dump.
                        DiaryEntry entry = new DiaryEntry(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                                cursor.getString(6), cursor.getString(7), cursor.getLong(8), cursor.getString(9), cursor.getString(10), cursor.getInt(11),
                                cursor.getInt(12), cursor.getString(13), cursor.getString(14), cursor.getInt(15), cursor.getString(16), cursor.getString(17),
                                cursor.getInt(18), cursor.getString(19));

                        entryDatabase.insertEntry(entry);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLException e) {
            failed = true;
            errorMessage = context.getString(R.string.message_error);
        }

        // Also reached after the read loop failed with an SQLException.
        LApplication.saveBoolean("db_imported", true);
    }

    /**
     * Version 1 rows supply columns 1 to 12 only. The rest get defaults, in the order of the
     * columns copyDatabase adds: plain description copied from column 10, font style 0, db_version
     * 2.
     */
    private void mergeLegacyEntries(SQLiteDatabase dumpDatabase) {
        EntryDatabase entryDatabase = new EntryDatabase(context);

        try {
            dumpDatabase.rawQuery("SELECT entry_id FROM table_notes_skydot", null).close();
        } catch (SQLException e) {
            failed = true;
            errorMessage = context.getString(R.string.message_error_invalid_db);
            return;
        }

        ArrayList<ExportEntry> entries = entryDatabase.getEntryPreviews();

        try {
            Cursor cursor = dumpDatabase.rawQuery("SELECT * FROM table_notes_skydot", null);
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            if (cursor.moveToFirst()) {
                do {
                    boolean isInserted = false;
                    for (ExportEntry e : entries) {

                        if (e.getText().equals(cursor.getString(10))) {
                            isInserted = true;
                            break;
                        }
                    }

                    if (!isInserted) {
                        DiaryEntry entry = new DiaryEntry(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                                cursor.getString(6), cursor.getString(7), cursor.getLong(8), cursor.getString(9), cursor.getString(10), cursor.getInt(11),
                                cursor.getInt(12), "", cursor.getString(10), 0,
                                "", "", 2, "");

                        entryDatabase.insertEntry(entry);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLException e) {
            failed = true;
            errorMessage = context.getString(R.string.message_error);
        }

        LApplication.saveBoolean("db_imported", true);
    }

    private void importDatabase(String source) {

        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(source, null, SQLiteDatabase.OPEN_READWRITE);

            // Version 1 dumps are merged without upgrading the file.
            if (1 == db.getVersion()) {
                mergeLegacyEntries(db);
            } else {
                mergeEntries(db);
            }
            db.close();
        } catch (Exception e) {
            failed = true;
            errorMessage = context.getString(R.string.message_error);
        }
    }

    /**
     * Unpacks into IMAGES_DIR, creating the directory if needed.
     */
    private void extractZip(String path) throws IOException {
        byte[] buffer = new byte[1024];
        File dataImageDirectory = new File(IMAGES_DIR);
        if (!dataImageDirectory.isDirectory()) {
            dataImageDirectory.mkdirs();
        }

        ZipInputStream inputStream = new ZipInputStream(new FileInputStream(path));
        ZipEntry entry;

        while ((entry = inputStream.getNextEntry()) != null) {
            final String outPath = IMAGES_DIR + entry.getName();

            // skip entries that would be written outside the images directory
            if (!new File(outPath).getCanonicalPath().startsWith(dataImageDirectory.getCanonicalPath() + File.separator)) {
                continue;
            }

            // Directory entries are skipped and no parent folders are created. A file entry inside
            // a subfolder makes FileOutputStream throw, which stops the whole extraction.
            if (!entry.isDirectory()) {
                FileOutputStream fos = new FileOutputStream(outPath, false);
                BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
                int read;

                // -1 marks the end of the current entry, not of the archive.
                while ((read = inputStream.read(buffer, 0, 1024)) != -1) {
                    bos.write(buffer, 0, read);
                }

                bos.flush();
                bos.close();

                inputStream.closeEntry();
            }
        }
        inputStream.close();
    }

    @Override
    protected void onPreExecute() {
        // Must agree with the check in finishImport: no dialog is created for 1, and dismiss is
        // skipped only for 0.
        if (1 == restoreImages) {
            return;
        }

        if (1 == LApplication.getLightDark()) {
            progressDialog = new ProgressDialog(context, R.style.ProgressDialogLight);
        } else {
            progressDialog = new ProgressDialog(context, android.app.AlertDialog.THEME_HOLO_DARK);
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.importing_backup));
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runImport(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        finishImport(result);
    }

    /**
     * Order: unpack, import or overwrite, delete the unpacked database, then optionally restore
     * images.
     */
    protected Void runImport(Void... params) {
        String dbPath;
        if (filePath.endsWith(".zip")) {
            try {
                // In overwrite mode, old images are removed before the archive is unpacked.
                if (1 == importMode) {
                    clearImagesDir();
                }

                extractZip(filePath);
                // The archive must hold diary_book.db at its root.
                dbPath = IMAGES_DIR + "diary_book.db";
            } catch (Exception e) {
                failed = true;
                errorMessage = context.getString(R.string.message_error_invalid_db);
                return null;
            }
        } else if (filePath.endsWith(".db")) {
            dbPath = filePath;
        } else {
            failed = true;
            errorMessage = "Please select a valid backup file";
            return null;
        }

        AppLog.logInfo("driveclient", "dbpath " + dbPath);

        // 0 merges; every other value overwrites.
        if (importMode == 0) {
            importDatabase(dbPath);
        } else {
            copyDatabase(dbPath);
        }

        // Only the unpacked copy is removed here.
        if (filePath.endsWith(".zip")) {
            new File(dbPath).delete();
        }

        // Runs even when the import failed. Errors here are only printed and do not set failed.
        if (1 == restoreImages) {
            try {
                File rootBackupDir = new File(Environment.
                        getExternalStorageDirectory().toString() + context.getResources().getString(R.string.backup_path));
                if (!rootBackupDir.exists()) {
                    rootBackupDir.mkdirs();
                }

                String imagesBackupFileName = "images_restored.zip";
                File imagesBackupFile = new File(rootBackupDir, imagesBackupFileName);
                extractZip(imagesBackupFile.getPath());
                // For a .db input, dbPath is the selected file itself, so this removes it as well.
                new File(dbPath).delete();
                imagesBackupFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Runs on the UI thread. The listener is called whether or not the import failed.
     */
    protected void finishImport(Void result) {
        if (0 == restoreImages) {
            progressDialog.dismiss();
            Toast toast;
            if (failed) {
                toast = StyledToast.error(context, errorMessage, Toast.LENGTH_LONG);
            } else {
                toast = StyledToast.success(context, context.getString(R.string.message_import_success), Toast.LENGTH_LONG);
            }
            toast.show();
        }

        listener.onImportFinished();
    }

    public interface ImportCallback {
        void onImportFinished();
    }
}
