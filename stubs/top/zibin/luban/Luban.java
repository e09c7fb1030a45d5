/*
 * Compresses one image file, passing small files through unchanged and saving larger ones as
 * downsampled JPEGs.
 */
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Luban image compressor, which no registry here serves: an image over ignoreBy
 * KB is scaled down and saved as JPEG in the target dir, a smaller one passes; on the caller's thread.
 */
public class Luban {
    private File file;
    private int ignoreBy;
    private String targetDir;
    private OnCompressListener listener;

    public static Luban with(Context context) {
        return new Luban();
    }

    public Luban load(File file) {
        this.file = file;
        return this;
    }

    public Luban ignoreBy(int size) {
        ignoreBy = size;
        return this;
    }

    public Luban setTargetDir(String targetDir) {
        this.targetDir = targetDir;
        return this;
    }

    public Luban setCompressListener(OnCompressListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Runs synchronously here, unlike Luban, whose launch compresses on a background thread.
     */
    public void launch() {
        listener.onStart();
        if (file.length() <= ignoreBy * 1024L) {
            listener.onSuccess(file);
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 1280);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        File out = new File(targetDir, System.currentTimeMillis() + ".jpg");
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
        } catch (Exception e) {
            listener.onError(e);
            return;
        }
        bitmap.recycle();
        listener.onSuccess(out);
    }
}
