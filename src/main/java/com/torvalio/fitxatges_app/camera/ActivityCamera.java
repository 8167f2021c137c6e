/*
 * Has no screen of its own: it starts the system camera once and reads the picture from the reply.
 * A cancelled or missing picture ends it with RESULT_CANCELED, and so does a failure while writing
 * the file.
 */
package com.torvalio.fitxatges_app.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import com.torvalio.fitxatges_app.Globals.GLOBALS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Asks the device's camera for a picture, keeps it in GLOBALS.photoBitmap and in a JPEG file of
 * the app's own, and returns that file's path.
 */
public class ActivityCamera extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is non-null only when the activity is recreated, for example after a
        // rotation, so the camera is not started a second time.
        if (savedInstanceState == null)
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no output URI given, the camera returns only a small bitmap in the "data" extra.
        // The value is null when the user cancels.
        Bitmap foto = resultCode == RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
        if (foto == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        GLOBALS.photoBitmap = foto;
        // The millisecond time in the name gives each picture its own file in the app's internal
        // storage.
        File fitxer = new File(getFilesDir(), "dieta_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(fitxer)) {
            foto.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The result is set only after compress has written the file, and try-with-resources
            // closes the stream before finish runs.
            setResult(RESULT_OK, new Intent().putExtra(GLOBALS.EXTRA_KEY_PHOTO_PATH, fitxer.getAbsolutePath()));
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
