/*
 * Serves as an invisible go-between: onCreate launches either the camera or a content picker
 * depending on the "image" extra, and onActivityResult turns the answer into a Bitmap. Both paths,
 * and the case where no app can handle the request, end in deliver, which calls the static
 * listener once and closes the activity. The caller must set listener before starting the
 * activity, or the result is dropped.
 */
package com.kl.drawonanyscreen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * Asks the system for a camera picture (extra "image" = "sel_camera_normal") or a gallery image
 * ("sel_gallery_normal"), hands it to the static listener as a Bitmap, null when nothing was
 * chosen, and finishes.
 */
public class ChooseImageActivity extends Activity {

    /**
     * Static so the starting code can receive the result without a reference to this activity; it
     * stays set after the activity finishes.
     */
    public static ChooseImageListener listener;

    /**
     * onActivityResult compares against this to ignore answers to requests this activity did not
     * make.
     */
    private final int requestCode = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request;
        // Any value other than "sel_camera_normal", including a missing extra, opens the content
        // picker.
        if ("sel_camera_normal".equals(getIntent().getStringExtra("image"))) {
            request = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            request = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
        try {
            startActivityForResult(request, requestCode);
        } catch (ActivityNotFoundException e) {
            // With no app for the request, the listener gets null at once and the activity closes
            // instead of staying open and empty.
            deliver(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An unknown request code returns without finishing, so the activity stays until its own
        // answer arrives.
        if (requestCode != this.requestCode) {
            return;
        }
        Bitmap image = null;
        if (resultCode == RESULT_OK && data != null) {
            if (data.getData() != null) {
                // A returned URI is preferred: the stream is opened through the content resolver,
                // decoded, and closed by the try-with-resources block.
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    image = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    // A stream or decoding failure is only logged, so the listener receives null
                    // as if nothing was chosen.
                    e.printStackTrace();
                }
            } else if (data.getExtras() != null) {
                // The camera returns its thumbnail in the "data" extra.
                image = (Bitmap) data.getExtras().get("data");
            }
        }
        // Cancelling or a result with no data also reaches the listener, as null.
        deliver(image);
    }

    private void deliver(Bitmap image) {
        if (listener != null) {
            listener.onImageChosen(image);
        }
        finish();
    }

    public interface ChooseImageListener {
        void onImageChosen(Bitmap image);
    }
}
