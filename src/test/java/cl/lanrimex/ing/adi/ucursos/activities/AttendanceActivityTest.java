/*
 * Drives AttendanceActivity while signed in. The activity has a scanner fragment tagged "camera"
 * and a web fragment tagged "webview", and a code the scanner accepts is loaded into the page as a
 * javascript: call to attendance_check. Cameras, camera features and the permission are set on
 * Robolectric shadows. The preview surface is created by hand, and private fields are read by
 * reflection to reach the camera and the detection callback. Each test calls open itself after
 * preparing, or not preparing, the cameras.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.attendance.CameraSource;
import cl.lanrimex.ing.adi.ucursos.attendance.CameraSourcePreview;
import cl.lanrimex.ing.adi.ucursos.fragments.BarcodeCameraFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttendanceActivityTest {

    /**
     * The activity opens this page, and open waits until the web view has loaded exactly this URL.
     */
    private static final String PAGE = "https://www.u-cursos.cl/ucursos/attendance/";

    private AttendanceActivity activity;
    private BarcodeCameraFragment scanner;
    private WebView web;

    @Before
    public void setUp() {
        TestSupport.setUp();
        // Signs in through the API client, which adds the account before any test opens the
        // activity.
        TestSupport.signIn("mgonzalez", "Profesor.2024");
    }

    /** A device with a back and a front camera, the camera permission granted. */
    private static void cameras() {
        // Both cameras are registered under ids equal to their facing constants: 0 for back and 1
        // for front. flipItemSwitchesToTheFrontCamera compares getLastOpenedCameraId against these
        // ids.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        Application app = (Application) TestSupport.context();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Opens the scanner as the teacher's attendance item does; the preview's surface is then created, as the system would. */
    private void open() {
        activity = Robolectric.buildActivity(AttendanceActivity.class,
                AttendanceActivity.getNewActivityIntent(TestSupport.context(), PAGE)).setup().get();
        // Lets the posted fragment transactions run so both fragments can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        scanner = (BarcodeCameraFragment) activity.getSupportFragmentManager().findFragmentByTag("camera");
        web = activity.getSupportFragmentManager().findFragmentByTag("webview").getView().findViewById(R.id.inner_webview);
        TestSupport.waitUntil(() -> PAGE.equals(shadowOf(web).getLastLoadedUrl()));
        // Without a camera the scanner has no view, so there is no surface to create.
        if (scanner.getView() == null) return;
        // The preview's first child is its SurfaceView. Robolectric never creates the surface
        // itself, so each registered callback is called here.
        SurfaceView surface = (SurfaceView) ((CameraSourcePreview) scanner.getView().findViewById(R.id.preview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
    }

    /**
     * Reads only a field declared on the object's own class, not an inherited one.
     */
    private static Object field(Object object, String name) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    private Camera camera() throws Exception {
        // This reads the scanner's camera source first, then the android.hardware.Camera held by
        // that source.
        return (Camera) field(field(scanner, "mCameraSource"), "mCamera");
    }

    /** A 640x480 NV21 preview frame showing a QR code with the text. */
    private static byte[] frame(String text) throws Exception {
        int width = 640, height = 480;
        // In NV21, a full luma plane of 640 × 480 = 307200 bytes is followed by interleaved chroma
        // at quarter resolution, 153600 bytes, for 460800 bytes in all. Chroma 128 is neutral and
        // luma 255 is white.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, width * height, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // The 300 × 300 code is drawn in black (luma 0) at x 170 and y 90, which centres it: (640
        // − 300) / 2 = 170 and (480 − 300) / 2 = 90.
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) nv21[(y + 90) * width + x + 170] = 0;
        return nv21;
    }

    private String sentToPage() {
        // Runs pending main-thread work first, so a call posted to the web view has been loaded
        // before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void aScannedQrCodeIsCheckedInThePage() throws Exception {
        cameras();
        open();
        Camera camera = camera();
        byte[] frame = frame("ucampus12345678");
        shadowOf(camera).invokePreviewCallback(frame);
        // The same buffer being added back to the camera shows the frame was consumed. The page
        // then gets the digits that follow the ucampus prefix.
        TestSupport.waitUntil(() -> shadowOf(camera).getAddedCallbackBuffers().contains(frame));
        assertEquals("javascript:attendance_check(\"12345678\");void(0);", sentToPage());
    }

    @Test
    public void cardCodesGiveTheUserOnlyWhenValid() throws Exception {
        cameras();
        open();
        BarcodeCameraFragment.BarcodeDetectionInterface detection =
                (BarcodeCameraFragment.BarcodeDetectionInterface) field(scanner, "mDetectionInterface");
        // ID card link: its RUN without the check digit
        detection.onBarcode(new Barcode("https://portal.sidiv.registrocivil.cl/docstatus?RUN=10000013-k&type=CEDULA&serial=1&mrz=1", null));
        assertEquals("javascript:attendance_check(\"10000013\");void(0);", sentToPage());
        // Old card: the RUT of its first nine digits, when its check digit holds
        detection.onBarcode(new Barcode("123456785  PEREZ", null));
        // For 12345678 the check digit is 5: the digits from the right times 2,3,4,5,6,7,2,3 sum
        // to 138, 138 mod 11 = 6, and 11 − 6 = 5, which matches the ninth digit.
        assertEquals("javascript:attendance_check(\"12345678\");void(0);", sentToPage());
        // Read again, the valid card sends nothing more
        detection.onBarcode(new Barcode("123456785  PEREZ", null));
        assertEquals("javascript:attendance_check(\"12345678\");void(0);", sentToPage());
        // A different valid card is sent right after another one; only a repeat of the same code
        // is held back.
        detection.onBarcode(new Barcode("123456741", null));
        assertEquals("javascript:attendance_check(\"1234567\");void(0);", sentToPage());
        // A wrong check digit sends nothing on the first read, the raw code when read again
        detection.onBarcode(new Barcode("123456789", null));
        // 12345678 needs check digit 5, so a trailing 9 fails and the page keeps the previous
        // call.
        assertEquals("javascript:attendance_check(\"1234567\");void(0);", sentToPage());
        detection.onBarcode(new Barcode("123456789", null));
        assertEquals("javascript:attendance_check(\"123456789\");void(0);", sentToPage());
    }

    @Test
    public void flipItemSwitchesToTheFrontCamera() throws Exception {
        cameras();
        open();
        // The back camera is the one opened first.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        shadowOf(activity).clickMenuItem(R.id.attendance_flip_camera);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        // The camera source's own facing changes as well, not only the id that was opened.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ((CameraSource) field(scanner, "mCameraSource")).getCameraFacing());
    }

    @Test
    public void withNoCameraTheNoCameraDialogShows() {
        Application app = (Application) TestSupport.context();
        // Both camera features are turned off, and no camera info or permission is set.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        open();
        // With no camera feature, the scanner fragment builds no view.
        assertNull(scanner.getView());
        assertEquals(activity.getString(R.string.attendance_no_camera), TestSupport.dialogMessage());
        // Accepting closes the scanner; the calling screen gets its result as the scanner finishes
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the checks that the activity is finishing with
        // RESULT_FIRST_USER.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
    }
}
