/*
 * Tests the home screen after login: the balance, the user's name, the news and incidence badges,
 * and the event panel. It also checks that a failed incidence count hides its badge and that a new
 * social account accepts the policies. Credit goes to a machine by number, and the recent machines
 * list keeps favourites first, holds at most four and outlasts a restart.
 */
package com.quasalix.vencafesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.login.widget.LoginButton;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import operator.OperatorService;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before
    public void service() throws Exception {
        App.startService();
    }

    private static boolean shown(PrincipalActivity home, int id) {
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void homeShowsTheAccountItsNewsIncidencesAndEvent() {
        PrincipalActivity home = App.loginDemo();
        // The balance, both badges and the event panel load through separate calls, and the two
        // preferences are written by others, so all are awaited together before any assertion.
        App.waitFor("the home screen's data", () -> App.text(home, R.id.txtSaldo).equals("8.80 €")
                && shown(home, R.id.textView59) && shown(home, R.id.textView_chat) && shown(home, R.id.eventosRL)
                && App.prefs().contains("token_braintree") && App.prefs().contains("tiene_tarjetas"));
        assertEquals("Cliente Demo", App.text(home, R.id.txtNameUser));
        assertEquals("2", App.text(home, R.id.textView59));
        assertEquals("1", App.text(home, R.id.textView_chat));
        assertEquals("true", App.prefs().getString("tiene_tarjetas", null));
        // The home screen passes the app's Firebase token to the service, which stores it on
        // account 1001.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), OperatorService.accounts.get("1001").pushToken);
        assertTrue(shown(home, R.id.bCerrarEvento));
        App.tap(home, "cerrarWeb");
        assertEquals(View.GONE, home.findViewById(R.id.eventosRL).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.viewGDPR).getVisibility());
    }

    @Test
    public void anIncidenceCountThatFailsHidesItsBadge() {
        PrincipalActivity home = App.loginDemo();
        App.waitFor("the incidences badge", () -> shown(home, R.id.textView_chat));
        // With the service down, coming back from the incidences reloads the badge count, and that
        // failed call hides the badge.
        OperatorService.down = true;
        App.tap(home, "goToIncidencia");
        ShadowActivity.IntentForResult incidences = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(incidences.intent, Activity.RESULT_CANCELED, null);
        App.waitFor("the badge to hide", () -> !shown(home, R.id.textView_chat));
    }

    @Test
    public void aNewSocialAccountAcceptsThePoliciesOnTheHomeScreen() {
        // A first sign-in through LoginButton's action with a new id shows the policies panel, and
        // accepting it marks the policies on that id's account in the service.
        PrincipalActivity home = App.signIn(R.id.login_button, LoginButton.ACTION_SIGN_IN, "fb-9");
        assertTrue(shown(home, R.id.viewGDPR));
        App.tap(home, R.id.button_accept_gdpr);
        App.waitFor("the policies panel to close", () -> home.findViewById(R.id.viewGDPR).getVisibility() == View.GONE);
        assertTrue(OperatorService.accounts.get("fb-9").policies);
    }

    private static void sendCredit(PrincipalActivity home, String machine, String toast) {
        App.type(home, R.id.machine_input, machine);
        App.tap(home, R.id.send_credit);
        App.waitForToast(toast);
    }

    /**
     * RecyclerView creates view holders only once it has been measured and laid out, so each call
     * lays the list out at 1000 by 1000 before finding the row.
     */
    private static View row(PrincipalActivity home, int position) {
        RecyclerView list = home.findViewById(R.id.machines_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    @Test
    public void creditGoesToAMachineByNumberAndTheRecentMachinesAreKept() {
        PrincipalActivity home = App.loginDemo();
        // An empty machine field is refused before any service call, so the toast is there at
        // once, with no wait.
        App.tap(home, R.id.send_credit);
        assertEquals("Introduce un número", App.toast());
        // Unknown machines and machines without this feature are refused with their own toasts and
        // stay out of the recent list, which afterwards holds only 101 and 102.
        sendCredit(home, "999", "El número introducido no corresponde con ninguna máquina");
        sendCredit(home, "201", "Esta máquina no soporta esta funcionalidad");
        sendCredit(home, "101", "Crédito enviado correctamente");
        sendCredit(home, "102", "Crédito enviado correctamente");

        // The newest machine comes first until another is made a favourite
        RecyclerView list = home.findViewById(R.id.machines_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("102", ((android.widget.TextView) row(home, 0).findViewById(R.id.number)).getText().toString());
        // Starring row 1, machine 101, makes it a favourite and moves it to the top.
        row(home, 1).findViewById(R.id.star).performClick();
        assertEquals("101", ((android.widget.TextView) row(home, 0).findViewById(R.id.number)).getText().toString());
        // Tapping a row's container fills the number field with that machine, here 102, which is
        // now second.
        row(home, 1).findViewById(R.id.container).performClick();
        assertEquals("102", App.text(home, R.id.machine_input));

        // A fresh start reloads the list from "machines" in the preferences, with the favourite
        // still first.
        PrincipalActivity again = App.next(App.start(true));
        RecyclerView kept = again.findViewById(R.id.machines_list);
        assertEquals(2, kept.getAdapter().getItemCount());
        assertEquals("101", ((android.widget.TextView) row(again, 0).findViewById(R.id.number)).getText().toString());
    }

    @Test
    public void theRecentMachinesKeepFavouritesFirstAndAtMostFour() {
        PrincipalActivity home = App.loginDemo();
        sendCredit(home, "101", "Crédito enviado correctamente");
        row(home, 0).findViewById(R.id.star).performClick();
        for (String machine : new String[]{"102", "103", "104", "105"}) {
            sendCredit(home, machine, "Crédito enviado correctamente");
        }
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            numbers.append(((android.widget.TextView) row(home, i).findViewById(R.id.number)).getText()).append(" ");
        }
        // Trace: 101 is starred, then 102 to 105 each go in after the favourite, newest first, and
        // the four-item limit drops 102 as the oldest.
        assertEquals("101 105 104 103 ", numbers.toString());
        assertEquals(4, home.<RecyclerView>findViewById(R.id.machines_list).getAdapter().getItemCount());
    }
}
