/*
 * Tests card top-ups from the home screen of the demo account. @Before logs in and waits for the
 * balance and the cards flag. open enters the top-up screen once its promotion shows. pay plays
 * the browser: it scrapes the form from the HTML loaded into the WebView, posts it to the form's
 * action, and reports the redirect target back through the WebViewClient. OperatorService.gateway
 * decides whether a posted payment succeeds.
 */
package com.quasalix.vencafesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import operator.OperatorService;

@RunWith(RobolectricTestRunner.class)
public class TopUpTest {
    private PrincipalActivity home;

    @Before
    public void login() throws Exception {
        App.startService();
        home = App.loginDemo();
        // 8.80 is the starting balance that the expected balances below are built on.
        App.waitFor("the balance and cards", () -> "8.80".equals(App.prefs().getString("saldo", null))
                && App.prefs().contains("tiene_tarjetas"));
    }

    private SetSaldo open() {
        App.tap(home, "goSetSaldo");
        SetSaldo saldo = App.next(home);
        App.waitFor("the promotion", () -> saldo.findViewById(R.id.text_promo).getVisibility() == View.VISIBLE);
        return saldo;
    }

    /** Taps top-up and plays the browser: posts the page's form and tells the page where it ended. */
    private Map<String, String> pay(SetSaldo saldo) throws Exception {
        App.tap(saldo, "showCredito");
        App.waitFor("the payment page", () -> saldo.tpvView.getVisibility() == View.VISIBLE);
        WebView web = saldo.webView;
        String page = shadowOf(web).getLastLoadData().data;
        // Only the first action attribute is used.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        assertTrue(action.find());
        Map<String, String> form = new LinkedHashMap<>();
        StringBuilder body = new StringBuilder();
        // Inputs must list name before value, with double quotes, or they are skipped.
        Matcher input = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        while (input.find()) {
            form.put(input.group(1), input.group(2));
            // The body is form-encoded: names are sent raw, values are URL-encoded as UTF-8, and
            // pairs are joined with "&", e.g. cantidad=500&id_usuario=1001.
            body.append(body.length() > 0 ? "&" : "").append(input.group(1)).append("=")
                    .append(URLEncoder.encode(input.group(2), "UTF-8"));
        }
        HttpURLConnection post = (HttpURLConnection) new URL(action.group(1)).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read. The Location
        // is then handed to onPageFinished as the URL where the page ended.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(302, post.getResponseCode());
        shadowOf(web).getWebViewClient().onPageFinished(web, post.getHeaderField("Location"));
        return form;
    }

    @Test
    public void anUnpaidTopUpIsCancelled() throws Exception {
        SetSaldo saldo = open();
        assertEquals("Promo +10% de recarga con tarjeta", App.text(saldo, R.id.text_promo));
        // 8.80 plus a 5.00 top-up (cantidad "500") plus the 10% promotion of 0.50 gives 14.30.
        assertEquals("Tu saldo será: 14.30 €", App.text(saldo, R.id.saldo_futuro));
        Map<String, String> form = pay(saldo);
        assertEquals("500", form.get("cantidad"));
        assertEquals("1001", form.get("id_usuario"));
        assertEquals("Proceso cancelado", App.toast());
        assertEquals(View.GONE, saldo.tpvView.getVisibility());
        // The default gateway does not pay, so the balance stays at 8.80.
        assertEquals(8.8, OperatorService.balance(OperatorService.accounts.get("1001")), 0.001);
    }

    @Test
    public void aRememberedCardThatCantBeFetchedIsNotSent() {
        SetSaldo saldo = open();
        // Remembering is switched on, but the saved card cannot be fetched while the service is
        // down. The page must then lack the identifer field.
        saldo.findViewById(R.id.switch13).performClick();
        OperatorService.down = true;
        App.tap(saldo, "showCredito");
        App.waitFor("the payment page", () -> saldo.tpvView.getVisibility() == View.VISIBLE);
        assertFalse(shadowOf(saldo.webView).getLastLoadData().data.contains("identifer"));
    }

    @Test
    public void paidTopUpsRememberTheCardUpToTheDailyLimit() throws Exception {
        // Every posted form counts as paid from here on.
        OperatorService.gateway = form -> true;
        SetSaldo saldo = open();
        saldo.findViewById(R.id.switch13).performClick();
        ((SeekBar) saldo.findViewById(R.id.seekBarCantidad)).setProgress(45);
        // When the card is to be remembered, the user id is sent with a leading ".".
        assertEquals(".1001", pay(saldo).get("id_usuario"));
        assertEquals("Saldo recargado, actualiza para ver", App.toast());
        assertTrue(saldo.isFinishing());
        String card = OperatorService.accounts.get("1001").rememberedCard;

        SetSaldo again = open();
        // The second top-up sends the card saved by the first under identifer.
        assertEquals(card, pay(again).get("identifer"));
        // The two paid top-ups have added 50.00 to the starting 8.80.
        assertEquals(58.8, OperatorService.balance(OperatorService.accounts.get("1001")), 0.001);

        SetSaldo third = open();
        App.tap(third, "showCredito");
        // Once 50.00 has been added, a third top-up is refused with the limit message.
        assertTrue(App.toast().startsWith("Por seguridad no se permiten recargas superiores a 50€"));

        third.findViewById(R.id.switch13).performClick();
        AlertDialog forget = (AlertDialog) ShadowDialog.getLatestDialog();
        // Switching remembering off asks for confirmation first. Accepting clears the recordar
        // preference and the operator's remembered card.
        forget.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor("the card to be forgotten", () -> !App.prefs().getBoolean("recordar", true));
        assertNull(OperatorService.accounts.get("1001").rememberedCard);
    }
}
