/*
 * Checks CameraComponent's photo capture under Robolectric. With no activity handling
 * ACTION_IMAGE_CAPTURE, nothing is started and the path stays empty. Once such an activity is
 * registered, a file is created in the app's external pictures folder. The capture is started for
 * a result with request code 1 and an output Uri under the file provider authority, and
 * deletePhoto removes the file.
 */
package elvirio.flatocrextractor.componentCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraComponentTest {

    /** FileProvider keeps the roots it found first, while each test has folders of its own. */
    @Before
    public void forgetFileProviderRoots() {
        // The cache is read by field name through reflection, so the test depends on that field
        // existing in the FileProvider on the test classpath.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void photoFileLivesInThePicturesFolderUntilDeleted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraComponent camera = new CameraComponent(activity, activity);

        // Without a camera app nothing is started and no file is made.
        camera.dispatchTakePictureIntent();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("", camera.getPath());

        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.CaptureActivity");
        // An implicit intent started by an activity resolves only to filters with the DEFAULT
        // category, so both the action and the category are needed.
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cameraApp, capture);
        camera.dispatchTakePictureIntent();

        // getPath now names the file made by the second dispatch.
        File photo = new File(camera.getPath());
        assertTrue(photo.isFile());
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        // The photo location is passed as a content Uri rather than a file path, and its authority
        // must equal the given one.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("elvirio.flatocrextractor.fileprovider", output.getAuthority());

        camera.deletePhoto();
        assertFalse(photo.exists());
    }
}
