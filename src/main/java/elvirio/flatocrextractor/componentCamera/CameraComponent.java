/*
 * Launches the device camera app so it writes a full-size photo into a newly created file, then
 * exposes that file's path and deletion. dispatchTakePictureIntent must run first: it creates the
 * file through OperationCamera, wraps it in a FileProvider content URI and starts the capture for
 * a result. Each dispatch replaces photoFile, so getPath and deletePhoto act only on the latest
 * file.
 */
package elvirio.flatocrextractor.componentCamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import elvirio.flatocrextractor.componentCamera.Function.OperationCamera;

import java.io.File;
import java.io.IOException;

public class CameraComponent {

    private File photoFile = null;
    private OperationCamera operationCamera;
    private Activity activity;
    private Context context;
    public static final int REQUEST_IMAGE_CAPTURE = 1;


    /**
     * Constructor of the component
     * @param activity Activity in context
     * @param context Context of the application
     */
    public CameraComponent(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        this.operationCamera = new OperationCamera(this.context);
    }

    public void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no installed app handles the capture intent, no file is created, nothing is started
        // and the caller gets no signal.
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {



            try {
                photoFile = operationCamera.createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                System.out.println("MainActivity ---> Error in generate FILE Photo: "+ex);
                photoFile = null;
            }
            // If file creation failed, photoFile is null and no capture is started.
            if (photoFile != null) {
                System.out.println("CameraComponent Context: "+context.getPackageName());
                context.getFilesDir();
                // The authority is the package name plus ".fileprovider". It must match a
                // FileProvider declared for the app, or getUriForFile throws
                // IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider", photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The result arrives in the activity's onActivityResult with REQUEST_IMAGE_CAPTURE.
                activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    public String getPath(){
        // Returns an empty string before any capture, or after file creation failed.
        return (photoFile!=null)?photoFile.getAbsolutePath():"";
    }


    public void deletePhoto(){
        // Needs an earlier successful dispatch, since photoFile is handed over unchecked and
        // OperationCamera.deleteFile calls delete on it.
        this.operationCamera.deleteFile(this.photoFile);
    }
}
