/*
 * Renders a sale held in JSON into a PDF invoice of one or more A4-sized pages and saves it under
 * the app's external files directory. generateInvoice reads the sale, business and items objects
 * and may download and round a logo. It then draws from top to bottom through the static draw
 * helpers, while a PageManager tracks the open page and the running vertical cursor y. Two Paint
 * objects are shared by most helpers, so each helper sets alignment, size, typeface and colour
 * before it draws. Every page must be finished before the document is written, and writing closes
 * it.
 */
package com.obrodor.bms.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless utility: every member is static, and each call to generateInvoice builds its own
 * document and paints.
 */
public class PdfGenerator {

    private static final String TAG = "PDF";

    // ---- Page & layout constants ----
    private static final int PAGE_W = 595;
    /**
     * 595 by 842 points is the A4 page size used for every page, including continuation pages.
     */
    private static final int PAGE_H = 842;
    /**
     * The same inset is used on both sides, so the drawable width is 595 - 48 = 547, which the
     * column widths below add up to exactly.
     */
    private static final int MARGIN = 24;

    // ---- Colors ----
    private static final int C_BLUE       = 0xFF1A237E;
    private static final int C_BLUE_DARK  = 0xFF0D1B6E;
    private static final int C_BLUE_LT    = 0xFFE8EAF6;
    private static final int C_GRAY_BG    = 0xFFF8FAFC;
    private static final int C_GRAY_TEXT  = 0xFF666666;
    private static final int C_DARK_TEXT  = 0xFF1A1A2E;
    private static final int C_LIGHT_TXT  = 0xFFAAAAAA;
    private static final int C_DIVIDER    = 0xFFEEEEEE;
    private static final int C_GREEN      = 0xFF2E7D32;
    private static final int C_GREEN_LT   = 0xFFE8F5E9;
    private static final int C_RED        = 0xFFC62828;
    private static final int C_RED_LT     = 0xFFFFEBEE;
    private static final int C_ORANGE     = 0xFFF57F17;
    private static final int C_WHITE      = 0xFFFFFFFF;
    private static final int C_WHITE_70   = 0xB3B3C4DC;
    private static final int C_ROW_ALT    = 0xFFFAFAFA;

    // ---- Column widths (total = PAGE_W - 2*MARGIN) ----
    // #, product, quantity, unit price, discount, subtotal
    private static final int[] COL_W = { 20, 150, 75, 80, 75, 147 };
    /**
     * Builds each column's left edge by adding up the widths before it, starting at MARGIN: 24,
     * 44, 194, 269, 349, 424, with the last column ending at 571 = PAGE_W - MARGIN.
     */
    private static int[] getColX() {
        int[] x = new int[COL_W.length];
        x[0] = MARGIN;
        for (int i = 1; i < x.length; i++) x[i] = x[i-1] + COL_W[i-1];
        return x;
    }

    // Text alignment per table column
    private static final Paint.Align[] COL_ALIGN = {
        Paint.Align.CENTER,
        Paint.Align.LEFT,
        Paint.Align.CENTER,
        Paint.Align.RIGHT,
        Paint.Align.RIGHT,
        Paint.Align.RIGHT
    };

