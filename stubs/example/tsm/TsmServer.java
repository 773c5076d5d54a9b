/*
 * Stand-in for the TSM (trusted service manager, the server behind TSM_URL /tsm-c/mocam.do that commands
 * the phone's SIM card; a plain stand-in): an HTTP server on 127.0.0.1 (port 5180, System property
 * tsm.port) answering POST /tsm-c/mocam.do with the XML that the app's ca/tsm code (TSM, Generate,
 * NodeGenerate) sends and Dom4jXml reads.
 *  - loginOrRegister, CommandID 100001: the Token must be MD5(SEID + MSISDN + ChallengeNo) in hex; the
 *    answer is StatusCode 000000 and a SessionID, and the SEID counts as logged in.
 *  - ExecAPDUsRequest, CommandID 100101 (install) or 100102 (delete) of the applet in CommandList AppAID
 *    (or CurrentAppAid): a job for a logged-in SEID, carried on by the SessionID of the answers. Each round
 *    answers one APDUList batch for the card and reads the CardPOR the app returns (APDUSum, LastApdu,
 *    LastData, LastApduSW, checked against the batch sent) to choose the next one: GET STATUS of the applet
 *    in the security domain D1963000772100100000000100000003; then INSTALL [for install and make
 *    selectable] when installing an absent applet, or DELETE when deleting a present one; then GET STATUS
 *    again to see the result; then an empty APDUList: done. Every batch starts with SELECT of the
 *    security domain.
 * StatusCode other than 000000: 900001 request not understood, 900002 wrong token, 900003 not logged in or
 * unknown session, 900004 unknown command or applet, 900005 the card's answer is not what the step needs
 * (the job ends).
 */
