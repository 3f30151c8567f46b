/*
 * Unpacks a password-protected zip bundled in the app assets into the app's private files
 * directory on a background thread, with a non-cancelable progress dialog shown meanwhile.
 * onPreExecute shows the dialog on the UI thread. doInBackground copies the asset to a file of the
 * same name and extracts it with zip4j. onPostExecute hides the dialog and hands the success flag
 * to the callback.
 */
package com.kl.drawonanyscreen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PageExtractTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private ProgressDialog progressDialog;

    private String assetName;
    private String zipPassword;
    private ExtractCallback callback;


    public PageExtractTask(Context context, String assetName, ExtractCallback callback) {
        this.context = context;
        this.assetName = assetName;
        this.zipPassword = "yiknptnq";
        this.callback = callback;

        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage("Please wait, preparing page");
        this.progressDialog.setCancelable(false);
    }

    /**
     * Copies the stream to filesDir/assetName and returns that file. If reading or writing throws,
     * it logs the error and returns null.
     */
    private File copyToFilesDir(InputStream inputStream, String assetName) {
        try {
            File outFile = new File(context.getFilesDir() + "/" + assetName);
            // Both streams are closed also when the copy throws.
            try (InputStream in = inputStream; OutputStream out = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[1024];
                int len;

                // read bytes from in-stream and write to output
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            }

            return outFile;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when extractAll completes. An IOException from opening the asset, or a
     * ZipException from reading or extracting the archive, is logged and leaves the result false.
     * Entries are extracted into filesDir itself, so their paths are relative to that directory,
     * beside the copied zip.
     */
    protected Boolean extractPage(Void... params) {

        Boolean extracted = false;

        AssetManager assetManager = context.getAssets();
        try {
            InputStream inputStream = assetManager.open(assetName);

            // copy page zip file from assets
            File filePage = copyToFilesDir(inputStream, assetName);

            try {
                ZipFile zipFile = new ZipFile(filePage);

                // The password is set only when the archive reports encryption, so an unencrypted
                // asset extracts without one.
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(zipPassword);
                }

                zipFile.extractAll(context.getFilesDir() + "/"); //extracting

                // zip extract complete
                extracted = true;
            } catch (ZipException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return extracted;
    }

    /**
     * Called from onPostExecute on the UI thread. The dialog is hidden before the callback runs,
     * so the callback never sees it still showing.
     */
    protected void finishExtraction(Boolean extracted) {
        super.onPostExecute(extracted);

        // hide dialog
        progressDialog.dismiss();

        callback.onExtracted(extracted);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return extractPage();
    }

    @Override
    protected void onPostExecute(Boolean extracted) {
        finishExtraction(extracted);
    }

    public interface ExtractCallback {
        void onExtracted(boolean success);
    }
}
