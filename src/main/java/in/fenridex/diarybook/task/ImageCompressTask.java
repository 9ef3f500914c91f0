/*
 * Turns pictures into JPEG files in the app's images directory using an AsyncTask, in one of two
 * modes. Mode 111 compresses the single sourcePath file and then deletes that source. Any other
 * mode copies each content Uri to a temp file, recompresses it if it is larger than 120 KB, and
 * otherwise just renames it. onPreExecute creates savedPaths and calls onCompressStarted; the
 * background step fills the list; onPostExecute calls onError if anything failed and always calls
 * onComplete with the paths saved.
 */
package in.fenridex.diarybook.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.util.LApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class ImageCompressTask extends AsyncTask<Void, Void, Void> {
    private final ImageCallback callback;
    private final int mode;
    private String sourcePath;
    /**
     * The Uri constructor leaves sourcePath null and the path constructor leaves uris null;
     * compressAll reads sourcePath only in mode 111 and uris in every other mode.
     */
    private ArrayList<Uri> uris;
    private ArrayList<String> savedPaths;
    private boolean failed;

    public ImageCompressTask(ArrayList<Uri> uris, int mode, ImageCallback callback) {
        this.mode = mode;
        this.uris = uris;
        this.callback = callback;
    }

    public ImageCompressTask(String sourcePath, int mode, ImageCallback callback) {
        this.mode = mode;
        this.sourcePath = sourcePath;
        this.callback = callback;
    }

    /**
     * Starts from the smaller rounded ratio of source to requested size, then raises it until the
     * decoded pixel count is at most twice the requested one. For a 4000x3000 source and a request
     * of 1440x1080, both ratios round to 3, and 12,000,000/9 is within 3,110,400, so the result is
     * 3.
     */
    private int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;

        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);

            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

        }

        final float totalPixels = width * height;

        final float totalReqPixelsCap = (float) (reqWidth * reqHeight * 2);

        // keep sampling down until the decoded image is at most twice the requested pixel count
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {

            inSampleSize++;

        }

        return inSampleSize;

    }

    /**
     * Integer division rounds down: a file of 123,903 bytes counts as 120 KB and so is not
     * recompressed.
     */
    private int fileSizeKb(final File file) {
        return Integer.parseInt(String.valueOf(file.length() / 1024));
    }

    /**
     * Decodes in two passes (bounds only, then sampled pixels), draws the result onto a bitmap of
     * the target size, rotates it by its EXIF orientation and writes a JPEG at quality 85.
     */
    private void compressImage(String sourcePath, String outputPath) throws IOException {

        final BitmapFactory.Options options = new BitmapFactory.Options();

        // A bounds-only decode fills outWidth and outHeight without loading pixels and returns
        // null.
        options.inJustDecodeBounds = true;

        Bitmap bmp = BitmapFactory.decodeFile(sourcePath, options);

        int actualHeight = options.outHeight;

        int actualWidth = options.outWidth;

        float imgRatio = (float) actualWidth / (float) actualHeight;
        float maxDimension = 1440.0f;

        // Caps the longer side at 1440 and keeps the aspect ratio: a 3000x4000 portrait becomes
        // 1080x1440, and a square becomes 1440x1440.
        if (actualHeight > maxDimension || actualWidth > maxDimension) {

            if (imgRatio < 1) {

                imgRatio = maxDimension / actualHeight;

                actualWidth = (int) (imgRatio * actualWidth);

                actualHeight = (int) maxDimension;

            } else if (imgRatio > 1) {

                imgRatio = maxDimension / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);

                actualWidth = (int) maxDimension;

            } else {

                actualHeight = (int) maxDimension;

                actualWidth = (int) maxDimension;

            }

        }

        // The target size is passed as the requested size, while options still holds the source's
        // full dimensions.
        options.inSampleSize = calculateSampleSize(options, actualWidth, actualHeight);

        options.inJustDecodeBounds = false;

        options.inDither = false;

        options.inPurgeable = true;

        options.inInputShareable = true;

        // A 16 KB scratch buffer for the decoder.
        options.inTempStorage = new byte[16 * 1024];

        try {

            bmp = BitmapFactory.decodeFile(sourcePath, options);

        } catch (OutOfMemoryError exception) {

            exception.printStackTrace();

        }

        if (null == bmp) {
            throw new IOException("Cannot decode " + sourcePath);
        }

        Bitmap scaledBitmap = null;

        try {

            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);

        } catch (OutOfMemoryError exception) {

            exception.printStackTrace();
            throw new IOException(exception);

        }

        // After the second decode, outWidth and outHeight hold the sampled size, so these ratios
        // stretch the decoded bitmap to exactly the target size.
        final float ratioX = actualWidth / (float) options.outWidth;

        final float ratioY = actualHeight / (float) options.outHeight;

        final float middleX = actualWidth / 2.0f;

        final float middleY = actualHeight / 2.0f;

        final Matrix scaleMatrix = new Matrix();

        // Scaling about the center, together with drawing bmp centered on that point, makes the
        // scaled image fill the canvas.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        final Canvas canvas = new Canvas(scaledBitmap);

        canvas.setMatrix(scaleMatrix);

        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2,

                new Paint(Paint.FILTER_BITMAP_FLAG));

        try {

            // Orientation is read from the source file; rotating by 90 or 270 swaps the output's
            // width and height.
            final ExifInterface exif = new ExifInterface(sourcePath);

            final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            Matrix matrix = new Matrix();

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {

                matrix.postRotate(90);

            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {

                matrix.postRotate(180);

            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {

                matrix.postRotate(270);

            }

            // For other orientations the matrix stays identity and the bitmap keeps its pixels.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(),

                    matrix, true);

        } catch (IOException e) {

            // If EXIF cannot be read, the task is marked failed, but the unrotated image is still
            // written below.
            failed = true;

        }

        File outputFile = new File(outputPath);

        FileOutputStream out = new FileOutputStream(outputFile.getPath());

        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);

        out.flush();

        out.close();

    }

    protected Void compressAll(Void... params) {
        // A copy buffer reused for every Uri.
        byte[] buff = new byte[1024];

        File imageDirectory = new File(Environment.getExternalStorageDirectory(),
                LApplication.getAppContext().getResources().getString(R.string.images_path));
        if (!imageDirectory.exists()) {
            imageDirectory.mkdirs();
        }

        // Names the output "db_" followed by the current time in milliseconds.
        if (mode == 111) {
            String compressedFileName = imageDirectory.getPath() + "/"
                    + "db_"
                    + Calendar.getInstance().getTimeInMillis()
                    + ".jpeg";

            try {
                compressImage(sourcePath, compressedFileName);
                savedPaths.add(compressedFileName);
            } catch (IOException e) {
                failed = true;
            }
            // The source is deleted whether or not compression succeeded.
            new File(sourcePath).delete();
            return null;
        }

        for (Uri uri : uris) {
            try {
                int len;
                String outputPathName;

                InputStream in = LApplication.getAppContext().getContentResolver().openInputStream(uri);
                // Every Uri goes through the same temp file, " _temp.jpeg", which is overwritten
                // each time round the loop.
                outputPathName = imageDirectory.getPath() + "/"
                        + " _temp" + ".jpeg";
                File outFile = new File(outputPathName);
                OutputStream out = new FileOutputStream(outFile);

                while ((len = in.read(buff)) > 0) {
                    out.write(Arrays.copyOfRange(buff, 0, Math.max(0, len)));
                }
                in.close();
                out.close();

                // Adding savedPaths.size() keeps names apart when two images finish in the same
                // millisecond: they get +0 and +1.
                String compressedFileName = imageDirectory.getPath() + "/"
                        + "db_"
                        + (Calendar.getInstance().getTimeInMillis() + savedPaths.size())
                        + ".jpeg";

                // only images larger than 120 KB are recompressed
                if (fileSizeKb(outFile) > 120) {

                    compressImage(outputPathName, compressedFileName);
                    outFile.delete();
                } else {

                    // A small file is moved as it is, keeping its original bytes.
                    outFile.renameTo(new File(compressedFileName));
                }

                savedPaths.add(compressedFileName);

            } catch (Exception ex) {
                // A failed Uri is skipped and the loop carries on with the next one.
                failed = true;
            }
        }
        return null;
    }

    /**
     * onError, when called, comes before onComplete, which always receives the paths saved so far,
     * even if only some succeeded.
     */
    protected void notifyCallback(Void param) {
        if (failed) {
            callback.onError();
        }
        callback.onComplete(savedPaths);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return compressAll(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        notifyCallback(result);
    }

    @Override
    protected void onPreExecute() {
        // Created on the UI thread; AsyncTask runs onPreExecute before doInBackground, so
        // compressAll can add to it.
        savedPaths = new ArrayList<>();
        callback.onCompressStarted();
    }

    /**
     * Calls happen in this order: onCompressStarted, then onError if needed, then onComplete.
     */
    public interface ImageCallback {
        void onComplete(ArrayList<String> savedPaths);

        void onError();

        void onCompressStarted();
    }
}
