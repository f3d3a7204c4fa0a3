/*
 * Tests operator selection by QR code, from the main screen and from the lector_qr reader that the
 * news button opens when no operator is active. It also checks that each scanner gives up its
 * camera when left, and that the corporate screen opens. qr builds scan results in the encoded
 * form the scanners accept. @After restores the operator fields in Variables that these tests
 * change.
 */
package com.quasalix.vencafesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;

@RunWith(RobolectricTestRunner.class)
public class QrAndCorporateTest {
    /** The operators' QR codes carry "code;name" in the cipher that the scanners reverse. */
    private static final String QR_CIPHER = "ab%$@c.dCD<MNATXYZÑOE56!ef>g&hFGUVWH;IJij)(3LPQR4k=lmvwBKSxynño9_-pq^r12stuz078";

    /**
     * Each character is replaced by the one five places later in QR_CIPHER, wrapping modulo its
     * length. A character absent from the table has indexOf -1, so it lands at index 4.
     */
    private static Result qr(String text) {
        StringBuilder code = new StringBuilder();
        for (char c : text.toCharArray()) {
            code.append(QR_CIPHER.charAt((QR_CIPHER.indexOf(c) + 5) % QR_CIPHER.length()));
        }
        return new Result(code.toString(), null, null, BarcodeFormat.QR_CODE);
    }

    @Before
    public void service() throws Exception {
        App.startService();
    }

    @After
    public void operator() {
        // Other tests assert on this operator (for example NORTEMAQ), so the static fields changed
        // here are put back after every test.
        Variables.empresa = 51;
        Variables.nombre_empresa = "NORTEMAQ";
        Variables.activo = true;
    }

    @Test
    public void scanningAnOperatorsCodeAsksForTheCameraAndStoresTheCompany() {
        MainActivity main = (MainActivity) App.start(true);
        App.tap(main, "btnEscaner");
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Granting the permission on the shadow application does not deliver a result, so the test
        // calls the permission callback directly.
        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Text without a "code;name" pair is rejected: a toast is shown and no empresa preference
        // is stored.
        main.handleResult(qr("VENDOMATIC"));
        assertEquals("Código QR no válido", App.toast());
        assertFalse(App.prefs().contains("empresa"));
        main.handleResult(qr("52;VENDOMATIC"));
        // A valid code stores the number as an int preference and the name in Variables, then
        // reopens the main screen.
        assertEquals(52, App.prefs().getInt("empresa", 0));
        assertEquals("VENDOMATIC", Variables.nombre_empresa);
        assertTrue(App.next(main) instanceof MainActivity);
    }

    /** The camera that the scanner on the screen holds, once it has opened it. */
    private static Camera camera(Activity activity) {
        // The scanner is assumed to be the first child of the content view.
        View scanner = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        try {
            // mCameraWrapper is private, so it is read by reflection. It stays null until the
            // scanner has opened a camera.
            Field wrapper = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
            wrapper.setAccessible(true);
            CameraWrapper camera = (CameraWrapper) wrapper.get(scanner);
            return camera == null ? null : camera.mCamera;
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError, so the test fails instead of
            // erroring.
            throw new AssertionError(e);
        }
    }

    @Test
    public void leavingAScannerReleasesItsCamera() {
        // The permission is granted before start-up, so the scanner opens without a request round
        // trip.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = (MainActivity) App.start(true);
        App.tap(main, "btnEscaner");
        App.waitFor("the camera", () -> camera(main) != null);
        Camera camera = camera(main);
        main.onBackPressed();
        assertTrue(shadowOf(camera).isReleased());

        // With no active operator, the next screen's news button leads to the reader instead of
        // the news.
        Variables.activo = false;
        Activity again = App.next(main);
        App.tap(again, "goToNoticias");
        lector_qr reader = App.next(again);
        App.tap(reader, "btnEscaner");
        App.waitFor("the reader's camera", () -> camera(reader) != null);
        Camera first = camera(reader);
        // After leaving, the first camera must be released. On return, a different Camera object
        // must be opened, which the wait checks by identity.
        App.leaveAndReturn(reader);
        assertTrue(shadowOf(first).isReleased());
        App.waitFor("the camera again", () -> camera(reader) != null && camera(reader) != first);
    }

    @Test
    public void withoutAnActiveOperatorNewsOpenTheScanner() {
        Variables.activo = false;
        Activity main = App.start(true);
        App.tap(main, "goToNoticias");
        lector_qr reader = App.next(main);
        App.tap(reader, "btnEscaner");
        // With the number last, the code is rejected and the operator stays inactive: the company
        // number must come first.
        reader.handleResult(qr("AUTOVENTA;53"));
        assertEquals("Código QR no válido", App.toast());
        assertFalse(Variables.activo);
        reader.handleResult(qr("53;AUTOVENTA"));
        assertEquals(53, Variables.empresa);
        assertTrue(Variables.activo);
        assertTrue(App.next(reader) instanceof MainActivity);
    }

    @Test
    public void theCorporateScreenOpensFromTheMainAndHomeScreens() {
        Activity main = App.start(true);
        App.tap(main, R.id.mvot_corp);
        Corporativa corporativa = App.next(main);
        // The name shown comes from Variables.nombre_empresa, which @After restores.
        assertEquals("NORTEMAQ", App.text(corporativa, R.id.txtEmpresa));
        App.tap(corporativa, "goBack");
        assertTrue(corporativa.isFinishing());

        PrincipalActivity home = App.loginDemo();
        App.tap(home, R.id.delikia_corp);
        assertTrue(App.next(home) instanceof Corporativa);
    }
}
