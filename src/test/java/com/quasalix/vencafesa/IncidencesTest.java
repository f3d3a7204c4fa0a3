/*
 * Tests the incidence screens reached from home. Incidencias lists the account's incidences, and
 * Incidencia checks and sends a new one, after which the list reloads on return. IncidenciaDetalle
 * marks the reply read, sends messages, keeps the text when sending fails, and adds messages that
 * arrive by push.
 */
package com.quasalix.vencafesa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import operator.OperatorService;

@RunWith(RobolectricTestRunner.class)
public class IncidencesTest {
    @Before
    public void service() throws Exception {
        App.startService();
    }

    /**
     * Measures and lays out the list so its view holders exist; without this,
     * findViewHolderForAdapterPosition finds no row.
     */
    private static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * The messages of the account's first incidence as the service stores them, used to check what
     * the chat sent and marked.
     */
    private static JsonArray messages() {
        return OperatorService.accounts.get("1001").incidences.get(0).getAsJsonArray("messages");
    }

    private static Incidencias openIncidences() {
        PrincipalActivity home = App.loginDemo();
        App.tap(home, "goToIncidencia");
        Incidencias incidencias = App.next(home);
        // The adapter is set once the incidences have loaded, so its presence marks the end of the
        // load.
        App.waitFor("the incidences", () -> incidencias.<RecyclerView>findViewById(R.id.list_incidences).getAdapter() != null);
        return incidencias;
    }

    @Test
    public void reportingAnIncidenceChecksTheFormAndRefreshesTheList() {
        Incidencias incidencias = openIncidences();
        View row = list(incidencias, R.id.list_incidences).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Abierta", ((TextView) row.findViewById(R.id.incidence_state)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.button_show).getVisibility());

        incidencias.findViewById(R.id.add).performClick();
        // The request is peeked rather than taken, so App.next can still open Incidencia from it,
        // and the result is later delivered for it.
        ShadowActivity.IntentForResult request = shadowOf(incidencias).peekNextStartedActivityForResult();
        Incidencia incidencia = App.next(incidencias);
        // Three entries in the spinner show that the types call has finished.
        App.waitFor("the incidence types", () -> ((Spinner) incidencia.findViewById(R.id.spinner_type)).getCount() == 3);
        App.tap(incidencia, "setIncidencia");
        // With both fields empty, the form is refused without any service call.
        assertEquals("Introduce número máquina y problema", App.toast());

        App.type(incidencia, R.id.editText3, "999");
        App.type(incidencia, R.id.editText4, "No hay máquina");
        App.tap(incidencia, "setIncidencia");
        // Machine 999 does not exist, so the service refuses the incidence.
        App.waitForToast("Fallo al registrar, vuelva a intentar.");

        App.type(incidencia, R.id.editText3, "101");
        App.type(incidencia, R.id.editText4, "Se queda con las monedas");
        ((Spinner) incidencia.findViewById(R.id.spinner_type)).setSelection(1);
        App.tap(incidencia, "setIncidencia");
        App.waitForToast("Incidencia registrada correctamente, nos pondremos en contacto lo antes posible.");
        // The stored title joins the machine number with the type at spinner position 1; it is the
        // account's second incidence.
        assertEquals("Máquina 101: Producto atascado",
                OperatorService.accounts.get("1001").incidences.get(1).get("title").getAsString());

        // Coming back from Incidencia with RESULT_CANCELED still reloads the list, which now holds
        // two incidences.
        shadowOf(incidencias).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        App.waitFor("the refreshed list", () -> list(incidencias, R.id.list_incidences).getAdapter().getItemCount() == 2);
    }

    @Test
    public void theChatMarksRepliesReadSendsMessagesAndShowsPushedOnes() {
        Incidencias incidencias = openIncidences();
        list(incidencias, R.id.list_incidences).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.button_show).performClick();
        IncidenciaDetalle chat = App.next(incidencias);
        assertEquals("Máquina 101 no devuelve cambio", App.text(chat, R.id.title));
        // Opening the chat marks the reply, message 1, as read in the service.
        App.waitFor("the reply to be marked read", () -> messages().get(1).getAsJsonObject().get("read").getAsBoolean());

        // The rows' texts share the id "message": the input is the one beside the send button
        View input = ((View) chat.findViewById(R.id.send_button).getParent()).findViewById(R.id.message);
        ((TextView) input).setText("Gracias");
        App.tap(chat, R.id.send_button);
        App.waitFor("the message to reach the service", () -> messages().size() == 3);
        assertEquals("Gracias", messages().get(2).getAsJsonObject().get("text").getAsString());
        assertEquals(3, list(chat, R.id.list_messages).getAdapter().getItemCount());

        OperatorService.down = true;
        ((TextView) input).setText("¿Cuándo?");
        App.tap(chat, R.id.send_button);
        App.waitForToast("No se ha podido enviar el mensaje");
        // When sending fails, the input keeps its text and no row is added, so the user can send
        // it again.
        assertEquals("¿Cuándo?", ((TextView) input).getText().toString());
        assertEquals(3, list(chat, R.id.list_messages).getAdapter().getItemCount());
        OperatorService.down = false;

        PushNotificationsService push = Robolectric.buildService(PushNotificationsService.class).create().get();
        // A push of type "incidencia" for incidence 1 reaches the open chat and becomes its fourth
        // row.
        push.onMessageReceived(new RemoteMessage(Map.of("type", "incidencia", "title", "Incidencia", "body", "Resuelto",
                "message", "Ya está resuelto", "date", "2026-12-17T10:00:00.000+01:00", "id_message", "77", "id_incidence", "1"), 2000L));
        App.waitFor("the pushed message", () -> list(chat, R.id.list_messages).getAdapter().getItemCount() == 4);
    }
}
