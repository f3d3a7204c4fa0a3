/*
 * Tests the app's start-up. A first run lands on TutorialOne and starts CardService. The tutorial
 * steps forward and back, then stores "tutorial" as "true" and opens MainActivity. A later run
 * goes straight to MainActivity, which fetches the payment page's path into Variables.url_tpv.
 */
package com.quasalix.vencafesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void service() throws Exception {
        App.startService();
    }

    @Test
    public void firstRunOpensTheTutorialAndStartsTheCardService() {
        // With false, no tutorial flag is stored, so the splash opens the tutorial.
        TutorialOne tutorial = (TutorialOne) App.start(false);
        Intent service = shadowOf(tutorial.getApplication()).getNextStartedService();
        assertEquals(CardService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void tutorialStepsAndBackThenOpensTheMainScreen() {
        TutorialOne tutorial = (TutorialOne) App.start(false);
        // Three forward steps and one back leave contador at 2, where the noticias image shows;
        // the six taps after that carry it through to its end.
        for (int i = 0; i < 3; i++) {
            App.tap(tutorial, "next");
        }
        tutorial.onBackPressed();
        assertEquals(2, tutorial.contador);
        assertEquals(R.drawable.noticias, shadowOf(tutorial.imgTutorial.getDrawable()).getCreatedFromResId());
        for (int i = 0; i < 6; i++) {
            App.tap(tutorial, "next");
        }
        assertEquals("true", App.prefs().getString("tutorial", null));
        assertTrue(App.next(tutorial) instanceof MainActivity);
    }

    @Test
    public void laterRunsOpenTheMainScreenWhichFetchesThePaymentAddress() {
        Activity main = App.start(true);
        assertTrue(main instanceof MainActivity);
        App.waitFor("the payment page's path", () -> "tpv/pago.php".equals(Variables.url_tpv));
    }
}
