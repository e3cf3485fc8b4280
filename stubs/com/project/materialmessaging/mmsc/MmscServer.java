/*
 * Stand-in for the carrier's MMSC, which no test machine can reach: a local HTTP server that takes,
 * keeps and serves MMS PDUs as an MMSC does, so the app's MMS sending and downloading run for real.
 */
package com.project.materialmessaging.mmsc;

import android.content.Context;

import com.google.android.mms.pdu_alt.AcknowledgeInd;
import com.google.android.mms.pdu_alt.CharacterSets;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.NotifyRespInd;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduComposer;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.SendReq;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the carrier's MMSC (the MMS relay/server a phone reaches over its MMS APN): an
 * HTTP server on 127.0.0.1 at a free port, speaking MMS encapsulation PDUs through the served codec
 * (android-smsmms's PduParser and PduComposer).
 * <ul>
 * <li>POST of a SendReq: accepted (kept for each recipient phone, answered with a SendConf carrying
 * a message id and status OK), or refused with a SendConf whose status says why: no recipients
 * gives format-corrupt, a PDU over the size limit content-not-accepted.</li>
 * <li>GET of a content location: the kept message as a RetrieveConf (404 when unknown).</li>
 * <li>POST of a NotifyRespInd or an AcknowledgeInd: recorded, answered with an empty 200.</li>
 * </ul>
 * start() points the APN stand-in (system property mmsc.url, read by the carriers table) at it.
 * Everything received is recorded for checks.
 */
public class MmscServer {

    /** A SendReq as the MMSC received it. */
    public static class Received {
        public String from;
        public final List<String> recipients = new ArrayList<>();
        public String smil;
        public String text;
        public String pictureType;
        public byte[] picture;
        public int size;
        /** The response status of the SendConf answered. */
        public int responseStatus;
    }

    /** A NotifyRespInd or AcknowledgeInd as received: its type, transaction id and status. */
    public static class Report {
        public int messageType;
        public String transactionId;
        public int status;
    }

    private static class Kept {
        String transactionId;
        String messageId;
        SendReq sendReq;
        int size;
    }

    private static final String MMS_CONTENT_TYPE = "application/vnd.wap.mms-message";

    private final Context mContext;
    private HttpServer mServer;
    private String mUrl;
    private int mMaxMessageSize = 600 * 1024;
    private final AtomicInteger mNextId = new AtomicInteger(1);

    private final List<Received> mReceived = Collections.synchronizedList(new ArrayList<Received>());
    private final List<Report> mReports = Collections.synchronizedList(new ArrayList<Report>());
    /** Kept messages by content location id. */
    private final Map<String, Kept> mKept = Collections.synchronizedMap(new LinkedHashMap<String, Kept>());
    /** Content locations kept for each phone number. */
    private final Map<String, List<String>> mMailboxes = Collections.synchronizedMap(new LinkedHashMap<String, List<String>>());
    private final List<String> mFetched = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The context is the codec's (PduComposer reads part data URIs through its resolver).
     */
    public MmscServer(Context context) {
        mContext = context;
    }

    /** Starts on a free port of 127.0.0.1 and points the APN's MMSC URL here. */
    public MmscServer start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/mms", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply(exchange, 500, null);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/mms";
        System.setProperty("mmsc.url", mUrl);
        return this;
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
        if (mUrl != null && mUrl.equals(System.getProperty("mmsc.url"))) {
            System.clearProperty("mmsc.url");
        }
    }

    public String getUrl() {
        return mUrl;
    }

    /** A posted SendReq whose encoded size is over this many bytes is refused. */
    public void setMaxMessageSize(int bytes) {
        mMaxMessageSize = bytes;
    }

    public List<Received> getReceived() {
        synchronized (mReceived) {
            return new ArrayList<>(mReceived);
        }
    }

    public List<Report> getReports() {
        synchronized (mReports) {
            return new ArrayList<>(mReports);
        }
    }

    /** Content locations served by GET, in order. */
    public List<String> getFetched() {
        synchronized (mFetched) {
            return new ArrayList<>(mFetched);
        }
    }

    /** Content locations of the messages kept for a phone number. */
    public List<String> getMessagesFor(String phone) {
        synchronized (mMailboxes) {
            List<String> box = mMailboxes.get(phone);
            return box == null ? new ArrayList<String>() : new ArrayList<>(box);
        }
    }

    /**
     * Keeps a message from another phone for the given recipients, as if that phone had sent it:
     * a text part, a picture part when picture is not null, and a SMIL part that lays them out.
     * Returns its content location.
     */
    public String keepMessage(String from, List<String> to, String text, byte[] picture, String pictureType) {
        PduBody body = new PduBody();
        StringBuilder smilPar = new StringBuilder();
        if (picture != null) {
            PduPart image = new PduPart();
            image.setContentType(pictureType.getBytes(StandardCharsets.UTF_8));
            image.setContentId("image".getBytes(StandardCharsets.UTF_8));
            image.setContentLocation("image".getBytes(StandardCharsets.UTF_8));
            image.setName("image".getBytes(StandardCharsets.UTF_8));
            image.setData(picture);
            body.addPart(image);
            smilPar.append("<img src=\"image\" region=\"Image\"/>");
        }
        if (text != null) {
            PduPart textPart = new PduPart();
            textPart.setCharset(CharacterSets.UTF_8);
            textPart.setContentType("text/plain".getBytes(StandardCharsets.UTF_8));
            textPart.setContentId("text_0".getBytes(StandardCharsets.UTF_8));
            textPart.setContentLocation("text_0.txt".getBytes(StandardCharsets.UTF_8));
            textPart.setData(text.getBytes(StandardCharsets.UTF_8));
            body.addPart(textPart);
            smilPar.append("<text src=\"text_0.txt\" region=\"Text\"/>");
        }
        String smil = "<smil><head><layout><root-layout/>"
                + "<region id=\"Image\" fit=\"meet\" top=\"0\" left=\"0\" height=\"80%\" width=\"100%\"/>"
                + "<region id=\"Text\" top=\"80%\" left=\"0\" height=\"20%\" width=\"100%\"/>"
                + "</layout></head><body><par dur=\"5000ms\">" + smilPar + "</par></body></smil>";
        PduPart smilPart = new PduPart();
        smilPart.setContentType("application/smil".getBytes(StandardCharsets.UTF_8));
        smilPart.setContentId("smil".getBytes(StandardCharsets.UTF_8));
        smilPart.setContentLocation("smil.xml".getBytes(StandardCharsets.UTF_8));
        smilPart.setData(smil.getBytes(StandardCharsets.UTF_8));
        body.addPart(0, smilPart);

        SendReq sendReq = new SendReq();
        sendReq.setFrom(new EncodedStringValue(from));
        for (String number : to) {
            sendReq.addTo(new EncodedStringValue(number));
        }
        sendReq.setDate(System.currentTimeMillis() / 1000L);
        sendReq.setContentType("application/vnd.wap.multipart.related".getBytes(StandardCharsets.UTF_8));
        sendReq.setBody(body);
        return keep(sendReq, 0);
    }

    /**
     * The WAP-push NotificationInd that announces a kept message, as the phone hands it to the
     * default SMS app (the "data" extra of WAP_PUSH_DELIVER).
     */
    public byte[] makeNotificationInd(String contentLocation) {
        Kept kept = mKept.get(idOf(contentLocation));
        if (kept == null) {
            throw new IllegalArgumentException("No message kept at " + contentLocation);
        }
        Composer c = new Composer();
        c.header(PduHeaders.MESSAGE_TYPE);
        c.appendOctet(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);
        c.header(PduHeaders.TRANSACTION_ID);
        c.appendTextString(kept.transactionId.getBytes(StandardCharsets.UTF_8));
        c.header(PduHeaders.MMS_VERSION);
        c.appendShortInteger(PduHeaders.CURRENT_MMS_VERSION);
        EncodedStringValue from = kept.sendReq.getFrom();
        if (from != null) {
            Composer value = new Composer();
            value.appendOctet(PduHeaders.FROM_ADDRESS_PRESENT_TOKEN);
            value.appendEncodedString(from);
            c.valued(PduHeaders.FROM, value);
        }
        c.header(PduHeaders.MESSAGE_CLASS);
        c.appendOctet(PduHeaders.MESSAGE_CLASS_PERSONAL);
        c.header(PduHeaders.MESSAGE_SIZE);
        c.appendLongInteger(kept.size);
        Composer expiry = new Composer();
        expiry.appendOctet(PduHeaders.VALUE_RELATIVE_TOKEN);
        expiry.appendLongInteger(7 * 24 * 3600);
        c.valued(PduHeaders.EXPIRY, expiry);
        c.header(PduHeaders.CONTENT_LOCATION);
        c.appendTextString(contentLocation.getBytes(StandardCharsets.UTF_8));
        return c.bytes();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        byte[] request = ByteStreams.toByteArray(exchange.getRequestBody());
        if ("GET".equals(method)) {
            String location = mUrl + exchange.getRequestURI().getPath().substring("/mms".length());
            Kept kept = mKept.get(idOf(location));
            if (kept == null) {
                reply(exchange, 404, null);
            } else {
                mFetched.add(location);
                reply(exchange, 200, makeRetrieveConf(kept));
            }
            return;
        }
        if (!"POST".equals(method)) {
            reply(exchange, 405, null);
            return;
        }
        GenericPdu pdu = new PduParser(request).parse();
        if (pdu instanceof SendReq) {
            takeSendReq(exchange, (SendReq) pdu, request.length);
        } else if (pdu instanceof NotifyRespInd) {
            NotifyRespInd ind = (NotifyRespInd) pdu;
            report(PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND, ind.getTransactionId(), ind.getStatus());
            reply(exchange, 200, null);
        } else if (pdu instanceof AcknowledgeInd) {
            AcknowledgeInd ind = (AcknowledgeInd) pdu;
            report(PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND, ind.getTransactionId(), 0);
            reply(exchange, 200, null);
        } else {
            reply(exchange, 400, null);
        }
    }

    private void takeSendReq(HttpExchange exchange, SendReq sendReq, int size) throws IOException {
        Received received = new Received();
        received.from = sendReq.getFrom() == null ? null : sendReq.getFrom().getString();
        for (EncodedStringValue[] list : new EncodedStringValue[][]{sendReq.getTo(), sendReq.getCc(), sendReq.getBcc()}) {
            if (list != null) {
                for (EncodedStringValue v : list) {
                    received.recipients.add(v.getString());
                }
            }
        }
        received.size = size;
        PduBody body = sendReq.getBody();
        for (int i = 0; body != null && i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            String type = new String(part.getContentType(), StandardCharsets.UTF_8);
            byte[] data = part.getData();
            if (type.equals("application/smil")) {
                received.smil = new String(data, StandardCharsets.UTF_8);
            } else if (type.startsWith("text/plain")) {
                received.text = new String(data, StandardCharsets.UTF_8);
            } else if (type.startsWith("image/")) {
                received.pictureType = type;
                received.picture = data;
            }
        }

        SendConf conf = new SendConf();
        conf.transactionId = sendReq.getTransactionId();
        if (received.recipients.isEmpty()) {
            conf.status = PduHeaders.RESPONSE_STATUS_ERROR_PERMANENT_MESSAGE_FORMAT_CORRUPT;
        } else if (size > mMaxMessageSize) {
            conf.status = PduHeaders.RESPONSE_STATUS_ERROR_PERMANENT_CONTENT_NOT_ACCEPTED;
        } else {
            conf.status = PduHeaders.RESPONSE_STATUS_OK;
            String location = keep(sendReq, size);
            conf.messageId = mKept.get(idOf(location)).messageId;
        }
        received.responseStatus = conf.status;
        mReceived.add(received);
        reply(exchange, 200, conf.make());
    }

    /** The fields of a SendConf to answer. */
    private class SendConf {
        byte[] transactionId;
        int status;
        String messageId;

        byte[] make() {
            Composer c = new Composer();
            c.header(PduHeaders.MESSAGE_TYPE);
            c.appendOctet(PduHeaders.MESSAGE_TYPE_SEND_CONF);
            if (transactionId != null) {
                c.header(PduHeaders.TRANSACTION_ID);
                c.appendTextString(transactionId);
            }
            c.header(PduHeaders.MMS_VERSION);
            c.appendShortInteger(PduHeaders.CURRENT_MMS_VERSION);
            c.header(PduHeaders.RESPONSE_STATUS);
            c.appendOctet(status);
            if (messageId != null) {
                c.header(PduHeaders.MESSAGE_ID);
                c.appendTextString(messageId.getBytes(StandardCharsets.UTF_8));
            }
            return c.bytes();
        }
    }

    private String keep(SendReq sendReq, int size) {
        int n = mNextId.getAndIncrement();
        Kept kept = new Kept();
        kept.transactionId = "T" + Long.toHexString(System.nanoTime()) + n;
        kept.messageId = "M" + n + "." + System.currentTimeMillis();
        kept.sendReq = sendReq;
        kept.size = size > 0 ? size : new PduComposer(mContext, copyOf(sendReq, kept)).make().length;
        String id = "m" + n;
        mKept.put(id, kept);
        String location = mUrl + "/" + id;
        EncodedStringValue[] to = sendReq.getTo();
        for (int i = 0; to != null && i < to.length; i++) {
            synchronized (mMailboxes) {
                List<String> box = mMailboxes.get(to[i].getString());
                if (box == null) {
                    box = new ArrayList<>();
                    mMailboxes.put(to[i].getString(), box);
                }
                box.add(location);
            }
        }
        return location;
    }

    /**
     * The codec composes only requests, so the RetrieveConf is composed as a SendReq of the same
     * headers and body, with the message type turned to retrieve-conf and a Message-ID added.
     */
    private byte[] makeRetrieveConf(Kept kept) {
        byte[] asSendReq = new PduComposer(mContext, copyOf(kept.sendReq, kept)).make();
        if (asSendReq == null) {
            throw new IllegalStateException("Cannot compose the kept message");
        }
        Composer c = new Composer();
        c.header(PduHeaders.MESSAGE_TYPE);
        c.appendOctet(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF);
        c.header(PduHeaders.MESSAGE_ID);
        c.appendTextString(kept.messageId.getBytes(StandardCharsets.UTF_8));
        byte[] head = c.bytes();
        // The first two bytes of the SendReq are its message type header.
        byte[] out = new byte[head.length + asSendReq.length - 2];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(asSendReq, 2, out, head.length, asSendReq.length - 2);
        return out;
    }

    private static SendReq copyOf(SendReq sendReq, Kept kept) {
        SendReq copy = new SendReq();
        copy.setTransactionId(kept.transactionId.getBytes(StandardCharsets.UTF_8));
        if (sendReq.getFrom() != null) {
            copy.setFrom(sendReq.getFrom());
        }
        if (sendReq.getTo() != null) {
            copy.setTo(sendReq.getTo());
        }
        if (sendReq.getCc() != null) {
            copy.setCc(sendReq.getCc());
        }
        copy.setDate(sendReq.getDate() > 0 ? sendReq.getDate() : System.currentTimeMillis() / 1000L);
        byte[] contentType = sendReq.getContentType();
        copy.setContentType(contentType != null ? contentType
                : "application/vnd.wap.multipart.related".getBytes(StandardCharsets.UTF_8));
        copy.setBody(sendReq.getBody());
        return copy;
    }

    private void report(int type, byte[] transactionId, int status) {
        Report r = new Report();
        r.messageType = type;
        r.transactionId = transactionId == null ? null : new String(transactionId, StandardCharsets.UTF_8);
        r.status = status;
        mReports.add(r);
    }

    private static String idOf(String contentLocation) {
        int slash = contentLocation.lastIndexOf('/');
        return slash < 0 ? contentLocation : contentLocation.substring(slash + 1);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", MMS_CONTENT_TYPE);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The codec's encoding primitives (short and long integers, text and encoded strings, value
     * lengths) for the PDUs it does not compose itself.
     */
    private class Composer extends PduComposer {
        Composer() {
            super(mContext, new SendReq());
        }

        void header(int field) {
            appendOctet(field);
        }

        /** A header whose value is prefixed by its value length. */
        void valued(int field, Composer value) {
            byte[] v = value.bytes();
            appendOctet(field);
            appendValueLength(v.length);
            arraycopy(v, 0, v.length);
        }

        @Override
        protected void appendOctet(int number) {
            super.appendOctet(number);
        }

        @Override
        protected void appendShortInteger(int value) {
            super.appendShortInteger(value);
        }

        @Override
        protected void appendLongInteger(long longInt) {
            super.appendLongInteger(longInt);
        }

        @Override
        protected void appendTextString(byte[] text) {
            super.appendTextString(text);
        }

        @Override
        protected void appendEncodedString(EncodedStringValue enStr) {
            super.appendEncodedString(enStr);
        }

        byte[] bytes() {
            return mMessage.toByteArray();
        }
    }
}
