/*
 * Drives OcrCaptureActivity end to end under Robolectric, acting as the camera. Each scan test
 * grants permissions and fires the preview surface's callbacks. It then keeps feeding a rendered
 * NV21 frame to the shadow camera, reached through the first fragment's camera source, until a
 * condition holds. Last, it reads the JSON the activity put in its result intent. The frames are
 * AWT-drawn text, so recognition works on pixels rather than strings. The cases are a voucher, a
 * credential read in two steps and then photographed through a registered camera app, a document
 * that times out as unidentified, and a denied camera permission.
 */
package elvirio.flatocrextractor.modules.ocr.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import elvirio.flatocrextractor.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app's activity as a person would: text is put in front of the back camera and read
 * by the recognizer that the app uses.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrCaptureActivityTest {

    /**
     * Frame size in pixels: frame() returns WIDTH*HEIGHT luminance bytes plus half as many chroma
     * bytes, so 640*480*3/2 = 460800 bytes.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    @Before
    public void setUp() {
        // FileProvider keeps the roots it found first, while each test has folders of its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Registers camera id 0 as back-facing, so code that looks for a back camera in the shadow
        // camera list finds one.
        Camera.CameraInfo backCamera = new Camera.CameraInfo();
        backCamera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, backCamera);
    }

    @Test
    public void cfeVoucherScanReturnsItsAddressAsJson() throws Exception {
        OcrCaptureActivity activity = startScan();

        // Three blocks (issuer, four address lines, service number); the loop stops once the
        // activity is finishing, which result() then requires.
        showUntil(activity, frame("CFE SUMINISTRADOR DE SERVICIOS BASICOS",
                "JUAN PEREZ LOPEZ\nAV JUAREZ 120\nCOL CENTRO C.P. 77500\nCANCUN Q ROO",
                "NO. DE SERVICIO 123456789012"), activity::isFinishing);

        JSONObject data = result(activity);
        assertEquals("CFE", data.getString("DOCUMENT_TYPE"));
        // The expected value is the four lines of the second block joined by single spaces, with
        // one trailing space after the last.
        assertEquals("JUAN PEREZ LOPEZ AV JUAREZ 120 COL CENTRO C.P. 77500 CANCUN Q ROO ", data.getString("ADDRESS"));
    }

    @Test
    public void credentialScanReadsBothSidesThenTakesThePhoto() throws Exception {
        OcrCaptureActivity activity = startScan();

        // First step, the front of the credential: it counts as read once a snackbar with an
        // action button is showing, and clicking that action moves the scan on.
        showUntil(activity, frame("INSTITUTO NACIONAL ELECTORAL\nCREDENCIAL PARA VOTAR",
                "NOMBRE PEREZ LOPEZ CARLOS\nDOMICILIO C SOL 12 COL CENTRO\n77500 CANCUN Q ROO\n"
                        + "CLAVE DE ELECTOR PRLPCR80010123H100\nCURP PELC800101HDFRRR05\nAÑO DE REGISTRO 2005 01\n"
                        + "ESTADO 23 MUNICIPIO 005\nSECCION 0456 LOCALIDAD 0001\nEMISION 2015 VIGENCIA 2025"),
                () -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The click's effects are posted to the main looper, so they must run before the next
        // frames are shown.
        idle();

        // Second step, the back with its machine-readable lines: it ends as soon as any dialog has
        // been shown.
        showUntil(activity, frame("IDMEX1234567890<<0123\n12345678901234 1234567890123"),
                () -> ShadowDialog.getLatestDialog() != null);
        // Gives the package manager an activity with a DEFAULT-category filter for
        // ACTION_IMAGE_CAPTURE. Implicit intents started as activities only match filters carrying
        // that category, so without it the capture intent has no handler. This must be done before
        // the dialog's positive button is pressed.
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.CaptureActivity");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cameraApp, capture);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Robolectric only records the started intent; the reply is then sent by hand as RESULT_OK
        // with an empty intent, so the later file check only needs some file to exist at the
        // reported path.
        Intent takePicture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, takePicture.getAction());
        shadowOf(activity).receiveResult(takePicture, Activity.RESULT_OK, new Intent());
        idle();

        JSONObject data = result(activity);
        assertEquals("CREDENTIAL", data.getString("DOCUMENT_TYPE"));
        assertEquals("PEREZ", data.getString("LASTNAME"));
        assertEquals("PELC800101HDFRRR05", data.getString("CURP"));
        // Both the CURP and the elector key in the front text hold 800101, matching 01/01/1980;
        // the expected OCR value is the second group of the back's second line.
        assertEquals("01/01/1980", data.getString("BIRTH_DATE"));
        assertEquals("1234567890123", data.getString("OCR"));
        assertTrue(new File(data.getString("CREDENTIAL_IMAGE_PATH")).isFile());
    }

    @Test
    public void unknownDocumentEndsTheScanWhenTimeRunsOut() throws Exception {
        OcrCaptureActivity activity = startScan();

        // Only 15 tries of about 100 ms each, and done is never true, so this overload asserts
        // nothing and just keeps frames reaching the recognizer.
        showUntil(activity, frame("RECETA DE COCINA\nPASTEL DE CHOCOLATE\nHORNEAR 40 MINUTOS"), () -> false, 15);
        // In Robolectric's paused looper the real sleeps above do not move the main clock, so it
        // is advanced 11 s here to let delayed work, such as the scan's countdown, come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertEquals(activity.getString(R.string.unidentified_document), ShadowToast.getTextOfLatestToast());
        // When the scan ends the fragment manager holds no fragment, so scanner() returns null.
        assertNull(scanner(activity));
    }

    @Test
    public void deniedCameraPermissionEndsTheScan() {
        // Built without any granted permission, so the activity's permission request is recorded
        // by the shadow.
        OcrCaptureActivity activity = Robolectric.buildActivity(OcrCaptureActivity.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        // One denial per requested permission, in the request's order, as
        // onRequestPermissionsResult expects matching arrays.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Robolectric does not answer permission requests on its own, so the result is delivered
        // by hand with the request's code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        idle();

        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(scanner(activity));
    }

    /** Starts the activity with its permissions granted and its preview surface created. */
    private static OcrCaptureActivity startScan() {
        // Granted on the application before the activity is built, so its permission checks
        // already pass during setup().
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OcrCaptureActivity activity = Robolectric.buildActivity(OcrCaptureActivity.class).setup().get();

        // The preview's first child is the camera surface. Robolectric never creates a real
        // surface, so surfaceCreated is called on each registered callback, letting code that
        // waits for the surface go on.
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) surfaceView.getHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks does not break the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return activity;
    }

    /**
     * Takes the first fragment of the support fragment manager as the scanner, and gives null once
     * none is attached.
     */
    private static Fragment scanner(OcrCaptureActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(0);
    }

    /**
     * Runs the main looper's tasks that are due now, without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 200 tries, at least 20 s of sleeping in all, then fails with a message if the
     * condition still does not hold.
     */
    private static void showUntil(OcrCaptureActivity activity, byte[] frame, BooleanSupplier done) throws InterruptedException {
        showUntil(activity, frame, done, 200);
        assertTrue("the scan did not get there", done.getAsBoolean());
    }

    /** Puts the frame in front of the camera, giving the recognizer time between tries. */
    private static void showUntil(OcrCaptureActivity activity, byte[] frame, BooleanSupplier done, int tries)
            throws InterruptedException {
        // The camera is looked up anew on each try through the fragment's mCameraSource.mCamera
        // fields; while it is null the frame is skipped for that try.
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner(activity), "mCameraSource"), "mCamera");
            if (camera != null) {
                shadowOf(camera).invokePreviewCallback(frame);
            }
            // Real sleep gives work on other threads time to finish; idling afterwards delivers
            // whatever it posted back to the main looper.
            Thread.sleep(100);
            idle();
        }
    }

    /**
     * Requires a finished activity with RESULT_OK and parses the string extra under the data key;
     * the printed JSON shows the actual values when a later assertion fails.
     */
    private static JSONObject result(OcrCaptureActivity activity) throws Exception {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String json = shadowOf(activity).getResultIntent().getStringExtra("elvirio.flatocrextractor.data");
        System.out.println("elvirio.flatocrextractor.data: " + json);
        return new JSONObject(json);
    }

    /**
     * Renders blocks of lines as black text on white, set apart by a blank line, into an NV21
     * frame: the gray image is the luminance plane, followed by neutral chroma.
     */
    private static byte[] frame(String... blocks) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font("DejaVu Sans", Font.PLAIN, 20));
        // The pen starts at 30 and moves down 30 px before each line and once more after each
        // block, leaving an empty row between blocks. For the voucher: baseline 60, then 120 to
        // 210 for the address, then 270.
        int y = 30;
        for (String block : blocks) {
            for (String line : block.split("\n")) {
                y += 30;
                graphics.drawString(line, 20, y);
            }
            y += 30;
        }
        // A TYPE_BYTE_GRAY image stores one byte per pixel, row by row, which is exactly the Y
        // plane that an NV21 frame begins with.
        byte[] luminance = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        System.arraycopy(luminance, 0, nv21, 0, luminance.length);
        // The remaining WIDTH*HEIGHT/2 bytes are the interleaved chroma samples; 128 means no
        // color, so the frame decodes as pure gray.
        Arrays.fill(nv21, luminance.length, nv21.length, (byte) 128);
        return nv21;
    }
}
