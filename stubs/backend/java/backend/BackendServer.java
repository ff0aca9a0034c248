// Stand-in for the app's PHP backend, for tests and local runs: see the class comment below.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the app's PHP backend, for tests and local runs. All data is kept in memory, one
 * account per raw Authorization header value (the empty value is an account too); nothing is
 * stored on disk. It answers POST <any prefix>/api/<name>.php with a JSON body with the envelope
 * {success, message, data}, and serves the invoice_maker.php HTML page (see InvoiceMaker).
 * Every account is unpaid: premium is refused over HTTP and only a test's own Java call
 * (makePremium) turns it on. Start it alone (port 8080) with the README's command:
 * mvn -q test-compile exec:java -Dexec.mainClass=backend.BackendServer -Dexec.classpathScope=test
 */
public final class BackendServer {
    static final int FREE_CUSTOMERS = 10;
    static final int FREE_SUPPLIERS = 10;
    static final int FREE_PRODUCTS = 50;
    static final int FREE_NOTES = 20;
    /** The app's own "no limit" default, sent as data.limit to premium accounts. */
    static final int NO_LIMIT = 999999;
    static final int PAGE_SIZE = 20;

    static final String ARCHIVE_LOCKED = "আর্কাইভ দেখতে এবং পুনরুদ্ধার করতে প্রিমিয়াম সাবস্ক্রিপশন নিন।";
    static final String COMPLAINTS_LOCKED = "অভিযোগ ব্যবস্থাপনা প্রিমিয়াম ফিচার। প্রিমিয়াম সাবস্ক্রিপশন নিন।";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    interface Handler { JsonObject run(Account a, JsonObject b); }

    /** One shop's data. Rows are JsonObjects; every text field is "" when empty, never null. */
    static final class Account {
        final JsonObject business = new JsonObject();
        final Map<String, List<JsonObject>> tables = new HashMap<>();
        final Map<String, Integer> nextIds = new HashMap<>();
        boolean premium;
        String premiumUntil = "";

        List<JsonObject> t(String table) { return tables.computeIfAbsent(table, k -> new ArrayList<>()); }

        JsonObject newRow(String table) {
            JsonObject r = new JsonObject();
            r.addProperty("id", nextIds.merge(table, 1, Integer::sum));
            t(table).add(r);
            return r;
        }

        JsonObject find(String table, int id) {
            for (JsonObject r : t(table)) if (r.get("id").getAsInt() == id) return r;
            return null;
        }

        JsonObject findLive(String table, int id) {
            JsonObject r = find(table, id);
            return r != null && live(r) ? r : null;
        }
    }

    /** A table whose rows are archived by delete_X and come back through the archive endpoints. */
    record Kind(String one, String table, String label) {}

    static final Kind[] ARCHIVABLE = {
            new Kind("customer", "customers", "কাস্টমার"), new Kind("supplier", "suppliers", "সাপ্লায়ার"),
            new Kind("product", "products", "পণ্য"), new Kind("sale", "sales", "বিক্রয়"),
            new Kind("purchase", "purchases", "ক্রয়"), new Kind("expense", "expenses", "খরচ")};

    static final String[][] PACKAGES = {
            {"1", "মাসিক", "199", "30", "আনলিমিটেড কাস্টমার,আনলিমিটেড পণ্য,আনলিমিটেড সাপ্লায়ার,আর্কাইভ ও পুনরুদ্ধার"},
            {"2", "ত্রৈমাসিক", "499", "90", "আনলিমিটেড কাস্টমার,আনলিমিটেড পণ্য,আনলিমিটেড সাপ্লায়ার,আর্কাইভ ও পুনরুদ্ধার,অভিযোগ ব্যবস্থাপনা"},
            {"3", "বার্ষিক", "1499", "365", "আনলিমিটেড কাস্টমার,আনলিমিটেড পণ্য,আনলিমিটেড সাপ্লায়ার,আর্কাইভ ও পুনরুদ্ধার,অভিযোগ ব্যবস্থাপনা,আনলিমিটেড ডায়েরি নোট"}};
    static final String BKASH_NUMBER = "01700000001";
    static final String NAGAD_NUMBER = "01800000002";

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    private String latestVersion = "1.0";
    private HttpServer server;

