/*
 * Parses a two-stop route file into a Route, builds the 894 document for each stop's first
 * invoice, and checks its segments and G85 value. It also checks the error code and message the
 * parser gives at the first bad line of several broken routes. Last, it applies a stored 895 reply
 * to an invoice and builds the invoice's 895. RouteParser and EdiTools share static state: the
 * route text and settings sit on APP, and EdiTools appends each built document to its static
 * transcript. Each helper therefore resets this state before use.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.peltalia.android.VersatileDEX.APP;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Route import, the 894 built from it, and the store's 895 reply applied to it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RouteEdiTest {

    private static String resource(String name) throws IOException {
        try (InputStream in = RouteEdiTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static RouteParser parser(String text) {
        // The parser is built with no arguments and takes its text and target from APP. A new
        // Route keeps one test's stops out of the next parse.
        APP.settingsManager = new Route();
        APP.routeText = text;
        return new RouteParser();
    }

    private static Route parsedRoute() throws IOException {
        RouteParser p = parser(resource("route_two_stops.txt"));
        // Passing errorMessage as the assertion text shows why a non-zero code came back.
        assertEquals(p.errorMessage, 0, p.parseRoute());
        return p.routeData;
    }

    private static String build894(Invoice inv, Stop stop) {
        // createSt894 appends to this static builder, so without a new one the transcript would
        // also hold earlier documents.
        EdiTools.transcript = new StringBuilder();
        assertEquals(0, EdiTools.createSt894(inv, stop));
        return EdiTools.transcript.toString();
    }

    /** G85 holds the CRC-16 (reflected 0xA001, start 0) of ST..G86 with their CR-LFs. */
    private static void assertCrc(String doc) {
        int g85 = doc.indexOf("G85*"), crc = 0;
        // Each byte is XORed into the low eight bits and then shifted out one bit at a time.
        // Starting from 0, the byte 0x01 gives 0xA001 after its first shift.
        for (byte b : doc.substring(0, g85).getBytes()) {
            crc ^= b & 255;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        // The result is compared as four uppercase hex digits taken right after "G85*".
        assertEquals(String.format("%04X", crc), doc.substring(g85 + 4, g85 + 8));
    }

    @Test
    public void routeParsesIntoStopsAndBuilds894() throws IOException {
        Route route = parsedRoute();
        assertEquals(2, route.stops.size());
        Stop stop1 = (Stop) route.stops.get(0), stop2 = (Stop) route.stops.get(1);
        assertEquals("SPRINGFIELD", stop1.contact.address.city);
        assertEquals(5010, stop2.dexVersion);
        // Split on CR-LF, the indices count segments from ST. SE at index 12 is the thirteenth
        // segment, which matches its count of 13 with ST and SE included.
        String[] seg = build894(stop1.invoices.get(0), stop1).split("\r\n");
        assertTrue(seg[0].startsWith("ST*894*"));
        assertTrue(seg[1].startsWith("G82*D*INV1001*987654321*0042*123456789*0001*"));
        assertEquals("G83*1*10*EA*012345678905****0.5500**COLA 12OZ", seg[3]);
        assertEquals("G83*2*2*CA*001234567890***001234567891*12.0000*24***", seg[4]);
        assertEquals("G72*97*02*1*****-100", seg[5]);
        assertEquals("G72*90*02*2******-10.00*10.00", seg[7]);
        assertEquals("G84*16*3750", seg[9]);
        assertTrue(seg[12].startsWith("SE*13*"));
        String doc2 = build894(stop2.invoices.get(0), stop2);
        assertTrue(doc2.contains("\r\nG82*C*INV2001*555666777*0077*"));
        assertTrue(doc2.contains("\r\nG83*1*1*CA**UK*00012345678905**9.9900*12**UK*10012345678902\r\n"));
        assertCrc(doc2);
    }

    private static String firstError(String text, int code) {
        RouteParser p = parser(text);
        assertEquals(code, p.parseRoute());
        return p.errorMessage;
    }

    @Test
    public void parserStopsAtFirstBadLine() {
        String head = "ROUTE 1\nLOCATION 0001\nDUNS 123456789\nCOMM_ID ACME000001\n";
        String stop = "STOP 1\nCUST_DUNS 987654321\nCUST_LOCATION 0042\nINVOICE A1\nORDER_TYPE D\n"
                + "PRODUCT P1\nUPC 012345678905\nQTY 1\nCOST 1\n";
        assertEquals("LINE: 3<br>CMD: DUNS 12345<br>ERROR: DUNS LENGTH MUST BE 9",
                firstError("ROUTE 1\nLOCATION 0001\nDUNS 12345\n", 34));
        // A stop that follows only the ROUTE line is refused with 23 because the vendor lines
        // before it are incomplete.
        assertTrue(firstError("ROUTE 1\nSTOP 1\n", 23).endsWith("INCOMPLETE VENDOR INFO MISSING"));
        assertEquals("LINE: 15<br>CMD: INVOICE B1<br>ERROR: MISSING CUSTOMER INFO",
                firstError(head + stop + "STOP 2\nINVOICE B1\n", 24));
        assertTrue(firstError(head + stop + "STOP 2\nPRODUCT P2\n", 25).endsWith("NOT IN INVOICE SECTION"));
        // Unlike the per-line errors above, this message has no LINE or CMD prefix.
        assertEquals("NO INVOICE DATA", firstError(head + stop + "STOP 2\nCUST_NAME X\n", 30));
    }

    @Test
    public void storeReplyAdjustsInvoice() throws IOException {
        Context ctx = RuntimeEnvironment.getApplication();
        // The reply is applied to an invoice whose 894 has already been built.
        Stop stop = (Stop) parsedRoute().stops.get(0);
        Invoice inv = stop.invoices.get(0);
        build894(inv, stop);
        // The same holder goes to the G89 and G72 calls below, so whatever one call leaves in it
        // is seen by the next.
        IntHolder line = new IntHolder();
        // The reply lines are split on LF alone, and the fourth line (index 3) is never passed to
        // a parser.
        String[] seg = resource("reply_895.txt").split("\n");
        assertTrue(EdiTools.parseG872(seg[1], inv));
        EdiTools.parseG882(ctx, seg[2], inv, false);
        assertEquals(0, EdiTools.parseG892(ctx, stop.dexVersion, seg[4], inv, line, false));
        // The second G89 is refused with 29, yet the G72 after it still returns 0.
        assertEquals(29, EdiTools.parseG892(ctx, stop.dexVersion, seg[5], inv, line, false));
        assertEquals(0, EdiTools.parseG722(ctx, seg[6], inv, line, false, false));
        assertEquals("20250102", inv.date);
        assertEquals(0.05, ((Charge) inv.items.get(0).charges.get(0)).fixedAmount, 1e-9);
        // The second item's quantity of 3 is only checked after applyUpdates has run over the
        // parsed reply.
        inv.applyUpdates();
        assertEquals(3, inv.items.get(1).quantity);
        File log = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dex_results.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("INV1001 ADJ_QTY 2 2 3"));
        EdiTools.transcript = new StringBuilder();
        assertEquals(0, EdiTools.createSt895(inv, stop));
        String doc = EdiTools.transcript.toString();
        // The G87 carries the invoice's checksumText as its fourth element, between the invoice
        // name and the last element.
        assertTrue(doc.contains("\r\nG87*S*D*INV1001*" + inv.checksumText + "*2\r\n"));
        assertCrc(doc);
        // an option number (G7211) without a number (G7203) is refused
        assertEquals(22, EdiTools.parseG722(ctx, "G72*97*02" + "*".repeat(9) + "7", inv, line, true, false));
    }
}
