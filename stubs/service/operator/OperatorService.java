/*
 * Replacement for the operator's SOAP web service, which can't be had here. A plain HTTP server on
 * this machine's loopback that answers every operation the app calls (shared/service.md) from its
 * own state, held in memory for the server's run and loaded from operator-data.json. It also serves
 * the payment page (a billing stand-in that declines unless a test hands it a gateway that pays)
 * and stands in for the vending machines' card readers when a card is linked. The operation and
 * field names are the app's opaque keys, answered as they are. See README.md.
 */
package operator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OperatorService {
    // Fields, by the keys the app sends them under
    static final String USER = "C7D147A423C5C55DA0CBDE6C730ACA93", USER_B = "077F3DBFEE7D38F4755740CC84D92508",
            USER_C = "002F88783DF1AD9465E7D3ABBD57F69C", NAME = "275B26BEBC72997B2E5386A1D5158BAF",
            NEW_NAME = "D42D240155FF7812CD33F3B90B414313", EMAIL = "BAEF27F5348395CE240ADCF92D208C2A",
            LOST_EMAIL = "1B34B8233C474B8404E952991FC57B3C", PASSWORD = "D3BA9B787604A33153701EC5C0AC1DD3",
            CURRENT_PASSWORD = "D379C0D7D58F93002E372410D7784785", NEW_PASSWORD = "048C8FBF05B8F7E1A83F27986ACFB521",
            NEW_CARD = "0274110BF9AF96BC1CD2D56225C8B519", POLICIES = "389B965E4EEC297FD14EA5A54688B00D",
            SINCE = "D567882B8B6DD04A4396FA3797FB9335", NEWS_MAX = "8FF90C0EBCABFE9F645F110131CE7698",
            PUSH_TOKEN = "94D4140195A0C45FDEA7C8231A0D15F9", CREDIT_MACHINE = "223CD37A6B6FEDB9D721F60276D69FBC",
            MACHINE = "62C6921F2628A8D0FEAEDD2189216063", PROBLEM = NAME, TYPE = "B30474F841345460E6480ADCF8FC3A34",
            INCIDENCE = "F4A77AF7CB310F05A2B88EDDF4713238", TEXT = "85C1DFE7E6896A9BF81802B9C789E132",
            MESSAGE = "66E730AC8505BF57C24DF5949B6B0583", CARD = "CF56D2DB0771CDB9148A22BCDC2A756E",
            MOVEMENTS_MAX = "78BCBEE55540FEFC3EA5B71974896261";

    /** The payment gateway behind the payment page: it declines every payment. */
    public static Predicate<Map<String, String>> gateway = form -> false;

    /** While set, every SOAP call fails as an unreachable service does. */
    public static volatile boolean down;

    static final Pattern FIELD = Pattern.compile("<([^\\s/>]+)([^>]*?)(?:/>|>(.*?)</\\1>)", Pattern.DOTALL);
    static final String CIPHER = "ab%$@c<M/NATX.dCD,YZ:ÑOE56!ef>g&hFIJij)3LGUVWH;PQRvwBKSxy4k=lmnño9_-pq^r12stuz078";
    static final String DATE = "dd/MM/yyyy HH:mm:ss";

    static HttpServer server;
    public static JsonObject data;
    public static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, Link> links = new HashMap<>();
    static int nextId;

    public static class Account {
        public String id, email, password, name, pushToken, rememberedCard, code;
        public boolean policies;
        public String appTag;
        public final List<Card> cards = new ArrayList<>();
        public final List<JsonObject> incidences = new ArrayList<>();
    }

    public static class Card {
        public int id;
        public String name, tag;
        public boolean active;
        public final List<String[]> movements = new ArrayList<>(); // date, purchase, recharge
    }

    static class Link {
        final long started = System.currentTimeMillis();
        final int waitSeconds;

        Link(int waitSeconds) {
            this.waitSeconds = waitSeconds;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Operator service on " + System.getenv("VENCAFESA_SERVICE_URL"));
    }

    /** Starts the server at VENCAFESA_SERVICE_URL, once per process, with the data file's state. */
    public static synchronized void start() throws IOException {
        reset();
        if (server != null) {
            return;
        }
        URI url = URI.create(System.getenv("VENCAFESA_SERVICE_URL"));
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            if (down) {
                send(exchange, 503, "text/plain", "Service unavailable");
                return;
            }
            String reply;
            int status = 200;
            try {
                reply = envelope("<OperationResponse><OperationResult>"
                        + escape(answer(read(exchange))) + "</OperationResult></OperationResponse>");
            } catch (RuntimeException e) {
                status = 500;
                reply = envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                        + escape(String.valueOf(e)) + "</faultstring></soap:Fault>");
            }
            send(exchange, status, "text/xml; charset=utf-8", reply);
        });
        server.createContext("/", OperatorService::page);
        server.start();
    }

    /** Loads the operator's data and its sample accounts afresh. */
    public static synchronized void reset() throws IOException {
        try (InputStream in = OperatorService.class.getResourceAsStream("/operator-data.json")) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        accounts.clear();
        links.clear();
        nextId = 2000;
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject json = element.getAsJsonObject();
            Account account = newAccount(json.get("id").getAsString(), json.get("name").getAsString());
            account.email = json.get("email").getAsString();
            account.password = json.get("password").getAsString();
            account.policies = json.get("policies").getAsBoolean();
            for (JsonElement c : json.getAsJsonArray("cards")) {
                JsonObject cardJson = c.getAsJsonObject();
                Card card = newCard(account, cardJson.get("name").getAsString());
                card.tag = cardJson.get("tag").getAsString();
                card.active = cardJson.get("active").getAsBoolean();
                for (JsonElement m : cardJson.getAsJsonArray("movements")) {
                    JsonObject movement = m.getAsJsonObject();
                    card.movements.add(new String[]{movement.get("date").getAsString(), text(movement, "purchase"),
                            text(movement, "recharge")});
                }
            }
            for (JsonElement i : json.getAsJsonArray("incidences")) {
                account.incidences.add(i.getAsJsonObject().deepCopy());
            }
        }
    }

    static String text(JsonObject json, String name) {
        return json.has(name) ? json.get(name).getAsString() : " ";
    }

    static Account newAccount(String id, String name) {
        Account account = new Account();
        account.id = id;
        account.name = name;
        account.code = String.valueOf(nextId++);
        accounts.put(id, account);
        return account;
    }

    static Card newCard(Account account, String name) {
        Card card = new Card();
        card.id = nextId++;
        card.name = name;
        card.tag = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase(Locale.ROOT);
        card.active = true;
        account.cards.add(card);
        return card;
    }

    /** The operation's name and fields, read tolerantly: the names are opaque keys. */
    static Map<String, String> read(HttpExchange exchange) throws IOException {
        String xml = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher body = Pattern.compile("<[^>]*Body[^>]*>(.*)</[^>]*Body>", Pattern.DOTALL).matcher(xml);
        if (!body.find()) {
            throw new IOException("no SOAP body");
        }
        Matcher operation = FIELD.matcher(body.group(1));
        Map<String, String> request = new HashMap<>();
        if (operation.find()) {
            request.put("", operation.group(1));
            Matcher field = FIELD.matcher(operation.group(3) == null ? "" : operation.group(3));
            while (field.find()) {
                request.put(field.group(1), field.group(2).contains("nil=\"true\"") ? null : unescape(field.group(3)));
            }
        }
        return request;
    }

    static synchronized String answer(Map<String, String> r) {
        String operation = r.get("");
        Account user = accounts.get(r.getOrDefault(USER, r.getOrDefault(USER_B, r.get(USER_C))));
        switch (operation) {
            case "devolver_url_tpv":
                return json("property", encode(data.get("tpvPath").getAsString()));
            case "ED4585C6C87595AF139053EA51B359BC": { // register the app for a user
                String id = r.get(USER);
                if (id == null || id.isEmpty()) {
                    return json("id", "0");
                }
                if (user == null) {
                    user = newAccount(id, r.get(NAME));
                    user.email = r.get(EMAIL);
                }
                // A phone with no card tag stored for this user gets a new card of its own
                if ("true".equals(r.get(NEW_CARD))) {
                    user.appTag = newCard(user, "Tarjeta App").tag;
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("id", "1");
                reply.addProperty("property", "true".equals(r.get(NEW_CARD)) ? user.appTag : "");
                reply.addProperty("code", user.code);
                reply.addProperty("gdpr", user.policies ? "1" : "0");
                return reply.toString();
            }
            case "500515040F21AD8C82E7590952A87FD8": { // register by e-mail
                String email = r.get(EMAIL);
                if (!email.matches("[A-Za-z0-9._]+@[A-Za-z0-9._]+")) {
                    return "-2";
                }
                if (byEmail(email) != null) {
                    return "-1";
                }
                Account account = newAccount(String.valueOf(nextId++), r.get(NEW_NAME));
                account.email = email;
                account.password = r.get(PASSWORD);
                account.policies = "true".equals(r.get(POLICIES));
                return account.id;
            }
            case "63D6499F14AD02474AA0F9F998CFED37": { // log in by e-mail
                if (!r.get(EMAIL).matches("[A-Za-z0-9._]+@[A-Za-z0-9._]+")) {
                    return "-2";
                }
                Account account = byEmail(r.get(EMAIL));
                if (account == null || !account.password.equals(r.get(PASSWORD))) {
                    return "-1";
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("id", account.id);
                reply.add("properties", array(account.name));
                return reply.toString();
            }
            case "A1CC1803F58ED48437299C0788650C16": // lost password
                return byEmail(r.get(LOST_EMAIL)) == null ? "-1" : "0";
            case "36D906003B9BA8864B242F9DB4DEA155": { // balance
                double balance = user == null ? 0 : balance(user);
                JsonObject item = new JsonObject();
                item.add("properties", array(balance == 0 ? "" : money(balance)));
                JsonArray reply = new JsonArray();
                reply.add(item);
                return reply.toString();
            }
            case "1274A5838B2844DBFD6DD00ACCC56CAF": // news
                return news(r.get(SINCE).substring(0, 8), Integer.parseInt(r.get(NEWS_MAX)));
            case "B474C072D553B5FB621A96359E0A4700": { // the user's cards
                JsonArray reply = new JsonArray();
                for (Card card : user == null ? new ArrayList<Card>() : user.cards) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", card.id);
                    item.add("properties", array(card.name, card.active ? "1" : "0", card.tag));
                    reply.add(item);
                }
                return reply.toString();
            }
            case "38BFA42536F02F76AC4162C71C960744": { // unread incidence replies
                if (user == null) {
                    return "-1";
                }
                int unread = 0;
                for (JsonObject incidence : user.incidences) {
                    for (JsonElement m : incidence.getAsJsonArray("messages")) {
                        JsonObject message = m.getAsJsonObject();
                        unread += message.get("fromUser").getAsBoolean() || message.get("read").getAsBoolean() ? 0 : 1;
                    }
                }
                return String.valueOf(unread);
            }
            case "devuelve_eventos_app": {
                JsonObject event = data.getAsJsonObject("event");
                JsonObject reply = new JsonObject();
                reply.addProperty("url", base() + event.get("path").getAsString());
                reply.addProperty("bloqueante", event.get("bloqueante").getAsInt());
                return reply.toString();
            }
            case "16A1F79B052F50D0A162AC1D3E985556": // payment token
                return UUID.randomUUID().toString();
            case "7B808F7D2B4E002E20B0C5C008716AEC": // push id
                if (user != null) {
                    user.pushToken = r.get(PUSH_TOKEN);
                }
                return "0";
            case "D90D6F6D9D1F9D93C8951C0D29EFF267": // accept the policies
                if (user != null) {
                    user.policies = "true".equals(r.get(POLICIES));
                }
                return "0";
            case "8444BC2CEEFDC6197207F6059AAB752F": { // send credit to a machine
                JsonObject machine = machine(r.get(CREDIT_MACHINE));
                JsonObject reply = new JsonObject();
                if (user == null || user.cards.stream().noneMatch(c -> c.active)) {
                    reply.addProperty("id", -1);
                } else if (machine == null) {
                    reply.addProperty("id", -4);
                } else if (!machine.get("credit").getAsBoolean()) {
                    reply.addProperty("id", -5);
                } else {
                    reply.addProperty("id", 1);
                    JsonArray properties = new JsonArray();
                    properties.add(machine.get("number").getAsInt());
                    properties.add(machine.get("name").getAsString());
                    reply.add("properties", properties);
                }
                return reply.toString();
            }
            case "C7A2B23FDB3DE68A6A806E3D8559EB59": { // top-up promotion
                int percent = data.get("promoPercent").getAsInt();
                JsonObject reply = new JsonObject();
                reply.addProperty("id", percent > 0 ? "1" : "0");
                reply.addProperty("property", percent);
                return reply.toString();
            }
            case "E784A2EE46B0E08451CEF1C075D1146E": // remembered card
                return user == null || user.rememberedCard == null ? "-1" : user.rememberedCard;
            case "5D68DC9B2AFA744C8782B1F23623F0E5": // forget the remembered card
                if (user != null) {
                    user.rememberedCard = null;
                }
                return "0";
            case "86F16B183CFC6319DAC8A12DE92BB28F": { // incidence types
                JsonArray reply = new JsonArray();
                for (JsonElement t : data.getAsJsonArray("incidenceTypes")) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", t.getAsJsonObject().get("id").getAsInt());
                    item.add("properties", array(t.getAsJsonObject().get("name").getAsString()));
                    reply.add(item);
                }
                return reply.toString();
            }
            case "5902542852CAD296BAFF143331925851": { // report an incidence
                if (user == null || machine(r.get(MACHINE)) == null) {
                    return "-1";
                }
                String now = new SimpleDateFormat(DATE).format(new Date());
                JsonObject incidence = new JsonObject();
                incidence.addProperty("id", nextId++);
                incidence.addProperty("title", "Máquina " + r.get(MACHINE) + ": " + type(r.get(TYPE)));
                incidence.addProperty("date", now);
                incidence.addProperty("state", 1);
                incidence.addProperty("stateDescription", "Abierta");
                incidence.add("messages", new JsonArray());
                incidence.getAsJsonArray("messages").add(message(r.get(PROBLEM), now, true));
                user.incidences.add(incidence);
                return "0";
            }
            case "FB233F606366863C016FF86F96B19415": // the user's incidences
                return incidences(user);
            case "C58BBEC80E056E7D54D8BFF1ECDA2DC1": { // send a message
                JsonObject incidence = incidence(r.get(INCIDENCE));
                if (incidence == null) {
                    return "-1";
                }
                incidence.getAsJsonArray("messages").add(message(r.get(TEXT), new SimpleDateFormat(DATE).format(new Date()), true));
                return "0";
            }
            case "7D32DCC7E6C6B09E227E2E6D04BD3670": // mark a reply read
                for (Account account : accounts.values()) {
                    for (JsonObject incidence : account.incidences) {
                        for (JsonElement m : incidence.getAsJsonArray("messages")) {
                            if (m.getAsJsonObject().get("id").getAsString().equals(r.get(MESSAGE))) {
                                m.getAsJsonObject().addProperty("read", true);
                            }
                        }
                    }
                }
                return "0";
            case "D98939AFB8DE57DFFCFD52868946EDC5": // edit profile
                if (user == null || !user.password.equals(r.get(CURRENT_PASSWORD))) {
                    return "-1";
                }
                if (!r.get(NEW_NAME).isEmpty()) {
                    user.name = r.get(NEW_NAME);
                }
                if (!r.get(NEW_PASSWORD).isEmpty()) {
                    user.password = r.get(NEW_PASSWORD);
                }
                return "0";
            case "34FE7FF844D273CECDDA66E71609B2A4": // delete the account
                return user == null ? "-1" : accounts.remove(user.id) != null ? "0" : "-1";
            case "08145E6CCB78B295D8E9509917C48606": // one card's movements
                for (Account account : accounts.values()) {
                    for (Card card : account.cards) {
                        if (String.valueOf(card.id).equals(r.get(CARD))) {
                            return movements(List.of(card), Integer.parseInt(r.get(MOVEMENTS_MAX)));
                        }
                    }
                }
                return "[]";
            case "205E6E923577AE9D65EC5A44848FFB26": // all movements
                return movements(user == null ? List.of() : user.cards, Integer.parseInt(r.get(MOVEMENTS_MAX)));
            case "23B348434992600B3844C5B34D99DE39": { // machine ready to link?
                JsonObject machine = machine(r.get(MACHINE));
                return machine == null ? "-1" : machine.get("linkWait").getAsString();
            }
            case "EE831438F7E146D61D4E5A7B64A70744": { // start linking
                JsonObject machine = machine(r.get(MACHINE));
                if (machine == null || user == null) {
                    return "-1";
                }
                links.put(r.get(MACHINE) + "/" + user.id, new Link(machine.get("linkWait").getAsInt()));
                return "1";
            }
            case "FBC57AB698BDDF75146FA2FE0D14AF30": // the machine sees the user
                return user != null && links.containsKey(r.get(MACHINE) + "/" + user.id) ? "1" : "-1";
            case "62A8B959CEA33A11FF050458698D58EE": { // link the card shown at the machine
                Link link = user == null ? null : links.get(r.get(MACHINE) + "/" + user.id);
                if (link == null) {
                    return "-1";
                }
                // The machine's reader takes the card once its wait has passed
                if (System.currentTimeMillis() - link.started < link.waitSeconds * 1000L) {
                    return "-2";
                }
                links.remove(r.get(MACHINE) + "/" + user.id);
                newCard(user, "Tarjeta " + (user.cards.size() + 1));
                return "1";
            }
            default:
                throw new IllegalArgumentException("Unknown operation " + operation);
        }
    }

    static Account byEmail(String email) {
        return accounts.values().stream().filter(a -> email.equalsIgnoreCase(a.email)).findFirst().orElse(null);
    }

    static JsonObject machine(String number) {
        for (JsonElement m : data.getAsJsonArray("machines")) {
            if (m.getAsJsonObject().get("number").getAsString().equals(number)) {
                return m.getAsJsonObject();
            }
        }
        return null;
    }

    static String type(String id) {
        for (JsonElement t : data.getAsJsonArray("incidenceTypes")) {
            if (t.getAsJsonObject().get("id").getAsString().equals(id)) {
                return t.getAsJsonObject().get("name").getAsString();
            }
        }
        throw new IllegalArgumentException("Unknown incidence type " + id);
    }

    static JsonObject incidence(String id) {
        for (Account account : accounts.values()) {
            for (JsonObject incidence : account.incidences) {
                if (incidence.get("id").getAsString().equals(id)) {
                    return incidence;
                }
            }
        }
        return null;
    }

    static JsonObject message(String text, String date, boolean fromUser) {
        JsonObject message = new JsonObject();
        message.addProperty("id", nextId++);
        message.addProperty("text", text);
        message.addProperty("date", date);
        message.addProperty("fromUser", fromUser);
        message.addProperty("read", fromUser);
        return message;
    }

    static String incidences(Account user) {
        JsonArray reply = new JsonArray();
        for (JsonObject incidence : user == null ? new ArrayList<JsonObject>() : user.incidences) {
            JsonObject item = new JsonObject();
            item.addProperty("id_incidencia", incidence.get("id").getAsInt());
            item.addProperty("titulo", incidence.get("title").getAsString());
            item.addProperty("fecha", incidence.get("date").getAsString());
            item.addProperty("id_usuario", user.code);
            item.addProperty("estado", incidence.get("state").getAsInt());
            item.addProperty("estado_descripcion", incidence.get("stateDescription").getAsString());
            JsonArray messages = new JsonArray();
            for (JsonElement m : incidence.getAsJsonArray("messages")) {
                JsonObject message = m.getAsJsonObject();
                JsonObject out = new JsonObject();
                out.addProperty("id_mensaje", message.get("id").getAsInt());
                out.addProperty("mensaje_texto", message.get("text").getAsString());
                out.addProperty("fecha_mensaje", message.get("date").getAsString());
                out.addProperty("usuario_mensaje", message.get("fromUser").getAsBoolean() ? "1" : "0");
                out.addProperty("mensaje_leido", message.get("read").getAsBoolean() ? "1" : "0");
                messages.add(out);
            }
            item.add("mensajes", messages);
            reply.add(item);
        }
        return reply.toString();
    }

    /** News as a list of structures, newest first; the reply's list is read as items, not text. */
    static String news(String since, int max) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement n : data.getAsJsonArray("news")) {
            if (n.getAsJsonObject().get("fecha").getAsString().replace("-", "").compareTo(since) >= 0) {
                items.add(n.getAsJsonObject());
            }
        }
        items.sort((a, b) -> b.get("fecha").getAsString().compareTo(a.get("fecha").getAsString()));
        StringBuilder list = new StringBuilder(LIST);
        for (JsonObject item : items.subList(0, Math.min(max, items.size()))) {
            list.append("<noticia>");
            for (String field : new String[]{"texto", "imagen1", "codigo", "destacado", "fecha", "descripcion", "imagen2", "activa", "encuesta"}) {
                if (item.has(field)) {
                    list.append("<").append(field).append(">").append(escape(item.get(field).getAsString()))
                            .append("</").append(field).append(">");
                }
            }
            list.append("</noticia>");
        }
        return list.toString();
    }

    static final String LIST = "\u0000list:";

    static String movements(List<Card> cards, int max) {
        List<String[]> rows = new ArrayList<>();
        for (Card card : cards) {
            for (String[] movement : card.movements) {
                rows.add(new String[]{movement[0], movement[1], movement[2], "", "", card.name});
            }
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE);
        rows.sort((a, b) -> {
            try {
                return format.parse(b[0]).compareTo(format.parse(a[0]));
            } catch (java.text.ParseException e) {
                throw new IllegalStateException(e);
            }
        });
        JsonArray reply = new JsonArray();
        for (String[] row : rows.subList(0, Math.min(max, rows.size()))) {
            JsonObject item = new JsonObject();
            item.add("properties", array(row));
            reply.add(item);
        }
        return reply.toString();
    }

    public static double balance(Account account) {
        double balance = 0;
        for (Card card : account.cards) {
            for (String[] movement : card.movements) {
                balance += (movement[2].isBlank() ? 0 : Double.parseDouble(movement[2]))
                        - (movement[1].isBlank() ? 0 : Double.parseDouble(movement[1]));
            }
        }
        return Math.round(balance * 100) / 100.0;
    }

    static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    static JsonArray array(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    static String json(String name, String value) {
        JsonObject reply = new JsonObject();
        reply.addProperty(name, value);
        return reply.toString();
    }

    /** The payment page's path in the cipher that the app's MainActivity.desencriptar_url reverses. */
    static String encode(String path) {
        StringBuilder out = new StringBuilder();
        for (char c : path.toCharArray()) {
            out.append(CIPHER.charAt((CIPHER.indexOf(c) + 5) % CIPHER.length()));
        }
        return out.toString();
    }

    /** The namespace address less its last 8 characters, where SetSaldo finds the payment page. */
    static String base() {
        String namespace = System.getenv("VENCAFESA_SERVICE_NAMESPACE");
        return namespace.substring(0, namespace.length() - 8);
    }

    /** The payment page, its ok and error pages, and the event page. */
    static void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String tpv = data.get("tpvPath").getAsString();
        String folder = tpv.substring(0, tpv.lastIndexOf('/') + 1);
        if (path.equals(tpv) && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            boolean paid = pay(form);
            exchange.getResponseHeaders().add("Location", base() + folder + (paid ? "ok.php" : "error.php"));
            send(exchange, 302, "text/html; charset=utf-8", "");
        } else if (path.equals(folder + "ok.php") || path.equals(folder + "error.php")) {
            send(exchange, 200, "text/html; charset=utf-8", "<html><body>"
                    + (path.endsWith("ok.php") ? "Pago realizado" : "Pago no realizado") + "</body></html>");
        } else if (path.equals(data.getAsJsonObject("event").get("path").getAsString())) {
            send(exchange, 200, "text/html; charset=utf-8", "<html><body>" + data.getAsJsonObject("company")
                    .get("name").getAsString() + "</body></html>");
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    /** A paid top-up recharges the user's card and, when asked with a leading ".", remembers the card. */
    static synchronized boolean pay(Map<String, String> form) {
        String id = form.getOrDefault("id_usuario", "");
        boolean remember = id.startsWith(".");
        Account user = accounts.get(remember ? id.substring(1) : id);
        if (user == null || user.cards.isEmpty() || !gateway.test(form)) {
            return false;
        }
        Card card = user.cards.stream().filter(c -> c.tag.equals(user.appTag)).findFirst().orElse(user.cards.get(0));
        card.movements.add(new String[]{new SimpleDateFormat(DATE).format(new Date()), " ",
                money(Integer.parseInt(form.get("cantidad")) / 100.0)});
        if (remember) {
            user.rememberedCard = form.containsKey("identifer") ? form.get("identifer") : "CARD-" + nextId++;
        }
        return true;
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    /** Escapes a text result; a list result's items are already XML. */
    static String escape(String text) {
        if (text.startsWith(LIST)) {
            return text.substring(LIST.length());
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String unescape(String text) {
        return text == null ? "" : text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
