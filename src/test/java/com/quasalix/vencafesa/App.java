package com.quasalix.vencafesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import operator.OperatorService;

/**
 * Drives the app as a user would: starts it at SplashScreen, follows the screens it opens, taps
 * views and waits for the service calls, against the service replacement in stubs/.
 */
final class App {
    private App() {
    }

    static void startService() throws Exception {
        OperatorService.start();
        OperatorService.gateway = form -> false;
        OperatorService.down = false;
    }

    /** Starts the app at its launcher screen and returns the screen that the splash opens. */
    static Activity start(boolean tutorialSeen) {
        if (tutorialSeen) {
            prefs().edit().putString("tutorial", "true").commit();
        }
        Activity splash = open(SplashScreen.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return next(splash);
    }

    private static final Map<Activity, ActivityController<?>> screens = new IdentityHashMap<>();

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** Opens the screen that the given one started last, pausing that one, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened from " + from.getClass().getSimpleName(), intent);
        ActivityController<?> previous = screens.remove(from);
        if (previous != null && !from.isFinishing()) {
            previous.pause();
        }
        try {
            return open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Leaves the screen and comes back to it, as the home button and the app's icon do. */
    static void leaveAndReturn(Activity activity) {
        screens.get(activity).pause().stop().restart().start().resume();
    }

    /** Runs the main thread until the condition holds, while the service calls run. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForToast(String text) {
        waitFor("toast " + text + " (last: " + toast() + ")", () -> text.equals(toast()));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitForScreen(Activity from) {
        waitFor("a screen opened from " + from.getClass().getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivity() != null);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the view with the id, or the one whose android:onClick names the handler; earlier toasts are dropped. */
    static void tap(Activity activity, int id) {
        ShadowToast.reset();
        assertTrue(activity.findViewById(id).performClick());
    }

    static void tap(Activity activity, String handler) {
        View view = find(activity.getWindow().getDecorView(), handler);
        assertNotNull("no view calls " + handler, view);
        ShadowToast.reset();
        assertTrue(view.performClick());
    }

    private static View find(View view, String handler) {
        if (handler.equals(onClickOf(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), handler);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The method that a layout's android:onClick names, as the inflater's listener holds it. */
    private static String onClickOf(View view) {
        View.OnClickListener listener = shadowOf(view).getOnClickListener();
        if (listener == null) {
            return null;
        }
        try {
            Field name = listener.getClass().getDeclaredField("mMethodName");
            name.setAccessible(true);
            return (String) name.get(listener);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    static final String DEMO_EMAIL = "demo@nortemaq.es";
    static final String DEMO_PASSWORD = "demo1234";

    /** From the main screen, through the e-mail panel and the registration screen, to the log-in screen. */
    static LoginCorreo openLogin(Activity main) {
        tap(main, "showMail");
        tap(main, "goToRegMail");
        RegistroCorreo registro = next(main);
        tap(registro, "goToLogin");
        return next(registro);
    }

    /** Logs in by e-mail from the app's start and returns the home screen it opens. */
    static PrincipalActivity login(String email, String password) {
        LoginCorreo login = openLogin(start(true));
        type(login, R.id.editText, email);
        type(login, R.id.editText5, password);
        tap(login, "goToMain");
        waitForScreen(login);
        return next(login);
    }

    /** Taps a sign-in button and plays its sign-in screen: it answers with the account. */
    static PrincipalActivity signIn(int button, String action, String id) {
        Activity main = start(true);
        tap(main, button);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).getNextStartedActivity();
        assertEquals(action, request.intent.getAction());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("id", id).putExtra("name", "Ana Social").putExtra("email", id + "@example.org"));
        waitForScreen(main);
        return next(main);
    }

    static PrincipalActivity loginDemo() {
        return login(DEMO_EMAIL, DEMO_PASSWORD);
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }
}
