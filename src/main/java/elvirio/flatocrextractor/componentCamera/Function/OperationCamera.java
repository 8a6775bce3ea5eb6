/*
 * Implements Operations by creating photo files in the app's external Pictures directory and by
 * deleting files with fallbacks.
 */
package elvirio.flatocrextractor.componentCamera.Function;

import android.content.Context;
import android.os.Environment;

import elvirio.flatocrextractor.componentCamera.Interface.Operations;

import java.io.File;
import java.io.IOException;

/**
 * Operation Camera
 */
public class OperationCamera implements Operations {

    private Context context;
    private String currentPhotoPath;

    /**
     * construct of the component Operation
     */
    public OperationCamera(Context context){
        this.context = context;
    }

    @Override
    public File createImageFile() throws IOException {
        String imageFileName = "_INE_";
        File storageDir =context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile names the file from the prefix, a generated number and ".jpg", and
        // creates a file that did not exist before. If getExternalFilesDir returned null, the
        // default temporary directory is used.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void deleteFile(File file) {
        // Each fallback runs only while the file still exists: first a delete through the
        // canonical path, then Context.deleteFile by name, which only reaches the app's private
        // files directory.
        file.delete();

        if (file.exists()) {
            try {
                file.getCanonicalFile().delete();
                if (file.exists()) {
                    context.deleteFile(file.getName());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
