/*
 * Diagnostic screen with five pages, 0 to 4, changed by left and right keys or by screen taps.
 * refresh takes a one-time snapshot: heap, record store sizes, the service name wrapped into
 * lines, and the names the canvas reports for key codes -127 to 31, plus the scroll limit for that
 * list. paint draws only the current page, from these cached values and from live app queries. Key
 * presses are recorded for page 3, and that page also scrolls. refresh must run before paint,
 * because the fonts, lines and keyNames are set only there.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class InfoScreen extends BaseScreen {

    /**
     * Current page index, kept within 0 to 4 by the key and tap handlers.
     */
    private int page = 0;
    private Font smallFont;
    private Font largeFont;
    private Vector lines;
    /**
     * -1 means no record store could be opened; otherwise it holds the free space reported by the
     * last store opened successfully.
     */
    private int rmsFreeBytes = -1;
    private String heapText;
    private String[] keyNames;
    /**
     * Pixel offset of the key list on page 3, clamped to 0 through maxScroll.
     */
    private int scrollOffset;
    private int maxScroll;
    private String libText;
    private String libCaText;
    private String chartText;
    private String chartCaText;
    private String recomText;
    private String recomCaText;
    private String recBuffText;
    private String rmsFreeText;
    /**
     * Code of the most recent key press on any page, shown on page 3.
     */
    private int lastKeyCode = 0;

    public final void refresh() {
        this.largeFont = Font.getFont(0, 0, 16);
        this.smallFont = Font.getFont(0, 0, 8);

        AppRegistration registration = BaseScreen.app.registration;

        // Integer division by 1024 truncates both figures to whole kilobytes.
        heapText = "Heap: " + (Runtime.getRuntime().freeMemory() / 1024L) + " / " + (Runtime.getRuntime().totalMemory() / 1024L) + " KB";

        // Reset before the describeRecordStore calls, because each successful open overwrites it.
        rmsFreeBytes = -1;

        recBuffText = describeRecordStore("recBuff", "romeletrecord");
        libText = describeRecordStore("lib", "triidlib");
        libCaText = describeRecordStore("libCA", "triidlibca");
        chartText = describeRecordStore("chart", "triidchart");
        chartCaText = describeRecordStore("chartCA", "triidchartca");
        recomText = describeRecordStore("recom", "triidrecoms");
        recomCaText = describeRecordStore("recomCA", "triidrecomsca");

        if(rmsFreeBytes == -1)
            rmsFreeText = "RMS free: unknown";
        else
            rmsFreeText = "RMS free: " + rmsFreeBytes + " bytes";


        // Rebuilt on each refresh, so older wrapped lines do not pile up.
        this.lines = new Vector(2);

        int barWidth = 0;
        String serviceUrl = registration.serviceName;
        if(serviceUrl == null)
            serviceUrl = "(service not set yet)";

        String line = "";
        //Separate by comma; for long urls
        while(serviceUrl.length() > 0) {

            String part;
            int commaIndex = serviceUrl.indexOf(',');

            if(commaIndex < 0) {
                part = serviceUrl;
                serviceUrl = "";
            }
            else {
                part = serviceUrl.substring(0, commaIndex + 1); //include comma
                serviceUrl = serviceUrl.substring(commaIndex + 1);
            }

            int width = smallFont.stringWidth(part);

            // When a piece would overflow, the current line is flushed and the piece starts the
            // next one. If the very first piece is already too wide, an empty line is flushed
            // ahead of it.
            if( (barWidth + width) > BaseScreen.display.getWidth() - 2) {
                lines.addElement(line);
                line = part;
                barWidth = width;
            }
            else {
                barWidth += width;
                line = line + part;
            }
        }

        //Make sure to append the last line
        if(line.length() > 0) {
            lines.addElement(line);
        }

        Vector keys = new Vector();

        Canvas canvas = BaseScreen.display;

        // Probes every code from -127 to 31. Codes the canvas rejects throw and are skipped by the
        // empty catch, and so is a null name, which fails at toUpperCase.
        for(int i = -127; i < 32; i++) {
            try{
                String name = canvas.getKeyName(i);
                name = name.toUpperCase();

                // Names containing "NON-U", or starting with "SEMC" or "UNMAP" after upper-casing,
                // are left out of the list.
                if(name.indexOf("NON-U") >= 0)
                    continue;

                if(name.startsWith("SEMC"))
                    continue;

                if(name.startsWith("UNMAP"))
                    continue;
                
                keys.addElement("key " + i + " is [ " + name + " ]");
            }
            catch(Throwable tt) { }
        }

        int fontHeight = smallFont.getHeight();

        keyNames = new String[keys.size()];
        keys.copyInto(keyNames);

        scrollOffset = 0;
        // Full list height minus the screen, plus five spare lines. With 40 names, a 12 px font
        // and a 320 px screen: 480 - 320 + 60 = 220.
        maxScroll = (keyNames.length * fontHeight) - BaseScreen.display.getHeight();

        //Leave a buffer of 5 items
        maxScroll += (fontHeight * 5);

        // A list shorter than the screen gives a negative value, which is clamped to 0 so page 3
        // does not scroll.
        if(maxScroll < 0)
            maxScroll = 0;
    }
    
    public final void paint(Graphics g) {
        g.setColor(0x303030);
        g.fillRect(0, 0, BaseScreen.display.getWidth(), BaseScreen.display.getHeight());

        g.setFont(smallFont);

        String str;
        // Row pitch is one small-font height; page 0 places row n at 1 + n*yOffset, and the shifts
        // stand for times 2, 4 and 8.
        int yOffset = smallFont.getHeight();
        int len;

        switch(page) {
            case 0:
                g.setColor(0xffffff);
                str = BaseScreen.app.getAppInfo();
                g.drawString(str, 1, 1, Graphics.LEFT | Graphics.TOP);

                g.setColor(0xffff66); //light yellow
                str = BaseScreen.app.resources.getLocale();
                g.drawString(str, 1, 1 + yOffset, Graphics.LEFT | Graphics.TOP);

                g.setColor(0xffffff);
                str = "Langs: " + BaseScreen.app.getProperty("microedition.locale");
                g.drawString(str, 1, 1 + (yOffset << 1), Graphics.LEFT | Graphics.TOP);

                g.setColor(0xffff66);
                str = LocaleInfo.getCurrent().toString();
                g.drawString(str, 1, 1 + (yOffset * 3), Graphics.LEFT | Graphics.TOP);

                g.setColor(0xffffff);
                str = BaseScreen.app.getDeviceName() + ";   " + BaseScreen.display.getWidth() + " x " + BaseScreen.display.getHeight();
                g.drawString(str, 1, 1 + (yOffset << 2), Graphics.LEFT | Graphics.TOP);

                g.setColor(0xffff66);
                str = BaseScreen.app.getPlatformInfo();
                g.drawString(str, 1, 1 + (yOffset * 5), Graphics.LEFT | Graphics.TOP);

                g.setColor(0xffffff);
                str = BaseScreen.app.getProperty("microedition.encoding") + ";   " + BaseScreen.app.getProperty("microedition.locale");
                g.drawString(str, 1, 1 + (yOffset * 6), Graphics.LEFT | Graphics.TOP);

                g.setColor(0xffff66);
                str = BaseScreen.app.getImei();
                if(str == null) str = "(no imei)";
                g.drawString(str, 1, 1 + (yOffset * 7), Graphics.LEFT | Graphics.TOP);

                g.setColor(0xffffff);
                str = BaseScreen.app.getImsi();
                if(str == null) str = "(no imsi)";
                g.drawString(str, 1, 1 + (yOffset << 3), Graphics.LEFT | Graphics.TOP);

                g.setColor(0xffff66);
                str = BaseScreen.app.getProperty("MSISDN");
                // A blank or whitespace-only MSISDN is treated like a missing one.
                if(str != null) {
                    str = str.trim();
                    if(str.length() == 0)
                        str = null;
                }
                if(str == null) str = "(no msisdn)";
                g.drawString(str, 1, 1 + (yOffset * 9), Graphics.LEFT | Graphics.TOP);
                break;

            case 1:
                // Page 1: registration code, then the GUID on two lines, then the wrapped service
                // name lines from refresh.
                str = BaseScreen.app.registration.regCode;
                g.setColor(0xffffff);
                g.drawString(str, 1, 1, Graphics.LEFT | Graphics.TOP);

                g.setColor(0xffff66);
                str = BaseScreen.app.registration.guid;
                yOffset++;
                if(str == null) {
                    yOffset += smallFont.getHeight();
                    g.drawString("(no guid)", 1, yOffset, Graphics.LEFT | Graphics.TOP);
                }
                else {
                    //Break into parts
                    int sp1 = str.indexOf('-');
                    int sp2 = str.indexOf('-', sp1 + 1);
                    int sp3 = str.indexOf('-', sp2 + 1);
                    
                    String part1 = str.substring(0, sp3);
                    String part2 = str.substring(sp3);

                    yOffset += smallFont.getHeight();
                    g.drawString(part1, 1, yOffset, Graphics.LEFT | Graphics.TOP);
                    yOffset += smallFont.getHeight();
                    g.drawString(part2, 1, yOffset, Graphics.LEFT | Graphics.TOP);
                }

                // Leaves a blank row between the GUID and the service name lines.
                yOffset += smallFont.getHeight();
                g.setColor(0xffffff);

                for(int i = 0; i < lines.size(); i++) {
                    str = (String) lines.elementAt(i);
                    yOffset += smallFont.getHeight();
                    g.drawString(str, 1, yOffset, Graphics.LEFT | Graphics.TOP);
                }

                break;

            case 2:
                // Page 2: the record store summaries built in refresh, then the free RMS space.
                str = libText;
                g.setColor(0xffffff);
                g.drawString(str, 1, 1, Graphics.LEFT | Graphics.TOP);

                str = libCaText;
                yOffset++;
                g.setColor(0xffff66);
                g.drawString(str, 1, yOffset, Graphics.LEFT | Graphics.TOP);

                str = chartText;
                g.setColor(0xffffff);
                yOffset += smallFont.getHeight();
                g.drawString(str, 1, yOffset, Graphics.LEFT | Graphics.TOP);

                str = chartCaText;
                g.setColor(0xffff66);
                yOffset += smallFont.getHeight();
                g.drawString(str, 1, yOffset, Graphics.LEFT | Graphics.TOP);

                str = recomText;
                g.setColor(0xffffff);
                yOffset += smallFont.getHeight();
                g.drawString(str, 1, yOffset, Graphics.LEFT | Graphics.TOP);

                str = recomCaText;
                g.setColor(0xffff66);
                yOffset += smallFont.getHeight();
                g.drawString(str, 1, yOffset, Graphics.LEFT | Graphics.TOP);

                str = recBuffText;
                g.setColor(0x66ffff);
                yOffset += smallFont.getHeight();
                g.drawString(str, 1, yOffset, Graphics.LEFT | Graphics.TOP);

                str = rmsFreeText;
                g.setColor(0xffffff);
                yOffset += smallFont.getHeight();
                g.drawString(str, 1, yOffset, Graphics.LEFT | Graphics.TOP);

                break;

            case 3:

                g.setColor(0xffffff);

                // Page 3 draws the list shifted up by scrollOffset. Lines entirely above the top
                // are skipped, and drawing stops once a line starts within five lines of the
                // bottom.
                yOffset = -scrollOffset;
                int lineHeight = smallFont.getHeight();

                for(int i = 0; i < keyNames.length; i++) {
                    str = keyNames[i];

                    if((yOffset + lineHeight) > 0) {
                        g.drawString(str, 1, yOffset, Graphics.LEFT | Graphics.TOP);
                    }

                    //Leave a buffer of 5
                    if(yOffset > (BaseScreen.display.getHeight()  - (lineHeight * 5)))
                        break;

                    yOffset += lineHeight;
                }

                // The key code label sits two lines above the bottom edge, clear of the footer
                // hint.
                yOffset = BaseScreen.display.getHeight() - 1;
                yOffset -= (lineHeight << 1);

                g.setFont(largeFont);
                g.setColor(0xff8080);

                // Codes outside -127 to 255 are shown in hex, and the rest in decimal.
                if(lastKeyCode < -127 || lastKeyCode > 255)
                    g.drawString("KEYCODE 0x" + Integer.toHexString(lastKeyCode) , BaseScreen.display.getWidth() / 2, yOffset, Graphics.BOTTOM | Graphics.HCENTER);
                else
                    g.drawString("KEYCODE " + String.valueOf(lastKeyCode), BaseScreen.display.getWidth() / 2, yOffset, Graphics.BOTTOM | Graphics.HCENTER);

                break;

            case 4:
                // Page 4: heap, two recording capability properties, the supported audio encodings
                // and the last recorded content type.
                str = heapText;
                g.setColor(0xffff66);
                g.drawString(str, 1, 1, Graphics.LEFT | Graphics.TOP);

                str = "supports.audio.capture [ " + BaseScreen.app.getProperty("supports.audio.capture") + " ]";
                g.setColor(0xffffff);
                yOffset++;
                g.drawString(str, 1, yOffset, Graphics.LEFT | Graphics.TOP);

                str = "supports.recording [ " + BaseScreen.app.getProperty("supports.recording") + " ]";
                g.setColor(0xffff66);
                yOffset += smallFont.getHeight();
                g.drawString(str, 1, yOffset, Graphics.LEFT | Graphics.TOP);

                String[] encodings = AudioRecorder.getSupportedEncodings();
                if(encodings.length == 0) {
                    str = "empty audio encodings";
                    g.setColor(0xffffff);
                    yOffset += smallFont.getHeight();
                    g.drawString(str, 1, yOffset, Graphics.LEFT | Graphics.TOP);
                }
                else {
                    str = "audio encodings: " + String.valueOf(encodings.length);
                    g.setColor(0xffffff);
                    yOffset += smallFont.getHeight();
                    g.drawString(str, 1, yOffset, Graphics.LEFT | Graphics.TOP);

                    final String spl = ", ";
                    final int splLen = smallFont.stringWidth(spl);
                    final int color1 = 0xc0c0ff;
                    final int color2 = 0xffffff;
                    final int maxWidth = BaseScreen.display.getWidth() - 2;

                    String p;
                    int xOffset = 1;

                    yOffset += smallFont.getHeight();

                    // Encodings flow like words, with the "encoding=" prefix stripped. One that
                    // would pass maxWidth starts a new row, colours alternate by index, and
                    // entries containing one specific substring get their own colour.
                    for(int i = 0; i < encodings.length; i++) {
                        p = encodings[i];
                        if(p.startsWith("encoding=")) {
                            p = p.substring("encoding=".length());
                        }
                        g.setColor( (p.indexOf("shazam")) > -1 ? 0xff66ff : (i % 2) != 0 ? color2 : color1);

                        len = smallFont.stringWidth(p);
                        if(xOffset + len <= maxWidth) {
                            g.drawString(p, xOffset, yOffset, Graphics.LEFT | Graphics.TOP);
                        }
                        else {
                            xOffset = 1;
                            yOffset += smallFont.getHeight();
                            g.drawString(p, xOffset, yOffset, Graphics.LEFT | Graphics.TOP);
                        }
                        xOffset += len;

                        // A separator follows every entry except the last; its own width is not
                        // checked against maxWidth.
                        if(i < (encodings.length - 1)) {
                            g.drawString(spl, xOffset, yOffset, Graphics.LEFT | Graphics.TOP);
                            xOffset += splLen;
                        }
                    }
                }

                AudioRecorder audioRecorder = BaseScreen.app.getAudioRecorder();
                
                str = "last MIME: " + audioRecorder.contentType;
                g.setColor(0xffffff);
                yOffset += smallFont.getHeight();
                g.drawString(str, 1, yOffset, Graphics.LEFT | Graphics.TOP);

                break;

            default:
                break;
        }


        g.setFont(smallFont);
        g.setColor(0xeeeeee);

        // The footer hint depends only on whether the page is the first, the last or in between.
        if(page == 0)
            g.drawString("Right for more", BaseScreen.display.getWidth() / 2, BaseScreen.display.getHeight() - 1, Graphics.BOTTOM | Graphics.HCENTER);
        else if(page == 4)
            g.drawString("Left for more", BaseScreen.display.getWidth() / 2, BaseScreen.display.getHeight() - 1, Graphics.BOTTOM | Graphics.HCENTER);
        else
            g.drawString("Left/Right for more", BaseScreen.display.getWidth() / 2, BaseScreen.display.getHeight() - 1, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final boolean onKeyPressed(int keyCode, int gameCode) {

        // Stored before any other check, so even soft and back keys are recorded.
        lastKeyCode = keyCode;

        if(keyCode == ((ScreenCanvas) BaseScreen.display).softRightKey || keyCode == ((ScreenCanvas) BaseScreen.display).softLeftKey || keyCode == ((ScreenCanvas) BaseScreen.display).backKey) {
            BaseScreen.app.goBack();
            return true;
        }

        // Right or left at the last or first page falls through to the page 3 handling below
        // instead of returning.
        if (gameCode == Canvas.RIGHT)
        {
            if(page < 4)
            {
                showPage(page + 1);
                return true;
            }
        }
        else if (gameCode == Canvas.LEFT)
        {
            if(page > 0) {
                showPage(page - 1);
                return true;
            }
        }

        if(page == 3) {

            if(maxScroll > 0) {
                int itemHeight = smallFont.getHeight();

                // Each UP or DOWN press moves the list by eight lines, clamped to 0 through
                // maxScroll.
                int scrollAmount = 8 * itemHeight;

                if(gameCode == Canvas.UP) {
                    scrollOffset -= scrollAmount;
                    if(scrollOffset < 0)
                        scrollOffset = 0;
                }

                if(gameCode == Canvas.DOWN) {
                    scrollOffset += scrollAmount;
                    if(scrollOffset > maxScroll) 
                        scrollOffset = maxScroll;
                }

            }

            // Repaints on every key while on page 3, so the KEYCODE label updates even for keys
            // that do not scroll.
            BaseScreen.display.requestRepaint();
        }


        // Every key is reported as handled, so none reach the caller.
        return true;
    }


    public final boolean handleCommand(int x, int y, short typeId) {
        // A tap in the top 50 pixels leaves the screen. Lower taps page back on the left half and
        // forward on the right half, and have no effect past the first or last page.
        if(y < 50) {
            BaseScreen.app.goBack();
        }
        else {

            if(x < BaseScreen.display.getWidth() / 2) {
                if(page > 0)
                    showPage(page - 1);
            }
            else {
                if(page < 4)
                    showPage(page + 1);
            }
        }

        return true;
    }

    private void showPage(int value)
    {
        // Setting the same page again neither changes it nor repaints.
        if(this.page == value) return;

        page = value;

        BaseScreen.display.requestRepaint();
    }

    /**
     * Opens an existing store only, since the create flag is false. Any failure, such as a missing
     * store, leaves the "(label not found)" text. As a side effect, a successful open updates
     * rmsFreeBytes.
     */
    private String describeRecordStore(String label, String storeKey) {

        RecordStore recordStore = null;

        String result = "(" + label + " not found)";

        try {
            recordStore = RecordStore.openRecordStore(storeKey, false);

            result = label + ": " + recordStore.getNumRecords() + " recs, " + recordStore.getSize() + " bytes";
            rmsFreeBytes = recordStore.getSizeAvailable();
        }
        catch(Throwable t) { }
        finally {
            // The store is closed in finally, even when reading its sizes fails; errors while
            // closing are ignored.
            try {
                if(recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch(Throwable t2) {}
        }

        return result;
    }

}
