/*
 * Keeps one shared picker that starts the camera, gallery or crop activity under its own request
 * code. When the activity forwards its result, the picker saves or copies the returned image into
 * a fixed file in the cache directory and passes that path to the matching callback method. The
 * callback is stored on each onActivityResult call, and startCrop uses it when no crop activity
 * can start.
 */
package com.midero.novel.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets an image through the platform's camera, gallery and crop intents; the results come back
 * through onActivityResult as paths of files in the app's cache.
 */
public class PhotoPicker {

    public interface PhotoPickerCallback {
        void onCameraImage(String imgUrl);

        void onGalleryImage(String imgUrl);

        void onCropResult(String pathUrl);
    }

    private static final int REQUEST_CAMERA = 1001;
    private static final int REQUEST_GALLERY = 1002;
    private static final int REQUEST_CROP = 1003;
    /**
     * One shared instance, so the callback stored by onActivityResult is the one startCrop later
     * falls back on.
     */
    private static final PhotoPicker INSTANCE = new PhotoPicker();

    private PhotoPickerCallback callback;

    public static PhotoPicker getInstance() {
        return INSTANCE;
    }

    public void openCamera(Activity activity) {
        start(activity, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public void openGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        start(activity, intent, REQUEST_GALLERY);
    }

    /** Crops the image square; without a crop app the image itself is the result. */
    public void startCrop(Activity activity, String imgUrl) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(imgUrl)), "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // Asks the crop activity for a 300 by 300 result handed back as a bitmap in the "data"
        // extra, which onActivityResult saves.
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        try {
            activity.startActivityForResult(intent, REQUEST_CROP);
        } catch (RuntimeException e) {
            if (callback != null) callback.onCropResult(imgUrl);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, PhotoPickerCallback callback) {
        // Stored before the result check, so even a cancelled result sets the callback that
        // startCrop uses.
        this.callback = callback;
        if (resultCode != Activity.RESULT_OK || data == null) return;
        try {
            if (requestCode == REQUEST_CAMERA) {
                // The capture intent carries no output file, so the image is read as a Bitmap from
                // the "data" extra.
                callback.onCameraImage(save(activity, (Bitmap) data.getParcelableExtra("data"), "camera.jpg"));
            } else if (requestCode == REQUEST_GALLERY && data.getData() != null) {
                callback.onGalleryImage(copy(activity, data.getData(), "gallery.jpg"));
            } else if (requestCode == REQUEST_CROP) {
                Bitmap bitmap = data.getParcelableExtra("data");
                // A crop app may return either a bitmap or a content URI; both end up in
                // avatar.jpg.
                callback.onCropResult(bitmap != null ? save(activity, bitmap, "avatar.jpg")
                        : copy(activity, data.getData(), "avatar.jpg"));
            }
        } catch (IOException | RuntimeException e) {
            ToastUtils.show("图片读取失败");
        }
    }

    private static void start(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            ToastUtils.show("没有可用的应用");
        }
    }

    /**
     * Writes a JPEG at quality 90; each name is a fixed file, so every new result overwrites the
     * last.
     */
    private static String save(Activity activity, Bitmap bitmap, String name) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    private static String copy(Activity activity, Uri uri, String name) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            // Copies in 8 KB blocks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return file.getAbsolutePath();
    }
}
