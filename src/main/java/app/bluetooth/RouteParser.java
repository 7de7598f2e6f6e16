/*
 * Turns a plain-text route description into the shared Route object: a route header, then stops
 * with customer data and invoices, and each invoice with invoice-level charges and line items that
 * carry codes, quantities, costs and item charges. As a LoadCallback task, doInBackground calls
 * parseRoute, progress goes out through publishUpdate and onUpdate, and the lifecycle hooks pass
 * codes 300, 303, 301 and 304 to callback. parseRoute reads the text line by line as a keyword
 * state machine: a section number and two bit masks decide which keywords are allowed, and the
 * first broken rule ends the walk with a numeric code and an errorMessage. After the walk it
 * reports stops without invoices and invoices without items, then appends each stop's contact to
 * its addresses.
 */
package app.bluetooth;

import util.AppLog;

import android.util.Log;

import com.peltalia.android.VersatileDEX.APP;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.Iterator;

/**
 * Holds one parse: the target route, the text to read and the message of the last error found. The
 * cancelled flag and publishUpdate come from LoadCallback and are used only inside the line loop
 * of parseRoute.
 */
public final class RouteParser extends LoadCallback {
    /**
     * This is the object APP.settingsManager referred to at construction, so the rest of the app
     * sees everything parseRoute sets on it through that reference, including a partly filled
     * route after an error.
     */
    public final Route routeData;
    /**
     * The whole route text, captured once at construction. parseRoute reads this field, so a later
     * change to APP.routeText does not affect a parse already set up.
     */
    public final String content;
    /**
     * Empty until an error is recorded. Line errors store formatError text here, the checks after
     * the loop store a short fixed text, and the catch blocks store the exception details.
     * onSuccess turns an empty value into null.
     */
    public String errorMessage = "";
    /**
     * Receives every lifecycle report of this task as onResult(code, value, message). onPreExecute
     * is the first place it is used.
     */
    public MDexUiCallback callback;

    /**
     * Reads the shared route settings and the route text from APP at construction. parseRoute
     * fills routeData in place and adds to its existing stops without clearing them. callback is
     * not set here and must be assigned before the task runs.
     */
    public RouteParser() {
        this.routeData = APP.settingsManager;
        this.content = APP.routeText;
    }

    /**
     * The qualifier follows the code length: 8 gives EO, 12 UP, 13 EN and 14 UK. Lengths 9 to 11
     * are padded left to 12 and get UP, so an 11-character code becomes 12 characters with UP. Any
     * other length keeps the code with an empty qualifier. isCase writes the case fields (caseQualifier,
     * caseCode) instead of the unit fields (gtinQualifier, gtin).
     */
    public static void setUpc(app.bluetooth.LineItem item, String code, boolean isCase) {
        String qualifier;
        switch (code.length()) {
            case 8:
                qualifier = "EO";
                break;
            case 12:
                qualifier = "UP";
                break;
            case 13:
                qualifier = "EN";
                break;
            case 14:
                qualifier = "UK";
                break;
            default:
                // Inside default the length is never 8, 12, 13 or 14, so this test sends lengths 0
                // to 7 and 15 and up to the empty qualifier. A 16-character code, for example, is
                // stored as given with qualifier "".
                if (code.length() <= 8 || code.length() >= 12) {
                    qualifier = "";
                    break;
                } else {
                    // Only lengths 9, 10 and 11 reach this branch. A 9-character code gets three
                    // pad characters on the left and becomes 12 long.
                    code = EdiTools.padLeft(code, 12);
                    qualifier = "UP";
                    break;
                }
        }
        // The early return keeps a case call from touching gtinQualifier and gtin.
        if (isCase) {
            item.caseQualifier = qualifier;
            item.caseCode = code;
            return;
        }
        item.gtinQualifier = qualifier;
        item.gtin = code;
    }

    /**
     * Builds the text stored in errorMessage for a rejected line, joining the parts with <br>
     * tags. formatError("DUNS 12345", 7, "DUNS LENGTH MUST BE 9") gives "LINE: 7<br>CMD: DUNS
     * 12345<br>ERROR: DUNS LENGTH MUST BE 9". parseRoute passes the whole cleaned, upper-cased
     * line as command.
     */
    public static String formatError(String command, int lineNumber, String error) {
        return "LINE: " + lineNumber + "<br>CMD: " + command + "<br>ERROR: " + error;
    }

    /**
     * Reads only the first character: T or Y in either case, or 1, give true, and anything else
     * gives false. So "TRUE", "YES" and "10" are true, while "N", "0" and "FALSE" are false. An
     * empty value makes substring throw StringIndexOutOfBoundsException, which parseRoute turns
     * into code 999.
     */
    public static boolean parseFlag(String value) {
        String substring = value.substring(0, 1);
        return substring.equalsIgnoreCase("T") || substring.equalsIgnoreCase("Y") || substring.equals("1");
    }

