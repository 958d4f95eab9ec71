// Stand-in for the EasyImage library (not served by any registry here): opens the camera or the
// gallery for a result and hands the picked image back as a file in the app's cache dir.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

public class EasyImage {

    public enum ImageSource { GALLERY, CAMERA }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagesPicked(List<File> imageFiles, ImageSource source, int type);
    }

    // Below 0x10000, as support fragments require.
    private static final int REQUEST_CAMERA = 0x3A51;
    private static final int REQUEST_GALLERY = 0x3A52;

    private static int lastType;

    private static Intent cameraIntent(int type) {
        lastType = type;
        // The intent carries no EXTRA_OUTPUT, so the camera returns only a small thumbnail in the
        // "data" extra. EasyImage instead has the camera write the full photo to a file.
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    private static Intent galleryIntent(int type) {
        lastType = type;
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    }

    public static void openCamera(Activity activity, int type) {
        activity.startActivityForResult(cameraIntent(type), REQUEST_CAMERA);
    }

    public static void openCamera(Fragment fragment, int type) {
        fragment.startActivityForResult(cameraIntent(type), REQUEST_CAMERA);
    }

    public static void openGallery(Activity activity, int type) {
        activity.startActivityForResult(galleryIntent(type), REQUEST_GALLERY);
    }

    public static void openGallery(Fragment fragment, int type) {
        fragment.startActivityForResult(galleryIntent(type), REQUEST_GALLERY);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) return;
        // A cancelled pick reaches no callback here. EasyImage reports a cancelled pick through
        // onCanceled.
        if (resultCode != Activity.RESULT_OK) return;
        ImageSource source = requestCode == REQUEST_CAMERA ? ImageSource.CAMERA : ImageSource.GALLERY;
        try {
            File file = File.createTempFile("picked", ".jpg", activity.getCacheDir());
            if (source == ImageSource.CAMERA) {
                Bitmap bitmap = data == null ? null : (Bitmap) data.getParcelableExtra("data");
                if (bitmap == null) throw new IOException("No image returned by the camera");
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            } else {
                if (data == null || data.getData() == null) throw new IOException("No image returned by the gallery");
                try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                }
            }
            callbacks.onImagesPicked(Collections.singletonList(file), source, lastType);
        } catch (Exception e) {
            callbacks.onImagePickerError(e, source, lastType);
        }
    }
}
