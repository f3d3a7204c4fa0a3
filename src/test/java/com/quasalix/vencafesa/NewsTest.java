/*
 * Covers the news screens: the home screen's badge and cached list, a full download when nothing
 * is cached, reloads that merge items by codigo, and a push message that refreshes an open list.
 * Server-side changes are played by editing the news array in OperatorService.data in place before
 * the app asks for it. Each test starts the service in @Before and builds its screens from App's
 * helpers.
 */
package com.quasalix.vencafesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import operator.OperatorService;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    @Before
    public void service() throws Exception {
        App.startService();
    }

    /**
     * Counts through the ListView's own adapter rather than the arrayAdapter field, so the count
     * reflects what the list actually shows.
     */
    private static int count(Noticias noticias) {
        return ((ListView) noticias.findViewById(R.id.listViewNoticias)).getAdapter().getCount();
    }

    /**
     * This is a linear scan that returns the first item with that codigo, or null. The null keeps
     * the equals checks in waitFor false instead of throwing.
     */
    private static String title(Noticias noticias, String codigo) {
        for (int i = 0; i < noticias.arrayAdapter.getCount(); i++) {
            if (noticias.arrayAdapter.getItem(i).getCodigo().equals(codigo)) {
                return noticias.arrayAdapter.getItem(i).getDescripcion();
            }
        }
        return null;
    }

    /** Opens the news from the main screen, with no cache: all of them are downloaded. */
    private static Noticias downloadNews() {
        Activity main = App.start(true);
        App.tap(main, "goToNoticias");
        Noticias noticias = App.next(main);
        // The download must reach three items, whereas the cached list in the home-screen test
        // holds two.
        App.waitFor("the news download", () -> count(noticias) == 3);
        return noticias;
    }

    /** Plays the operator updating a news item today, under the same codigo. */
    private static void update(String codigo, String descripcion) {
        // Every entry with the given codigo is changed, and its fecha is set to today in
        // yyyy-MM-dd so it reads as newly updated. An unknown codigo changes nothing.
        for (com.google.gson.JsonElement n : OperatorService.data.getAsJsonArray("news")) {
            JsonObject item = n.getAsJsonObject();
            if (item.get("codigo").getAsString().equals(codigo)) {
                item.addProperty("descripcion", descripcion);
                item.addProperty("fecha", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            }
        }
    }

    @Test
    public void newsAreCachedByTheHomeScreenAndOpenOneByOne() {
        PrincipalActivity home = App.loginDemo();
        // The badge has to appear before the tap, because the assertion below checks that opening
        // the news hides it (INVISIBLE, not GONE).
        App.waitFor("the news badge", () -> home.findViewById(R.id.textView59).getVisibility() == View.VISIBLE);
        App.tap(home, "goToNoticias");
        assertEquals(View.INVISIBLE, home.findViewById(R.id.textView59).getVisibility());
        Noticias noticias = App.next(home);
        // No wait is needed here: the two items are already there from the home screen's cache.
        assertEquals(2, count(noticias));

        ListView list = noticias.findViewById(R.id.listViewNoticias);
        // This makes the list create its child views, so getChildAt(0) is not null when the click
        // is performed.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        DetailNoticia detail = App.next(noticias);
        assertEquals("Fruta fresca cada lunes", App.text(detail, R.id.txtTitulo));
        assertTrue(App.text(detail, R.id.txtNoticia).startsWith("Reponemos la fruta"));
    }

    @Test
    public void aDownloadMergesUpdatedItemsByTheirCode() {
        Noticias noticias = downloadNews();

        update("N2", "Fruta fresca cada día");
        App.tap(noticias, "reloadNoticias");
        // The first dialog is kept because the second reload replaces the progressBar field. The
        // wait below reads the field on every poll, so it tracks the newer dialog.
        ProgressDialog first = noticias.progressBar;
        App.tap(noticias, "reloadNoticias");
        App.waitFor("the downloads", () -> !noticias.progressBar.isShowing());
        // Two reloads in a row must not leave the earlier dialog showing.
        assertFalse(first.isShowing());
        assertEquals("Fruta fresca cada día", title(noticias, "N2"));
        // The count stays at three, so the changed N2 replaced its old entry rather than being
        // appended.
        assertEquals(3, count(noticias));
    }

    @Test
    public void aPushedNewsItemRefreshesTheOpenListAndNotifies() {
        Noticias noticias = downloadNews();

        update("N1", "Café de comercio justo");
        PushNotificationsService push = Robolectric.buildService(PushNotificationsService.class).create().get();
        push.onMessageReceived(new RemoteMessage(Map.of("type", "noticia", "title", "Noticias", "body", "Café de comercio justo"), 1000L));
        App.waitFor("the pushed item", () -> "Café de comercio justo".equals(title(noticias, "N1")));
        NotificationManager manager = (NotificationManager) noticias.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted for the single pushed message.
        assertEquals(1, shadowOf(manager).size());
    }
}