    // ---------- Logo fetch ----------
    private static Bitmap fetchLogoBitmap(String logoFileName) {
        // A JSON null can arrive as the text "null", so it is treated like a missing logo and no
        // network request is made.
        if (logoFileName == null || logoFileName.isEmpty() || logoFileName.equals("null")) return null;
        try {
            // Logo is served from server root uploads, not /api/uploads
            String base = "https://invoicehost.example/api/".replace("api/", "");
            // Only the file name comes from the business record, and it is appended without
            // escaping.
            String url = base + "uploads/logos/" + logoFileName;
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 5 seconds, so a slow server delays the whole invoice by at most
            // about that much per phase before it falls back to the text initial.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();
            // getInputStream throws for HTTP error statuses, which ends in the catch below, and
            // decodeStream returns null for data it cannot decode, so the caller may get null
            // either way.
            try (java.io.InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                // Disconnects whether decoding succeeds or fails, after the stream itself is
                // closed by try-with-resources.
                conn.disconnect();
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so a missing logo never stops the PDF from
            // being generated.
            Log.e(TAG, "Logo fetch failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns a new bitmap of the same size whose corners are cut to the given radius; the source
     * bitmap is left unchanged.
     */
    private static Bitmap getRoundedBitmap(Bitmap src, int radius) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Paints an opaque rounded rectangle first; it acts as the mask for the next draw.
        c.drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, p);
        // SRC_IN keeps source pixels only where the mask is opaque, so the corners outside the
        // rounded rectangle stay transparent.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(src, 0, 0, p);
        return out;
    }

    // ---------- Multi-page PDF builder ----------
    static class PageManager {
        /**
         * Holds the one open page at a time, its canvas, the 1-based page number and the vertical
         * cursor y in points from the top of the current page.
         */
        PdfDocument pdfDoc;
        PdfDocument.Page currentPage;
        Canvas canvas;
        int pageNum = 0;
        /**
         * Callers read and advance y directly; each newPage resets it to 0.
         */
        int y = 0;

        PageManager() {
            pdfDoc = new PdfDocument();
            newPage();
        }

        /**
         * PdfDocument allows only one started page, so the previous page is finished before the
         * next is started; the first call from the constructor has none to finish.
         */
        void newPage() {
            if (currentPage != null) pdfDoc.finishPage(currentPage);
            pageNum++;
            PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNum).create();
            currentPage = pdfDoc.startPage(info);
            canvas = currentPage.getCanvas();
            y = 0;
        }

        /**
         * True when a block of the given height starting at y would cross into the bottom reserve;
         * for example, with reserve 200 a 28-point row fits only while y + 28 <= 642.
         */
        boolean needNewPage(int needed, int footerReserve) {
            return y + needed > PAGE_H - footerReserve;
        }

        /**
         * Must run before writeTo, or the last page is still open when the document is written.
         */
        void finish() {
            if (currentPage != null) pdfDoc.finishPage(currentPage);
        }

        /**
         * Closes the PdfDocument even when the write fails, so a PageManager can be written only
         * once.
         */
        void writeTo(File file) throws Exception {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                pdfDoc.writeTo(fos);
            } finally {
                pdfDoc.close();
            }
        }
    }

