/*
 * Drives the app's start-up under Robolectric and prints the visible view tree of the screen it
 * reaches. The text is printed depth first, in child order, with each view taking one indented
 * line.
 */
package com.quasalix.vencafesa;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches SplashScreen as the phone would, against the service replacement,
 * and prints the screen that opens. -Dtutorial=seen starts as a returning user.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        App.startService();
        // The flag is true only when the property is exactly "seen". A missing property gives
        // null, and "seen".equals(null) is simply false.
        Activity screen = App.start("seen".equals(System.getProperty("tutorial")));
        System.out.println("Opened " + screen.getClass().getSimpleName() + ":");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning before the child walk hides an invisible view's whole subtree, not only the
        // view itself.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text falls through to its content description, so icon-only views
        // still show up in parentheses.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        } else if (view.getContentDescription() != null) {
            System.out.println("  (" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
