/*
 * Parses one XML reply from the recognition service in the constructor and keeps the results in
 * fields for the getters and find methods. parseResponse checks the root element, then passes the
 * first recognised child of the root to one handle method. That method moves the pull parser
 * forward and fills fields such as currentTrack, tracks, configs, the subscription vectors,
 * credits, add-on prices and smoids. statusCode is shared by every step: null means success, and
 * once setError, an error element or isTimedOut sets it, hasError() turns true and most loops
 * stop. Malformed XML makes the constructor throw ErrorCodeException 1163, and a WML page with a
 * forward link makes it throw code 1304 carrying the link.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ServiceClient {
    /**
     * Null until some step records a status. Any non-null value makes hasError() true, including a
     * code read from the server's own error element.
     */
    private Integer statusCode;
    private String statusMessage;
    /**
     * Holds the text content of the server's error element, which getErrorMessage appends to the
     * message.
     */
    public String errorDetail = null;
    /**
     * Set by handleRecognition from the id attribute of requestId, or by handleResults from the
     * requestId attribute of request.
     */
    public long requestId;
    /**
     * The track parseTrack is filling. handleList sets it back to null after each list entry, so
     * it is null after a list reply.
     */
    public ContentItem currentTrack;
    /**
     * Maps config keys to value strings from a requestConfig1 reply. It stays null until an
     * elements tag is seen.
     */
    private Hashtable configs = null;
    private Vector lists = null;
    /**
     * These hold the from and for attributes of the request element and the size attribute of the
     * list. Each is checked as soon as it is read.
     */
    private int offset;
    private int requestedCount;
    private int listSize;
    /**
     * Holds the titled tracks of a requestList1 reply. It is created anew in handleRequestList.
     */
    private Vector tracks = null;
    /**
     * handleUserDetails creates these four vectors together, empty. Before such a reply they are
     * null, so findCredit, findActiveSubscription and getAvailableSubscriptions need that reply
     * first.
     */
    private Vector availableSubscriptions = null;
    private Vector activeSubscriptions = null;
    public Vector subscriptions = null;
    private Vector credits = null;
    /**
     * Taken from the subscriptionId of subscribedTo. handleSubscribe throws when it stays null.
     */
    private String subscribedId;
    /**
     * Maps a trimmed add-on id to its AddOnPrice. It is created at the first addOns tag of a price
     * reply.
     */
    public Hashtable addOnPrices;
    private String unsubscribedId;
    public String fulfilmentMode;
    public String fulfilmentDetail;
    /**
     * Holds one Smoid for each addOn found in each smoid element.
     */
    private Vector smoids;
    /**
     * Optional callback. It is told the requested count and each parsed track of a list reply.
     */
    private RecognitionClient listener = null;
    /**
     * Kept so that isTimedOut can ask the stream whether a read has timed out.
     */
    private InputStream source = null;

    /**
     * Parses without a progress callback.
     */
    public ServiceClient(final InputStream inputStream, final String encoding) {
        this(inputStream, encoding, null);
    }

    /**
     * Parses the whole reply here, so when this returns the object holds either the results or a
     * status readable through hasError(). A failed parse makes it throw instead.
     */
    public ServiceClient(final InputStream inputStream, final String encoding, final RecognitionClient listener) {
        try {
            // A null stream is not thrown. It is recorded as status 1300, and no parsing takes
            // place.
            if (inputStream == null) {
                this.statusCode = new Integer(1300);
                this.statusMessage = "Bad XML (no stream)";
                return;
            }
            this.source = inputStream;
            this.listener = listener;
            try {
                this.parseResponse(createReader(inputStream, encoding));
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            } catch (ErrorCodeException ex) {
                ex.printStackTrace();
                throw ex;
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                this.setError(ex.getMessage());
                throw new ErrorCodeException(1163, ex);
            } catch (Throwable ex) {
                ex.printStackTrace();
                throw new ErrorCodeException(1163, ex);
            }
        } catch (Throwable thrown) {
            // checked exceptions are passed on without being declared
            throw rethrow(thrown);
        }
    }

    /**
     * Only a TimeoutInputStream source can time out. When it reports a timeout, status 1164 is
     * recorded, which also makes hasError() true. Each parsing loop polls this method, so a
     * timeout stops parsing early and keeps the fields filled so far.
     */
    private boolean isTimedOut() {
        if (!(this.source instanceof TimeoutInputStream)) {
            return false;
        }
        if (!((TimeoutInputStream) this.source).isTimedOut()) {
            return false;
        }
        this.statusCode = new Integer(1164);
        this.statusMessage = "Timed out";
        return true;
    }

    /**
     * A null encoding means UTF-8. An encoding name the platform does not support falls back to
     * the platform default charset instead of failing.
     */
    private static XmlPullParser createReader(final InputStream inputStream, final String encoding) throws XmlPullParserException {
        final String charset = encoding == null ? "UTF-8" : encoding;
        InputStreamReader reader;
        try {
            reader = new InputStreamReader(inputStream, charset);
        } catch (UnsupportedEncodingException ex) {
            reader = new InputStreamReader(inputStream);
        }
        final XmlPullParser xmlReader = new KXmlParser();
        xmlReader.setInput(reader);
        return xmlReader;
    }

    /**
     * Event codes follow XmlPullParser: 1 is END_DOCUMENT, 2 START_TAG, 3 END_TAG and 4 TEXT. Only
     * one recognised child of the root is handled: after its handler returns, more is still false
     * and the loop ends. Unknown children before it are skipped one at a time, as long as the next
     * tag is a start tag.
     */
    private void parseResponse(final XmlPullParser xmlReader) throws IOException, XmlPullParserException, ErrorCodeException {
        xmlReader.nextTag();
        if (xmlReader.getName().equalsIgnoreCase("wml")) {
            // a WML page came back instead of a response: pass on its forward link
            boolean onEnterForward = false;
            // The first onevent of type onenterforward arms the search, and each go element after
            // it is checked for an href. A non-blank href ends parsing with ErrorCodeException
            // 1304 carrying that link. Otherwise the page is read to its end.
            for (int type = xmlReader.getEventType(); type != 1; type = xmlReader.next()) {
                if (type == 2) {
                    final String name = xmlReader.getName();
                    if (!onEnterForward) {
                        if (name.equalsIgnoreCase("onevent")
                                && xmlReader.getAttributeValue(null, "type").equalsIgnoreCase("onenterforward")) {
                            onEnterForward = true;
                        }
                    } else if (name.equalsIgnoreCase("go")) {
                        final String href = xmlReader.getAttributeValue(null, "href");
                        Log.println(new StringBuffer().append("<Ores**> handleWML: forward! url [ ").append(href).append(" ]")
                                .toString());
                        if (href != null && href.trim().length() > 0) {
                            throw new ErrorCodeException(1304, href);
                        }
                    }
                }
            }
            // Reached for a WML page without a usable forward link. The constructor turns this
            // into code 1163.
            throw new XmlPullParserException("WML not expected");
        }
        // The root must be shazamResponse and its first child must be a start tag, or require
        // throws.
        xmlReader.require(2, null, "shazamResponse");
        xmlReader.nextTag();
        xmlReader.require(2, null, null);
        boolean more = false;
        do {
            final String name = xmlReader.getName();
            // A non-start event is passed to skipElement and, because more stays false, ends the
            // loop. If skipElement reached the document end, parsing returns at once.
            if (xmlReader.getEventType() != 2) {
                if (!this.skipElement(xmlReader)) {
                    return;
                }
            } else if ("error".equals(name)) {
                final String code = xmlReader.getAttributeValue(null, "code");
                if (code == null) {
                    this.statusCode = new Integer(1301);
                    this.statusMessage = "Bad XML (no code attribute)";
                } else {
                    this.statusCode = new Integer(Integer.parseInt(code));
                    this.statusMessage = xmlReader.getAttributeValue(null, "message");
                }
                // Only text directly after the start tag counts. An empty error element, or one
                // whose first child is a tag, leaves errorDetail null.
                if (xmlReader.next() == 4) {
                    this.errorDetail = xmlReader.getText();
                }
            } else if ("requestConfig1".equals(name)) {
                this.handleConfig(xmlReader);
            } else if ("doRecognition1".equals(name)) {
                this.handleRecognition(xmlReader);
            } else if ("requestResults1".equals(name)) {
                this.handleResults(xmlReader);
            } else if ("requestAddOnPrices1".equals(name)) {
                this.handleAddOnPrices(xmlReader);
            } else if ("orderAddOn1".equals(name)) {
                this.handleOrderAddOn(xmlReader);
            } else if ("requestAddOns1".equals(name)) {
                this.handleAddOns(xmlReader);
            } else if ("requestList1".equals(name)) {
                this.handleRequestList(xmlReader);
            } else if ("requestAvailableLists1".equals(name)) {
                this.handleAvailableLists(xmlReader);
            } else if ("requestUserDetails1".equals(name)) {
                this.handleUserDetails(xmlReader);
            } else if ("subscribeUser1".equals(name)) {
                this.handleSubscribe(xmlReader);
            } else if ("unsubscribeUser1".equals(name)) {
                this.handleUnsubscribe(xmlReader);
            } else {
                if (!this.skipElement(xmlReader)) {
                    return;
                }
                more = xmlReader.nextTag() == 2;
            }
        } while (more);
    }

    /**
     * Scans forward from the doRecognition1 start tag, at any depth, for the first requestId
     * element, whose id must be present and a long. If the document ends without one, requestId
     * stays 0 and no error is recorded.
     */
    private void handleRecognition(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        int type = xmlReader.getEventType();
        do {
            if (this.isTimedOut()) {
                return;
            }
            if (type == 2 && "requestId".equals(xmlReader.getName())) {
                final String id = xmlReader.getAttributeValue(null, "id");
                if (id == null) {
                    this.setError("Bad XML (no id attribute)");
                    return;
                }
                this.requestId = Long.parseLong(id);
                return;
            }
        } while ((type = xmlReader.next()) != 1);
    }

    /**
     * The first child of requestResults1 must be request with a requestId attribute. After that,
     * the first track tag found below it is parsed. If no track is found, currentTrack stays null
     * and no error is recorded.
     */
    private void handleResults(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        xmlReader.nextTag();
        xmlReader.require(2, null, "request");
        final String attribute = xmlReader.getAttributeValue(null, "requestId");
        if (attribute == null) {
            this.setError("Bad XML (no requestId attribute)");
            return;
        }
        this.requestId = Long.parseLong(attribute);
        int n = xmlReader.next();
        do {
            if (this.isTimedOut()) {
                return;
            }
            if (n == 2 && "track".equals(xmlReader.getName())) {
                // An empty track tag is passed over, so no currentTrack is created for it.
                if (!xmlReader.isEmptyElementTag()) {
                    this.parseTrack(xmlReader);
                }
                return;
            }
        } while ((n = xmlReader.next()) != 1 && !this.hasError());
    }

    /**
     * Expects the parser on a track start tag and leaves it on the track's end tag. Every branch
     * below must leave the parser on the end tag of the child it handled. The loop's nextTag then
     * returns either the next child's start tag or the track's end tag, and that end tag (3) stops
     * the loop.
     */
    private void parseTrack(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        this.currentTrack = new ContentItem();
        final String attribute = xmlReader.getAttributeValue(null, "id");
        if (attribute == null) {
            throw new XmlPullParserException("Bad XML (no id attribute (for track))");
        }
        this.currentTrack.id = Long.parseLong(attribute);
        // The rank attribute is stored as status. A missing rank gives 0, and a non-numeric rank
        // throws.
        this.currentTrack.status = getIntAttribute(xmlReader, "rank", 0);
        int n;
        do {
            if (this.isTimedOut()) {
                return;
            }
            if ((n = xmlReader.nextTag()) == 2) {
                final String name = xmlReader.getName();
                if ("ttitle".equals(name)) {
                    this.currentTrack.title = xmlReader.nextText();
                } else if ("tsubtitle".equals(name)) {
                    this.currentTrack.subtitle = xmlReader.nextText();
                } else if ("tartists".equals(name)) {
                    // Each tartist with an id attribute becomes an Artist: its text is the name,
                    // and its art attribute is stored on it. After a tartist is read, nextTag
                    // returns either the next tartist or the tartists end tag, which stops the
                    // loop.
                    if (!xmlReader.isEmptyElementTag()) {
                        int artistType = xmlReader.nextTag();
                        do {
                            if (this.isTimedOut()) {
                                break;
                            }
                            if (artistType == 2) {
                                final String artistId;
                                if ("tartist".equals(xmlReader.getName())
                                        && (artistId = xmlReader.getAttributeValue(null, "id")) != null) {
                                    final String art = xmlReader.getAttributeValue(null, "art");
                                    final String text = xmlReader.nextText();
                                    final Artist artist = new Artist(Long.parseLong(artistId), text);
                                    artist.art = art;
                                    this.currentTrack.addArtist(artist);
                                }
                            }
                        } while ((artistType = xmlReader.nextTag()) != 3);
                    }
                } else if ("tlabel".equals(name)) {
                    // readRef leaves the parser on the child's end tag only when an id is present.
                    this.currentTrack.label = readRef(xmlReader);
                } else if ("tproduct".equals(name)) {
                    this.currentTrack.product = readRef(xmlReader);
                } else if ("tgenre".equals(name)) {
                    // tgenre must begin with tparentGenre. tsubGenre is optional and is read only
                    // if the next tag is a start tag. Either way, the parser ends on the tgenre
                    // end tag.
                    xmlReader.nextTag();
                    xmlReader.require(2, null, "tparentGenre");
                    this.currentTrack.parentGenre = readRef(xmlReader);
                    xmlReader.nextTag();
                    if (xmlReader.getEventType() == 2) {
                        xmlReader.require(2, null, "tsubGenre");
                        this.currentTrack.subGenre = readRef(xmlReader);
                        xmlReader.nextTag();
                    }
                } else if ("tcoverart".equals(name)) {
                    // Base64 art is kept as the raw text. Any other encoding is treated as a URL,
                    // kept only when it is non-blank and starts with http, so a value such as a
                    // relative path is dropped.
                    if ("base64".equals(xmlReader.getAttributeValue(null, "encoding"))) {
                        this.currentTrack.coverArtData = xmlReader.nextText();
                    } else {
                        final String url = xmlReader.nextText();
                        if (url != null && url.trim().length() > 0 && url.startsWith("http")) {
                            this.currentTrack.coverArtUrl = url;
                        }
                    }
                } else if ("tthumbart".equals(name)) {
                    if ("base64".equals(xmlReader.getAttributeValue(null, "encoding"))) {
                        this.currentTrack.thumbArtData = xmlReader.nextText();
                    } else {
                        final String url = xmlReader.nextText();
                        if (url != null && url.trim().length() > 0 && url.startsWith("http")) {
                            this.currentTrack.thumbArtUrl = url;
                        }
                    }
                } else if ("addOns".equals(name)) {
                    // Walks the children until the addOns end tag, the document end or a timeout.
                    // Each addOn child goes to parseAddOn, which stops on that addOn's end tag,
                    // and any other child is skipped whole.
                    int addOnType = xmlReader.nextTag();
                    for (String tag = xmlReader.getName(); addOnType != 1 && (addOnType != 3 || !"addOns".equals(tag))
                            && !this.isTimedOut(); tag = xmlReader.getName()) {
                        if (addOnType == 2 && "addOn".equals(tag)) {
                            final AddOn addOn = this.parseAddOn(xmlReader);
                            this.currentTrack.addAddOn(addOn);
                        } else {
                            this.skipElement(xmlReader);
                        }
                        addOnType = xmlReader.nextTag();
                    }
                } else if ("products".equals(name)) {
                    // Each child must be a product with a numeric id attribute. Its ptitle and
                    // partists children are read, and its other children are skipped. A tag after
                    // a product that is not a start tag ends the products loop.
                    int productType = xmlReader.nextTag();
                    products:
                    while (productType == 2 && !this.isTimedOut()) {
                        xmlReader.require(2, null, "product");
                        final Product product = new Product();
                        product.id = Long.parseLong(xmlReader.getAttributeValue(null, "id"));
                        product.upc = xmlReader.getAttributeValue(null, "upc");
                        while (!this.isTimedOut()) {
                            final int inner;
                            if ((inner = xmlReader.nextTag()) == 2) {
                                final String tag = xmlReader.getName();
                                if ("ptitle".equals(tag)) {
                                    product.title = xmlReader.nextText();
                                } else if ("partists".equals(tag)) {
                                    // The text of each partists child becomes one artist name. The
                                    // loop must stop on the partists end tag, which require
                                    // checks.
                                    while (xmlReader.nextTag() == 2) {
                                        product.addArtist(xmlReader.nextText());
                                    }
                                    xmlReader.require(3, null, "partists");
                                } else {
                                    this.skipElement(xmlReader);
                                }
                            }
                            // An end tag here closes the product itself, because each child branch
                            // stops on its own end tag. The product is added before the loop moves
                            // to the next sibling.
                            if (inner == 3) {
                                xmlReader.require(3, null, "product");
                                this.currentTrack.addProduct(product);
                                productType = xmlReader.nextTag();
                                continue products;
                            }
                        }
                        // Reached only when the inner loop stopped because of a timeout.
                        break;
                    }
                } else if ("extended".equals(name)) {
                    // Each extended child is handled as links, flags or shareId, or else skipped.
                    // The label lets a timeout deep inside links or shareId leave the whole
                    // extended section.
                    extended:
                    for (int extType = xmlReader.nextTag(); extType == 2 && !this.hasError()
                            && !this.isTimedOut(); extType = xmlReader.nextTag()) {
                        final String tag = xmlReader.getName();
                        if ("links".equals(tag)) {
                            // Every child of links becomes a Link: its tag name is the title, its
                            // type attribute the type and its text the url.
                            for (int linkType = xmlReader.nextTag(); linkType == 2
                                    && !this.hasError(); linkType = xmlReader.nextTag()) {
                                if (this.isTimedOut()) {
                                    break extended;
                                }
                                final Link link = new Link();
                                link.title = xmlReader.getName();
                                link.type = xmlReader.getAttributeValue(null, "type");
                                link.url = xmlReader.nextText();
                                this.currentTrack.addLink(link);
                            }
                        } else if ("flags".equals(tag)) {
                            this.skipElement(xmlReader);
                        } else if ("shareId".equals(tag)) {
                            // The first message child supplies shareLanguage and, when text
                            // follows directly, shareMessage. skipElement then reads on to the end
                            // tag of message.
                            int shareType = xmlReader.nextTag();
                            do {
                                if (this.isTimedOut()) {
                                    break extended;
                                }
                                // Other children of shareId are passed over tag by tag until
                                // nextTag returns an end tag.
                                if (shareType == 2 && "message".equals(xmlReader.getName())) {
                                    this.currentTrack.shareLanguage = xmlReader.getAttributeValue(null, "language");
                                    if (xmlReader.next() == 4) {
                                        this.currentTrack.shareMessage = xmlReader.getText();
                                    }
                                    this.skipElement(xmlReader);
                                    break;
                                }
                            } while ((shareType = xmlReader.nextTag()) != 3);
                        } else {
                            this.skipElement(xmlReader);
                        }
                    }
                } else {
                    this.skipElement(xmlReader);
                }
            }
        } while (n != 3 && !this.hasError());
    }

    /**
     * Expects the parser on an addOn start tag. A typeId attribute becomes a Ref labelled with
     * typeName; without typeId, type stays null. The final loop moves on to the addOn end tag, so
     * callers resume right after this element.
     */
    private AddOn parseAddOn(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        xmlReader.require(2, null, "addOn");
        final AddOn productEntry = new AddOn();
        productEntry.addOnId = xmlReader.getAttributeValue(null, "addOnId");
        final String typeId = xmlReader.getAttributeValue(null, "typeId");
        final String typeName = xmlReader.getAttributeValue(null, "typeName");
        Ref type;
        if (typeId == null) {
            type = null;
        } else {
            type = new Ref();
            type.recordId = Long.parseLong(typeId);
            type.label = typeName;
        }
        productEntry.type = type;
        // Only the first child can be taken as content. If the first child is anything else, its
        // data is not read.
        if (xmlReader.nextTag() == 2 && "content".equals(xmlReader.getName())) {
            productEntry.contentType = xmlReader.getAttributeValue(null, "type");
            productEntry.content = xmlReader.nextText();
            xmlReader.nextTag();
        }
        for (int n = xmlReader.getEventType(); n != 1 && !this.isTimedOut(); n = xmlReader.next()) {
            if (n == 3 && "addOn".equals(xmlReader.getName())) {
                return productEntry;
            }
        }
        return productEntry;
    }

    /**
     * Without an id this returns null and leaves the parser on the start tag, with its text
     * unread. Otherwise nextText reads the label and stops on the element's end tag.
     */
    private static Ref readRef(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        final String attribute = xmlReader.getAttributeValue(null, "id");
        if (attribute == null) {
            return null;
        }
        final Ref ref = new Ref();
        ref.recordId = Long.parseLong(attribute);
        ref.label = xmlReader.nextText();
        return ref;
    }

    /**
     * Must be called on a start tag: depth starts at 1 for it, and the loop stops when the
     * matching end tag brings depth to 0. For an element a holding one empty child b, the events
     * start b, end b, end a take depth to 2, 1 and 0. It returns false only when the document ends
     * first; a timeout also returns true.
     */
    private boolean skipElement(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        int depth = 1;
        while (!this.isTimedOut()) {
            switch (xmlReader.next()) {
                case 1:
                    return false;
                case 2:
                    depth++;
                    break;
                case 3:
                    depth--;
                    break;
                default:
                    break;
            }
            if (depth <= 0) {
                break;
            }
        }
        return true;
    }

    /**
     * A missing attribute returns the default n. A value that is not an int throws; for example, a
     * size of x gives "Bad XML (invalid size number)".
     */
    private static int getIntAttribute(final XmlPullParser xmlReader, final String s, final int n) throws XmlPullParserException {
        int parseInt = n;
        final String attribute = xmlReader.getAttributeValue(null, s);
        if (attribute != null) {
            try {
                parseInt = Integer.parseInt(attribute);
            } catch (Exception ex) {
                throw new XmlPullParserException(new StringBuffer().append("Bad XML (invalid ").append(s).append(" number)").toString());
            }
        }
        return parseInt;
    }

    /**
     * Accepts only 10 characters (a date) or 19 (a date and time). Digits are read by fixed
     * position: year 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15 and second 17-18; the
     * separator characters are not checked. null or any other length returns null, and non-digits
     * in those positions throw.
     */
    private static Date parseDate(final String s) throws XmlPullParserException {
        Date date = null;
        final int length;
        if (s != null && ((length = s.length()) == 10 || length == 19)) {
            try {
                final int int1 = Integer.parseInt(s.substring(0, 4));
                final int int2 = Integer.parseInt(s.substring(5, 7));
                final int int3 = Integer.parseInt(s.substring(8, 10));
                // The calendar starts from the current time. Fields not set below keep their
                // current values: the time of day for a 10-character string, and the milliseconds
                // in every case.
                final Calendar instance = Calendar.getInstance();
                instance.set(1, int1);
                // Calendar months count from 0, so month 1 in the text becomes 0. Field numbers 1,
                // 2, 5, 12 and 13 are Calendar.YEAR, MONTH, DAY_OF_MONTH, MINUTE and SECOND. The
                // default lenient calendar lets an out-of-range value, such as month 13, roll over
                // instead of failing.
                instance.set(2, int2 - 1);
                instance.set(5, int3);
                if (length == 19) {
                    final int int4 = Integer.parseInt(s.substring(11, 13));
                    final int int5 = Integer.parseInt(s.substring(14, 16));
                    final int int6 = Integer.parseInt(s.substring(17, 19));
                    instance.set(Calendar.HOUR_OF_DAY, int4);
                    instance.set(12, int5);
                    instance.set(13, int6);
                }
                date = instance.getTime();
            } catch (Exception ex) {
                throw new XmlPullParserException(new StringBuffer().append("Bad XML (invalid date ").append(s).append(")").toString());
            }
        }
        return date;
    }

    /**
     * Any recorded status counts, including one the server sent in its error element.
     */
    public final boolean hasError() {
        boolean b = false;
        if (this.statusCode != null) {
            b = true;
        }
        return b;
    }

    /**
     * All local parse problems share code 1163 and differ only in the message.
     */
    private void setError(final String statusMessage) {
        this.statusCode = new Integer(1163);
        this.statusMessage = statusMessage;
    }

    /**
     * Returns 0 when no status was recorded.
     */
    public final int getErrorCode() {
        if (this.statusCode == null) {
            return 0;
        }
        return this.statusCode;
    }

    /**
     * Builds the message, then ": " and errorDetail when present. A missing message gives an empty
     * first part.
     */
    public final String getErrorMessage() {
        final StringBuffer sb = new StringBuffer((this.statusMessage == null) ? "" : this.statusMessage);
        if (this.errorDetail != null) {
            sb.append(": ");
            sb.append(this.errorDetail);
        }
        return sb.toString();
    }

    /**
     * After a timeout, for example, this returns "1164 (Timed out)".
     */
    public final String getErrorDescription() {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.getErrorCode());
        sb.append(" (");
        sb.append(this.getErrorMessage());
        sb.append(")");
        return sb.toString();
    }

    /**
     * Clears configs. From the first elements tag onward, it collects every config tag that has
     * both key and value until the document end, so config tags after that element are taken as
     * well. A repeated key keeps the last value. Without an elements tag, configs stays null.
     */
    private void handleConfig(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        this.configs = null;
        for (int n = xmlReader.getEventType(); n != 1 && !this.hasError(); n = xmlReader.next()) {
            if (this.isTimedOut()) {
                return;
            }
            if (n == 2 && "elements".equals(xmlReader.getName())) {
                if (this.configs == null) {
                    this.configs = new Hashtable<>();
                }
                for (int inner = xmlReader.getEventType(); inner != 1 && !this.isTimedOut(); inner = xmlReader.next()) {
                    if (inner == 2 && "config".equals(xmlReader.getName())) {
                        final String key = xmlReader.getAttributeValue(null, "key");
                        final String value = xmlReader.getAttributeValue(null, "value");
                        if (key != null && value != null) {
                            this.configs.put(key, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when no configs were parsed or the key is absent. A null key, which
     * Hashtable.get rejects with NullPointerException, also gives null through the catch.
     */
    public final String getConfig(final String s) {
        if (!(this.configs != null && this.configs.size() > 0)) {
            return null;
        }
        String value;
        try {
            value = (String) this.configs.get(s);
        } catch (Exception ex) {
            value = null;
        }
        return value;
    }

    /**
     * request must be the first child. From the first lists tag onward, each list tag up to the
     * document end becomes an AvailableList, whose icon and refreshPeriod may be null. A list
     * without id or name records an error and stops collecting, keeping the lists already added.
     */
    private void handleAvailableLists(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        this.lists = null;
        xmlReader.nextTag();
        xmlReader.require(2, null, "request");
        for (int n = xmlReader.getEventType(); n != 1 && !this.hasError(); n = xmlReader.next()) {
            if (this.isTimedOut()) {
                return;
            }
            if (n == 2 && "lists".equals(xmlReader.getName())) {
                if (this.lists == null) {
                    this.lists = new Vector<>(3);
                }
                for (int inner = xmlReader.getEventType(); inner != 1 && !this.isTimedOut(); inner = xmlReader.next()) {
                    if (inner == 2 && "list".equals(xmlReader.getName())) {
                        final String id = xmlReader.getAttributeValue(null, "id");
                        final String listName = xmlReader.getAttributeValue(null, "name");
                        final String icon = xmlReader.getAttributeValue(null, "icon");
                        final String refreshPeriod = xmlReader.getAttributeValue(null, "refreshPeriod");
                        if (id == null) {
                            this.setError("Bad XML (Available List XML (no ID))");
                            break;
                        }
                        if (listName == null) {
                            this.setError("Bad XML (Available List XML (no name))");
                            break;
                        }
                        this.lists.addElement(new AvailableList(id, listName, icon, refreshPeriod));
                    }
                }
            }
        }
        // An empty lists element still leaves an empty vector, so only a reply without any lists
        // tag gets this error.
        if (this.lists == null) {
            this.setError("Bad XML (no lists)");
        }
    }

    /**
     * The request child must carry for, a count of at least 0, and from. The count reaches the
     * listener before any track is parsed.
     */
    private void handleRequestList(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        xmlReader.nextTag();
        xmlReader.require(2, null, "request");
        this.requestedCount = getIntAttribute(xmlReader, "for", -1);
        if (this.requestedCount < 0) {
            throw new XmlPullParserException("Bad XML (invalid for)");
        }
        if (this.listener != null) {
            this.listener.notifyProgress(this.requestedCount);
        }
        this.offset = getIntAttribute(xmlReader, "from", -1);
        // Only -1, which is also the default for a missing attribute, is rejected here, so other
        // negative from values pass.
        if (this.offset == -1) {
            throw new XmlPullParserException("Bad XML (invalid from)");
        }
        // If no list element follows, listSize stays 0 and tracks stays empty.
        this.listSize = 0;
        this.tracks = new Vector<>();
        for (int n = xmlReader.getEventType(); n != 1 && !this.hasError(); n = xmlReader.next()) {
            if (this.isTimedOut()) {
                return;
            }
            if (n == 2 && "list".equals(xmlReader.getName())) {
                this.handleList(xmlReader);
            }
        }
    }

    /**
     * size must be present. Then every track tag after the first tracks tag, up to the document
     * end, is parsed. Parsing stops early on an error, a timeout, or RecognitionClient.isRunning()
     * returning false.
     */
    private void handleList(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        this.listSize = getIntAttribute(xmlReader, "size", -1);
        if (this.listSize == -1) {
            throw new XmlPullParserException("Bad XML (invalid size)");
        }
        for (int n = xmlReader.getEventType(); n != 1 && !this.hasError(); n = xmlReader.next()) {
            if (this.isTimedOut()) {
                return;
            }
            if (n == 2 && "tracks".equals(xmlReader.getName())) {
                // isRunning() is checked before each event, so a false value stops the list
                // between tracks.
                for (int inner = xmlReader.getEventType(); inner != 1 && !this.hasError() && !this.isTimedOut()
                        && RecognitionClient.isRunning(); inner = xmlReader.next()) {
                    if (inner == 2 && "track".equals(xmlReader.getName())) {
                        this.parseTrack(xmlReader);
                        // A track without a title is left out of tracks but is still passed to the
                        // listener.
                        if (this.currentTrack.title != null) {
                            this.tracks.addElement(this.currentTrack);
                        }
                        if (this.listener != null) {
                            this.tracks.size();
                            this.listener.notifyResult(this.currentTrack);
                        }
                        // Cleared so that currentTrack does not point at a list entry once the
                        // loop ends.
                        this.currentTrack = null;
                    }
                }
            }
        }
    }

    public final int getTrackCount() {
        if (this.tracks == null) {
            return 0;
        }
        return this.tracks.size();
    }

    /**
     * An out-of-range index, including any index before a list reply, gives null instead of an
     * exception.
     */
    public final ContentItem getTrack(final int index) {
        if (index >= 0 && index < this.getTrackCount()) {
            return (ContentItem) this.tracks.elementAt(index);
        }
        return null;
    }

    /**
     * Fresh empty vectors are made first, so later lookups find empty vectors even when the reply
     * lacks some sections. Each known section tag goes to its parser, which returns at that
     * section's end tag.
     */
    private void handleUserDetails(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        this.availableSubscriptions = new Vector<>(1);
        this.activeSubscriptions = new Vector<>(1);
        this.subscriptions = new Vector<>(1);
        this.credits = new Vector<>(1);
        for (int n = xmlReader.getEventType(); n != 1 && !this.hasError(); n = xmlReader.next()) {
            if (this.isTimedOut()) {
                return;
            }
            if (n == 2) {
                final String name = xmlReader.getName();
                if ("availableSubscriptions".equals(name)) {
                    this.parseAvailableSubscriptions(xmlReader);
                } else if ("activeSubscriptions".equals(name)) {
                    this.parseActiveSubscriptions(xmlReader);
                } else if ("subscriptions".equals(name)) {
                    this.parseSubscriptions(xmlReader);
                } else if ("credits".equals(name)) {
                    this.parseCredits(xmlReader);
                }
            }
        }
    }

    /**
     * depth counts open start tags from the section's own start tag, so the end tag that brings it
     * to 0 is the section's end. A description tag sets the description of the last subscription
     * read, from the text directly after it. A description before any subscription is ignored.
     */
    private void parseAvailableSubscriptions(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        Subscription subscription = null;
        int depth = 0;
        for (int n = xmlReader.getEventType(); n != 1 && !this.hasError(); n = xmlReader.next()) {
            if (this.isTimedOut()) {
                return;
            }
            if (n == 2) {
                final String name = xmlReader.getName();
                depth++;
                if (name.equals("subscription")) {
                    subscription = parseSubscription(xmlReader);
                    this.availableSubscriptions.addElement(subscription);
                } else if (name.equals("description") && subscription != null) {
                    xmlReader.next();
                    subscription.description = xmlReader.getText();
                }
            } else if (n == 3 && --depth <= 0) {
                return;
            }
        }
    }

    /**
     * Uses the same depth scheme as parseAvailableSubscriptions. A bundle tag puts its
     * subscription children into bundled of the active subscription read just before it.
     */
    private void parseActiveSubscriptions(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        Subscription subscription = null;
        int depth = 0;
        for (int n = xmlReader.getEventType(); n != 1 && !this.hasError(); n = xmlReader.next()) {
            if (this.isTimedOut()) {
                return;
            }
            if (n == 2) {
                final String name = xmlReader.getName();
                depth++;
                if (name.equals("subscription")) {
                    subscription = parseSubscription(xmlReader);
                    this.activeSubscriptions.addElement(subscription);
                } else if (name.equals("bundle")) {
                    // subscriptions bundled with the last active one
                    int bundleDepth = 0;
                    for (int inner = xmlReader.getEventType(); inner != 1 && !this.isTimedOut(); inner = xmlReader.next()) {
                        if (inner == 2) {
                            final String tag = xmlReader.getName();
                            bundleDepth++;
                            if (tag.equals("subscription")) {
                                final Subscription bundled = parseSubscription(xmlReader);
                                subscription.bundled.addElement(bundled);
                            }
                        } else if (inner == 3 && --bundleDepth <= 0) {
                            break;
                        }
                    }
                    // The inner loop consumed the bundle end tag, so it is counted off here by
                    // hand.
                    if (--depth <= 0) {
                        return;
                    }
                }
            } else if (n == 3 && --depth <= 0) {
                return;
            }
        }
    }

    /**
     * Uses the same depth scheme, without the hasError check, so only a timeout or the section end
     * stops it.
     */
    private void parseSubscriptions(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        int depth = 0;
        for (int n = xmlReader.getEventType(); n != 1; n = xmlReader.next()) {
            if (this.isTimedOut()) {
                return;
            }
            if (n == 2) {
                final String name = xmlReader.getName();
                depth++;
                if (name.equals("subscription")) {
                    this.subscriptions.addElement(parseSubscription(xmlReader));
                }
            } else if (n == 3 && --depth <= 0) {
                return;
            }
        }
    }

    /**
     * Each credit takes availableUnits and totalUnits, both defaulting to -1, and expiryDate. Its
     * redeemAgainst list then adds ServiceProduct entries by typeId. Each nested loop consumes its
     * own end tag, so the enclosing counter is lowered by hand once for that tag.
     */
    private void parseCredits(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        int depth = 0;
        for (int n = xmlReader.getEventType(); n != 1 && !this.hasError(); n = xmlReader.next()) {
            if (this.isTimedOut()) {
                return;
            }
            if (n == 2) {
                final String name = xmlReader.getName();
                depth++;
                if (name.equals("credit")) {
                    final Credit credit = new Credit();
                    xmlReader.getAttributeValue(null, "id");
                    final String subscriptionId = xmlReader.getAttributeValue(null, "subscriptionId");
                    if (subscriptionId != null) {
                        subscriptionId.trim().length();
                    }
                    credit.availableUnits = getIntAttribute(xmlReader, "availableUnits", -1);
                    credit.totalUnits = getIntAttribute(xmlReader, "totalUnits", -1);
                    credit.expiryDate = parseDate(xmlReader.getAttributeValue(null, "expiryDate"));
                    this.credits.addElement(credit);
                    int creditDepth = 0;
                    for (int inner = xmlReader.getEventType(); inner != 1 && !this.hasError()
                            && !this.isTimedOut(); inner = xmlReader.next()) {
                        if (inner == 2) {
                            final String tag = xmlReader.getName();
                            creditDepth++;
                            if (tag.equals("redeemAgainst")) {
                                int redeemDepth = 0;
                                for (int item = xmlReader.getEventType(); item != 1 && !this.isTimedOut(); item = xmlReader.next()) {
                                    if (item == 2) {
                                        final String itemTag = xmlReader.getName();
                                        redeemDepth++;
                                        if (itemTag.equals("serviceProduct")) {
                                            final ServiceProduct serviceProduct = new ServiceProduct();
                                            serviceProduct.typeId = xmlReader.getAttributeValue(null, "typeId");
                                            xmlReader.getAttributeValue(null, "typeName");
                                            xmlReader.getAttributeValue(null, "addOnTypeId");
                                            credit.redeemables.addElement(serviceProduct);
                                        }
                                    } else if (item == 3 && --redeemDepth <= 0) {
                                        break;
                                    }
                                }
                                // The loop above consumed the redeemAgainst end tag, so it is
                                // counted off here.
                                if (--creditDepth <= 0) {
                                    break;
                                }
                            }
                        } else if (inner == 3 && --creditDepth <= 0) {
                            break;
                        }
                    }
                    // In the same way, the credit end tag consumed by the inner loop is counted
                    // off here.
                    if (--depth <= 0) {
                        return;
                    }
                }
            } else if (n == 3 && --depth <= 0) {
                return;
            }
        }
    }

    /**
     * Reads attributes only and leaves the parser on the subscription start tag. typeId defaults
     * to -1, and a malformed typeId or date throws.
     */
    private static Subscription parseSubscription(final XmlPullParser xmlReader) throws XmlPullParserException {
        final Subscription subscription = new Subscription();
        subscription.id = xmlReader.getAttributeValue(null, "id");
        subscription.state = xmlReader.getAttributeValue(null, "state");
        subscription.stateCode = xmlReader.getAttributeValue(null, "stateCode");
        subscription.typeId = getIntAttribute(xmlReader, "typeId", -1);
        subscription.body = xmlReader.getAttributeValue(null, "typeName");
        parseDate(xmlReader.getAttributeValue(null, "stateDate"));
        subscription.renewalDate = parseDate(xmlReader.getAttributeValue(null, "renewalDate"));
        subscription.imageUrl = xmlReader.getAttributeValue(null, "amount");
        return subscription;
    }

    /**
     * Returns the first credit, in reply order, that lists a service product whose typeId equals
     * the argument ignoring case, or null if none does. Needs a user-details reply, because
     * credits is null until then.
     */
    public final Credit findCredit(final String typeId) {
        final Enumeration enumeration = this.credits.size() == 0 ? null : this.credits.elements();
        if (enumeration != null) {
            while (enumeration.hasMoreElements()) {
                final Credit credit = (Credit) enumeration.nextElement();
                ServiceProduct match = null;
                final int size = credit.redeemables.size();
                for (int i = 0; i < size; i++) {
                    final ServiceProduct serviceProduct = (ServiceProduct) credit.redeemables.elementAt(i);
                    if (serviceProduct.typeId != null && serviceProduct.typeId.equalsIgnoreCase(typeId)) {
                        match = serviceProduct;
                        break;
                    }
                }
                if (match != null) {
                    return credit;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first active subscription, in reply order, whose typeId is 16, or null. Needs a
     * user-details reply first.
     */
    public final Subscription findActiveSubscription(final int type) {
        Subscription result = null;
        if (this.activeSubscriptions.size() > 0) {
            final Enumeration enumeration = this.activeSubscriptions.elements();
            Subscription subscription;
            do {
                if (!enumeration.hasMoreElements()) {
                    return result;
                }
                subscription = (Subscription) enumeration.nextElement();
            } while (subscription.typeId != 16);
            result = subscription;
        }
        return result;
    }

    /**
     * Collects the available subscriptions whose typeId is 16, in reply order. An empty result is
     * returned as null, not as an empty vector.
     */
    public final Vector getAvailableSubscriptions(final int type) {
        final Vector vector = new Vector<>(0);
        final int size = this.availableSubscriptions.size();
        for (int i = 0; i < size; i++) {
            final Subscription subscription = (Subscription) this.availableSubscriptions.elementAt(i);
            if (subscription.typeId == 16) {
                vector.addElement(subscription);
            }
        }
        if (vector.size() == 0) {
            return null;
        }
        return vector;
    }

    /**
     * Takes subscriptionId from the first subscribedTo tag. A reply without one throws, while a
     * timeout returns with status 1164 instead.
     */
    private void handleSubscribe(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        this.subscribedId = null;
        for (int n = xmlReader.getEventType(); n != 1; n = xmlReader.next()) {
            if (this.isTimedOut()) {
                return;
            }
            if (n == 2 && xmlReader.getName().equals("subscribedTo")) {
                this.subscribedId = xmlReader.getAttributeValue(null, "subscriptionId");
                break;
            }
        }
        if (this.subscribedId == null) {
            throw new XmlPullParserException("Bad XML (no subscription id)");
        }
    }

    /**
     * Takes subscriptionId from the first unsubscribedFrom tag. A reply without one throws, while
     * a timeout returns with status 1164 instead.
     */
    private void handleUnsubscribe(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        this.unsubscribedId = null;
        for (int n = xmlReader.getEventType(); n != 1; n = xmlReader.next()) {
            if (this.isTimedOut()) {
                return;
            }
            if (n == 2 && xmlReader.getName().equals("unsubscribedFrom")) {
                this.unsubscribedId = xmlReader.getAttributeValue(null, "subscriptionId");
                break;
            }
        }
        if (this.unsubscribedId == null) {
            throw new XmlPullParserException("Bad XML (no unsubscribedFrom)");
        }
    }

    /**
     * Reads only the first addOns tag. Each addOn in it with a non-blank id becomes an AddOnPrice
     * keyed by the trimmed id, so a repeated id keeps the last entry.
     */
    private void handleAddOnPrices(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        for (int n = xmlReader.next(); n != 1 && !this.hasError(); n = xmlReader.next()) {
            if (this.isTimedOut()) {
                return;
            }
            if (n == 2 && "addOns".equals(xmlReader.getName())) {
                if (this.addOnPrices == null) {
                    this.addOnPrices = new Hashtable<>();
                }
                // depth starts at 0 and counts the addOns tag itself, so reaching 0 again means
                // its end tag.
                int depth = 0;
                for (int inner = xmlReader.getEventType(); inner != 1 && !this.isTimedOut(); inner = xmlReader.next()) {
                    if (inner == 2) {
                        final String name = xmlReader.getName();
                        depth++;
                        if (name.equals("addOn")) {
                            final String id = xmlReader.getAttributeValue(null, "id");
                            final String amount = xmlReader.getAttributeValue(null, "amount");
                            AddOnPrice price;
                            if (id == null) {
                                price = null;
                            } else {
                                final String trimmed = id.trim();
                                if (trimmed.length() == 0) {
                                    price = null;
                                } else {
                                    price = new AddOnPrice(trimmed, amount);
                                }
                            }
                            if (price != null) {
                                this.addOnPrices.put(price.id, price);
                            }
                        }
                    } else if (inner == 3 && --depth <= 0) {
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Searches the first order tag for a fulfilment child and keeps its mode attribute and direct
     * text. Both fields change only when such a child is found.
     */
    private void handleOrderAddOn(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        for (int n = xmlReader.next(); n != 1 && !this.hasError(); n = xmlReader.next()) {
            if (this.isTimedOut()) {
                return;
            }
            if (n == 2 && "order".equals(xmlReader.getName())) {
                xmlReader.getAttributeValue(null, "code");
                String mode = null;
                String detail = null;
                boolean found = false;
                // The loop starts with next(), so the order tag itself is not counted, and the
                // loop ends at the end tag that closes the first child of order. When fulfilment
                // is first, its start tag takes depth to 1 and its end tag back to 0.
                int depth = 0;
                for (int inner = xmlReader.next(); inner != 1 && !this.hasError(); inner = xmlReader.next()) {
                    if (this.isTimedOut()) {
                        return;
                    }
                    if (inner == 2) {
                        depth++;
                        if ("fulfilment".equals(xmlReader.getName())) {
                            found = true;
                            mode = xmlReader.getAttributeValue(null, "mode");
                            if (xmlReader.next() == 4) {
                                detail = xmlReader.getText();
                            }
                        }
                    } else if (inner == 3 && --depth <= 0) {
                        break;
                    }
                }
                if (found) {
                    this.fulfilmentMode = mode;
                    this.fulfilmentDetail = detail;
                }
                return;
            }
        }
    }

    /**
     * Passes each smoid tag inside the first smoids tag to parseSmoid, and returns at the smoids
     * end tag.
     */
    private void handleAddOns(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        for (int n = xmlReader.next(); n != 1 && !this.hasError(); n = xmlReader.next()) {
            if (this.isTimedOut()) {
                return;
            }
            if (n == 2 && "smoids".equals(xmlReader.getName())) {
                if (this.smoids == null) {
                    this.smoids = new Vector<>();
                }
                for (int inner = xmlReader.next(); inner != 1 && !this.hasError()
                        && !this.isTimedOut(); inner = xmlReader.next()) {
                    if (inner == 2) {
                        if ("smoid".equals(xmlReader.getName())) {
                            this.parseSmoid(xmlReader);
                        }
                    } else if (inner == 3) {
                        if (xmlReader.getName().equals("smoids")) {
                            return;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Empty smoid tags add nothing. Otherwise the smoid's numeric id and type are paired with each
     * non-empty addOn child, so a smoid with two add-ons yields two Smoid entries sharing id and
     * type.
     */
    private void parseSmoid(final XmlPullParser xmlReader) throws IOException, XmlPullParserException {
        if (xmlReader.isEmptyElementTag()) {
            return;
        }
        final long id = Long.parseLong(xmlReader.getAttributeValue(null, "id"));
        final String type = xmlReader.getAttributeValue(null, "type");
        for (int n = xmlReader.next(); n != 1 && !this.hasError(); n = xmlReader.next()) {
            if (this.isTimedOut()) {
                return;
            }
            if (n == 2) {
                // An empty addOn tag adds no entry.
                if ("addOn".equals(xmlReader.getName()) && !xmlReader.isEmptyElementTag()) {
                    final AddOn addOn = this.parseAddOn(xmlReader);
                    this.smoids.addElement(new Smoid(id, type, addOn));
                }
            } else if (n == 3) {
                if (xmlReader.getName().equals("smoid")) {
                    return;
                }
            }
        }
    }

    /**
     * type must match ignoring case, and an id or addOnTypeId of 0 matches any value. For example,
     * findSmoid(t, 0, 7) returns the first smoid of type t whose add-on type has recordId 7.
     * Returns null when no smoids were parsed.
     */
    public final Smoid findSmoid(final String type, final long id, final long addOnTypeId) {
        if (!(this.smoids != null && this.smoids.size() > 0)) {
            return null;
        }
        final int size = this.smoids.size();
        for (int i = 0; i < size; i++) {
            final Smoid smoid = (Smoid) this.smoids.elementAt(i);
            if (smoid.type.equalsIgnoreCase(type)) {
                if (id != 0L && smoid.id != id) {
                    continue;
                }
                if (addOnTypeId != 0L && smoid.addOn.type.recordId != addOnTypeId) {
                    continue;
                }
                return smoid;
            }
        }
        return null;
    }

    /**
     * T is inferred as RuntimeException at each call, so the compiler accepts any Throwable
     * without a throws clause. The erased cast lets the original exception leave unchanged. The
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
