/*
 * Displays one remote image with pinch zoom and lets the user save it with a long press. onCreate
 * starts GenerateBitmapFromURL with the "imageUrl" extra. That task loads the image through
 * Picasso off the main thread and, on success, stores it in the shared bitmap field and shows it.
 * The long-press menu only appears once that field is set. Choosing save either calls savePhoto at
 * once or first requests write-storage permission, in which case onRequestPermissionsResult calls
 * savePhoto after a grant.
 */
package se.belveza.Infoping.Views;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.IOException;

import se.belveza.Infoping.Helpers.FileUtils;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;

public class ImagePreviewActivity extends InfopingActivity {

    ImageViewTouch imageView;
    LanguageStringSQLManager languageStringSQLManager;
    Bitmap bitmap;
    Context context;

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to recognise this
     * activity's own storage request.
     */
    int WRITE_EXTERNAL_STORAGE_PERMISSION_REQEST_CODE = 937;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        languageStringSQLManager = new LanguageStringSQLManager(this);

        imageView = (ImageViewTouch) findViewById(R.id.image_preview_activity_imageview);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageView.setOnLongClickListener(view -> {
            // Until the download succeeds, a long press shows nothing and returns false.
            if(bitmap == null) return false;

            AlertDialog.Builder builder;
            // On Lollipop and newer the dialog gets the material light alert theme; older versions
            // use the default dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(context);
            }
            builder.setItems(
                    new CharSequence[] {
                            languageStringSQLManager.getLanguageString("v3_image_preview", "btn_save").getSelectedString(),
                            languageStringSQLManager.getLanguageString("v3_image_preview", "btn_cancel").getSelectedString() },
                    (dialog, which) -> {
                        // which is the index of the tapped item: 0 is save, and 1 (cancel) or any
                        // other value just dismisses the dialog.
                        switch (which){
                            case 0: {
                                if(ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            WRITE_EXTERNAL_STORAGE_PERMISSION_REQEST_CODE);
                                } else {
                                    savePhoto();
                                }
                            } break;

                            default: {
                                dialog.cancel();
                            } break;
                        }
                    }).show();
            // Returning false reports the long click as not consumed, even after showing the
            // dialog.
            return false;
        });
        // The listener and the download task both read context. It is assigned here, before the
        // task starts, and the listener can only fire after onCreate returns.
        context = this;
        new GenerateBitmapFromURL().execute(getIntent().getStringExtra("imageUrl"));
    }

    public void closeButtonPressed(View view){
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a non-empty result whose first entry is granted triggers the save; a denial or an
        // empty result does nothing.
        if(requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_REQEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            savePhoto();
        }
    }

    public void savePhoto(){
        // A non-null return from FileUtils.savePhoto counts as success, and the toast text is
        // picked to match.
        if(FileUtils.savePhoto(context, bitmap) != null){
            Toast.makeText(context, languageStringSQLManager.getLanguageString("v3_image_preview", "save_success").getSelectedString(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, languageStringSQLManager.getLanguageString("v3_image_preview", "save_error").getSelectedString(), Toast.LENGTH_LONG).show();
        }
    }

    private class GenerateBitmapFromURL extends AsyncTask<String, Integer, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {
            try {
                // resize(1000, 1000) with centerInside scales the image to fit inside a 1000 by
                // 1000 box and keeps its aspect ratio, so 4000x2000 becomes 1000x500. get() loads
                // synchronously, which is why it runs in doInBackground.
                return Picasso.with(context).load(strings[0]).resize(1000, 1000).centerInside().get();
            } catch (IOException e) {

                e.printStackTrace();
                // A failed load yields null, which onPostExecute ignores. The view stays empty and
                // the long press stays disabled.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                // Writes the outer field rather than the parameter that shadows it, which enables
                // the save menu.
                ImagePreviewActivity.this.bitmap = bitmap;
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