    /**
     * Fills routeData from content and returns a result code. It gives 0 when every line is
     * accepted and the structure checks pass, 94 for content under 10 characters and 96 on
     * cancellation. The catch blocks give 16 or 999, and any other positive code marks the first
     * broken rule, described in errorMessage. Stops, invoices and items are added as soon as their
     * keyword is read, so after a non-zero code routeData keeps everything added before the
     * failing line.
     */
    public final int parseRoute() {
        // Counts every line read, including blank, short and # lines, so the LINE value in
        // errorMessage matches the position in the text. It is declared outside the try blocks so
        // the final catch can report it.
        int lineNumber = 0;
        // Also declared outside the try blocks, because the general catch appends the last line
        // read. Once that line has been handled, this holds its cleaned, upper-case form.
        String line = "";
        String data = this.content;
        // Short text is rejected before anything is written to routeData, so header.signature and
        // the stops stay as they were. For example, "ROUTE 1" (7 characters) returns 94.
        if (data.length() < 10) {
            Log.e("vmsParseRouteData", "parseRoute.empty!");
            return 94;
        }
        // The logged figure is the character count of content.
        Log.d("vmsParseRouteData", "reading " + data.length() + " bytes");
        // getBytes and the InputStreamReader below both use the platform default charset, so text
        // that charset can encode is read back with the same characters.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data.getBytes());
        Route routeData = this.routeData;
        // The default signature is set before any line is read. A SIGNATURE line anywhere in the
        // text replaces it.
        routeData.header.signature = "VERSATILEDEX";
        // The outer try turns any exception not handled inside, such as a NumberFormatException
        // from parseInt or parseDouble, into code 999.
        try {
            // The inner try handles only FileNotFoundException, which it maps to code 16 with a
            // fixed message.
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(byteArrayInputStream));
                // These three hold the current stop, invoice and item. The section and flag tests
                // make each use wait for the keyword that sets it: section 2 follows STOP, section
                // 3 follows INVOICE, section 4 follows PRODUCT, and bit 32 of headerFlags is set
                // only while an invoice exists.
                app.bluetooth.LineItem vmsItem = null;
                app.bluetooth.Invoice invoice = null;
                app.bluetooth.Stop stop = null;
                // Sum of the raw line lengths before cleaning, without line terminators, passed to
                // publishUpdate after each non-empty line. It ends short of data.length() by the
                // characters of the terminators.
                int bytesRead = 0;
                // bits: 1 location, 2 duns, 4 comm id, 8 customer location, 16 customer duns, 32 order info
                int headerFlags = 0;
                // Counts the stops this parse creates. Each new stop gets the count so far as
                // skippedCount, so the first stop gets 0 and the third gets 2.
                int stopCount = 0;
                // 1 = route header, 2 = stop, 3 = invoice, 4 = item
                int section = 1;
                // bits: 1 product, 2 upc, 4 cost, 8 quantity
                int itemFlags = 0;
                // Any non-zero value ends the loop. Each rule that sets it also breaks at once,
                // except the invoice-level descriptor checks, which break after one shared test.
                int errorCode = 0;
                // Ends at the end of the text, on cancellation or at the first error. There is no
                // switch or inner loop around the keyword chain, so each break inside it leaves
                // this loop.
                while (true) {
                    line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    } else if (this.cancelled) {
                        // Cancellation is checked after a line is read and before it is handled.
                        // The line in hand is dropped, and 96 is returned without the structure
                        // checks.
                        Log.d("vmsParseRouteData", "parseRoute.ERR_USER_CANCELLED");
                        errorCode = 96;
                        break;
                    } else {
                        int length = line.length();
                        // Blank lines add nothing to bytesRead and send no progress update.
                        if (length > 0) {
                            bytesRead += length;
                            this.publishUpdate(bytesRead);
                        }
                        lineNumber++;
                        // Tabs are removed, not turned into spaces, so the text on both sides of a
                        // tab is joined: "QTY\t5" becomes "QTY5". trim then strips leading and
                        // trailing spaces.
                        line = line.replace("\t", "").replace("\n", "").trim();
                        // Lines shorter than three characters after cleaning, and lines starting
                        // with #, are skipped even though lineNumber has already counted them.
                        if (line.length() >= 3 && !line.startsWith("#")) {
                            // Upper-casing the whole line makes keywords case-insensitive. It also
                            // stores every value, such as names, addresses and notes, in upper
                            // case.
                            line = line.toUpperCase();
                            // Field 0 is the keyword, and the fields after it are its parameters,
                            // numbered from 1 in the tests below.
                            String[] splitFields = EdiTools.splitFields(line, 32, true);
                            int fieldCount = splitFields.length;
                            // Every keyword, known or not, needs at least one parameter. A line
                            // holding only a keyword returns 22, even a valid keyword such as
                            // STOP.
                            if (fieldCount < 2) {
                                this.errorMessage = formatError(line, lineNumber, "MISSING PARAM");
                                errorCode = 22;
                                break;
                            }
                            // ROUTE, NAME, LOCATION, DUNS, COMM_ID and SIGNATURE have no section
                            // test, so they still change the route header when they appear after a
                            // STOP.
                            if (splitFields[0].equals("ROUTE")) {
                                routeData.header.setRoute(splitFields[1]);
                            } else if (splitFields[0].equals("NAME")) {
                                routeData.header.setName(splitFields[1]);
                            } else if (splitFields[0].equals("LOCATION")) {
                                // LOCATION allows up to six characters: "ABC123" is accepted and
                                // sets bit 1, while "ABC1234" returns 36.
                                if (splitFields[1].length() > 6) {
                                    this.errorMessage = formatError(line, lineNumber, "MAX LENGTH 6");
                                    errorCode = 36;
                                    break;
                                } else {
                                    routeData.header.setLocation(splitFields[1]);
                                    headerFlags |= 1;
                                }
                            } else if (splitFields[0].equals("DUNS")) {
                                // DUNS must be exactly nine characters, so eight or ten return 34.
                                // Only a valid value sets bit 2.
                                if (splitFields[1].length() == 9) {
                                    routeData.header.setDuns(splitFields[1]);
                                    headerFlags |= 2;
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "DUNS LENGTH MUST BE 9");
                                    errorCode = 34;
                                    break;
                                }
                            } else if (splitFields[0].equals("COMM_ID")) {
                                // COMM_ID allows up to ten characters and sets bit 4. Eleven
                                // characters return 36.
                                if (splitFields[1].length() <= 10) {
                                    routeData.header.setCommId(splitFields[1]);
                                    headerFlags |= 4;
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "MAX LENGTH 10");
                                    errorCode = 36;
                                    break;
                                }
                            } else if (splitFields[0].equals("SIGNATURE")) {
                                // Unlike the other header keywords, this one writes the field
                                // directly with no length limit.
                                routeData.header.signature = splitFields[1];
                            } else if (splitFields[0].equals("STOP")) {
                                // LOCATION, DUNS and COMM_ID must all be seen before the first
                                // STOP. Each stop keeps only these route bits, so its customer
                                // and order lines must be given again.
                                if ((7 & headerFlags) != 7) {
                                    this.errorMessage = formatError(line, lineNumber, "INCOMPLETE VENDOR INFO MISSING");
                                    errorCode = 23;
                                    break;
                                }
                                // Each STOP starts a new Stop. A stop with the same sort key as an
                                // earlier one is still added as a separate entry.
                                stop = new app.bluetooth.Stop();
                                headerFlags &= 7;
                                stop.setSortKey(splitFields[1]);
                                stop.skippedCount = stopCount;
                                // The stop starts with the route-level version, so a route
                                // DEX_VERSION line has to come before the STOP lines it should
                                // govern. A DEX_VERSION inside the stop overrides it for that stop
                                // only. dexVersion selects the 4010 or 5010 code rules for the UPC,
                                // GTIN, CASE_UPC and UOM lines of this stop.
                                String versionText = "" + routeData.dexVersion;
                                stop.dexVersionText = versionText;
                                // The text is built from an int, so this parse cannot fail, and
                                // stop.dexVersion starts equal to routeData.dexVersion.
                                stop.dexVersion = Integer.parseInt(versionText);
                                // The stop's option bits start from those of APP.settingsManager,
                                // the object assigned to routeData at construction. The stop
                                // option keywords below then change stop.options.
                                stop.options.flagBits = APP.settingsManager.options.flagBits;
                                // The stop joins routeData.stops at once, before its customer data
                                // is read, so a later error leaves it in the list incomplete.
                                routeData.stops.add(stop);
                                stopCount++;
                                // itemFlags is not reset here. If the last item of the previous
                                // stop lacks a UPC, COST or QTY, error 35 therefore appears at the
                                // first PRODUCT of this stop.
                                invoice = null;
                                // Section 2 allows the stop keywords below. It becomes 3 at the
                                // first INVOICE, after which every keyword that needs section 2
                                // returns 26 until the next STOP. Options and customer data must
                                // therefore come before the stop's first INVOICE.
                                section = 2;
                                vmsItem = null;
                            } else if (splitFields[0].equals("PROMPT_BEFORE_ACK")) {
                                Log.d("vmsParseRouteData", "PROMPT_BEFORE_ACK:" + parseFlag(splitFields[1]));
                                // Each option keyword in this group passes parseFlag of its value
                                // and its own bit number to stop.options.setFlag. Every invoice
                                // takes stop.options.flagBits into its pricing when it is created.
                                if (section == 2) {
                                    stop.options.setFlag(parseFlag(splitFields[1]), 19);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("ACK_G88_ONLY")) {
                                if (section == 2) {
                                    stop.options.setFlag(parseFlag(splitFields[1]), 18);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("ENABLE_G8602")) {
                                if (section == 2) {
                                    stop.options.setFlag(parseFlag(splitFields[1]), 23);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("ENABLE_895_G84")) {
                                if (section == 2) {
                                    stop.options.setFlag(parseFlag(splitFields[1]), 24);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("ENABLE_895_G84_ADJONLY")) {
                                if (section == 2) {
                                    stop.options.setFlag(parseFlag(splitFields[1]), 25);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("EXCLUDE_895_G84_HCODE_06")) {
                                if (section == 2) {
                                    stop.options.setFlag(parseFlag(splitFields[1]), 26);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("REJECT_ADJ_SVR_NEW_ITEM")) {
                                if (section == 2) {
                                    stop.options.setFlag(parseFlag(splitFields[1]), 21);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("REJECT_ADJ_ITEM_COST_REDUCTION")) {
                                if (section == 2) {
                                    stop.options.setFlag(parseFlag(splitFields[1]), 22);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("PRESERVE_UPC12")) {
                                if (section == 2) {
                                    stop.options.setFlag(parseFlag(splitFields[1]), 20);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("TEST_DATA")) {
                                if (section == 2) {
                                    stop.options.setFlag(parseFlag(splitFields[1]), 31);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("FORCE_VIEW_ADJUSTMENTS")) {
                                if (section == 2) {
                                    // This option uses its own setter on stop.options rather than
                                    // a numbered bit.
                                    stop.options.setForceViewAdjustments(parseFlag(splitFields[1]));
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("ENABLE_PRINT_PROMPT")) {
                                if (section == 2) {
                                    stop.options.setFlag(parseFlag(splitFields[1]), 6);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("IGNORE_STARTDEX")) {
                                if (section == 2) {
                                    // Besides the stop's own flag, this sets the global
                                    // APP.ignoreStartDex, so the last IGNORE_STARTDEX line in the
                                    // content decides it for the whole app.
                                    APP.ignoreStartDex = parseFlag(splitFields[1]);
                                    stop.options.setIgnoreStartDex(parseFlag(splitFields[1]));
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("DEX_VERSION")) {
                                // A non-numeric value such as "4O10" throws here and ends the
                                // parse with 999 rather than 34. A number other than 4010 or 5010
                                // returns 34.
                                int dexVersion = Integer.parseInt(splitFields[1]);
                                if (dexVersion == 4010 || dexVersion == 5010) {
                                    // Section 1 exists only before the first STOP, so a
                                    // route-level DEX_VERSION must come first. Inside a stop it
                                    // changes only that stop, and after the stop's first INVOICE
                                    // it returns 26.
                                    if (section == 1) {
                                        routeData.setDexVersion(dexVersion);
                                    } else if (section == 2) {
                                        // The text and the number are updated together, the same
                                        // way the STOP line sets them.
                                        stop.dexVersionText = splitFields[1];
                                        stop.dexVersion = Integer.parseInt(stop.dexVersionText);
                                    } else {
                                        this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                        errorCode = 26;
                                        break;
                                    }
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "INVALID PARAM VALUE");
                                    errorCode = 34;
                                    break;
                                }
                            } else if (splitFields[0].equals("CUST_NAME")) {
                                if (section == 2) {
                                    // CUST_NAME through CUST_NOTES store their value on the stop's
                                    // contact or its address with no length check. Among the
                                    // customer keywords, only CUST_COMM_ID, CUST_LOCATION and
                                    // CUST_DUNS are length-checked.
                                    stop.contact.setName(splitFields[1]);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("CUST_NUMBER")) {
                                if (section == 2) {
                                    stop.contact.setNumber(splitFields[1]);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("CUST_COMM_ID")) {
                                if (section == 2) {
                                    // An empty value, or one over ten characters, returns 34.
                                    // Exactly ten characters are accepted.
                                    if (splitFields[1].isEmpty() || splitFields[1].length() > 10) {
                                        this.errorMessage = formatError(line, lineNumber, "PARAM LENGTH INVALID");
                                        errorCode = 34;
                                        break;
                                    }
                                    stop.contact.setCommId(splitFields[1]);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("CUST_LOCATION")) {
                                // Within an invoice, CUST_LOCATION replaces the location that
                                // invoice took from the contact and leaves headerFlags alone.
                                // Before the stop's first invoice, it sets the contact location
                                // and bit 8, which INVOICE requires. After a PRODUCT it returns
                                // 26. In both accepted cases, seven or more characters return 34.
                                if (section == 3) {
                                    if (splitFields[1].length() <= 6) {
                                        invoice.location = splitFields[1];
                                    } else {
                                        this.errorMessage = formatError(line, lineNumber, "PARAM LENGTH TOO LONG");
                                        errorCode = 34;
                                        break;
                                    }
                                } else if (section == 2 || section == 3) {
                                    if (splitFields[1].length() <= 6) {
                                        stop.contact.setLocation(splitFields[1]);
                                        headerFlags |= 8;
                                    } else {
                                        this.errorMessage = formatError(line, lineNumber, "PARAM LENGTH TOO LONG");
                                        errorCode = 34;
                                        break;
                                    }
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("CUST_DUNS")) {
                                // CUST_DUNS must be exactly nine characters and is accepted only
                                // before the stop's first invoice. It sets bit 16, which INVOICE
                                // requires along with bit 8.
                                if (section != 2) {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                } else if (splitFields[1].length() != 9) {
                                    this.errorMessage = formatError(line, lineNumber, "CUST_DUNS LENGTH MUST BE 9");
                                    errorCode = 34;
                                    break;
                                } else {
                                    stop.contact.setDuns(splitFields[1]);
                                    headerFlags |= 16;
                                }
                            } else if (splitFields[0].equals("CUST_ADDR")) {
                                if (section == 2) {
                                    stop.contact.address.setAddressLine(splitFields[1]);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("CUST_BLDG_NUMBER")) {
                                if (section == 2) {
                                    stop.contact.address.setBuildingNumber(splitFields[1]);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("CUST_SUITE")) {
                                if (section == 2) {
                                    stop.contact.address.setSuite(splitFields[1]);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("CUST_STREET")) {
                                if (section == 2) {
                                    stop.contact.address.setStreet(splitFields[1]);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("CUST_CITY")) {
                                if (section == 2) {
                                    stop.contact.address.setCity(splitFields[1]);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("CUST_STATE")) {
                                if (section == 2) {
                                    stop.contact.address.setState(splitFields[1]);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("CUST_ZIP")) {
                                if (section == 2) {
                                    stop.contact.address.setZip(splitFields[1]);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("CUST_CONTACT")) {
                                if (section == 2) {
                                    stop.contact.setContactName(splitFields[1]);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("CUST_PHONE1")) {
                                if (section == 2) {
                                    stop.contact.setPhone(splitFields[1]);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("CUST_NOTES")) {
                                if (section == 2) {
                                    stop.contact.setNotes(splitFields[1]);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN STOP SECTION");
                                    errorCode = 26;
                                    break;
                                }
                            } else if (splitFields[0].equals("INVOICE")) {
                                // Bits 8 and 16, which add up to 24, come only from CUST_LOCATION
                                // and CUST_DUNS in section 2 of the current stop, because STOP
                                // clears them. An INVOICE before any STOP, or in a stop lacking
                                // either line, therefore returns 24.
                                if ((headerFlags & 24) != 24) {
                                    this.errorMessage = formatError(line, lineNumber, "MISSING CUSTOMER INFO");
                                    errorCode = 24;
                                    break;
                                } else if (splitFields[1].length() <= 22) {
                                    // Invoice names may have up to 22 characters, and 23 return
                                    // 36. A new invoice is added to the stop before any of its
                                    // other lines are read.
                                    invoice = new app.bluetooth.Invoice();
                                    invoice.setName(splitFields[1]);
                                    // The invoice starts with the customer location of the stop's
                                    // contact and the supplier DUNS and location of the route
                                    // header. CUST_LOCATION, TX_DUNS and TX_LOCATION inside the
                                    // invoice replace them for this invoice.
                                    invoice.location = stop.contact.location;
                                    invoice.supplierDuns = routeData.header.duns;
                                    invoice.supplierLocation = routeData.header.location;
                                    // The invoice pricing takes the stop's option bits as they are
                                    // when the INVOICE line is read. Later option lines cannot
                                    // reach it, since the section test rejects them.
                                    invoice.pricing.flagBits = stop.options.flagBits;
                                    stop.invoices.add(invoice);
                                    // Setting 31 keeps the route and customer bits but clears the
                                    // order-info bit 32. Each new invoice must therefore supply
                                    // ORDER_TYPE, ORDER_NUMBER, TX_DUNS or TX_LOCATION again
                                    // before any INVADJUSTMENT or PRODUCT line. Bits 8 and 16 stay
                                    // set, so later invoices of the same stop pass the customer
                                    // check without repeating CUST_LOCATION or CUST_DUNS.
                                    headerFlags = 31;
                                    section = 3;
                                    vmsItem = null;
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "MAX LENGTH 22");
                                    errorCode = 36;
                                    break;
                                }
                            } else if (splitFields[0].equals("ORDER_TYPE")) {
                                // ORDER_TYPE, ORDER_NUMBER, TX_DUNS and TX_LOCATION each set bit
                                // 32, so any one of them meets the order-info rule. They are
                                // accepted only in section 3, before the invoice's first PRODUCT,
                                // and return 21 after it.
                                if (section == 3) {
                                    invoice.setKind(splitFields[1]);
                                    headerFlags |= 32;
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN INVOICE SECTION");
                                    errorCode = 21;
                                    break;
                                }
                            } else if (splitFields[0].equals("ORDER_NUMBER")) {
                                if (section == 3) {
                                    invoice.orderNumber = splitFields[1];
                                    // A third field, if present, becomes the order suffix:
                                    // "ORDER_NUMBER 1001 A" sets number 1001 and suffix A.
                                    if (fieldCount > 2) {
                                        invoice.orderSuffix = splitFields[2];
                                    }
                                    headerFlags |= 32;
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN INVOICE SECTION");
                                    errorCode = 21;
                                    break;
                                }
                            } else if (splitFields[0].equals("TX_DUNS")) {
                                if (section == 3) {
                                    invoice.supplierDuns = splitFields[1];
                                    headerFlags |= 32;
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN INVOICE SECTION");
                                    errorCode = 21;
                                    break;
                                }
                            } else if (splitFields[0].equals("TX_LOCATION")) {
                                if (section == 3) {
                                    invoice.supplierLocation = splitFields[1];
                                    headerFlags |= 32;
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN INVOICE SECTION");
                                    errorCode = 21;
                                    break;
                                }
                            } else if (splitFields[0].equals("USER_CAN_ADJUST_QTY")) {
                                // Each USER_CAN_ADJUST keyword sets one permission on the current
                                // invoice. When a keyword is absent, the value the Invoice already
                                // holds is left unchanged.
                                if (section == 3) {
                                    invoice.canAdjustQty = parseFlag(splitFields[1]);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN INVOICE SECTION");
                                    errorCode = 21;
                                    break;
                                }
                            } else if (splitFields[0].equals("USER_CAN_ADJUST_COST")) {
                                if (section == 3) {
                                    invoice.canAdjustCost = parseFlag(splitFields[1]);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN INVOICE SECTION");
                                    errorCode = 21;
                                    break;
                                }
                            } else if (splitFields[0].equals("USER_CAN_ADJUST_UOM")) {
                                if (section == 3) {
                                    invoice.canAdjustUom = parseFlag(splitFields[1]);
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN INVOICE SECTION");
                                    errorCode = 21;
                                    break;
                                }
                            } else if (splitFields[0].equals("INVADJUSTMENT")) {
                                // Invoice-level charges are accepted only in section 3. They must
                                // therefore come before the invoice's first PRODUCT and after an
                                // order-info keyword has set bit 32.
                                if (section == 3) {
                                    if ((headerFlags & 32) != 32) {
                                        this.errorMessage = formatError(line, lineNumber, "INVOICE SECTION INCOMPLETE");
                                        errorCode = 25;
                                        break;
                                    } else if (fieldCount < 7) {
                                        this.errorMessage = formatError(line, lineNumber, "MISSING PARAMS");
                                        errorCode = 22;
                                        break;
                                    } else {
                                        // The parameters are, in order: 1 a type, where a leading
                                        // C marks the charge taxable; 2 the label; 3 and 4, stored
                                        // raw in values[2] and values[3]; 5 a descriptor; and 6
                                        // the amount. That makes seven fields counting the
                                        // keyword.
                                        app.bluetooth.Charge charge = new app.bluetooth.Charge();
                                        if (splitFields[1].startsWith("C")) {
                                            charge.taxable = true;
                                        }
                                        charge.setLabel(splitFields[2]);
                                        charge.values[2] = splitFields[3];
                                        charge.values[3] = splitFields[4];
                                        // Only the part before the first "/" is used. It is parsed
                                        // before the descriptor is checked, so a non-numeric
                                        // amount gives 999 even when the descriptor would also be
                                        // rejected.
                                        double amount = Double.parseDouble(splitFields[6].split("/")[0]);
                                        char descriptor = splitFields[5].charAt(0);
                                        // At invoice level only descriptor T is accepted. $ and %
                                        // get their own messages, any other character gets BAD
                                        // FORMAT, and all of them return code 21.
                                        if (descriptor == '$') {
                                            this.errorMessage = formatError(line, lineNumber, "INVALID DESCRIPTOR '$'");
                                            errorCode = 21;
                                        } else if (descriptor == '%') {
                                            this.errorMessage = formatError(line, lineNumber, "INVALID DESCRIPTOR '%'");
                                            errorCode = 21;
                                        } else if (descriptor == 'T') {
                                            charge.calcMode = 1;
                                            // A taxable charge keeps a non-negative amount and any
                                            // other charge a non-positive one. Type X with 5.00
                                            // stores -5.0, type C with -2 stores 2.0, and 0 stays
                                            // 0.
                                            if (charge.taxable ? amount < 0.0d : amount > 0.0d) {
                                                amount = -amount;
                                            }
                                            charge.setFixedAmount(amount);
                                        } else {
                                            this.errorMessage = formatError(line, lineNumber, "BAD FORMAT");
                                            errorCode = 21;
                                        }
                                        // The descriptor branches only set errorCode, so this
                                        // single test stops the loop before a rejected charge is
                                        // added.
                                        if (errorCode > 0) {
                                            break;
                                        }
                                        invoice.extras.add(charge);
                                    }
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN INVOICE SECTION");
                                    errorCode = 21;
                                    break;
                                }
                            } else if (splitFields[0].equals("PRODUCT") || splitFields[0].equals("SKU")) {
                                // PRODUCT and SKU test bit 32 instead of a section, so they work
                                // both after the order info and right after a previous item. STOP
                                // and INVOICE clear bit 32, so a PRODUCT before an invoice's order
                                // info returns 25.
                                if ((headerFlags & 32) == 32) {
                                    // itemFlags is 15 when the previous item had PRODUCT (1), a
                                    // UPC or GTIN (2), COST or PRICE (4) and QTY or QUANT (8). For
                                    // example, PRODUCT, UPC and QTY without COST give 11, and this
                                    // returns 35. Zero means no item has been seen in this parse.
                                    if (itemFlags > 0 && itemFlags != 15) {
                                        this.errorMessage = formatError(line, lineNumber, "PREVIOUS ITEM SECTION INCOMPLETE");
                                        errorCode = 35;
                                        break;
                                    }
                                    vmsItem = new app.bluetooth.LineItem();
                                    // The line number is its 1-based position in the invoice, so the
                                    // third PRODUCT gets 3.
                                    vmsItem.setLineNumber(invoice.items.size() + 1);
                                    // The item is added to the invoice before its other lines are
                                    // read, so an error on those lines leaves it in place.
                                    invoice.items.add(vmsItem);
                                    vmsItem.setProductId(splitFields[1]);
                                    // The new item starts with only the product bit. Section 4
                                    // enables the item keywords until the next PRODUCT, INVOICE or
                                    // STOP.
                                    itemFlags = 1;
                                    section = 4;
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN INVOICE SECTION");
                                    errorCode = 25;
                                    break;
                                }
                            } else if (splitFields[0].equals("UPC") || splitFields[0].startsWith("GTIN")) {
                                // Section 4 is reached only through PRODUCT, so vmsItem is set for
                                // all the writes below.
                                if (section == 4) {
                                    // Any keyword starting with GTIN, such as GTIN or GTIN14, is
                                    // handled as a GTIN.
                                    boolean isGtin = splitFields[0].startsWith("GTIN");
                                    int codeLength = splitFields[1].length();
                                    // Below 5010 the 4010 rules apply: only UPC is allowed, 10 to
                                    // 12 characters, padded left to 12 into upc. From 5010 up, a
                                    // GTIN of 8 to 14 characters goes through setUpc. A UPC of 10
                                    // to 12 characters gets UP and is padded to 12; a longer one
                                    // gets UK and is padded to 14.
                                    if (stop.dexVersion < 5010) {
                                        if (isGtin) {
                                            this.errorMessage = formatError(line, lineNumber, "GTIN NOT VALID WHEN DEX_VERSION=4010");
                                            errorCode = 21;
                                            break;
                                        }
                                        if (codeLength < 10 || codeLength > 12) {
                                            this.errorMessage = formatError(line, lineNumber, "INVALID UPC LENGTH");
                                            errorCode = 21;
                                            break;
                                        }
                                        // Under 4010 the code goes only to upc. gtin and
                                        // gtinQualifier keep the values they already had.
                                        vmsItem.upc = EdiTools.padLeft(splitFields[1], 12);
                                    } else if (isGtin) {
                                        if (codeLength < 8 || codeLength > 14) {
                                            this.errorMessage = formatError(line, lineNumber, "INVALID GTIN LENGTH");
                                            errorCode = 21;
                                            break;
                                        } else {
                                            // setUpc picks the qualifier from the length: an
                                            // 8-character GTIN gets EO, 13 characters get EN, and
                                            // 9 to 11 are padded to 12 with UP.
                                            setUpc(vmsItem, splitFields[1], false);
                                        }
                                    } else if (codeLength > 12) {
                                        vmsItem.gtinQualifier = "UK";
                                        vmsItem.gtin = EdiTools.padLeft(splitFields[1], 14);
                                    } else if (codeLength >= 10) {
                                        vmsItem.gtinQualifier = "UP";
                                        vmsItem.gtin = EdiTools.padLeft(splitFields[1], 12);
                                    } else {
                                        this.errorMessage = formatError(line, lineNumber, "INVALID UPC LENGTH");
                                        errorCode = 21;
                                        break;
                                    }
                                    // optional case code, case pack and case quantity
                                    if (fieldCount > 2) {
                                        // Field 2 is an optional case code, checked with the same
                                        // length rules as the unit code under this stop's version.
                                        // Fields 3 and 4 then give the case pack size and the pack
                                        // count.
                                        int caseLength = splitFields[2].length();
                                        if (stop.dexVersion < 5010) {
                                            if (isGtin) {
                                                this.errorMessage = formatError(line, lineNumber, "GTIN NOT VALID WHEN DEX_VERSION=4010");
                                                errorCode = 21;
                                                break;
                                            }
                                            if (caseLength < 10 || caseLength > 12) {
                                                this.errorMessage = formatError(line, lineNumber, "INVALID UPC LENGTH");
                                                errorCode = 21;
                                                break;
                                            }
                                            String caseCode = EdiTools.padLeft(splitFields[2], 12);
                                            // The case code is stored as caseUpc only when it
                                            // differs from the unit code, so a case field
                                            // repeating the unit UPC leaves caseUpc empty.
                                            if (!vmsItem.getUpc().equals(caseCode)) {
                                                Log.d("vmsParseRouteData", "parseRoute.include caseUPC");
                                                vmsItem.setCaseUpc(caseCode);
                                            }
                                        } else if (!isGtin) {
                                            // For a 5010 UPC, the case code is padded to 12 with
                                            // UP, or to 14 with UK when it is longer than 12
                                            // characters, just like the unit code above.
                                            String qualifier = "UP";
                                            String caseCode;
                                            if (caseLength > 12) {
                                                caseCode = EdiTools.padLeft(splitFields[2], 14);
                                                qualifier = "UK";
                                            } else if (caseLength < 10) {
                                                this.errorMessage = formatError(line, lineNumber, "INVALID UPC LENGTH");
                                                errorCode = 21;
                                                break;
                                            } else {
                                                caseCode = EdiTools.padLeft(splitFields[2], 12);
                                            }
                                            // The case code is stored only when it differs from
                                            // the unit gtin. A case field that repeats the unit
                                            // code leaves caseQualifier and caseCode unset.
                                            if (!vmsItem.getGtin().equals(caseCode)) {
                                                vmsItem.setCaseQualifier(qualifier);
                                                vmsItem.setCaseCode(caseCode);
                                            }
                                        } else if (caseLength >= 8 && caseLength <= 14) {
                                            // A GTIN case code goes through setUpc with no
                                            // comparison against the unit code, so it is stored
                                            // even when the two are equal.
                                            setUpc(vmsItem, splitFields[2], true);
                                        } else {
                                            this.errorMessage = formatError(line, lineNumber, "INVALID GTIN LENGTH");
                                            errorCode = 21;
                                            break;
                                        }
                                        // The unit becomes CA whenever a case code field is
                                        // present, even when the code itself was not stored
                                        // because it matched the unit code.
                                        vmsItem.setUnitCode("CA");
                                        // Once a case code is given, the pack size field is
                                        // required. It is checked after the case code has been
                                        // written, so a 22 here leaves the case code on the item.
                                        // A pack count in the fifth field must be an integer, or
                                        // the parse ends with 999.
                                        if (fieldCount > 3) {
                                            vmsItem.setPackSizeText(splitFields[3]);
                                            if (fieldCount > 4) {
                                                vmsItem.packCountText = splitFields[4];
                                                vmsItem.packCount = Integer.parseInt(splitFields[4]);
                                            }
                                        } else {
                                            this.errorMessage = formatError(line, lineNumber, "NO CASE PACK");
                                            errorCode = 22;
                                            break;
                                        }
                                    }
                                    // Bit 2 is set only when every length and pack check above has
                                    // passed.
                                    itemFlags |= 2;
                                } else {
                                    this.errorMessage = formatError(line, lineNumber, "NOT IN ITEM SECTION");
                                    errorCode = 21;
                                    break;
                                }
                            } else {
                                // CASE_UPC is a separate if, not part of the chain above. After it
                                // runs, the QTY/UOM chain below is tested against the same
                                // keyword; none of them match, and only the cancelled check at the
                                // end can fire.
                                if (splitFields[0].equals("CASE_UPC")) {
                                    if (section != 4) {
                                        this.errorMessage = formatError(line, lineNumber, "NOT IN ITEM SECTION");
                                        errorCode = 21;
                                        break;
                                    }
                                    // CASE_UPC needs both the case code and a pack size, so
                                    // "CASE_UPC 012345678905" on its own returns 22.
                                    if (fieldCount < 3) {
                                        this.errorMessage = formatError(line, lineNumber, "NO CASE PACK");
                                        errorCode = 22;
                                        break;
                                    }
                                    int codeLength = splitFields[1].length();
                                    // Under 4010 the case code becomes the upc when no UPC line
                                    // has set one, otherwise it becomes the caseUpc when it
                                    // differs.
                                    if (stop.dexVersion < 5010) {
                                        if (codeLength < 10 || codeLength > 12) {
                                            this.errorMessage = formatError(line, lineNumber, "INVALID UPC LENGTH");
                                            errorCode = 21;
                                            break;
                                        }
                                        String caseCode = EdiTools.padLeft(splitFields[1], 12);
                                        if (!vmsItem.getUpc().isEmpty()) {
                                            if (!vmsItem.getUpc().equals(caseCode)) {
                                                vmsItem.setCaseUpc(caseCode);
                                            }
                                        } else {
                                            vmsItem.upc = caseCode;
                                        }
                                    } else {
                                        String qualifier = "UP";
                                        String caseCode;
                                        if (codeLength > 12) {
                                            caseCode = EdiTools.padLeft(splitFields[1], 14);
                                            qualifier = "UK";
                                        } else if (codeLength < 10) {
                                            this.errorMessage = formatError(line, lineNumber, "INVALID UPC LENGTH");
                                            errorCode = 21;
                                            break;
                                        } else {
                                            caseCode = EdiTools.padLeft(splitFields[1], 12);
                                        }
                                        // At 5010 the case code is stored only when a unit gtin
                                        // already exists and differs from it. A CASE_UPC before
                                        // the UPC line therefore keeps no case code, though it
                                        // still sets CA and the pack. CASE_UPC never sets bit 2,
                                        // so the item still needs a UPC or GTIN line to count as
                                        // complete.
                                        if (!vmsItem.getGtin().isEmpty() && !vmsItem.getGtin().equals(caseCode)) {
                                            vmsItem.setCaseQualifier(qualifier);
                                            vmsItem.setCaseCode(caseCode);
                                        }
                                    }
                                    vmsItem.setUnitCode("CA");
                                    vmsItem.setPackSizeText(splitFields[2]);
                                    if (fieldCount > 3) {
                                        vmsItem.packCountText = splitFields[3];
                                        vmsItem.packCount = Integer.parseInt(splitFields[3]);
                                    }
                                }
                                // QTY and QUANT are the same keyword: they store the text through
                                // setAmount and set bit 8.
                                if (splitFields[0].equals("QTY") || splitFields[0].equals("QUANT")) {
                                    if (section == 4) {
                                        vmsItem.setAmount(splitFields[1]);
                                        itemFlags |= 8;
                                    } else {
                                        this.errorMessage = formatError(line, lineNumber, "NOT IN ITEM SECTION");
                                        errorCode = 21;
                                        break;
                                    }
                                } else if (splitFields[0].equals("UOM") || splitFields[0].equals("PACKTYPE")) {
                                    if (section == 4) {
                                        // The UOM value needs at least two characters, so "UOM E"
                                        // returns 34.
                                        if (splitFields[1].length() >= 2) {
                                            // Once the unit is CA, whether from a case code or an
                                            // earlier "UOM CA", values starting with EA or LB are
                                            // refused with 21. Any other value replaces CA, so
                                            // "UOM BX" after a case code leaves the unit as BX.
                                            if (splitFields[1].startsWith("EA") && vmsItem.getUnitCode().equals("CA")) {
                                                this.errorMessage = formatError(line, lineNumber, "EA CONFLICTS WITH EXISTING CASE UPC DEFINED");
                                                errorCode = 21;
                                                break;
                                            } else if (splitFields[1].startsWith("LB") && vmsItem.getUnitCode().equals("CA")) {
                                                this.errorMessage = formatError(line, lineNumber, "LB CONFLICTS WITH EXISTING CASE UPC DEFINED");
                                                errorCode = 21;
                                                break;
                                            } else {
                                                vmsItem.setUnitCode(splitFields[1]);
                                                if (splitFields[1].equalsIgnoreCase("CA")) {
                                                    // When CA is declared without a separate case code,
                                                    // the unit code is reused as the case code. Above
                                                    // 4010 the qualifier and code go to caseQualifier and
                                                    // caseCode; otherwise upc goes to caseUpc.
                                                    // An existing case code is kept.
                                                    if (stop.dexVersion > 4010) {
                                                        if (vmsItem.caseCode.isEmpty()) {
                                                            vmsItem.setCaseQualifier(vmsItem.getGtinQualifier());
                                                            vmsItem.setCaseCode(vmsItem.getGtin());
                                                        }
                                                    } else if (vmsItem.getCaseUpc().isEmpty()) {
                                                        vmsItem.setCaseUpc(vmsItem.getUpc());
                                                    }
                                                    // Optional fields 2 and 3 give the pack size and
                                                    // pack count. They replace any values a case code
                                                    // line set earlier.
                                                    if (fieldCount > 2) {
                                                        vmsItem.setPackSizeText(splitFields[2]);
                                                        if (fieldCount > 3) {
                                                            vmsItem.packCountText = splitFields[3];
                                                            vmsItem.packCount = Integer.parseInt(splitFields[3]);
                                                        }
                                                    }
                                                    // If packSize is below 1 at this point, the pack
                                                    // size text is set to "1".
                                                    if (vmsItem.packSize < 1) {
                                                        vmsItem.setPackSizeText("1");
                                                    }
                                                }
                                            }
                                        } else {
                                            this.errorMessage = formatError(line, lineNumber, "PARAM 1 - INVALID");
                                            errorCode = 34;
                                            break;
                                        }
                                    } else {
                                        this.errorMessage = formatError(line, lineNumber, "NOT IN ITEM SECTION");
                                        errorCode = 21;
                                        break;
                                    }
                                } else if (splitFields[0].equals("DESC")) {
                                    if (section == 4) {
                                        vmsItem.setShortDescription(splitFields[1]);
                                    } else {
                                        this.errorMessage = formatError(line, lineNumber, "NOT IN ITEM SECTION");
                                        errorCode = 21;
                                        break;
                                    }
                                } else if (splitFields[0].equals("COST") || splitFields[0].equals("PRICE")) {
                                    // COST and PRICE are the same keyword: they store the text
                                    // through setUnitPrice and set bit 4.
                                    if (section == 4) {
                                        vmsItem.setUnitPrice(splitFields[1]);
                                        itemFlags |= 4;
                                    } else {
                                        this.errorMessage = formatError(line, lineNumber, "NOT IN ITEM SECTION");
                                        errorCode = 21;
                                        break;
                                    }
                                } else if (splitFields[0].equals("REJECT_PRICE_REDUCTION")) {
                                    if (section == 4) {
                                        // REJECT_PRICE_REDUCTION and PRESERVE_COST are per-item
                                        // flags read through parseFlag. Neither one counts toward
                                        // itemFlags.
                                        vmsItem.rejectPriceReduction = parseFlag(splitFields[1]);
                                    } else {
                                        this.errorMessage = formatError(line, lineNumber, "NOT IN ITEM SECTION");
                                        errorCode = 21;
                                        break;
                                    }
                                } else if (splitFields[0].equals("PRESERVE_COST")) {
                                    if (section == 4) {
                                        vmsItem.preserveCost = parseFlag(splitFields[1]);
                                    } else {
                                        this.errorMessage = formatError(line, lineNumber, "NOT IN ITEM SECTION");
                                        errorCode = 21;
                                        break;
                                    }
                                } else if (splitFields[0].equals("ADJUSTMENT")) {
                                    if (section == 4) {
                                        // Item charges take the same seven fields as
                                        // INVADJUSTMENT, but they accept all three descriptors and
                                        // are tied to the item by its line number.
                                        if (fieldCount < 7) {
                                            this.errorMessage = formatError(line, lineNumber, "MISSING REQ'D PARAMS");
                                            errorCode = 22;
                                            break;
                                        } else {
                                            app.bluetooth.Charge charge2 = new app.bluetooth.Charge();
                                            charge2.setLineNumber(vmsItem.lineNumber);
                                            if (splitFields[1].startsWith("C")) {
                                                charge2.taxable = true;
                                            }
                                            charge2.setLabel(splitFields[2]);
                                            charge2.values[2] = splitFields[3];
                                            charge2.values[3] = splitFields[4];
                                            // Field 6 can carry extra values after "/", whose
                                            // meaning depends on the descriptor: basis/percent for
                                            // % and price/quantity/unit for $.
                                            String[] amountParts = splitFields[6].split("/");
                                            int partCount = amountParts.length;
                                            // Only the first part is parsed before the descriptor
                                            // test. A non-numeric first part gives 999.
                                            double adjustment = Double.parseDouble(amountParts[0]);
                                            char descriptor = splitFields[5].charAt(0);
                                            if (descriptor != '$') {
                                                if (descriptor != '%') {
                                                    if (descriptor == 'T') {
                                                        // T works as it does at invoice level: a fixed
                                                        // amount whose sign follows taxable, so type X with
                                                        // 3 stores -3.0.
                                                        charge2.calcMode = 1;
                                                        if (charge2.taxable ? adjustment < 0.0d : adjustment > 0.0d) {
                                                            adjustment = -adjustment;
                                                        }
                                                        charge2.setFixedAmount(adjustment);
                                                    } else {
                                                        this.errorMessage = formatError(line, lineNumber, "UNDEFINED CMD");
                                                        errorCode = 21;
                                                        break;
                                                    }
                                                } else {
                                                    // For %, the amount must be "basis/percent". The
                                                    // basis is always made non-negative. The percent is
                                                    // made non-negative when the charge is taxable and
                                                    // non-positive otherwise. Type X with "-100/5" gives
                                                    // basis 100 and percent -5.0, and type C with
                                                    // "100/-5" gives 100 and 5.0.
                                                    charge2.calcMode = 2;
                                                    // A % amount given as "100" alone returns 21 with
                                                    // MISSING PARAM(6).
                                                    if (partCount < 2) {
                                                        this.errorMessage = formatError(line, lineNumber, "MISSING PARAM(6)");
                                                        errorCode = 21;
                                                        break;
                                                    } else {
                                                        if (adjustment < 0.0d) {
                                                            adjustment = -adjustment;
                                                        }
                                                        charge2.setBasis(adjustment);
                                                        // A non-numeric percent part ends the parse with
                                                        // 999.
                                                        double percent = Double.parseDouble(amountParts[1]);
                                                        if (charge2.taxable) {
                                                            if (percent < 0.0d) {
                                                                percent = -percent;
                                                            }
                                                        } else if (percent > 0.0d) {
                                                            percent = -percent;
                                                        }
                                                        charge2.setPercent(percent);
                                                    }
                                                }
                                            } else {
                                                // For $, the first part is a unit price, signed like
                                                // a fixed amount and also kept as text in values[5].
                                                // For type X, "2.50/3/CS" gives price -2.5, quantity
                                                // "3" and unit "CS".
                                                charge2.calcMode = 3;
                                                if (charge2.taxable ? adjustment < 0.0d : adjustment > 0.0d) {
                                                    adjustment = -adjustment;
                                                }
                                                charge2.unitPrice = adjustment;
                                                charge2.values[5] = charge2.unitPrice.toString();
                                                // Missing parts are filled from the item as it
                                                // stands when this line is read. "2.50/3" takes the
                                                // item's unit code, and "2.50" also takes its
                                                // quantity text, so QTY or UOM lines after the
                                                // ADJUSTMENT do not change this charge.
                                                if (partCount > 1) {
                                                    charge2.setQuantity(amountParts[1]);
                                                    if (partCount > 2) {
                                                        charge2.values[7] = amountParts[2];
                                                    } else {
                                                        charge2.values[7] = vmsItem.getUnitCode();
                                                    }
                                                } else {
                                                    charge2.setQuantity(vmsItem.getQuantityText());
                                                    charge2.values[7] = vmsItem.getUnitCode();
                                                }
                                            }
                                            if (errorCode <= 0) {
                                                vmsItem.charges.add(charge2);
                                            }
                                        }
                                    } else {
                                        this.errorMessage = formatError(line, lineNumber, "NOT IN ITEM SECTION");
                                        errorCode = 21;
                                        break;
                                    }
                                } else if (this.cancelled) {
                                    // unknown commands are skipped unless the load was cancelled
                                    errorCode = 96;
                                    break;
                                }
                            }
                        }
                    }
                }
                // The completeness bits of an item are checked only when another PRODUCT follows.
                // The last item in the text is therefore accepted without COST or QTY.
                bufferedReader.close();
                // A line error or cancellation takes priority and skips the structure checks
                // below.
                if (errorCode != 0) {
                    Log.e("vmsParseRouteData", "parseRoute.ERR: " + errorCode + ", " + this.errorMessage);
                } else if (routeData.stops.isEmpty()) {
                    // stops counts every stop in routeData, including any present before this
                    // parse, so only a completely empty list gives 26.
                    errorCode = 26;
                    this.errorMessage = "NO STOP INFO";
                    Log.e("vmsParseRouteData", "parseRoute.ERR: " + 26 + ", " + "NO STOP INFO");
                } else {
                    // Every stop needs at least one invoice (30), and every invoice at least one
                    // item (27). The inner break leaves only the invoice loop, so checking
                    // continues with the next stop, and a later problem replaces the earlier code
                    // and message. The outer break ends at the first stop without invoices.
                    Iterator<app.bluetooth.Stop> stopIterator = routeData.stops.iterator();
                    while (stopIterator.hasNext()) {
                        app.bluetooth.Stop currentStop = stopIterator.next();
                        if (currentStop.invoices.isEmpty()) {
                            errorCode = 30;
                            this.errorMessage = "NO INVOICE DATA";
                            Log.e("vmsParseRouteData", "parseRoute.ERR: " + 30 + ", " + "NO INVOICE DATA");
                            break;
                        }
                        Iterator<app.bluetooth.Invoice> invoiceIterator = currentStop.invoices.iterator();
                        while (invoiceIterator.hasNext()) {
                            if (invoiceIterator.next().items.isEmpty()) {
                                errorCode = 27;
                                this.errorMessage = "NO INVOICE ITEMS";
                                Log.e("vmsParseRouteData", "parseRoute.ERR: " + 27 + ", " + "NO INVOICE ITEMS");
                                break;
                            }
                        }
                    }
                }
                Iterator<app.bluetooth.Stop> entryIterator = routeData.stops.iterator();
                while (entryIterator.hasNext()) {
                    app.bluetooth.Stop entry = entryIterator.next();
                    // This runs on every normal return, including after a line error. Every stop
                    // in stops, including any present before this parse, gets its contact
                    // appended to its addresses.
                    entry.addresses.add(entry.contact);
                }
                // 0 here means the text passed every line rule and structure check. Any non-zero
                // code reaching this return still had the address step above applied.
                return errorCode;
            } catch (FileNotFoundException e) {
                // The exception paths skip the address step, so no contact is appended to any
                // stop's addresses.
                Log.e("vmsParseRouteData", "parseRoute.FileNotFoundException: " + e.getMessage());
                this.errorMessage = "FILE NOT FOUND";
                return 16;
            }
        } catch (Exception e2) {
            // Any other failure, such as a number that does not parse or an empty flag value, ends
            // here with 999. The message starts with lineNumber and is then extended through
            // AppLog.concat with <br> separators, the exception message and the last line read.
            this.errorMessage = "parseRoute.Exception(at line:" + lineNumber + ")";
            Log.e("vmsParseRouteData", this.errorMessage + " " + e2.getMessage());
            this.errorMessage = AppLog.concat(new StringBuilder(), this.errorMessage, "<br>");
            this.errorMessage += e2.getMessage();
            this.errorMessage = AppLog.concat(new StringBuilder(), this.errorMessage, "<br>");
            this.errorMessage = AppLog.concat(new StringBuilder(), this.errorMessage, line);
            return 999;
        }
    }

    /**
     * Returns parseRoute's code, boxed as an Integer, as the task result, which onSuccess casts
     * back. The argument is not used.
     */
    @Override
    public final Object doInBackground(Object obj) {
        return parseRoute();
    }

    @Override
    public final void onPreExecute() {
        // Sends 300 with value 0 to mark the start, before any line is parsed.
        this.callback.onResult(300, 0, null);
    }

    @Override
    public final void onUpdate(Object obj) {
        // Forwards the progress value with code 303. parseRoute publishes its running bytesRead
        // after each non-empty line.
        this.callback.onResult(303, (Integer) obj, null);
    }

    /**
     * The result is cast back to Integer. parseRoute returns error codes, 999 included, instead of
     * throwing, so 301 can carry a failure code as well as 0.
     */
    @Override
    public final void onSuccess(Object obj) {
        // 301 carries the parse code and errorMessage, or null when no message was recorded, so
        // the code's own text is shown.
        this.callback.onResult(301, (Integer) obj, this.errorMessage.isEmpty() ? null : this.errorMessage);
    }

    @Override
    public final void onError(Exception exc) {
        // Reports code 304 with the fixed value 999 and the exception's message.
        this.callback.onResult(304, 999, exc.getMessage());
    }
}
