/*
 * STAND-IN for the site's account server (the cabinet's API), which can't be had here. Keeps its
 * state in memory on 127.0.0.1:PORT and answers what the client sends under /api/:
 *   auth/subscription  signs in the first device that brings a subscription; other devices pair
 *   auth/pair          a pairing code, and its poll (GET ?code=) that gives the session once confirmed
 *   me, trial, tariffs, buy/renew|gb|devices (never paid: a payment page), freeze (status, freeze,
 *   unfreeze, with a 30-day budget a paid term)
 * and plays the bot: POST /bot/confirm?code=CODE confirms a pairing. The trial's subscription is
 * served at /sub/ID from the share links in FILE, base64-encoded. PORT 0 picks a free port; the
 * port is printed on the first line.
 *
 *   java stubs/AccountServer.java PORT FILE
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountServer {
    static final int BUDGET_DAYS = 30, FREEZE_DAYS = 7;
    static final long DAY_MS = 86_400_000L;

    static class Sub {
        String id = UUID.randomUUID().toString().substring(0, 8), url;
        String firstDevice;
        int devices = 1, budgetLeft = BUDGET_DAYS, freezeDays;
        long frozenAt = -1;
    }

    static class Account {
        List<Sub> subs = new ArrayList<>();
        Map<String, String[]> sessions = new HashMap<>(); // token -> device, ua
    }

    static final Map<String, Account> bySub = new HashMap<>(), byToken = new HashMap<>();
    static final Map<String, String[]> pairs = new HashMap<>(); // code -> sub url, device, token
    static final Set<String> trialUsed = new HashSet<>();
    static int port, orders;
    static Path links;

    public static void main(String[] args) throws Exception {
        links = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", AccountServer::handle);
        server.start();
        port = server.getAddress().getPort();
        System.out.println(port);
    }

    static synchronized void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath(), query = String.valueOf(ex.getRequestURI().getQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String device = String.valueOf(ex.getRequestHeaders().getFirst("X-Device"));
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
            Account me = byToken.get(auth);
            boolean post = ex.getRequestMethod().equals("POST");
            if (path.startsWith("/sub/")) {
                send(ex, 200, Base64.getEncoder().encodeToString(Files.readAllBytes(links)));
            } else if (path.startsWith("/pay/")) {
                send(ex, 200, "<html><body>Заказ " + path.substring(5) + " ждёт оплаты (заглушка: оплата не проводится)</body></html>");
            } else if (path.equals("/bot/confirm")) {
                String[] p = pairs.get(param(query, "code"));
                if (p == null) { send(ex, 404, err("no_code", "Нет такого кода")); return; }
                p[2] = session(bySub.get(p[0]), p[1]);
                send(ex, 200, "{}");
            } else if (path.equals("/api/auth/subscription")) {
                String url = field(body, "sub");
                Account a = bySub.get(url);
                if (a == null) {
                    a = new Account();
                    Sub s = new Sub();
                    s.url = url;
                    s.firstDevice = device;
                    a.subs.add(s);
                    bySub.put(url, a);
                }
                if (!a.subs.stream().anyMatch(s -> s.url.equals(url) && device.equals(s.firstDevice))) {
                    send(ex, 403, err("not_first_device", "Это устройство не первое: подтвердите вход в боте"));
                    return;
                }
                send(ex, 200, "{\"token\":\"" + session(a, device) + "\"}");
            } else if (path.equals("/api/auth/pair") && post) {
                if (!bySub.containsKey(field(body, "sub"))) { send(ex, 404, err("no_sub", "Подписка не найдена")); return; }
                String code = String.valueOf(100000 + (int) (Math.random() * 900000));
                pairs.put(code, new String[]{field(body, "sub"), device, ""});
                send(ex, 200, "{\"code\":\"" + code + "\"}");
            } else if (path.equals("/api/auth/pair")) {
                String[] p = pairs.get(param(query, "code"));
                if (p == null) send(ex, 404, err("no_code", "Нет такого кода"));
                else send(ex, 200, "{\"token\":\"" + p[2] + "\"}");
            } else if (path.equals("/api/trial") && !post) {
                send(ex, 200, "{\"trial\":" + !trialUsed.contains(device) + "}");
            } else if (path.equals("/api/trial")) {
                if (!trialUsed.add(device)) { send(ex, 409, err("trial_used", "Пробный период уже был")); return; }
                Account a = new Account();
                Sub s = new Sub();
                s.url = "http://127.0.0.1:" + port + "/sub/" + s.id;
                s.firstDevice = device;
                a.subs.add(s);
                bySub.put(s.url, a);
                send(ex, 200, "{\"token\":\"" + session(a, device) + "\",\"sub\":\"" + s.url + "\"}");
            } else if (path.equals("/api/tariffs")) {
                send(ex, 200, "{\"tariffs\":[{\"id\":\"m1\",\"title\":\"1 месяц\",\"price\":\"199 ₽\"},{\"id\":\"m6\",\"title\":\"6 месяцев\",\"price\":\"990 ₽\"}]}");
            } else if (me == null) {
                send(ex, 401, err("no_session", "Войдите снова"));
            } else if (path.equals("/api/me")) {
                StringBuilder out = new StringBuilder("{\"subs\":[");
                for (Sub s : me.subs) out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append(sub(s));
                out.append("],\"sessions\":[");
                for (var e : me.sessions.entrySet()) out.append(out.charAt(out.length() - 1) == '[' ? "" : ",")
                    .append("{\"id\":\"").append(e.getKey(), 0, 8).append("\",\"ua\":\"").append(e.getValue()[1])
                    .append("\",\"kind\":\"app\",\"current\":").append(e.getKey().equals(auth)).append("}");
                send(ex, 200, out.append("]}").toString());
            } else if (path.startsWith("/api/buy/")) {
                send(ex, 200, "{\"paid\":false,\"url\":\"http://127.0.0.1:" + port + "/pay/" + (++orders) + "\"}");
            } else if (path.equals("/api/freeze")) {
                Sub s = me.subs.stream().filter(x -> x.id.equals(field(body, "sub"))).findFirst().orElse(null);
                String action = field(body, "action");
                if (s == null) send(ex, 404, err("no_sub", "Подписка не найдена"));
                else if (!action.equals("status") && !device.equals(s.firstDevice))
                    send(ex, 403, "{\"code\":\"not_owner_device\",\"message\":\"Заморозить можно только на устройстве владельца\",\"url\":\"http://127.0.0.1:" + port + "/sub/" + s.id + "\"}");
                else if (action.equals("freeze") && s.frozenAt >= 0) send(ex, 409, err("frozen", "Подписка уже заморожена"));
                else if (action.equals("freeze") && s.budgetLeft <= 0) send(ex, 409, err("no_budget", "Запас дней заморозки исчерпан"));
                else {
                    if (action.equals("freeze")) {
                        s.freezeDays = Math.min(FREEZE_DAYS, s.budgetLeft);
                        s.budgetLeft -= s.freezeDays;
                        s.frozenAt = System.currentTimeMillis();
                    } else if (action.equals("unfreeze") && s.frozenAt >= 0) {
                        // The days not spent frozen go back to the budget.
                        s.budgetLeft += Math.max(0, s.freezeDays - (int) ((System.currentTimeMillis() - s.frozenAt) / DAY_MS));
                        s.frozenAt = -1;
                        s.freezeDays = 0;
                    }
                    send(ex, 200, "{\"nextDays\":" + Math.min(FREEZE_DAYS, s.budgetLeft) + ",\"freezeDays\":" + s.freezeDays
                        + ",\"budgetDays\":" + BUDGET_DAYS + ",\"budgetLeftDays\":" + s.budgetLeft + "}");
                }
            } else {
                send(ex, 404, err("not_found", path));
            }
        } catch (Exception e) {
            send(ex, 500, err("error", String.valueOf(e)));
        }
    }

    static String session(Account a, String device) {
        String token = UUID.randomUUID().toString();
        a.sessions.put(token, new String[]{device, "Ghostly " + device.substring(0, Math.min(8, device.length()))});
        byToken.put(token, a);
        return token;
    }

    static String sub(Sub s) {
        return "{\"id\":\"" + s.id + "\",\"url\":\"" + s.url + "\",\"devices\":" + s.devices + ",\"frozen\":" + (s.frozenAt >= 0) + "}";
    }

    static String err(String code, String message) {
        return "{\"code\":\"" + code + "\",\"message\":\"" + message.replace("\"", "'") + "\"}";
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static String param(String query, String key) {
        for (String kv : query.split("&")) if (kv.startsWith(key + "=")) return kv.substring(key.length() + 1);
        return "";
    }

    static void send(HttpExchange ex, int status, String text) {
        try {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", text.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }
}