package example.tsm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class TsmServer {
    public static final int PORT = Integer.getInteger("tsm.port", 5180);
    public static final String PATH = "/tsm-c/mocam.do";

    static final String OK = "000000", BAD_REQUEST = "900001", BAD_TOKEN = "900002", NO_SESSION = "900003",
            UNKNOWN = "900004", CARD_FAILED = "900005";
    static final String INSTALL = "100101", DELETE = "100102";
    /** The security domain that installs and deletes applets on the card. */
    static final String SD_AID = "D1963000772100100000000100000003";

    /** An applet the TSM can put on a card: its load file, module and privileges. */
    static class AppletInfo {
        final String aid, loadFile, module, privileges;

        AppletInfo(String aid, String loadFile, String module, String privileges) {
            this.aid = aid;
            this.loadFile = loadFile;
            this.module = module;
            this.privileges = privileges;
        }
    }

    private enum Step { STATUS, CHANGE, CHECK }

    /** A logged-in card and the job running on it. */
    static class Session {
        final String id, seid;
        String command;
        AppletInfo applet;
        Step step;
        List<String> batch;

        Session(String id, String seid) {
            this.id = id;
            this.seid = seid;
        }
    }

    private static TsmServer instance;

    private final Map<String, AppletInfo> catalogue = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** The last login session of each SEID. */
    private final Map<String, Session> logins = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    /** Starts the stand-in once per process (idempotent) and returns it. */
    public static synchronized TsmServer start() throws IOException {
        if (instance == null) {
            TsmServer tsm = new TsmServer();
            try {
                tsm.listen(PORT);
            } catch (BindException e) {
                // started by another class loader of this process (a Robolectric sandbox): that one answers
            }
            instance = tsm;
        }
        return instance;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("TSM stand-in on 127.0.0.1:" + PORT + PATH);
    }

    TsmServer() {
        catalogue.put("A001020304050607080011",
                new AppletInfo("A001020304050607080011", "A00102030405060708", "A001020304050607080011", "00"));
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tsm-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            reply = answer(new String(body.toByteArray(), StandardCharsets.UTF_8));
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The answer to one request document. */
    String answer(String xml) {
        Element root;
        try {
            Document document = DocumentHelper.parseText(xml);
            root = document.getRootElement();
        } catch (Exception e) {
            return reply("Response", BAD_REQUEST, null, null);
        }
        String event = root.getName();
        synchronized (this) {
            if ("loginOrRegister".equals(event)) {
                return login(root);
            } else if ("ExecAPDUsRequest".equals(event)) {
                return execApdus(root);
            }
        }
        return reply(event + "Response", UNKNOWN, null, null);
    }

    private String login(Element req) {
        String seid = req.elementTextTrim("SEID");
        String challenge = req.elementTextTrim("ChallengeNo");
        String token = req.elementTextTrim("Token");
        String msisdn = req.elementTextTrim("MSISDN");
        if (!"100001".equals(req.elementTextTrim("CommandID"))) {
            return reply("loginOrRegisterResponse", UNKNOWN, null, null);
        }
        if (seid == null || seid.isEmpty() || challenge == null || token == null) {
            return reply("loginOrRegisterResponse", BAD_REQUEST, null, null);
        }
        if (!md5(seid + (msisdn == null ? "" : msisdn) + challenge).equalsIgnoreCase(token)) {
            return reply("loginOrRegisterResponse", BAD_TOKEN, null, null);
        }
        Session session = new Session(newId(), seid);
        sessions.put(session.id, session);
        logins.put(seid, session);
        return reply("loginOrRegisterResponse", OK, session.id, null);
    }

    private String execApdus(Element req) {
        final String event = "ExecAPDUsResponse";
        String seid = req.elementTextTrim("SEID");
        String sessionId = req.elementTextTrim("SessionID");
        Session session = sessionId == null ? (seid == null ? null : logins.get(seid)) : sessions.get(sessionId);
        if (session == null || !session.seid.equals(seid)) {
            return reply(event, NO_SESSION, null, null);
        }
        Element por = req.element("CardPOR");
        if (por == null) {
            // a new job: the command and applet of this request
            String command = req.elementTextTrim("CommandID");
            String aid = req.elementTextTrim("CurrentAppAid");
            Element list = req.element("CommandList");
            Element cmd = list == null ? null : list.element("Command");
            if (cmd != null) {
                aid = cmd.elementTextTrim("AppAID");
                if (cmd.elementTextTrim("CommandID") != null && !cmd.elementTextTrim("CommandID").equals(command)) {
                    return reply(event, BAD_REQUEST, session.id, null);
                }
            }
            AppletInfo applet = aid == null ? null : catalogue.get(aid.toUpperCase());
            if (applet == null || !(INSTALL.equals(command) || DELETE.equals(command))) {
                return reply(event, UNKNOWN, session.id, null);
            }
            session.command = command;
            session.applet = applet;
            return send(session, Step.STATUS, getStatus(applet));
        }
        if (session.batch == null) {
            return reply(event, NO_SESSION, session.id, null);
        }
        String sw = por.elementTextTrim("LastApduSW");
        String lastData = por.elementTextTrim("LastData");
        List<String> batch = session.batch;
        if (!String.valueOf(batch.size()).equals(por.elementTextTrim("APDUSum"))
                || !batch.get(batch.size() - 1).equalsIgnoreCase(por.elementTextTrim("LastApdu"))
                || sw == null || lastData == null || !lastData.toUpperCase().endsWith(sw.toUpperCase())) {
            return fail(session);
        }
        boolean install = INSTALL.equals(session.command);
        switch (session.step) {
            case STATUS:
            case CHECK: {
                int state = state(session.applet, sw, lastData);
                if (state < 0) {
                    return fail(session);
                }
                boolean done = install ? state == 0x07 : state == 0;
                if (done) {
                    session.batch = null;
                    return reply(event, OK, session.id, Collections.emptyList());
                }
                if (session.step == Step.CHECK) {
                    return fail(session);
                }
                return send(session, Step.CHANGE, install ? install(session.applet, state) : delete(session.applet));
            }
            case CHANGE:
                if (!"9000".equalsIgnoreCase(sw)) {
                    return fail(session);
                }
                return send(session, Step.CHECK, getStatus(session.applet));
            default:
                return fail(session);
        }
    }

    /**
     * The applet's life cycle from a GET STATUS answer: 0 absent (6A88), else its life cycle byte; -1 when
     * the answer says neither.
     */
    private static int state(AppletInfo applet, String sw, String lastData) {
        if ("6A88".equalsIgnoreCase(sw)) {
            return 0;
        }
        if (!"9000".equalsIgnoreCase(sw)) {
            return -1;
        }
        String data = lastData.toUpperCase();
        String tag = "4F" + len(applet.aid) + applet.aid + "9F7001";
        int at = data.indexOf(tag);
        if (at < 0 || at % 2 != 0 || data.length() < at + tag.length() + 2) {
            return -1;
        }
        return Integer.parseInt(data.substring(at + tag.length(), at + tag.length() + 2), 16);
    }

    private String send(Session session, Step step, List<String> apdus) {
        List<String> batch = new ArrayList<>();
        batch.add(apdu("00A40400", SD_AID));
        batch.addAll(apdus);
        session.step = step;
        session.batch = batch;
        return reply("ExecAPDUsResponse", OK, session.id, batch);
    }

    private String fail(Session session) {
        session.batch = null;
        return reply("ExecAPDUsResponse", CARD_FAILED, session.id, null);
    }

    private static List<String> getStatus(AppletInfo applet) {
        return Collections.singletonList(apdu("80F24002", "4F" + len(applet.aid) + applet.aid) + "00");
    }

    /** INSTALL [for install and make selectable], or [for make selectable] for an applet only installed. */
    private static List<String> install(AppletInfo applet, int state) {
        String data;
        if (state == 0) {
            data = len(applet.loadFile) + applet.loadFile + len(applet.module) + applet.module + len(applet.aid)
                    + applet.aid + len(applet.privileges) + applet.privileges + "02C900" + "00";
            return Collections.singletonList(apdu("80E60C00", data) + "00");
        }
        data = "0000" + len(applet.aid) + applet.aid + len(applet.privileges) + applet.privileges + "00" + "00";
        return Collections.singletonList(apdu("80E60800", data) + "00");
    }

    private static List<String> delete(AppletInfo applet) {
        return Collections.singletonList(apdu("80E40000", "4F" + len(applet.aid) + applet.aid) + "00");
    }

    private static String apdu(String header, String data) {
        return header + len(data) + data;
    }

    private static String len(String hex) {
        return String.format("%02X", hex.length() / 2);
    }

    private String newId() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return String.format("%032X", new BigInteger(1, b));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An answer document: StatusCode anywhere, SessionID and APDUList (APDU per command) under the root. */
    private static String reply(String event, String status, String sessionId, List<String> apdus) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<tsm:").append(event).append(" xmlns:tsm=\"http://www.chinamobile.com\">\n");
        xml.append("<tsm:StatusCode>").append(status).append("</tsm:StatusCode>\n");
        if (sessionId != null) {
            xml.append("<tsm:SessionID>").append(sessionId).append("</tsm:SessionID>\n");
        }
        if (apdus != null) {
            xml.append("<tsm:APDUList>");
            for (String apdu : apdus) {
                xml.append("\n<tsm:APDU>").append(apdu).append("</tsm:APDU>");
            }
            xml.append("\n</tsm:APDUList>\n");
        }
        xml.append("</tsm:").append(event).append(">");
        return xml.toString();
    }
}