    // ───────────────────────── test-only Java API ─────────────────────────

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port). */
    public static BackendServer start(int port) {
        BackendServer b = new BackendServer();
        try {
            b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        b.server.createContext("/", b::serve);
        b.server.start();
        return b;
    }

    public int port() { return server.getAddress().getPort(); }

    public String origin() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); }

    public synchronized void makePremium(String token) {
        Account a = account(token);
        a.premium = true;
        a.premiumUntil = LocalDate.now().plusDays(365).toString();
    }

    public synchronized void addNotification(String token, String title, String message) {
        JsonObject n = account(token).newRow("notifications");
        n.addProperty("title", title == null ? "" : title);
        n.addProperty("message", message == null ? "" : message);
        n.addProperty("created_at", now());
        n.addProperty("is_read", false);
    }

    public synchronized void setLatestVersion(String v) { latestVersion = v == null ? "" : v; }

    /** Runs an endpoint ("products.php") in-process as an HTTP call would, and returns the envelope. */
    public synchronized JsonObject call(String token, String endpoint, JsonObject body) {
        Handler h = handlers.get(endpoint);
        if (h == null) return fail("Unknown endpoint: " + endpoint);
        try {
            return h.run(account(token), body == null ? new JsonObject() : body);
        } catch (RuntimeException e) {
            return fail("সার্ভার ত্রুটি: " + e.getMessage());
        }
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(b.origin());
        Thread.currentThread().join();
    }

    // ───────────────────────── HTTP ─────────────────────────

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] in = ex.getRequestBody().readAllBytes();
            if (name.equals("invoice_maker.php")) {
                String html = "POST".equalsIgnoreCase(ex.getRequestMethod())
                        ? InvoiceMaker.invoice(new String(in, StandardCharsets.UTF_8), today())
                        : InvoiceMaker.form();
                send(ex, 200, "text/html; charset=utf-8", html);
                return;
            }
            if (!handlers.containsKey(name)) {
                send(ex, 404, "application/json; charset=utf-8", GSON.toJson(fail("Unknown endpoint: " + name)));
                return;
            }
            String token = ex.getRequestHeaders().getFirst("Authorization");
            JsonObject res;
            try {
                String text = new String(in, StandardCharsets.UTF_8).trim();
                JsonElement body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
                res = body.isJsonObject() ? call(token, name, body.getAsJsonObject()) : fail("অবৈধ অনুরোধ");
            } catch (RuntimeException e) {
                res = fail("অবৈধ অনুরোধ");
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(res));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private Account account(String token) {
        return accounts.computeIfAbsent(token == null ? "" : token, k -> new Account());
    }

    // ───────────────────────── helpers ─────────────────────────

    static JsonObject envelope(boolean success, String message, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        o.add("data", data == null ? new JsonObject() : data);
        return o;
    }

    static JsonObject ok(String message, JsonObject data) { return envelope(true, message, data); }

    static JsonObject fail(String message) { return envelope(false, message, new JsonObject()); }

    static JsonObject premiumRequired(String message) {
        JsonObject d = new JsonObject();
        d.addProperty("premium_required", true);
        return envelope(false, message, d);
    }

    static Handler premiumOnly(String message, Handler h) {
        return (a, b) -> a.premium ? h.run(a, b) : premiumRequired(message);
    }

    /** A JsonObject of alternating keys and values (String, Number, Boolean or JsonElement). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement e) o.add(k, e);
            else if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean z) o.addProperty(k, z);
            else o.addProperty(k, v == null ? "" : v.toString());
        }
        return o;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString().trim();
    }

    static double d(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive()) return 0;
        try { return e.getAsDouble(); } catch (NumberFormatException x) { return 0; }
    }

    static int i(JsonObject o, String k) { return (int) d(o, k); }

    static boolean bool(JsonObject o, String k, boolean def) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive()) return def;
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        String v = e.getAsString().trim();
        return v.equalsIgnoreCase("true") || (!v.isEmpty() && d(o, k) != 0);
    }

    static double r2(double x) { return Math.round(x * 100) / 100.0; }

    static String today() { return LocalDate.now().toString(); }

    static String now() { return LocalDateTime.now().format(STAMP); }

    static boolean live(JsonObject r) { return s(r, "deleted_at").isEmpty(); }

    static List<JsonObject> rows(Account a, String table, Predicate<JsonObject> keep, Comparator<JsonObject> order) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : a.t(table)) if (keep.test(r)) out.add(r);
        out.sort(order);
        return out;
    }

    /** Newest first: by the given date field, then by id, both descending. */
    static Comparator<JsonObject> newest(String dateKey) {
        return Comparator.comparing((JsonObject r) -> s(r, dateKey)).thenComparingInt(r -> i(r, "id")).reversed();
    }

    static final Comparator<JsonObject> BY_ID_DESC = Comparator.comparingInt((JsonObject r) -> i(r, "id")).reversed();

    static JsonArray array(List<JsonObject> list) {
        JsonArray arr = new JsonArray();
        list.forEach(arr::add);
        return arr;
    }

    static double sum(List<JsonObject> list, String k) {
        double t = 0;
        for (JsonObject r : list) t += d(r, k);
        return r2(t);
    }

    static void put(JsonObject r, String k, double v) { r.addProperty(k, r2(v)); }

    /** A row as the app reads it: internal fields dropped, joined names added. */
    static JsonObject out(Account a, String table, JsonObject r) {
        JsonObject o = r.deepCopy();
        o.remove("items");
        if (table.equals("sales")) {
            JsonObject c = a.find("customers", i(r, "customer_id"));
            o.addProperty("customer_name", s(c, "name"));
            o.addProperty("customer_phone", s(c, "phone"));
            o.addProperty("customer_address", s(c, "address"));
        } else if (table.equals("purchases")) {
            JsonObject sup = a.find("suppliers", i(r, "supplier_id"));
            o.addProperty("supplier_name", s(sup, "name"));
        }
        return o;
    }

    static JsonArray outAll(Account a, String table, List<JsonObject> list) {
        JsonArray arr = new JsonArray();
        for (JsonObject r : list) arr.add(out(a, table, r));
        return arr;
    }

    static JsonArray items(JsonObject b) {
        JsonElement e = b.get("items");
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static int monthOf(String date) {
        try { return Integer.parseInt(date.substring(5, 7)); } catch (RuntimeException e) { return 0; }
    }

    /** Σ(line subtotal − cost·qty) − sale discount. */
    static double saleProfit(JsonObject sale) {
        double p = -d(sale, "discount");
        for (JsonElement e : sale.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject();
            p += d(it, "subtotal") - d(it, "cost") * d(it, "quantity");
        }
        return p;
    }

    // ───────────────────────── endpoints ─────────────────────────

    private void on(String name, Handler h) { handlers.put(name, h); }

    private BackendServer() {
        on("dashboard.php", this::dashboard);
        on("check_update.php", (a, b) -> ok("OK", obj("latest_version", latestVersion)));
        on("get_notifications.php", (a, b) -> {
            List<JsonObject> list = rows(a, "notifications", r -> true, BY_ID_DESC);
            int unread = 0;
            for (JsonObject n : list) if (!n.get("is_read").getAsBoolean()) unread++;
            return ok("OK", obj("notifications", outAll(a, "notifications", list), "unread_count", unread));
        });
        on("mark_notifications_read.php", (a, b) -> {
            a.t("notifications").forEach(n -> n.addProperty("is_read", true));
            return ok("সব নোটিফিকেশন পড়া হয়েছে", new JsonObject());
        });
        on("setup_business.php", (a, b) -> {
            if (s(b, "business_name").isEmpty()) return fail("বিজনেসের নাম দিন");
            for (String k : new String[]{"business_name", "phone", "address", "email", "business_type"})
                a.business.addProperty(k, s(b, k));
            if (!a.business.has("logo")) a.business.addProperty("logo", "");
            return ok("বিজনেস সেটআপ সম্পন্ন", a.business.deepCopy());
        });

        // Sales
        on("pos_data.php", (a, b) -> ok("OK", obj(
                "products", outAll(a, "products", rows(a, "products", r -> live(r) && bool(r, "is_active", true), BY_ID_DESC)),
                "customers", outAll(a, "customers", rows(a, "customers", BackendServer::live, BY_ID_DESC)))));
        on("create_sale.php", this::createSale);
        on("sales.php", this::sales);
        on("sale_detail.php", (a, b) -> {
            JsonObject sale = a.find("sales", i(b, "sale_id"));
            if (sale == null) return fail("বিক্রয় পাওয়া যায়নি");
            JsonArray items = new JsonArray();
            for (JsonElement e : sale.getAsJsonArray("items")) {
                JsonObject it = e.getAsJsonObject().deepCopy();
                it.remove("cost");
                items.add(it);
            }
            JsonObject biz = obj("business_name", s(a.business, "business_name"), "address", s(a.business, "address"),
                    "phone", s(a.business, "phone"), "email", s(a.business, "email"), "logo", "");
            return ok("OK", obj("sale", out(a, "sales", sale), "items", items, "business", biz));
        });
        on("edit_sale.php", (a, b) -> {
            JsonObject sale = a.find("sales", i(b, "sale_id"));
            if (sale == null) return fail("বিক্রয় পাওয়া যায়নি");
            double grand = d(sale, "grand_total");
            double paid = r2(Math.min(Math.max(d(b, "paid_amount"), 0), grand));
            double oldDue = d(sale, "due_amount"), newDue = r2(grand - paid);
            if (!s(b, "sale_date").isEmpty()) sale.addProperty("sale_date", s(b, "sale_date"));
            if (!s(b, "payment_method").isEmpty()) sale.addProperty("payment_method", s(b, "payment_method"));
            sale.addProperty("notes", s(b, "notes"));
            put(sale, "paid_amount", paid);
            put(sale, "due_amount", newDue);
            JsonObject c = a.find("customers", i(sale, "customer_id"));
            if (c != null) put(c, "current_due", d(c, "current_due") + newDue - oldDue);
            return ok("বিক্রয় আপডেট হয়েছে", obj("sale_id", i(sale, "id")));
        });

        // Customers
        on("customers.php", (a, b) -> {
            List<JsonObject> list = rows(a, "customers", BackendServer::live, BY_ID_DESC);
            int withDue = 0;
            for (JsonObject c : list) if (d(c, "current_due") > 0) withDue++;
            return ok("OK", obj("customers", outAll(a, "customers", list),
                    "stats", obj("total", list.size(), "total_due", sum(list, "current_due"), "with_due", withDue),
                    "limit", a.premium ? NO_LIMIT : FREE_CUSTOMERS, "is_premium", a.premium));
        });
        on("add_customer.php", (a, b) -> {
            if (s(b, "name").isEmpty()) return fail("নাম দিন");
            if (!a.premium && rows(a, "customers", BackendServer::live, BY_ID_DESC).size() >= FREE_CUSTOMERS)
                return premiumRequired("ফ্রি ভার্সনে সর্বোচ্চ " + FREE_CUSTOMERS + " জন কাস্টমার। আরো যোগ করতে প্রিমিয়াম নিন।");
            double due = r2(Math.max(0, d(b, "previous_due")));
            JsonObject c = a.newRow("customers");
            for (String k : new String[]{"name", "phone", "address"}) c.addProperty(k, s(b, k));
            put(c, "previous_due", due);
            put(c, "current_due", due);
            c.addProperty("created_at", now());
            c.addProperty("deleted_at", "");
            return ok("কাস্টমার যোগ হয়েছে", obj("customer_id", i(c, "id")));
        });
        on("edit_customer.php", (a, b) -> {
            JsonObject c = a.find("customers", i(b, "customer_id"));
            if (c == null) return fail("কাস্টমার পাওয়া যায়নি");
            if (s(b, "name").isEmpty()) return fail("নাম দিন");
            for (String k : new String[]{"name", "phone", "address"}) c.addProperty(k, s(b, k));
            return ok("কাস্টমার আপডেট হয়েছে", obj("customer_id", i(c, "id")));
        });
        on("customer_ledger.php", (a, b) -> {
            JsonObject c = a.find("customers", i(b, "customer_id"));
            if (c == null) return fail("কাস্টমার পাওয়া যায়নি");
            int id = i(c, "id");
            List<JsonObject> list = rows(a, "sales", r -> live(r) && i(r, "customer_id") == id, newest("sale_date"));
            return ok("OK", obj("customer", out(a, "customers", c), "sales", outAll(a, "sales", list),
                    "summary", obj("total_sales", sum(list, "grand_total"), "total_paid", sum(list, "paid_amount"),
                            "current_due", d(c, "current_due"), "previous_due", d(c, "previous_due"))));
        });
        on("collect_payment.php", (a, b) -> {
            JsonObject sale = a.find("sales", i(b, "sale_id"));
            if (sale == null) return fail("বিক্রয় পাওয়া যায়নি");
            double amt = r2(d(b, "amount"));
            String err = checkAmount(amt, d(sale, "due_amount"));
            if (err != null) return fail(err);
            put(sale, "paid_amount", d(sale, "paid_amount") + amt);
            put(sale, "due_amount", d(sale, "due_amount") - amt);
            JsonObject c = a.find("customers", i(sale, "customer_id"));
            if (c != null) put(c, "current_due", d(c, "current_due") - amt);
            return ok("পেমেন্ট গ্রহণ সফল হয়েছে", obj("due_amount", d(sale, "due_amount")));
        });
        on("collect_prev_due.php", (a, b) -> collectPrevDue(a.find("customers", i(b, "customer_id")), r2(d(b, "amount")), "কাস্টমার"));

        // Products
        on("products.php", (a, b) -> {
            List<JsonObject> all = rows(a, "products", BackendServer::live, BY_ID_DESC);
            Predicate<JsonObject> low = p -> d(p, "stock_quantity") <= d(p, "min_stock_level");
            Predicate<JsonObject> active = p -> bool(p, "is_active", true);
            Predicate<JsonObject> keep = switch (s(b, "filter")) {
                case "active" -> active;
                case "inactive" -> active.negate();
                case "low" -> low;
                default -> p -> true;
            };
            List<JsonObject> shown = new ArrayList<>();
            int lowCount = 0, activeCount = 0;
            for (JsonObject p : all) {
                if (keep.test(p)) shown.add(p);
                if (low.test(p)) lowCount++;
                if (active.test(p)) activeCount++;
            }
            return ok("OK", obj("products", outAll(a, "products", shown),
                    "stats", obj("total", all.size(), "low_stock", lowCount, "active", activeCount),
                    "limit", a.premium ? NO_LIMIT : FREE_PRODUCTS, "is_premium", a.premium));
        });
        on("add_product.php", (a, b) -> {
            if (!a.premium && rows(a, "products", BackendServer::live, BY_ID_DESC).size() >= FREE_PRODUCTS)
                return premiumRequired("ফ্রি ভার্সনে সর্বোচ্চ " + FREE_PRODUCTS + "টি পণ্য। আরো যোগ করতে প্রিমিয়াম নিন।");
            return saveProduct(a, b, null);
        });
        on("edit_product.php", (a, b) -> {
            JsonObject p = a.find("products", i(b, "product_id"));
            return p == null ? fail("পণ্য পাওয়া যায়নি") : saveProduct(a, b, p);
        });

        // Purchases
        on("purchase_data.php", (a, b) -> ok("OK", obj(
                "products", outAll(a, "products", rows(a, "products", r -> live(r) && bool(r, "is_active", true), BY_ID_DESC)),
                "suppliers", outAll(a, "suppliers", rows(a, "suppliers", BackendServer::live, BY_ID_DESC)))));
        on("create_purchase.php", this::createPurchase);
        on("purchases.php", (a, b) -> {
            List<JsonObject> list = rows(a, "purchases", BackendServer::live, newest("purchase_date"));
            return ok("OK", obj("purchases", outAll(a, "purchases", list),
                    "stats", obj("total", sum(list, "total_amount"), "due", sum(list, "due_amount"), "count", list.size())));
        });
        on("collect_purchase_payment.php", (a, b) -> {
            JsonObject pur = a.find("purchases", i(b, "purchase_id"));
            if (pur == null) return fail("ক্রয় পাওয়া যায়নি");
            double amt = r2(d(b, "amount"));
            String err = checkAmount(amt, d(pur, "due_amount"));
            if (err != null) return fail(err);
            put(pur, "paid_amount", d(pur, "paid_amount") + amt);
            put(pur, "due_amount", d(pur, "due_amount") - amt);
            JsonObject sup = a.find("suppliers", i(pur, "supplier_id"));
            if (sup != null) put(sup, "current_due", d(sup, "current_due") - amt);
            return ok("পরিশোধ সফল হয়েছে", obj("due_amount", d(pur, "due_amount")));
        });

        // Suppliers
        on("suppliers.php", (a, b) -> {
            List<JsonObject> list = rows(a, "suppliers", BackendServer::live, BY_ID_DESC);
            int withDue = 0;
            for (JsonObject c : list) if (d(c, "current_due") > 0) withDue++;
            return ok("OK", obj("suppliers", outAll(a, "suppliers", list),
                    "stats", obj("total", list.size(), "total_due", sum(list, "current_due"), "with_due", withDue),
                    "limit", a.premium ? NO_LIMIT : FREE_SUPPLIERS, "is_premium", a.premium));
        });
        on("add_supplier.php", (a, b) -> {
            if (s(b, "name").isEmpty()) return fail("নাম দিন");
            if (!a.premium && rows(a, "suppliers", BackendServer::live, BY_ID_DESC).size() >= FREE_SUPPLIERS)
                return premiumRequired("ফ্রি ভার্সনে সর্বোচ্চ " + FREE_SUPPLIERS + " জন সাপ্লায়ার। আরো যোগ করতে প্রিমিয়াম নিন।");
            double due = r2(Math.max(0, d(b, "previous_due")));
            JsonObject sup = a.newRow("suppliers");
            for (String k : new String[]{"name", "company_name", "phone", "address"}) sup.addProperty(k, s(b, k));
            put(sup, "previous_due", due);
            put(sup, "current_due", due);
            sup.addProperty("created_at", now());
            sup.addProperty("deleted_at", "");
            return ok("সাপ্লায়ার যোগ হয়েছে", obj("supplier_id", i(sup, "id")));
        });
        on("edit_supplier.php", (a, b) -> {
            JsonObject sup = a.find("suppliers", i(b, "supplier_id"));
            if (sup == null) return fail("সাপ্লায়ার পাওয়া যায়নি");
            if (s(b, "name").isEmpty()) return fail("নাম দিন");
            for (String k : new String[]{"name", "company_name", "phone", "address"}) sup.addProperty(k, s(b, k));
            return ok("সাপ্লায়ার আপডেট হয়েছে", obj("supplier_id", i(sup, "id")));
        });
        on("supplier_ledger.php", (a, b) -> {
            JsonObject sup = a.find("suppliers", i(b, "supplier_id"));
            if (sup == null) return fail("সাপ্লায়ার পাওয়া যায়নি");
            int id = i(sup, "id");
            List<JsonObject> list = rows(a, "purchases", r -> live(r) && i(r, "supplier_id") == id, newest("purchase_date"));
            return ok("OK", obj("supplier", out(a, "suppliers", sup), "purchases", outAll(a, "purchases", list),
                    "summary", obj("total_amount", sum(list, "total_amount"), "total_paid", sum(list, "paid_amount"),
                            "current_due", d(sup, "current_due"), "previous_due", d(sup, "previous_due"))));
        });
        on("collect_supplier_prev_due.php", (a, b) -> collectPrevDue(a.find("suppliers", i(b, "supplier_id")), r2(d(b, "amount")), "সাপ্লায়ার"));

        // Expenses
        on("expenses.php", (a, b) -> {
            List<JsonObject> list = rows(a, "expenses", BackendServer::live, newest("expense_date"));
            String today = today();
            return ok("OK", obj("expenses", outAll(a, "expenses", list), "stats", obj(
                    "total_amount", sum(list, "amount"),
                    "today_amount", sum(rows(a, "expenses", r -> live(r) && s(r, "expense_date").equals(today), BY_ID_DESC), "amount"),
                    "count", list.size())));
        });
        on("add_expense.php", (a, b) -> saveExpense(a, b, null));
        on("edit_expense.php", (a, b) -> {
            JsonObject e = a.find("expenses", i(b, "expense_id"));
            return e == null ? fail("খরচ পাওয়া যায়নি") : saveExpense(a, b, e);
        });

        // Archive: delete_X archives; get_archived_X, restore_X and permanent_delete_X are premium.
        for (Kind k : ARCHIVABLE) {
            String idKey = k.one() + "_id";
            on("delete_" + k.one() + ".php", (a, b) -> {
                JsonObject r = a.findLive(k.table(), i(b, idKey));
                if (r == null) return fail(k.label() + " পাওয়া যায়নি");
                r.addProperty("deleted_at", now());
                return ok(k.label() + " মুছে ফেলা হয়েছে", new JsonObject());
            });
            on("get_archived_" + k.table() + ".php", premiumOnly(ARCHIVE_LOCKED, (a, b) -> {
                JsonArray list = outAll(a, k.table(), rows(a, k.table(), r -> !live(r), newest("deleted_at")));
                // A walk-in sale or purchase has no name: leaving the key out shows the screen's own label.
                for (JsonElement e : list) {
                    JsonObject o = e.getAsJsonObject();
                    if (s(o, "customer_name").isEmpty()) o.remove("customer_name");
                    if (s(o, "supplier_name").isEmpty()) o.remove("supplier_name");
                }
                return ok("OK", obj(k.table(), list));
            }));
            on("restore_" + k.one() + ".php", premiumOnly(ARCHIVE_LOCKED, (a, b) -> {
                JsonObject r = archived(a, k.table(), i(b, idKey));
                if (r == null) return fail(k.label() + " আর্কাইভে পাওয়া যায়নি");
                r.addProperty("deleted_at", "");
                return ok(k.label() + " পুনরুদ্ধার হয়েছে", new JsonObject());
            }));
            on("permanent_delete_" + k.one() + ".php", premiumOnly(ARCHIVE_LOCKED, (a, b) -> {
                JsonObject r = archived(a, k.table(), i(b, idKey));
                if (r == null) return fail(k.label() + " আর্কাইভে পাওয়া যায়নি");
                if (k.table().equals("sales")) revert(a, r, "customers", "customer_id", 1);
                if (k.table().equals("purchases")) revert(a, r, "suppliers", "supplier_id", -1);
                a.t(k.table()).remove(r);
                return ok(k.label() + " চিরতরে মুছে ফেলা হয়েছে", new JsonObject());
            }));
        }

        // Diary
        on("diary_notes.php", (a, b) -> {
            List<JsonObject> list = rows(a, "notes", r -> true, newest("note_date"));
            int done = 0;
            for (JsonObject n : list) if (i(n, "is_done") == 1) done++;
            return ok("OK", obj("notes", outAll(a, "notes", list),
                    "stats", obj("total", list.size(), "pending", list.size() - done, "done", done)));
        });
        on("add_diary_note.php", (a, b) -> {
            if (!a.premium && a.t("notes").size() >= FREE_NOTES)
                return premiumRequired("ফ্রি ভার্সনে সর্বোচ্চ " + FREE_NOTES + "টি নোট রাখা যায়।");
            return saveNote(a, b, null);
        });
        on("edit_diary_note.php", (a, b) -> {
            JsonObject n = a.find("notes", i(b, "note_id"));
            return n == null ? fail("নোট পাওয়া যায়নি") : saveNote(a, b, n);
        });
        on("diary_done.php", (a, b) -> {
            JsonObject n = a.find("notes", i(b, "note_id"));
            if (n == null) return fail("নোট পাওয়া যায়নি");
            boolean done = i(n, "is_done") != 1;
            n.addProperty("is_done", done ? 1 : 0);
            return ok(done ? "✓ নোট সম্পন্ন হয়েছে" : "↻ নোট আবার বাকি তালিকায়", obj("is_done", done ? 1 : 0));
        });
        on("delete_diary_note.php", (a, b) -> {
            JsonObject n = a.find("notes", i(b, "note_id"));
            if (n == null) return fail("নোট পাওয়া যায়নি");
            a.t("notes").remove(n);
            return ok("নোট মুছে ফেলা হয়েছে", new JsonObject());
        });

        // Complaints (premium)
        on("complaints.php", premiumOnly(COMPLAINTS_LOCKED, (a, b) -> {
            List<JsonObject> list = rows(a, "complaints", r -> true, newest("complaint_date"));
            int open = 0;
            for (JsonObject c : list) if (s(c, "status").equals("open")) open++;
            return ok("OK", obj("complaints", outAll(a, "complaints", list), "stats", obj(
                    "total", list.size(), "open", open, "resolved", list.size() - open, "total_loss", sum(list, "loss_amount"))));
        }));
        on("add_complaint.php", premiumOnly(COMPLAINTS_LOCKED, (a, b) -> {
            JsonObject c = a.newRow("complaints");
            c.addProperty("complaint_type", s(b, "complaint_type"));
            c.addProperty("details", s(b, "details"));
            put(c, "loss_amount", Math.max(0, d(b, "loss_amount")));
            c.addProperty("status", "open");
            c.addProperty("complaint_date", today());
            c.addProperty("created_at", now());
            return ok("✓ অভিযোগ যোগ হয়েছে", obj("complaint_id", i(c, "id")));
        }));
        on("resolve_complaint.php", premiumOnly(COMPLAINTS_LOCKED, (a, b) -> {
            JsonObject c = a.find("complaints", i(b, "complaint_id"));
            if (c == null) return fail("অভিযোগ পাওয়া যায়নি");
            c.addProperty("status", "resolved");
            return ok("অভিযোগ সমাধান হয়েছে ✓", new JsonObject());
        }));
        on("delete_complaint.php", premiumOnly(COMPLAINTS_LOCKED, (a, b) -> {
            JsonObject c = a.find("complaints", i(b, "complaint_id"));
            if (c == null) return fail("অভিযোগ পাওয়া যায়নি");
            a.t("complaints").remove(c);
            return ok("✓ অভিযোগ মুছে ফেলা হয়েছে", new JsonObject());
        }));

        // Premium: answered unpaid.
        on("get_premium.php", (a, b) -> {
            JsonArray pk = new JsonArray();
            for (String[] p : PACKAGES)
                pk.add(obj("id", Integer.parseInt(p[0]), "name", p[1], "price", Double.parseDouble(p[2]),
                        "duration_days", Integer.parseInt(p[3]), "features", p[4]));
            JsonObject data = obj("is_premium", a.premium, "trial_used", false, "packages", pk,
                    "payment_info", obj("bkash", obj("number", BKASH_NUMBER, "type", "send_money"),
                            "nagad", obj("number", NAGAD_NUMBER, "type", "send_money"),
                            "rocket", obj("number", "", "type", "send_money")));
            if (a.premium)
                data.add("current_sub", obj("package_name", "প্রিমিয়াম", "end_date", a.premiumUntil, "payment_method", "manual"));
            List<JsonObject> pending = rows(a, "payments", r -> s(r, "status").equals("pending"), BY_ID_DESC);
            if (!pending.isEmpty()) data.add("pending_payment", pending.get(0).deepCopy());
            return ok("OK", data);
        });
        on("activate_trial.php", (a, b) -> fail("দুঃখিত, ফ্রি ট্রায়াল এখন চালু করা যাচ্ছে না। একটি প্যাকেজ কিনে পেমেন্ট জমা দিন।"));
        on("submit_payment.php", (a, b) -> {
            String[] pkg = null;
            for (String[] p : PACKAGES) if (p[0].equals(String.valueOf(i(b, "package_id")))) pkg = p;
            if (pkg == null) return fail("প্যাকেজ পাওয়া যায়নি");
            if (s(b, "transaction_id").isEmpty() || s(b, "sender_number").isEmpty())
                return fail("ট্রানজেকশন আইডি ও নম্বর দিন");
            JsonObject p = a.newRow("payments");
            p.addProperty("package_id", Integer.parseInt(pkg[0]));
            p.addProperty("package_name", pkg[1]);
            put(p, "amount", d(b, "amount"));
            for (String k : new String[]{"payment_method", "transaction_id", "sender_number"}) p.addProperty(k, s(b, k));
            p.addProperty("status", "pending");
            p.addProperty("created_at", now());
            return ok("✓ পেমেন্ট জমা হয়েছে। যাচাইয়ের পর প্রিমিয়াম চালু হবে।", obj("payment_id", i(p, "id")));
        });
    }

    private static JsonObject archived(Account a, String table, int id) {
        JsonObject r = a.find(table, id);
        return r != null && !live(r) ? r : null;
    }

    /** Null when 0 < amount ≤ due, else the refusal message. */
    private static String checkAmount(double amt, double due) {
        if (amt <= 0) return "সঠিক পরিমাণ দিন";
        if (amt > due + 0.001) return "পরিমাণ বাকির চেয়ে বেশি হতে পারবে না";
        return null;
    }

    private static JsonObject collectPrevDue(JsonObject party, double amt, String label) {
        if (party == null) return fail(label + " পাওয়া যায়নি");
        String err = checkAmount(amt, d(party, "previous_due"));
        if (err != null) return fail(err);
        put(party, "previous_due", d(party, "previous_due") - amt);
        put(party, "current_due", d(party, "current_due") - amt);
        return ok("পূর্বের বাকি পরিশোধ হয়েছে", obj("previous_due", d(party, "previous_due")));
    }

    /** Permanent delete of a sale (sign 1: stock back) or a purchase (sign −1: stock down); the party's due goes down. */
    private static void revert(Account a, JsonObject r, String partyTable, String partyKey, int sign) {
        for (JsonElement e : r.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject();
            JsonObject p = a.find("products", i(it, "product_id"));
            if (p != null) p.addProperty("stock_quantity", d(p, "stock_quantity") + sign * d(it, "quantity"));
        }
        JsonObject party = a.find(partyTable, i(r, partyKey));
        if (party != null) put(party, "current_due", d(party, "current_due") - d(r, "due_amount"));
    }

    private static JsonObject saveProduct(Account a, JsonObject b, JsonObject p) {
        if (s(b, "name").isEmpty()) return fail("পণ্যের নাম দিন");
        boolean add = p == null;
        if (add) p = a.newRow("products");
        for (String k : new String[]{"name", "category", "unit"}) p.addProperty(k, s(b, k));
        if (s(p, "unit").isEmpty()) p.addProperty("unit", "piece");
        put(p, "purchase_price", d(b, "purchase_price"));
        put(p, "sale_price", d(b, "sale_price"));
        p.addProperty("stock_quantity", d(b, "stock_quantity"));
        p.addProperty("min_stock_level", b.has("min_stock_level") ? d(b, "min_stock_level") : 5);
        p.addProperty("is_active", bool(b, "is_active", add || bool(p, "is_active", true)));
        if (add) {
            p.addProperty("created_at", now());
            p.addProperty("deleted_at", "");
        }
        return ok(add ? "পণ্য যোগ হয়েছে" : "পণ্য আপডেট হয়েছে", obj("product_id", i(p, "id")));
    }

    private static JsonObject saveExpense(Account a, JsonObject b, JsonObject e) {
        if (s(b, "description").isEmpty()) return fail("বিবরণ দিন");
        boolean add = e == null;
        if (add) e = a.newRow("expenses");
        e.addProperty("description", s(b, "description"));
        e.addProperty("category", s(b, "category"));
        put(e, "amount", d(b, "amount"));
        e.addProperty("expense_date", s(b, "expense_date").isEmpty() ? today() : s(b, "expense_date"));
        e.addProperty("payment_method", s(b, "payment_method").isEmpty() ? "cash" : s(b, "payment_method"));
        if (add) {
            e.addProperty("created_at", now());
            e.addProperty("deleted_at", "");
        }
        return ok(add ? "খরচ যোগ হয়েছে" : "খরচ আপডেট হয়েছে", obj("expense_id", i(e, "id")));
    }

    private static JsonObject saveNote(Account a, JsonObject b, JsonObject n) {
        if (s(b, "title").isEmpty()) return fail("শিরোনাম দিন");
        boolean add = n == null;
        if (add) n = a.newRow("notes");
        n.addProperty("title", s(b, "title"));
        n.addProperty("details", s(b, "details"));
        n.addProperty("note_date", s(b, "note_date").isEmpty() ? today() : s(b, "note_date"));
        n.addProperty("reminder_date", s(b, "reminder_date"));
        if (add) {
            n.addProperty("is_done", 0);
            n.addProperty("created_at", now());
        }
        return ok(add ? "নোট যোগ হয়েছে" : "নোট আপডেট হয়েছে", obj("note_id", i(n, "id")));
    }

    private JsonObject createSale(Account a, JsonObject b) {
        int cid = i(b, "customer_id");
        JsonObject cust = cid > 0 ? a.findLive("customers", cid) : null;
        if (cid > 0 && cust == null) return fail("কাস্টমার পাওয়া যায়নি");
        if (items(b).size() == 0) return fail("কমপক্ষে একটি পণ্য যোগ করুন");
        JsonArray lines = new JsonArray();
        double subtotal = 0;
        for (JsonElement e : items(b)) {
            JsonObject in = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            JsonObject p = a.findLive("products", i(in, "product_id"));
            if (p == null) return fail("পণ্য পাওয়া যায়নি");
            double qty = d(in, "quantity"), price = in.has("price") ? d(in, "price") : d(p, "sale_price");
            double line = r2(qty * price - d(in, "discount"));
            lines.add(obj("product_id", i(p, "id"), "product_name", s(p, "name"), "unit", s(p, "unit"), "quantity", qty,
                    "unit_price", r2(price), "discount", r2(d(in, "discount")), "subtotal", line, "cost", d(p, "purchase_price")));
            subtotal += line;
        }
        double grand = r2(Math.max(0, subtotal - d(b, "discount")));
        double paid = r2(Math.min(Math.max(d(b, "paid_amount"), 0), grand));
        JsonObject sale = a.newRow("sales");
        String invoice = String.format(Locale.ROOT, "INV-%04d", i(sale, "id"));
        sale.addProperty("invoice_number", invoice);
        sale.addProperty("customer_id", cust == null ? 0 : cid);
        sale.addProperty("sale_date", s(b, "sale_date").isEmpty() ? today() : s(b, "sale_date"));
        sale.addProperty("payment_method", s(b, "payment_method").isEmpty() ? "cash" : s(b, "payment_method"));
        sale.addProperty("notes", s(b, "notes"));
        put(sale, "total_amount", subtotal);
        put(sale, "discount", d(b, "discount"));
        put(sale, "grand_total", grand);
        put(sale, "paid_amount", paid);
        put(sale, "due_amount", grand - paid);
        sale.addProperty("created_at", now());
        sale.addProperty("deleted_at", "");
        sale.add("items", lines);
        for (JsonElement e : lines) {
            JsonObject p = a.find("products", i(e.getAsJsonObject(), "product_id"));
            p.addProperty("stock_quantity", d(p, "stock_quantity") - d(e.getAsJsonObject(), "quantity"));
        }
        if (cust != null) put(cust, "current_due", d(cust, "current_due") + d(sale, "due_amount"));
        return ok("বিক্রয় সফল", obj("sale_id", i(sale, "id"), "invoice_number", invoice,
                "grand_total", d(sale, "grand_total"), "due_amount", d(sale, "due_amount")));
    }

    private JsonObject createPurchase(Account a, JsonObject b) {
        int sid = i(b, "supplier_id");
        JsonObject sup = sid > 0 ? a.findLive("suppliers", sid) : null;
        if (sid > 0 && sup == null) return fail("সাপ্লায়ার পাওয়া যায়নি");
        if (items(b).size() == 0) return fail("কমপক্ষে একটি পণ্য যোগ করুন");
        JsonArray lines = new JsonArray();
        double total = 0;
        for (JsonElement e : items(b)) {
            JsonObject in = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            JsonObject p = a.findLive("products", i(in, "product_id"));
            if (p == null) return fail("পণ্য পাওয়া যায়নি");
            double qty = d(in, "quantity"), price = in.has("price") ? d(in, "price") : d(p, "purchase_price");
            double line = r2(qty * price);
            lines.add(obj("product_id", i(p, "id"), "product_name", s(p, "name"), "unit", s(p, "unit"),
                    "quantity", qty, "price", r2(price), "subtotal", line));
            total += line;
        }
        total = r2(total);
        double paid = r2(Math.min(Math.max(d(b, "paid_amount"), 0), total));
        JsonObject pur = a.newRow("purchases");
        pur.addProperty("invoice_number", s(b, "invoice_number"));
        pur.addProperty("supplier_id", sup == null ? 0 : sid);
        pur.addProperty("purchase_date", s(b, "purchase_date").isEmpty() ? today() : s(b, "purchase_date"));
        pur.addProperty("payment_method", s(b, "payment_method").isEmpty() ? "cash" : s(b, "payment_method"));
        pur.addProperty("notes", s(b, "notes"));
        put(pur, "total_amount", total);
        put(pur, "grand_total", total);
        put(pur, "paid_amount", paid);
        put(pur, "due_amount", total - paid);
        pur.addProperty("created_at", now());
        pur.addProperty("deleted_at", "");
        pur.add("items", lines);
        for (JsonElement e : lines) {
            JsonObject p = a.find("products", i(e.getAsJsonObject(), "product_id"));
            p.addProperty("stock_quantity", d(p, "stock_quantity") + d(e.getAsJsonObject(), "quantity"));
        }
        if (sup != null) put(sup, "current_due", d(sup, "current_due") + d(pur, "due_amount"));
        return ok("ক্রয় সফল হয়েছে", obj("purchase_id", i(pur, "id")));
    }

    private JsonObject sales(Account a, JsonObject b) {
        String from = s(b, "from"), to = s(b, "to");
        boolean dueOnly = bool(b, "due_only", false);
        List<JsonObject> list = rows(a, "sales", r -> live(r)
                && (from.isEmpty() || s(r, "sale_date").compareTo(from) >= 0)
                && (to.isEmpty() || s(r, "sale_date").compareTo(to) <= 0)
                && (!dueOnly || d(r, "due_amount") > 0), newest("sale_date"));
        int page = Math.max(1, i(b, "page"));
        int pages = Math.max(1, (list.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int start = Math.min((page - 1) * PAGE_SIZE, list.size());
        return ok("OK", obj("sales", outAll(a, "sales", list.subList(start, Math.min(start + PAGE_SIZE, list.size()))),
                "page", page, "total_pages", pages, "total", list.size()));
    }

    private JsonObject dashboard(Account a, JsonObject b) {
        String today = today(), month = today.substring(0, 7), year = today.substring(0, 5);
        double tSales = 0, tProfit = 0, tPurch = 0, tExp = 0, mSales = 0, mProfit = 0, mPurch = 0, mExp = 0;
        int tCount = 0, mCount = 0;
        double[] monthly = new double[12];
        Map<Integer, JsonObject> top = new LinkedHashMap<>();
        List<JsonObject> sales = rows(a, "sales", BackendServer::live, newest("sale_date"));
        for (JsonObject sale : sales) {
            String date = s(sale, "sale_date");
            double g = d(sale, "grand_total"), p = saleProfit(sale);
            if (date.equals(today)) { tSales += g; tProfit += p; tCount++; }
            if (date.startsWith(year) && monthOf(date) >= 1 && monthOf(date) <= 12) monthly[monthOf(date) - 1] += g;
            if (!date.startsWith(month)) continue;
            mSales += g; mProfit += p; mCount++;
            for (JsonElement e : sale.getAsJsonArray("items")) {
                JsonObject it = e.getAsJsonObject();
                JsonObject prod = a.find("products", i(it, "product_id"));
                JsonObject row = top.computeIfAbsent(i(it, "product_id"), id -> obj(
                        "product_id", id, "name", prod != null ? s(prod, "name") : s(it, "product_name"),
                        "unit", prod != null ? s(prod, "unit") : s(it, "unit"), "category", s(prod, "category"),
                        "total_qty", 0, "total_revenue", 0));
                row.addProperty("total_qty", d(row, "total_qty") + d(it, "quantity"));
                put(row, "total_revenue", d(row, "total_revenue") + d(it, "subtotal"));
            }
        }
        for (JsonObject p : rows(a, "purchases", BackendServer::live, BY_ID_DESC)) {
            String date = s(p, "purchase_date");
            if (date.equals(today)) tPurch += d(p, "grand_total");
            if (date.startsWith(month)) mPurch += d(p, "grand_total");
        }
        for (JsonObject e : rows(a, "expenses", BackendServer::live, BY_ID_DESC)) {
            String date = s(e, "expense_date");
            if (date.equals(today)) tExp += d(e, "amount");
            if (date.startsWith(month)) mExp += d(e, "amount");
        }
        double stockValue = 0;
        List<JsonObject> products = rows(a, "products", BackendServer::live, BY_ID_DESC);
        for (JsonObject p : products) stockValue += d(p, "stock_quantity") * d(p, "purchase_price");
        JsonArray monthlyArr = new JsonArray();
        for (double m : monthly) monthlyArr.add(r2(m));
        List<JsonObject> topList = new ArrayList<>(top.values());
        topList.sort(Comparator.comparingDouble((JsonObject r) -> d(r, "total_qty")).reversed());
        return ok("OK", obj(
                "today", obj("sales", obj("total", r2(tSales), "count", tCount), "profit", r2(tProfit),
                        "purchases", obj("total", r2(tPurch)), "expenses", r2(tExp)),
                "customer_due", sum(rows(a, "customers", BackendServer::live, BY_ID_DESC), "current_due"),
                "supplier_due", sum(rows(a, "suppliers", BackendServer::live, BY_ID_DESC), "current_due"),
                "stock_value", r2(stockValue),
                "this_month", obj("sales", r2(mSales), "sales_count", mCount, "purchases", r2(mPurch),
                        "expenses", r2(mExp), "profit", r2(mProfit)),
                "monthly_sales", monthlyArr,
                "recent_sales", outAll(a, "sales", sales.subList(0, Math.min(5, sales.size()))),
                "low_stock", outAll(a, "products", rows(a, "products",
                        p -> live(p) && d(p, "stock_quantity") <= d(p, "min_stock_level"), BY_ID_DESC)),
                "top_products", array(topList.subList(0, Math.min(5, topList.size())))));
    }
}
