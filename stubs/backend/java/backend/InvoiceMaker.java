package backend;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The invoice_maker.php page of the backend stand-in: a plain form, and the invoice its POST yields. */
final class InvoiceMaker {
    static final int LINES = 5;

    private InvoiceMaker() {}

    static String form() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < LINES; i++)
            rows.append("<tr><td><input name=\"name\"></td><td><input name=\"quantity\" type=\"number\" step=\"any\"></td>")
                .append("<td><input name=\"price\" type=\"number\" step=\"any\"></td></tr>\n");
        return page("ইনভয়েস মেকার",
                "<form method=\"post\" action=\"invoice_maker.php\">\n"
                + "<p><label>কাস্টমার <input name=\"customer\"></label></p>\n"
                + "<table border=\"1\" cellpadding=\"4\"><tr><th>পণ্য</th><th>পরিমাণ</th><th>দাম</th></tr>\n"
                + rows + "</table>\n<p><button type=\"submit\">ইনভয়েস তৈরি করুন</button></p>\n</form>");
    }

    /** The invoice for a posted form (application/x-www-form-urlencoded): line totals and grand total. */
    static String invoice(String formBody, String date) {
        String customer = "";
        List<String> names = new ArrayList<>(), qtys = new ArrayList<>(), prices = new ArrayList<>();
        for (String pair : formBody.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            String k = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            String v = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8).trim() : "";
            switch (k) {
                case "customer" -> customer = v;
                case "name" -> names.add(v);
                case "quantity" -> qtys.add(v);
                case "price" -> prices.add(v);
                default -> { }
            }
        }
        StringBuilder rows = new StringBuilder();
        BigDecimal grand = BigDecimal.ZERO;
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).isEmpty()) continue;
            BigDecimal q = number(i < qtys.size() ? qtys.get(i) : ""), p = number(i < prices.size() ? prices.get(i) : "");
            BigDecimal line = q.multiply(p);
            grand = grand.add(line);
            rows.append("<tr><td>").append(esc(names.get(i))).append("</td><td>").append(q.stripTrailingZeros().toPlainString())
                .append("</td><td>").append(money(p)).append("</td><td>").append(money(line)).append("</td></tr>\n");
        }
        return page("ইনভয়েস",
                "<p>কাস্টমার: " + esc(customer.isEmpty() ? "Walk-in Customer" : customer) + "<br>তারিখ: " + date + "</p>\n"
                + "<table border=\"1\" cellpadding=\"4\"><tr><th>পণ্য</th><th>পরিমাণ</th><th>দাম</th><th>মোট</th></tr>\n"
                + rows + "<tr><th colspan=\"3\">সর্বমোট</th><th id=\"grand_total\">" + money(grand) + "</th></tr>\n</table>\n"
                + "<p><a href=\"invoice_maker.php\">নতুন ইনভয়েস</a></p>");
    }

    private static BigDecimal number(String v) {
        try { return new BigDecimal(v); } catch (NumberFormatException e) { return BigDecimal.ZERO; }
    }

    private static String money(BigDecimal v) { return String.format(Locale.US, "%.2f", v); }

    private static String esc(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + title + "</title></head>\n"
                + "<body>\n<h2>" + title + "</h2>\n" + body + "\n</body></html>\n";
    }
}
