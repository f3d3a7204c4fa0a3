/*
 * Tests the cards screens after login. ListaDispositivos shows the balance and lists the phone's
 * own card first. A card opens DetailDispositivo and then its movements, and the all-movements
 * screen colours amounts by sign. Linking a card walks PasoDosNoQR, PasoConfirmar, PasoCuatroUno
 * and PasoCuatroDos until the service holds a third card.
 */
package com.quasalix.vencafesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import operator.OperatorService;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    @Before
    public void service() throws Exception {
        App.startService();
    }

    /**
     * Waits for the home balance before opening the cards, then for both of the account's cards to
     * load.
     */
    private static ListaDispositivos openCards() {
        PrincipalActivity home = App.loginDemo();
        App.waitFor("the balance", () -> App.text(home, R.id.txtSaldo).equals("8.80 €"));
        App.tap(home, "goToVincular");
        ListaDispositivos cards = App.next(home);
        App.waitFor("the cards", () -> cards.arrayAdapter.getCount() == 2);
        return cards;
    }

    /**
     * Builds the row view straight from the adapter, so the list does not need to be laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void theCardsListPutsThisPhoneFirstAndOpensACardsMovements() {
        ListaDispositivos cards = openCards();
        assertEquals("8.80 €", App.text(cards, R.id.textView47));
        Dispositivo phone = cards.arrayAdapter.getItem(0);
        assertEquals("Móvil Android", phone.getNameDispositivo());
        assertTrue(phone.getIs_current());

        ListView list = cards.findViewById(R.id.listDispositivos);
        // performItemClick takes the row view, its position and its id; position 1 is the second
        // card, since the phone's own card comes first.
        list.performItemClick(row(list, 1), 1, 1);
        DetailDispositivo detail = App.next(cards);
        assertEquals("Tarjeta oficina", App.text(detail, R.id.txtNombreDisp));
        App.tap(detail, "goToMovimientos");
        UltimosMovimientos movements = App.next(detail);
        App.waitFor("the card's movements", () -> movements.arrayAdapter.getCount() == 2);
        // A single card's movements carry that card's name as their tag name.
        assertEquals("- 1.20", movements.arrayAdapter.getItem(0).getPrecio());
        assertEquals("Tarjeta oficina", movements.arrayAdapter.getItem(0).getTagName());
    }

    @Test
    public void allMovementsShowPurchasesInRedAndRechargesInGreen() {
        ListaDispositivos cards = openCards();
        App.tap(cards, R.id.show_all_movements);
        UltimosMovimientos movements = App.next(cards);
        assertEquals("Todos los movimientos", App.text(movements, R.id.textView44));
        App.waitFor("the movements", () -> movements.arrayAdapter.getCount() == 2);
        ListView list = movements.findViewById(R.id.listMovimientos);
        TextView purchase = row(list, 0).findViewById(R.id.textView63);
        TextView recharge = row(list, 1).findViewById(R.id.textView63);
        assertEquals("+ 10.00", recharge.getText().toString());
        assertEquals(Color.rgb(255, 0, 0), purchase.getCurrentTextColor());
        assertEquals(Color.rgb(0, 255, 0), recharge.getCurrentTextColor());
    }

    @Test
    public void aCardIsLinkedOnceTheMachineHasTakenIt() throws Exception {
        ListaDispositivos cards = openCards();
        App.tap(cards, "goPasoUno");
        PasoDosNoQR paso = App.next(cards);
        App.type(paso, R.id.editText, "102");
        App.tap(paso, "goPasoConfirmar");
        App.waitForScreen(paso);
        PasoConfirmar confirmar = App.next(paso);
        assertEquals("102", App.text(confirmar, R.id.textView57));
        App.tap(confirmar, "goToPasoCuatroUno");
        PasoCuatroUno unoPaso = App.next(confirmar);
        // Runs pause, stop, restart, start and resume on PasoCuatroUno, to check that the step
        // still works after the user leaves and comes back.
        App.leaveAndReturn(unoPaso);
        App.tap(unoPaso, "goPasoCuatroDos");
        App.waitForScreen(unoPaso);
        // No 15 s wait is left running once the user has gone on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(unoPaso.isFinishing());
        PasoCuatroDos dos = App.next(unoPaso);

        // The machine takes the card only after its wait: the tries before that fail
        App.tap(dos, "showView");
        // Only the 3 s of main-looper time bring the follow-up toast inviting another try.
        App.waitForToast("Error al detectar dispositivo, vuelva a intentar");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Ahora puedes volver a pasar el soporte", App.toast());
        // Real time passes here, not just the looper's clock, so the service's wait can run out
        // before the second try.
        Thread.sleep(3000);
        App.tap(dos, "showView");
        App.waitFor("the linked card", () -> dos.findViewById(R.id.viewFin).getVisibility() == View.VISIBLE);
        // The account starts with two cards, so three means the new one was stored.
        assertEquals(3, OperatorService.accounts.get("1001").cards.size());
    }
}
