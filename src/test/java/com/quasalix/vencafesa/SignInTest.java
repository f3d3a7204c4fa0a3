/*
 * Covers every way into the home screen: Facebook and Google sign-in, registration by mail, log-in
 * by mail and a saved user, plus lost-password recovery. Sign-in results are delivered through
 * Robolectric's shadow of the activity that started them. Service failures are played with
 * OperatorService.down, and outcomes are read from toasts, shared preferences and the operator's
 * account map.
 */
package com.quasalix.vencafesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import operator.OperatorService;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void service() throws Exception {
        App.startService();
    }

    @Test
    public void facebookSignInRegistersTheAppAndAsksForThePolicies() {
        PrincipalActivity home = App.signIn(R.id.login_button, LoginButton.ACTION_SIGN_IN, "fb-77");
        assertEquals("fb-77", App.prefs().getString("Id", null));
        assertEquals("true", App.prefs().getString("isFacebook", null));
        // After registration the stored account must differ from the string compared here.
        assertNotEquals("00000000", AccountStorage.GetAccount(home));
        // The default of true makes a missing extra fail, so a new social account must carry
        // accept_gdpr explicitly set to false.
        assertFalse(home.getIntent().getBooleanExtra("accept_gdpr", true));
        // Registering creates a first card named "Tarjeta App" on the operator's account.
        assertEquals("Tarjeta App", OperatorService.accounts.get("fb-77").cards.get(0).name);
    }

    @Test
    public void googleSignInRegistersTheApp() {
        App.signIn(R.id.sign_in_button, GoogleSignInApi.ACTION_SIGN_IN, "g-42");
        assertEquals("g-42", App.prefs().getString("Id", null));
        assertEquals("true", App.prefs().getString("isGoogle", null));
        assertEquals("Ana Social", App.prefs().getString("Name", null));
    }

    @Test
    public void aSignInThatTheServiceNeverAnswersEndsItsWait() {
        Activity main = App.start(true);
        OperatorService.down = true;
        App.tap(main, R.id.login_button);
        // The test plays the sign-in screen: it takes the intent started for a result and returns
        // RESULT_OK with id, name and email extras. The service never answers it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "fb-3").putExtra("name", "Ana Social").putExtra("email", "fb-3@example.org"));
        App.waitForToast("No se ha podido hacer el login correctamente");
        // The waiting dialog must be dismissed once the failure toast appears.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCancelledSignInStaysOnTheMainScreen() {
        Activity main = App.start(true);
        App.tap(main, R.id.login_button);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // One queued start is discarded so that the null check below sees only starts made after
        // the cancel.
        shadowOf(main).getNextStartedActivity();
        assertEquals("Cancelado", App.toast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    private RegistroCorreo openRegistration() {
        Activity main = App.start(true);
        App.tap(main, "showMail");
        App.tap(main, "goToRegMail");
        return App.next(main);
    }

    /**
     * Every call retypes all three fields and sets the checkbox before submitting, so one form is
     * reused for each case.
     */
    private void fill(RegistroCorreo registro, String name, String email, String password, boolean policies) {
        App.type(registro, R.id.editText2, name);
        App.type(registro, R.id.editText3, email);
        App.type(registro, R.id.editText4, password);
        registro.<android.widget.CheckBox>findViewById(R.id.politics).setChecked(policies);
        App.tap(registro, "goToMain");
    }

    @Test
    public void registrationByMailChecksTheFormThenRegistersTheApp() {
        RegistroCorreo registro = openRegistration();
        // Each attempt changes one field from the valid set, so each toast pins one rule, checked
        // in this order: name, email, password length, policies. For example, "Al" is refused as a
        // name, "new@example" as an email and "abc" as a password.
        fill(registro, "Al", "new@example.org", "secret1", true);
        assertEquals("Completa el campo del nombre", App.toast());
        fill(registro, "Ana", "new@example", "secret1", true);
        assertEquals("El correo no es correcto", App.toast());
        fill(registro, "Ana", "new@example.org", "abc", true);
        assertEquals("La contraseña debe tener al menos 6 carácteres", App.toast());
        fill(registro, "Ana", "new@example.org", "secret1", false);
        assertEquals("Tienes que aceptar las políticas para poder continuar", App.toast());

        fill(registro, "Ana", "new@example.org", "secret1", true);
        // The form is checked on the device first, then the app registers with the service and
        // opens the home screen.
        App.waitForScreen(registro);
        assertTrue(App.next(registro) instanceof PrincipalActivity);
        assertEquals("Ana", App.prefs().getString("Name", null));
        String id = App.prefs().getString("Id", null);
        // The account is also stored in preferences under a key equal to the user's Id.
        assertEquals(AccountStorage.GetAccount(registro), App.prefs().getString(id, null));
    }

    @Test
    public void registrationByMailReportsTheServiceRefusals() {
        RegistroCorreo registro = openRegistration();
        // The service refusals are triggered in turn: an address already taken, a "+" the service
        // rejects, and then no service at all. None of them stores an Id.
        fill(registro, "Ana", App.DEMO_EMAIL, "secret1", true);
        App.waitForToast("El correo ya está registrado.");
        fill(registro, "Ana", "ana+x@example.org", "secret1", true);
        App.waitForToast("Formato del correo incorrecto. Solo se aceptan números, letras, ., _ y @.");
        OperatorService.down = true;
        fill(registro, "Ana", "ana@example.org", "secret1", true);
        App.waitForToast("En estos momentos no podemos realizar el registro. Disculpe las molestias.");
        assertNull(App.prefs().getString("Id", null));
    }

    @Test
    public void logInByMailRejectsAWrongPasswordThenOpensTheHomeScreen() {
        LoginCorreo login = App.openLogin(App.start(true));
        App.type(login, R.id.editText, App.DEMO_EMAIL);
        App.type(login, R.id.editText5, "wrong-password");
        App.tap(login, "goToMain");
        App.waitForToast("Correo o contraseña incorrectos.");

        App.type(login, R.id.editText5, App.DEMO_PASSWORD);
        App.tap(login, "goToMain");
        App.waitForScreen(login);
        PrincipalActivity home = App.next(login);
        // Here the default is false, so the extra must be present and true for a mail log-in.
        assertTrue(home.getIntent().getBooleanExtra("accept_gdpr", false));
        assertEquals("1001", App.prefs().getString("Id", null));
    }

    @Test
    public void aSavedUserGoesStraightToTheHomeScreen() {
        App.loginDemo();
        // A second start goes straight on to the home screen because the log-in above saved the
        // user.
        Activity main = App.start(true);
        assertTrue(App.next(main) instanceof PrincipalActivity);
    }

    @Test
    public void lostPasswordRecoveryStartsForAKnownAddressOnly() {
        LoginCorreo login = App.openLogin(App.start(true));
        App.tap(login, R.id.recover_pass);
        LostPassActivity lost = App.next(login);
        // The three outcomes are checked in order: no service, an unknown address, then a known
        // one, which closes the screen.
        OperatorService.down = true;
        App.type(lost, R.id.editText, App.DEMO_EMAIL);
        App.tap(lost, R.id.button5);
        App.waitForToast("Error de conexión");
        OperatorService.down = false;
        App.type(lost, R.id.editText, "nobody@example.org");
        App.tap(lost, R.id.button5);
        App.waitForToast("No hemos podido encontrar el correo");
        App.type(lost, R.id.editText, App.DEMO_EMAIL);
        App.tap(lost, R.id.button5);
        App.waitForToast("Estamos trabjando en recuperar tu contraseña, revisa tu correo.");
        assertTrue(lost.isFinishing());
    }
}
