/*
 * Checks the profile screen against the operator's account records. It covers the shown account
 * data, a switch whose state survives reopening the screen, sign-out clearing the push token and
 * the saved Id, editing that requires the current password, deleting a social account, and the
 * legal screens. Failure cases set OperatorService.down and reset it before the next attempt in
 * the same test.
 */
package com.quasalix.vencafesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import com.facebook.login.widget.LoginButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import operator.OperatorService;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Before
    public void service() throws Exception {
        App.startService();
    }

    private static Perfil openProfile(PrincipalActivity home) {
        App.tap(home, "goToPerfil");
        return App.next(home);
    }

    /**
     * The next started activity is consumed here, so this check can run only once per leave. It
     * requires the app to relaunch through SplashScreen.
     */
    private static void waitForRelaunch(Activity from) {
        App.waitForScreen(from);
        Intent relaunch = shadowOf(from).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void profileShowsTheAccountKeepsTheLikesAndSignsOut() {
        PrincipalActivity home = App.loginDemo();
        // Waiting until the token is set means the empty token after sign-out shows that it was
        // cleared, not that it was never sent.
        App.waitFor("the push id", () -> OperatorService.accounts.get("1001").pushToken != null);
        Perfil perfil = openProfile(home);
        assertEquals("Cliente Demo", App.text(perfil, R.id.textView28));
        assertEquals(App.DEMO_EMAIL, App.text(perfil, R.id.textView27));
        assertEquals("Conectado: NORTEMAQ", App.text(perfil, R.id.textView47));

        perfil.findViewById(R.id.switch8).performClick();
        // The switch is read on a freshly opened profile screen, so the test proves the state was
        // kept and not just toggled on the clicked view.
        assertTrue(openProfile(home).<Switch>findViewById(R.id.switch8).isChecked());

        // Sign-out takes two taps in this order: showCerrar, then exit.
        App.tap(perfil, "showCerrar");
        App.tap(perfil, "exit");
        waitForRelaunch(perfil);
        // On sign-out the token becomes an empty string rather than null, and the Id preference is
        // removed.
        assertEquals("", OperatorService.accounts.get("1001").pushToken);
        assertNull(App.prefs().getString("Id", null));
    }

    @Test
    public void editingTheProfileChecksTheCurrentPassword() {
        Perfil perfil = openProfile(App.loginDemo());
        App.tap(perfil, R.id.imageButton15);
        EditarPerfil editar = App.next(perfil);
        App.type(editar, R.id.editText2, "Demo Editado");
        App.type(editar, R.id.editText3, "not-my-password");
        App.type(editar, R.id.editText4, "nueva123");
        App.tap(editar, "editar");
        App.waitForToast("Contraseña incorrecta.");

        // With the service down, the screen must stay open and the saved name must stay unchanged.
        // The flag is cleared so the next attempt succeeds.
        OperatorService.down = true;
        App.type(editar, R.id.editText3, App.DEMO_PASSWORD);
        App.tap(editar, "editar");
        App.waitForToast("Error de conexión");
        assertFalse(editar.isFinishing());
        assertEquals("Cliente Demo", App.prefs().getString("Name", null));
        OperatorService.down = false;

        App.type(editar, R.id.editText3, App.DEMO_PASSWORD);
        App.tap(editar, "editar");
        App.waitFor("the edit to finish", editar::isFinishing);
        assertEquals("Demo Editado", App.prefs().getString("Name", null));
        // A successful edit updates both the local name and the operator-side password.
        assertEquals("nueva123", OperatorService.accounts.get("1001").password);
    }

    @Test
    public void aSocialAccountIsDeletedWithItsReasons() {
        Perfil perfil = openProfile(App.signIn(R.id.login_button, LoginButton.ACTION_SIGN_IN, "fb-5"));
        App.tap(perfil, R.id.imageButton15);
        eliminar_cuenta eliminar = App.next(perfil);
        App.tap(eliminar, "eliminar");
        // The first tap only shows the confirmation area, and the reason is typed there before
        // confirming.
        assertEquals(View.VISIBLE, eliminar.findViewById(R.id.viewCerrar2).getVisibility());
        App.type(eliminar, R.id.editText2, "Ya no uso las máquinas");
        OperatorService.down = true;
        App.tap(eliminar, "confirmEliminar");
        App.waitForToast("Problemas al eliminar, vuelva a intentar.");
        // A failed deletion leaves the user signed in under the same Id.
        assertEquals("fb-5", App.prefs().getString("Id", null));
        OperatorService.down = false;
        App.tap(eliminar, "confirmEliminar");
        waitForRelaunch(eliminar);
        assertFalse(OperatorService.accounts.containsKey("fb-5"));
    }

    @Test
    public void theLegalNoticeAndThePrivacyPolicyAreShown() {
        PrincipalActivity home = App.loginDemo();
        Perfil perfil = openProfile(home);
        App.tap(perfil, "goAvisoLegal");
        Informacion informacion = App.next(perfil);
        assertTrue(App.text(informacion, R.id.tv_aviso_legal).startsWith("El presente aviso legal"));
        App.tap(informacion, "goToIncidencia");
        assertTrue(App.next(informacion) instanceof Incidencia);

        // The policy link is tapped on the home screen, which still answers after the profile and
        // legal screens were opened over it.
        App.tap(home, R.id.open_politics);
        GDPR gdpr = App.next(home);
        assertTrue(App.text(gdpr, R.id.tv_proteccion_datos).startsWith("Mediante la presente política"));
    }
}
