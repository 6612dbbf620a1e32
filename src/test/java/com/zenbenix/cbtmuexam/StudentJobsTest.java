/*
 * Robolectric tests of the student side: scanning the teacher's QR code on the entry screen,
 * entering with the entry token, the checks that refuse an entry, and how the exam page completes
 * a url. Each test first builds a teacher through the Screens flows and reads the stored document
 * for its id and tokens, then drives the student screens. The camera is faked: a back camera is
 * registered before each test, the test waits for the scanner, and a hand-built NV21 frame
 * carrying the teacher's code is fed to the preview callback.
 */
package com.zenbenix.cbtmuexam;

import static com.zenbenix.cbtmuexam.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.firebase.firestore.DocumentSnapshot;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StudentJobsTest {

    /**
     * Robolectric's camera shadow knows no cameras until one is added, so this gives the scanner a
     * camera to open.
     */
    @Before
    public void deviceHasABackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void studentScansTheTeachersCodeAndEntersWithTheEntryToken() throws Exception {
        String username = newUsername();
        Bitmap code = qrCode(dashboard(username));
        DocumentSnapshot teacher = stored(username);
        // Clears what the teacher's login saved, so the id and url read back later can only have
        // been saved by the student entry.
        prefs().edit().clear().commit();
        Activity entry = studentEntry(true);

        Camera camera = startedCamera(entry);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is built at the camera's own preview size, so the preview callback reads it as
        // a whole picture.
        shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
        idle();
        // Decoding the code fills the id field with the teacher's id.
        assertEquals(teacher.getString("id"), text(entry, R.id.et_id));

        click(entry, R.id.bt_masuk);
        // The entry token typed into the dialog is what opens the exam page.
        enterToken(teacher.getString("in_token"));
        Activity exam = next(entry);
        assertTrue(exam instanceof MainActivity);
        assertEquals("exam.example.org", exam.getIntent().getStringExtra("url"));
        assertEquals(teacher.getString("id"), prefs().getString("id", null));
        assertEquals("exam.example.org", prefs().getString("url", null));
        // The entry screen finishes once the exam page starts.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void deniedCameraSaysThePermissionMustBeAccepted() throws Exception {
        Activity entry = studentEntry(false);
        assertEquals(entry.getString(R.string.you_must_accept_permission), toast());
    }

    @Test
    public void entryRefusesEmptyOrUnknownIdWrongTokenAndNoNetwork() throws Exception {
        String username = newUsername();
        dashboard(username);
        DocumentSnapshot teacher = stored(username);
        Activity entry = studentEntry(false);

        click(entry, R.id.bt_masuk);
        assertEquals(entry.getString(R.string.required), error(entry, R.id.et_id));
        type(entry, R.id.et_id, "no-such-id");
        click(entry, R.id.bt_masuk);
        assertEquals(entry.getString(R.string.id_not_found), toast());

        type(entry, R.id.et_id, teacher.getString("id"));
        click(entry, R.id.bt_masuk);
        // The exit token is refused for entering, and no screen opens.
        enterToken(teacher.getString("out_token"));
        assertEquals(entry.getString(R.string.wrong_token), toast());
        assertNull(shadowOf(entry).getNextStartedActivity());

        // Once the network is gone, the same click ends in the no-connection message.
        loseNetwork();
        click(entry, R.id.bt_masuk);
        assertEquals(entry.getString(R.string.connection_not_found), toast());
    }

    @Test
    public void examPageLoadsTheUrlWithHttpAddedWhereItHasNoScheme() throws Exception {
        assertEquals("http://exam.example.org", examPageUrl("exam.example.org"));
        // Without this, the saved login would make the second teacher card open the dashboard
        // instead of the login screen that register needs.
        prefs().edit().clear().commit();
        assertEquals("https://forms.example.org/exam", examPageUrl("https://forms.example.org/exam"));
    }

    /** Registers a teacher with the url, logs in and opens the exam page from the dashboard's menu. */
    private static String examPageUrl(String url) throws Exception {
        String username = newUsername();
        Activity dashboard = logIn(register(username, "secret123", url), username, "secret123");
        // The menu's exam item asks for confirmation before it starts MainActivity with the
        // teacher's url.
        shadowOf(dashboard).clickMenuItem(R.id.go_to_web);
        confirm();
        WebView page = next(dashboard).findViewById(R.id.web_view);
        // The WebView shadow records the last url passed to loadUrl.
        return shadowOf(page).getLastLoadedUrl();
    }

    private static void enterToken(String token) {
        // The token dialog holds one shown EditText, and the token goes into it before confirm
        // presses the positive button.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(token);
        confirm();
    }

    /** Waits for the scanner to open the camera on its own thread, then starts the preview. */
    private static Camera startedCamera(Activity entry) throws Exception {
        BarcodeScannerView scanner = entry.findViewById(R.id.zx_barcode_scanner);
        // Waits for up to 300 rounds, each sleeping 10 ms of real time and moving the looper 20 ms
        // forward, so it gives up after about 3 s of real time. The preview view appears once the
        // camera is open.
        for (int i = 0; i < 300 && find(scanner, CameraPreview.class) == null; i++) {
            Thread.sleep(10);
            pause(20);
        }
        // Robolectric's surface holder has no Surface to report ready: start the preview as that report does
        find(scanner, CameraPreview.class).showCameraPreview();
        // The opened camera sits in the scanner's private mCameraWrapper field, which is read by
        // reflection.
        Field wrapper = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        wrapper.setAccessible(true);
        return ((CameraWrapper) wrapper.get(scanner)).mCamera;
    }

    /** A camera preview frame (NV21): the code, half the frame's height, in the middle of a white picture. */
    private static byte[] frame(Bitmap code, int width, int height) {
        // NV21 holds a full-size brightness plane followed by a half-size interleaved colour
        // plane. For a 640x480 preview that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 0xff);
        // Colour bytes of 128 carry no colour, so the white brightness plane gives a white
        // picture.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // For a 640x480 preview the code is 240 px square, starting at row (480-240)/2 = 120 and
        // column (640-240)/2 = 200.
        int side = height / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Scales the bitmap to side x side by nearest pixel. The low byte of the ARGB
                // pixel, which is blue, serves as brightness; for black and white pixels it equals
                // the brightness.
                int pixel = code.getPixel(x * code.getWidth() / side, y * code.getHeight() / side);
                frame[((height - side) / 2 + y) * width + (width - side) / 2 + x] = (byte) (pixel & 0xff);
            }
        }
        return frame;
    }
}