    // ---------- Main builder ----------
    public static File generateInvoice(Context ctx, JSONObject data, SessionManager session) {
        Log.d(TAG, "Starting PDF generation");
        try {
            // getJSONObject and getJSONArray throw when "sale" or "items" is missing, which ends
            // in the outer catch and a null result; business is optional.
            JSONObject sale     = data.getJSONObject("sale");
            JSONObject business = data.optJSONObject("business");
            JSONArray  items    = data.getJSONArray("items");
            // The currency string is prefixed to every amount without a separator, for example a
            // symbol followed by "120.00".
            String currency     = session.getCurrency();

            // ── Business info ──
            String bizName  = business != null ? business.optString("business_name", "নমুনা স্টোর") : "নমুনা স্টোর";
            String bizAddr  = business != null ? business.optString("address", "") : "";
            String bizPhone = business != null ? business.optString("phone",   "") : "";
            String bizLogo  = business != null ? business.optString("logo",    "") : "";

            // ── Sale info ──
            String customer  = sale.optString("customer_name",   "");
            // Treats both an absent name and a JSON null rendered as "null" as a walk-in sale.
            if (customer.isEmpty() || customer.equals("null")) customer = "Walk-in Customer";
            String custPhone = sale.optString("customer_phone",  "");
            String custAddr  = sale.optString("customer_address","");
            String invNumber = sale.optString("invoice_number",  "");
            String saleDate  = sale.optString("sale_date",       "");
            String payMethod = sale.optString("payment_method",  "cash");
            // Missing amounts default to 0, which shows as 0.00 and makes the due badge below read
            // as paid.
            double subtotal  = sale.optDouble("total_amount",    0);
            double discount  = sale.optDouble("discount",        0);
            double grandTotal= sale.optDouble("grand_total",     0);
            double paid      = sale.optDouble("paid_amount",     0);
            double due       = sale.optDouble("due_amount",      0);
            String notes     = sale.optString("notes",           "");

            // ── Logo ──
            Bitmap logoBitmap = fetchLogoBitmap(bizLogo);
            // Rounds only a successfully decoded logo; a null logo falls back to the drawn initial
            // in drawHeader.
            if (logoBitmap != null) logoBitmap = getRoundedBitmap(logoBitmap, 8);

            // ── Fonts ──
            Typeface tfR = Typeface.DEFAULT;
            Typeface tfB = Typeface.DEFAULT_BOLD;

            // ── Paint helpers ──
            Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);

            // The constructor has already started page 1, so pm.canvas is ready to draw on.
            PageManager pm = new PageManager();
            int[] colX = getColX();

            // ──────────────────────────────────────────
            // PAGE 1 HEADER
            // ──────────────────────────────────────────
            drawHeader(pm.canvas, pFill, pText, tfR, tfB,
                    bizName, bizAddr, bizPhone, invNumber, saleDate, logoBitmap);
            // The header band is 110 points tall; y = 112 leaves a 2-point gap below it.
            pm.y = 112;

            // ── Customer info box ──
            drawCustomer(pm.canvas, pFill, pText, tfR, tfB,
                    customer, custPhone, custAddr, payMethod, pm.y);
            // drawCustomer's box runs from y + 8 to y + 68, so advancing by 80 leaves room for it
            // plus a gap.
            pm.y += 80;

            // ── Items table header ──
            drawTableHeader(pm.canvas, pFill, pText, tfB, colX, pm.y);
            // The table header row is 28 points tall, the same height as each item row.
            pm.y += 28;

            // ── Items ──
            for (int i = 0; i < items.length(); i++) {
                // Check if we need a new page for this row
                if (pm.needNewPage(28, 200)) {
                    // Continuation pages repeat the header band and the table header but not the
                    // customer box; the 200-point reserve keeps rows clear of the page bottom.
                    pm.newPage();
                    // Re-draw header on continuation pages
                    drawHeader(pm.canvas, pFill, pText, tfR, tfB,
                            bizName, bizAddr, bizPhone, invNumber, saleDate, logoBitmap);
                    // With rows starting at 220 on page 1 and at 140 on later pages, page 1 holds
                    // 15 item rows and each continuation page holds 17 before the 642-point limit.
                    pm.y = 112;
                    drawTableHeader(pm.canvas, pFill, pText, tfB, colX, pm.y);
                    pm.y += 28;
                }

                JSONObject item  = items.getJSONObject(i);
                String pName     = item.optString("product_name", "");
                double qty       = item.optDouble("quantity", 0);
                String unit      = item.optString("unit", "");
                double price     = item.optDouble("unit_price", 0);
                double disc      = item.optDouble("discount", 0);
                double itemTotal = item.optDouble("subtotal", 0);

                // Row background
                if (i % 2 == 0) {
                    // Shades rows with an even index, which are the 1st, 3rd, 5th rows as numbered
                    // on the invoice.
                    pFill.setColor(C_ROW_ALT);
                    pm.canvas.drawRect(MARGIN, pm.y, PAGE_W - MARGIN, pm.y + 28, pFill);
                }

                // Quantity is printed with no decimals, so 2.5 shows as 3; a zero or negative
                // discount prints a dash instead of an amount.
                String[] vals = {
                    String.valueOf(i + 1),
                    pName,
                    String.format("%.0f %s", qty, unit),
                    currency + String.format("%.2f", price),
                    disc > 0 ? currency + String.format("%.2f", disc) : "—",
                    currency + String.format("%.2f", itemTotal)
                };

                for (int j = 0; j < vals.length; j++) {
                    // Bold col1 (name) and last col (total)
                    Typeface tf = (j == 1 || j == COL_W.length - 1) ? tfB : tfR;
                    // Only the discount column turns orange, and only when this item has a
                    // positive discount.
                    int color   = (j == 4 && disc > 0) ? C_ORANGE : C_DARK_TEXT;
                    pText.setTextSize(10);
                    pText.setTypeface(tf);
                    pText.setColor(color);
                    pText.setTextAlign(COL_ALIGN[j]);

                    float tx;
                    // The anchor x matches the column's alignment: centre of the column, 4 points
                    // inside its right edge, or 4 points inside its left edge.
                    if (COL_ALIGN[j] == Paint.Align.CENTER) tx = colX[j] + COL_W[j] / 2f;
                    else if (COL_ALIGN[j] == Paint.Align.RIGHT) tx = colX[j] + COL_W[j] - 4;
                    else tx = colX[j] + 4;

                    // The baseline at y + 18 sits the 10-point text roughly centred in the
                    // 28-point row.
                    pm.canvas.drawText(vals[j], tx, pm.y + 18, pText);
                }

                // Row border
                pFill.setColor(C_DIVIDER);
                // Draws a 1-point divider on the row's last line, inside the row's 28 points, so
                // rows do not overlap.
                pm.canvas.drawRect(MARGIN, pm.y + 27, PAGE_W - MARGIN, pm.y + 28, pFill);
                pm.y += 28;
            }

            // Adds a 14-point gap between the table and the summary.
            pm.y += 14;

            // ── Summary box (right side) ──
            int rowH     = 26;

            // Calculate total space needed for summary block
            int spaceNeeded = rowH * (1 + (discount > 0 ? 1 : 0))
                    + 32  // grand total
                    + rowH // paid
                    + rowH // due
                    + 16;  // divider + padding
            // Reserves space for the summary rows, the payment and notes block with the badge, and
            // the thank-you footer together; without a discount the total is 126 + 80 + 40 = 246
            // points.
            int footerNeeded = 80;
            int thanksNeeded = 40;
            // Because the footer is already counted in totalNeeded, the check below uses a reserve
            // of 0: the block stays on this page while y + 246 <= 842.
            int totalNeeded = spaceNeeded + footerNeeded + thanksNeeded;

            // Check if summary fits on current page
            if (pm.needNewPage(totalNeeded, 0)) {
                // Moves the whole summary and footer to a fresh page instead of splitting them;
                // this page has the header band but no table header.
                pm.newPage();
                drawHeader(pm.canvas, pFill, pText, tfR, tfB,
                        bizName, bizAddr, bizPhone, invNumber, saleDate, logoBitmap);
                pm.y = 120;
            }

            // The summary uses the right half of the page: it starts at x = 297 and is 595 - 24 -
            // 297 = 274 points wide.
            int sumX  = PAGE_W / 2;
            int sumW  = PAGE_W - MARGIN - sumX;

            // Each drawSummaryRow call returns the y below the row it drew, which chains the rows
            // without fixed offsets.
            pm.y = drawSummaryRow(pm.canvas, "সাবটোটাল:", currency + String.format("%.2f", subtotal),
                    false, C_GRAY_TEXT, C_DARK_TEXT, sumX, sumW, pm.y, tfR, tfR);

            if (discount > 0) {
                pm.y = drawSummaryRow(pm.canvas, "ডিসকাউন্ট:",
                        "— " + currency + String.format("%.2f", discount),
                        false, C_ORANGE, C_ORANGE, sumX, sumW, pm.y, tfR, tfR);
            }

            // A 2-point blue rule, plus a 2-point gap, separates the subtotal and discount rows
            // from the grand total.
            pFill.setColor(C_BLUE);
            pm.canvas.drawRect(sumX, pm.y, PAGE_W - MARGIN, pm.y + 2, pFill);
            pm.y += 4;

            // The large row is 32 points tall with 14- and 15-point text, which sets the grand
            // total apart.
            pm.y = drawSummaryRow(pm.canvas, "মোট:", currency + String.format("%.2f", grandTotal),
                    true, C_BLUE, C_BLUE, sumX, sumW, pm.y, tfB, tfB);

            pFill.setColor(C_DIVIDER);
            pm.canvas.drawRect(sumX, pm.y, PAGE_W - MARGIN, pm.y + 1, pFill);
            pm.y += 4;

            // Paid is always green; due is red when it is above zero and green otherwise.
            pm.y = drawSummaryRow(pm.canvas, "পরিশোধিত:", currency + String.format("%.2f", paid),
                    false, C_GREEN, C_GREEN, sumX, sumW, pm.y, tfB, tfB);
            pm.y = drawSummaryRow(pm.canvas, "বাকি:", currency + String.format("%.2f", due),
                    false, due > 0 ? C_RED : C_GREEN, due > 0 ? C_RED : C_GREEN, sumX, sumW, pm.y, tfB, tfB);

            // ── Left side: payment method + notes ──
            pm.y += 16;
            // A full-width divider marks the start of the payment and notes area.
            pFill.setColor(C_DIVIDER);
            pm.canvas.drawRect(MARGIN, pm.y, PAGE_W - MARGIN, pm.y + 1, pFill);
            pm.y += 10;

            pText.setTextAlign(Paint.Align.LEFT);
            pText.setTextSize(11);
            pText.setTypeface(tfR);
            pText.setColor(C_GRAY_TEXT);
            pm.canvas.drawText("পেমেন্ট মেথড: " + payMethod, MARGIN, pm.y + 14, pText);
            // A notes line is drawn only when notes are present and not a JSON null; it pushes the
            // cursor down 14 points.
            if (!notes.isEmpty() && !notes.equals("null")) {
                pm.canvas.drawText("নোট: " + notes, MARGIN, pm.y + 28, pText);
                pm.y += 14;
            }

            // ── Status badge (right) ──
            String badgeTxt = due <= 0 ? "✓ পরিশোধিত" : "⚠ বাকি আছে";
            // Any due of zero or less counts as fully paid, so an overpayment also gets the green
            // badge.
            int badgeTxtClr = due <= 0 ? C_GREEN : C_RED;
            int badgeBgClr  = due <= 0 ? C_GREEN_LT : C_RED_LT;

            pText.setTextSize(11);
            pText.setTypeface(tfB);
            pText.setTextAlign(Paint.Align.RIGHT);
            // The badge is 24 points wider than its text; the text is right-aligned 10 points
            // inside the right edge, which leaves 14 points of padding on the left.
            float badgeW = pText.measureText(badgeTxt) + 24f;
            float badgeX = PAGE_W - MARGIN - badgeW;
            pFill.setColor(badgeBgClr);
            // A 20-point corner radius on a 24-point-tall rectangle gives the badge near-pill
            // ends.
            pm.canvas.drawRoundRect(new RectF(badgeX, pm.y + 2, PAGE_W - MARGIN, pm.y + 26), 20, 20, pFill);
            pText.setColor(badgeTxtClr);
            pm.canvas.drawText(badgeTxt, PAGE_W - MARGIN - 10, pm.y + 20, pText);

            // Skips past the badge's 26-point height plus a gap before the footer.
            pm.y += 40;

            // ── Footer ──
            pFill.setColor(C_DIVIDER);
            pm.canvas.drawRect(MARGIN, pm.y, PAGE_W - MARGIN, pm.y + 1, pFill);
            pm.y += 10;

            pText.setTextAlign(Paint.Align.CENTER);
            pText.setTextSize(9);
            pText.setTypeface(tfR);
            pText.setColor(C_LIGHT_TXT);
            pm.canvas.drawText("ধন্যবাদ আমাদের সাথে কেনাকাটা করার জন্য!", PAGE_W / 2f, pm.y + 14, pText);
            pm.canvas.drawText(bizName + (bizPhone.isEmpty() ? "" : " — " + bizPhone), PAGE_W / 2f, pm.y + 26, pText);

            // Closes the last page; writing the document requires it.
            pm.finish();

            // ── Write file ──
            File dir = new File(ctx.getExternalFilesDir(null), "invoices");
            // Files go into an "invoices" folder in app-specific external storage, created on
            // first use.
            if (!dir.exists()) dir.mkdirs();
            // The name depends only on the invoice number, with hyphens turned into underscores,
            // so generating the same invoice again overwrites the earlier file.
            File file = new File(dir, "invoice_" + invNumber.replace("-", "_") + ".pdf");
            pm.writeTo(file);
            Log.d(TAG, "PDF created: " + file.getAbsolutePath());
            return file;

        } catch (Exception e) {
            // Every failure, from bad JSON to file I/O, is logged with its stack trace and
            // reported to the caller only as null.
            Log.e(TAG, "PDF error: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Draws the blue header band from the top of the page with the logo or initial, the business
     * details and the invoice number and date. It leaves all content above y = 110, which callers
     * rely on when they set y to 112 or 120.
     */
    private static void drawHeader(Canvas c, Paint pFill, Paint pText,
                                   Typeface tfR, Typeface tfB,
                                   String bizName, String bizAddr, String bizPhone,
                                   String invNumber, String saleDate, Bitmap logoBitmap) {
        pFill.setColor(C_BLUE);
        // The band spans the full page width, ignoring the margins.
        c.drawRect(0, 0, PAGE_W, 110, pFill);

        // Logo box
        pFill.setColor(C_BLUE_DARK);
        c.drawRoundRect(new RectF(MARGIN, 20, MARGIN + 52, 72), 8, 8, pFill);

        if (logoBitmap != null) {
            // Scales the logo into the 52 by 52 box regardless of its own size or aspect ratio.
            c.drawBitmap(logoBitmap, null, new RectF(MARGIN, 20, MARGIN + 52, 72), null);
        } else {
            pText.setColor(C_WHITE);
            pText.setTextSize(22);
            pText.setTypeface(tfB);
            pText.setTextAlign(Paint.Align.CENTER);
            // Uses the first character of the business name in upper case, and "H" when the name
            // is empty.
            String initial = bizName.isEmpty() ? "H" : bizName.substring(0, 1).toUpperCase();
            c.drawText(initial, MARGIN + 26, 56, pText);
        }

        // Business name + details
        pText.setTextAlign(Paint.Align.LEFT);
        pText.setTextSize(14);
        pText.setTypeface(tfB);
        pText.setColor(C_WHITE);
        // Business text starts at x = 86, just right of the 52-point logo box plus a 10-point gap.
        c.drawText(bizName, MARGIN + 62, 42, pText);

        pText.setTextSize(10);
        pText.setTypeface(tfR);
        pText.setColor(C_WHITE_70);
        if (!bizAddr.isEmpty())  c.drawText(bizAddr,  MARGIN + 62, 56, pText);
        if (!bizPhone.isEmpty()) c.drawText(bizPhone, MARGIN + 62, 68, pText);

        // Right: INVOICE badge + number
        pFill.setColor(C_BLUE_LT);
        // The badge spans 100 points ending at the right margin, 471 to 571, and its label is
        // centred at 521.
        c.drawRoundRect(new RectF(PAGE_W - MARGIN - 100, 18, PAGE_W - MARGIN, 42), 7, 7, pFill);
        pText.setColor(C_BLUE);
        pText.setTextSize(13);
        pText.setTypeface(tfB);
        pText.setTextAlign(Paint.Align.CENTER);
        c.drawText("ইনভয়েস", PAGE_W - MARGIN - 50, 35, pText);

        pText.setTextAlign(Paint.Align.RIGHT);
        pText.setTextSize(10);
        pText.setTypeface(tfR);
        pText.setColor(C_WHITE_70);
        // Invoice number and date are right-aligned to the margin, on the same baselines as the
        // address and phone on the left.
        c.drawText("# " + invNumber, PAGE_W - MARGIN, 56, pText);
        c.drawText("তারিখ: " + saleDate, PAGE_W - MARGIN, 68, pText);
    }

    /**
     * Draws the customer panel inside a rounded box from y + 8 to y + 68: the customer on the left
     * and the payment method on the right. The caller must advance y by at least 68 afterwards; it
     * uses 80.
     */
    private static void drawCustomer(Canvas c, Paint pFill, Paint pText,
                                     Typeface tfR, Typeface tfB,
                                     String customer, String custPhone, String custAddr,
                                     String payMethod, int y) {
        pFill.setColor(C_GRAY_BG);
        c.drawRoundRect(new RectF(MARGIN, y + 8, PAGE_W - MARGIN, y + 68), 9, 9, pFill);

        pText.setTextAlign(Paint.Align.LEFT);
        pText.setTextSize(9);
        pText.setTypeface(tfR);
        pText.setColor(C_LIGHT_TXT);
        c.drawText("কাস্টমার", MARGIN + 12, y + 22, pText);

        pText.setTextSize(13);
        pText.setTypeface(tfB);
        pText.setColor(C_DARK_TEXT);
        c.drawText(customer, MARGIN + 12, y + 38, pText);

        // The phone line is skipped when it is empty or a JSON null, leaving that part of the box
        // blank.
        if (!custPhone.isEmpty() && !custPhone.equals("null")) {
            pText.setTextSize(10);
            pText.setTypeface(tfR);
            pText.setColor(C_GRAY_TEXT);
            c.drawText(custPhone, MARGIN + 12, y + 52, pText);
        }

        pText.setTextAlign(Paint.Align.RIGHT);
        pText.setTextSize(9);
        pText.setTypeface(tfR);
        pText.setColor(C_LIGHT_TXT);
        c.drawText("পেমেন্ট মেথড", PAGE_W - MARGIN - 12, y + 22, pText);

        pText.setTextSize(13);
        pText.setTypeface(tfB);
        pText.setColor(C_BLUE);
        // The payment method is upper-cased here only; the footer line in generateInvoice prints
        // it as received.
        c.drawText(payMethod.toUpperCase(), PAGE_W - MARGIN - 12, y + 38, pText);
    }

    /**
     * Draws the 28-point blue table header at y. It uses the same column edges, alignment and
     * 4-point insets as the item rows, so headings line up with their values.
     */
    private static void drawTableHeader(Canvas c, Paint pFill, Paint pText,
                                         Typeface tfB, int[] colX, int y) {
        pFill.setColor(C_BLUE);
        // Covers only the area between the margins, matching the width of the item rows.
        c.drawRect(MARGIN, y, PAGE_W - MARGIN, y + 28, pFill);

        String[] hTexts = {"#", "পণ্য", "পরিমাণ", "একক মূল্য", "ডিসকাউন্ট", "সাবটোটাল"};
        pText.setTextSize(10);
        pText.setTypeface(tfB);
        pText.setColor(C_WHITE);
        for (int i = 0; i < hTexts.length; i++) {
            pText.setTextAlign(COL_ALIGN[i]);
            float tx;
            // Same anchor rule as the item rows: column centre, or 4 points inside the right or
            // left edge.
            if (COL_ALIGN[i] == Paint.Align.CENTER) tx = colX[i] + COL_W[i] / 2f;
            else if (COL_ALIGN[i] == Paint.Align.RIGHT) tx = colX[i] + COL_W[i] - 4;
            else tx = colX[i] + 4;
            c.drawText(hTexts[i], tx, y + 18, pText);
        }
    }

    /**
     * Draws one label and value pair across the box from x to x + w and returns the y just below
     * it, 26 points lower or 32 when large. It uses its own Paint, so it does not change the
     * shared paints.
     */
    private static int drawSummaryRow(Canvas c, String label, String value,
                                      boolean large, int labelColor, int valueColor,
                                      int x, int w, int y,
                                      Typeface labelTf, Typeface valueTf) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The baseline is 8 points above the row bottom: y + 18 for normal rows, y + 24 for large
        // ones.
        int rowH = large ? 32 : 26;

        p.setTypeface(labelTf);
        p.setColor(labelColor);
        p.setTextSize(large ? 14 : 11);
        p.setTextAlign(Paint.Align.LEFT);
        // The label is left-aligned 8 points inside x; the value is right-aligned 8 points inside
        // x + w, so long pairs can overlap in the middle.
        c.drawText(label, x + 8, y + rowH - 8, p);

        p.setTypeface(valueTf);
        p.setColor(valueColor);
        p.setTextSize(large ? 15 : 11);
        p.setTextAlign(Paint.Align.RIGHT);
        c.drawText(value, x + w - 8, y + rowH - 8, p);
        // Returning the new cursor lets the caller assign pm.y directly.
        return y + rowH;
    }
}
