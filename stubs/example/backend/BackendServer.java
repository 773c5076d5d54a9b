/*
 * Stand-in for the app's backend (gxq-core and the other *.example hosts): one small HTTP server on this
 * machine that does the work from what the app sends. Users, SMS and mail codes, ID checks, faces, auth
 * levels, sign counts, the carrier setting, eID digital codes and identity licence data live in memory.
 * The host names reach it through the hosts file stubs/hosts (-Djdk.net.hosts.file); README says how it starts.
 * Every reply carries both styles the app parses: {errCode, errMsg, data} and {code, msg, data}, and the
 * message once more as "message". CaRoutes (apply codes, OCR, admin PINs, the SM2 CA of CertAuthority,
 * applets) and SignRoutes (documents to sign, QR and callback sign requests, the update check) add the
 * certificate and signing endpoints; a route ending in "/" answers every path below it.
 */
package example.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.imageio.ImageIO;

public class BackendServer {

    /** Port of gxq-core (the code's URLs name 9538); the plain web hosts (eid-data, update check) use port 80. */
    public static final int CORE_PORT = Integer.getInteger("backend.port", 9538);
    public static final int WEB_PORT = Integer.getInteger("backend.webPort", 80);

    private static BackendServer instance;

    private final List<HttpServer> servers = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    protected final Map<String, Function<Request, Object>> routes = new LinkedHashMap<>();

    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, String> codes = new ConcurrentHashMap<>();
    final Map<String, Boolean> checkedCodes = new ConcurrentHashMap<>();
    /** Reference face per ID number: the first face seen for an ID stands for its registered photo. */
    final Map<String, String> faces = new ConcurrentHashMap<>();
    final Map<String, String> digitals = new ConcurrentHashMap<>();
    private int nextUserId = 1000;
    final CaRoutes ca;
    final SignRoutes sign;

    /**
     * Starts the stand-in once per class loader (idempotent) and returns it. Robolectric loads this class
     * again in each sandbox: a server that another loader started in this JVM is stopped first, so that
     * this one can take the ports.
     */
    public static synchronized BackendServer start() throws IOException {
        if (instance == null) {
            Object other = System.getProperties().get(BackendServer.class.getName());
            if (other != null) {
                try {
                    other.getClass().getMethod("stop").invoke(other);
                } catch (ReflectiveOperationException e) {
                    throw new IOException(e);
                }
            }
            BackendServer server = new BackendServer();
            server.listen(CORE_PORT);
            server.listen(WEB_PORT);
            server.addUsers(System.getProperty("backend.users", ""));
            instance = server;
            System.getProperties().put(BackendServer.class.getName(), server);
        }
        return instance;
    }

    /** Stops listening (start() of another class loader calls it too); a later start() begins a new one. */
    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        if (instance == this) {
            instance = null;
        }
    }

    /** Starts the stand-in; "--wait-sign userId file.pdf" (repeatable) puts a PDF to sign for a user, one signature on page 1. */
    public static void main(String[] args) throws IOException {
        BackendServer server = start();
        for (int i = 0; i + 2 < args.length; i += 3) {
            if ("--wait-sign".equals(args[i])) {
                java.io.File pdf = new java.io.File(args[i + 2]);
                String id = server.addWaitSign(args[i + 1], java.nio.file.Files.readAllBytes(pdf.toPath()), pdf.getName(),
                        "DEMO", "示例委托方", "BIZ" + (i / 3 + 1), new float[]{100, 100, 1});
                System.out.println("document " + id + " waits for user " + args[i + 1]);
            }
        }
        System.out.println("backend stand-in on 127.0.0.1:" + CORE_PORT + " and :" + WEB_PORT);
    }

    /**
     * Accounts present from the start, for tries: "phone-or-mail:password[:name:idNum[:cplc]]", comma-separated
     * (-Dbackend.users, or a test). A cplc stands for a SIM card already opened for the user.
     */
    public synchronized void addUsers(String list) {
        for (String entry : list.split(",")) {
            String[] f = entry.trim().split(":");
            if (f.length < 2 || find(f[0]) != null) {
                continue;
            }
            User user = newUser(f[1]);
            if (f[0].contains("@")) {
                user.mail = f[0];
            } else {
                user.phone = f[0];
            }
            if (f.length >= 3) {
                user.name = f[2];
            }
            if (f.length >= 4) {
                user.idNum = f[3];
            }
            if (f.length >= 5) {
                user.cplc = f[4];
            }
        }
    }

    /** The last SMS or mail code sent to a phone number or mail address (what the user would read). */
    public String lastCode(String target) {
        return codes.get(target);
    }

    public static class User {
        public String userId, token = "", password, name = "", idNum = "", phone = "", mail = "";
        public String carrierType = "", cplc = "", seid = "", bleName = "", blePin = "", ca = "", legalCa = "";
        public final List<String> levels = new ArrayList<>();
    }

    public static class Request {
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public JSONObject json = new JSONObject();
        public byte[] body;

        Request(String path) {
            this.path = path;
        }

        public String get(String name) {
            String value = params.get(name);
            return value != null ? value : json.getString(name);
        }
    }

    protected BackendServer() {
        routes.put("app/userIsExist", r -> find(r.get("base")) != null ? ok("用户已存在", null) : fail("用户不存在"));
        routes.put("app/sendSms", r -> sendCode(r.get("phone")));
        routes.put("app/sendMail", r -> sendCode(r.get("mail")));
        routes.put("app/checkCode", this::checkCode);
        routes.put("app/register", this::register);
        routes.put("app/registerByFace", this::registerByFace);
        routes.put("app/hasRegister", r -> findByIdNum(r.get("idNum")) != null ? ok("已注册", null) : fail("未注册"));
        routes.put("app/login", this::login);
        routes.put("app/faceLogin", this::faceLogin);
        routes.put("app/modifyPwd", this::modifyPwd);
        routes.put("app/forgetPwd", this::forgetPwd);
        routes.put("forgetPwd", this::forgetPwdByFace);
        routes.put("app/compare", this::compare);
        routes.put("app/verifyFace", this::verifyFace);
        routes.put("auth/verifyFace", this::verifyFace);
        routes.put("auth/checkIdInfo", r -> checkId(r.get("name"), r.get("idNum")));
        routes.put("app/saveBaseInfo", this::saveBaseInfo);
        routes.put("app/saveAuthInfo", this::saveAuthInfo);
        routes.put("level/getLevel", this::getLevel);
        routes.put("level/saveLevel", this::saveLevel);
        routes.put("app/setUsedCarrier", this::setUsedCarrier);
        routes.put("app/getDigital", this::getDigital);
        routes.put("parseDigital", this::parseDigital);
        routes.put("queryInfo", this::queryInfo);
        routes.put("datagather_api/threeApi/zhongzhi/license/getData", this::licenseData);
        ca = new CaRoutes(this);
        sign = new SignRoutes(this, ca);
    }

    /**
     * Puts a PDF in the store to be signed by a user; each position is {x, y, page} of one signature.
     * Returns the document's record id (waitSignRecId).
     */
    public String addWaitSign(String userId, byte[] pdf, String fileName, String clientCode, String clientName,
                              String bizId, float[]... positions) {
        return sign.addWaitSign(userId, pdf, fileName, clientCode, clientName, bizId, positions);
    }

    /** A QR "sign" request for some data; returns the QR text the app scans. */
    public String newSignRequest(String bizCode, String waitSignData) {
        return sign.newSignRequest(bizCode, waitSignData);
    }

    /** A callback sign request; returns the data JSON another app hands to CACallbackSignActivity. */
    public String newCallbackSign(String bizCode, String bizType, String sourceData) {
        return sign.newCallbackSign(bizCode, bizType, sourceData);
    }

    /** The serial (hex) of the certificate that answered a QR or callback sign request, or null while open. */
    public String signRequestSigner(String id) {
        SignRoutes.SignRequest req = sign.requests.get(id);
        return req == null ? null : req.signerSerial;
    }

    /** The signed PDF the app uploaded (or the server made) for a document, or null while it waits. */
    public byte[] signedDocument(String recId) {
        SignRoutes.Doc doc = sign.docs.get(recId);
        return doc == null ? null : doc.signed;
    }

    /** The CA's root certificate (DER), to check what it issued. */
    public byte[] caCertificate() throws IOException {
        return ca.ca.root().getEncoded();
    }

    private void listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        servers.add(server);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int core = path.indexOf("/gxq-core/");
        String route = core >= 0 ? path.substring(core + 10) : path.substring(1);
        Request request = new Request(route);
        Object reply;
        try {
            readRequest(exchange, request);
            Function<Request, Object> handler = routes.get(route);
            if (handler == null && route.indexOf('/') > 0) {
                handler = routes.get(route.substring(0, route.indexOf('/') + 1));
            }
            reply = handler == null ? null : handler.apply(request);
        } catch (RuntimeException e) {
            reply = fail("ERR9999[" + e + "]");
        }
        byte[] out;
        int status = 200;
        String type = "application/json; charset=utf-8";
        if (reply == null) {
            status = 404;
            out = ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8);
        } else if (reply instanceof byte[]) {
            out = (byte[]) reply;
            type = "application/octet-stream";
        } else if (reply instanceof String) {
            out = ((String) reply).getBytes(StandardCharsets.UTF_8);
            type = "text/xml; charset=utf-8";
        } else {
            out = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static void readRequest(HttpExchange exchange, Request request) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, request.params);
        }
        byte[] body = readAll(exchange.getRequestBody());
        request.body = body;
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0) {
            return;
        }
        if (type != null && type.startsWith("multipart/")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), request);
        } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
        } else {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                request.json = JSON.parseObject(text);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                request.files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                request.params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    // ---- replies ----

    protected static JSONObject ok(String msg, Object data) {
        JSONObject reply = new JSONObject(true);
        reply.put("errCode", "00");
        reply.put("errMsg", msg);
        reply.put("code", 0);
        reply.put("msg", msg);
        reply.put("message", msg);
        if (data != null) {
            reply.put("data", data);
        }
        return reply;
    }

    /** A failure; its message has an 8-character prefix and a closing bracket, as the screens cut it. */
    protected static JSONObject fail(String msg) {
        JSONObject reply = new JSONObject(true);
        String text = msg.startsWith("ERR") ? msg : "ERR0001[" + msg + "]";
        reply.put("errCode", "04");
        reply.put("errMsg", text);
        reply.put("code", 1);
        reply.put("msg", text);
        reply.put("message", text);
        return reply;
    }

    // ---- users ----

    synchronized User find(String base) {
        if (base == null || base.isEmpty()) {
            return null;
        }
        for (User user : users.values()) {
            if (base.equals(user.phone) || base.equals(user.mail) || base.equals(user.idNum)
                    || base.equals(user.userId) || base.equals(user.token)) {
                return user;
            }
        }
        return null;
    }

    User findByIdNum(String idNum) {
        for (User user : users.values()) {
            if (idNum != null && idNum.equals(user.idNum)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject sendCode(String target) {
        if (target == null || target.isEmpty()) {
            return fail("号码为空");
        }
        codes.put(target, String.format("%06d", random.nextInt(1_000_000)));
        return ok("发送成功", null);
    }

    private boolean codeMatches(String target, String code) {
        return target != null && code != null && code.equals(codes.get(target));
    }

    private JSONObject checkCode(Request r) {
        if (!codeMatches(r.get("base"), r.get("code"))) {
            return fail("验证码错误");
        }
        checkedCodes.put(r.get("base"), true);
        return ok("验证成功", null);
    }

    private synchronized JSONObject register(Request r) {
        String phone = r.get("phone");
        String base = phone != null ? phone : r.get("base");
        if (!codeMatches(base, r.get("code"))) {
            return fail("验证码错误");
        }
        if (find(base) != null || (r.get("idNum") != null && findByIdNum(r.get("idNum")) != null)) {
            return fail("用户已存在");
        }
        User user = newUser(r.get("password"));
        if (base.contains("@")) {
            user.mail = base;
        } else {
            user.phone = base;
        }
        if (r.get("idNum") != null) {
            user.name = r.get("name");
            user.idNum = r.get("idNum");
        }
        codes.remove(base);
        return ok("注册成功", null);
    }

    private User newUser(String password) {
        User user = new User();
        user.userId = String.valueOf(nextUserId++);
        user.password = password;
        users.put(user.userId, user);
        return user;
    }

    private synchronized JSONObject registerByFace(Request r) {
        JSONObject check = checkId(r.get("name"), r.get("idNum"));
        if (check.getIntValue("code") != 0) {
            return check;
        }
        if (!sameFace(r.get("idNum"), r.get("image"))) {
            return fail("人脸比对失败");
        }
        User user = findByIdNum(r.get("idNum"));
        if (user == null) {
            user = newUser(r.get("password"));
            user.name = r.get("name");
            user.idNum = r.get("idNum");
        } else {
            user.password = r.get("password");
        }
        return ok("注册成功", null);
    }

    private JSONObject session(User user) {
        user.token = new java.math.BigInteger(128, random).toString(16);
        JSONObject data = new JSONObject(true);
        data.put("token", user.token);
        data.put("userId", user.userId);
        data.put("CA", user.ca);
        data.put("legalCA", user.legalCa);
        data.put("name", user.name);
        data.put("bleName", user.bleName);
        data.put("blePin", user.blePin);
        data.put("carrierType", user.carrierType);
        data.put("cplc", user.cplc);
        data.put("idNum", user.idNum);
        data.put("phone", user.phone);
        return ok("登录成功", data);
    }

    private synchronized JSONObject login(Request r) {
        User user = find(r.get("base"));
        if (user == null || user.password == null || !user.password.equals(r.get("password"))) {
            return fail("账号或密码错误");
        }
        return session(user);
    }

    private synchronized JSONObject faceLogin(Request r) {
        JSONObject check = checkId(r.get("name"), r.get("idNum"));
        if (check.getIntValue("code") != 0) {
            return check;
        }
        if (!sameFace(r.get("idNum"), r.get("image"))) {
            return fail("人脸比对失败");
        }
        User user = findByIdNum(r.get("idNum"));
        return user == null ? ok("认证成功", null) : session(user);
    }

    private synchronized JSONObject modifyPwd(Request r) {
        User user = find(r.get("token"));
        if (user == null || !user.password.equals(r.get("oldPwd"))) {
            return fail("原密码错误");
        }
        user.password = r.get("newPwd");
        user.token = "";
        return ok("修改成功", null);
    }

    private synchronized JSONObject forgetPwd(Request r) {
        String base = r.get("base");
        User user = find(base);
        if (user == null || checkedCodes.remove(base) == null) {
            return fail("请先验证手机号");
        }
        user.password = r.get("newPwd");
        codes.remove(base);
        return ok("重置成功", null);
    }

    private synchronized JSONObject forgetPwdByFace(Request r) {
        User user = find(r.get("cplc"));
        if (user == null) {
            return fail("用户不存在");
        }
        user.password = r.get("pwd");
        return ok("重置成功", null);
    }

    // ---- faces and identity ----

    /** The user a face request names: by token, user id, ID number or CPLC (the screens send all of them). */
    private User subject(Request r) {
        for (String key : new String[]{"token", "userId", "idNum", "cplc"}) {
            User user = find(r.get(key));
            if (user == null && r.get(key) != null) {
                for (User u : users.values()) {
                    if (r.get(key).equals(u.cplc)) {
                        user = u;
                    }
                }
            }
            if (user != null) {
                return user;
            }
        }
        return null;
    }

    private JSONObject compare(Request r) {
        User user = subject(r);
        String idNum = user != null ? user.idNum : r.get("cplc");
        if (idNum == null || idNum.isEmpty() || !faces.containsKey(idNum)) {
            return fail("没有该用户的人脸信息");
        }
        return sameFace(idNum, r.get("image")) ? ok("比对成功", null) : fail("人脸比对失败");
    }

    private JSONObject verifyFace(Request r) {
        JSONObject check = checkId(r.get("name"), r.get("idNum"));
        if (check.getIntValue("code") != 0) {
            return check;
        }
        return sameFace(r.get("idNum"), r.get("image")) ? ok("认证成功", null) : fail("人脸比对失败");
    }

    /**
     * Compares a face with the reference face of an ID number; the first face seen becomes the reference.
     * Two pictures are the same face when their mean colours lie close (the app scales and re-encodes them).
     */
    boolean sameFace(String idNum, String image) {
        if (idNum == null || image == null || image.isEmpty()) {
            return false;
        }
        String reference = faces.putIfAbsent(idNum, image);
        return reference == null || reference.equals(image) || colourDistance(reference, image) < 24;
    }

    private static double colourDistance(String a, String b) {
        int[] ma = meanColour(a), mb = meanColour(b);
        if (ma == null || mb == null) {
            return Double.MAX_VALUE;
        }
        return Math.abs(ma[0] - mb[0]) + Math.abs(ma[1] - mb[1]) + Math.abs(ma[2] - mb[2]);
    }

    private static int[] meanColour(String base64) {
        try {
            java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(
                    Base64.getMimeDecoder().decode(base64)));
            if (img == null) {
                return null;
            }
            long r = 0, g = 0, b = 0, n = (long) img.getWidth() * img.getHeight();
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    int rgb = img.getRGB(x, y);
                    r += (rgb >> 16) & 0xff;
                    g += (rgb >> 8) & 0xff;
                    b += rgb & 0xff;
                }
            }
            return new int[]{(int) (r / n), (int) (g / n), (int) (b / n)};
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Name given, and an 18-character ID number with a valid GB 11643 check digit. */
    static JSONObject checkId(String name, String idNum) {
        if (name == null || name.trim().isEmpty()) {
            return fail("姓名为空");
        }
        if (idNum == null || !idNum.matches("\\d{17}[0-9Xx]")) {
            return fail("身份证号格式错误");
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNum.charAt(i) - '0') * weights[i];
        }
        char check = "10X98765432".charAt(sum % 11);
        return Character.toUpperCase(idNum.charAt(17)) == check ? ok("校验通过", null) : fail("姓名与身份证号不一致");
    }

    private synchronized JSONObject saveBaseInfo(Request r) {
        User user = find(r.get("token"));
        String base = r.get("base");
        if (user == null || base == null || !Boolean.TRUE.equals(checkedCodes.remove(base))) {
            return fail("保存失败");
        }
        if (base.contains("@")) {
            user.mail = base;
        } else {
            user.phone = base;
        }
        return ok("保存成功", null);
    }

    private synchronized JSONObject saveAuthInfo(Request r) {
        User user = find(r.get("token"));
        if (user == null) {
            return fail("用户未登录");
        }
        if (r.get("idNum") != null) {
            JSONObject check = checkId(r.get("name"), r.get("idNum"));
            if (check.getIntValue("code") != 0) {
                return check;
            }
            user.name = r.get("name");
            user.idNum = r.get("idNum");
        }
        if (r.get("image") != null && !sameFace(user.idNum, r.get("image"))) {
            return fail("人脸比对失败");
        }
        return ok("保存成功", null);
    }

    private static final String[][] LEVELS = {
            {"A01", "一级", "已绑定邮箱"}, {"B01", "二级", "已绑定手机号"},
            {"C01", "三级", "已实名认证"}, {"D01", "四级", "已通过人脸认证"}};

    private JSONObject getLevel(Request r) {
        User user = find(r.get("token"));
        if (user == null) {
            return fail("用户未登录");
        }
        JSONArray data = new JSONArray();
        for (int i = LEVELS.length - 1; i >= 0; i--) {
            if (user.levels.contains(LEVELS[i][0])) {
                JSONObject level = new JSONObject(true);
                level.put("levelCode", LEVELS[i][0]);
                level.put("levelName", LEVELS[i][1]);
                level.put("levelRemarks", LEVELS[i][2]);
                data.add(level);
            }
        }
        if (data.isEmpty()) {
            JSONObject none = new JSONObject(true);
            none.put("levelCode", "N00");
            none.put("levelName", "未认证");
            none.put("levelRemarks", "尚未完成任何认证");
            data.add(none);
        }
        return ok("查询成功", data);
    }

    private synchronized JSONObject saveLevel(Request r) {
        User user = find(r.get("token"));
        String level = r.get("levelCode");
        if (user == null || level == null) {
            return fail("保存失败");
        }
        boolean done = level.equals("A01") ? !user.mail.isEmpty()
                : level.equals("B01") ? !user.phone.isEmpty()
                : level.equals("C01") ? !user.idNum.isEmpty()
                : level.equals("D01") && faces.containsKey(user.idNum);
        if (!done) {
            return fail("认证未完成");
        }
        if (!user.levels.contains(level)) {
            user.levels.add(level);
        }
        return ok("保存成功", null);
    }

    private synchronized JSONObject setUsedCarrier(Request r) {
        User user = findByIdNum(r.get("idNum"));
        if (user == null) {
            return fail("用户不存在");
        }
        user.carrierType = r.get("carrierCertType");
        return ok("设置成功", null);
    }

    // ---- eID digital codes and identity licence ----

    private User byCplc(String cplc) {
        for (User user : users.values()) {
            if (cplc != null && cplc.equals(user.cplc)) {
                return user;
            }
        }
        return null;
    }

    /** The issuer prefix of an eID digital code: the home screen's scanner hands codes with it to VerifyMsg. */
    static final String DIGITAL_PREFIX = "eID00000ISJ1904220929258040";

    private JSONObject getDigital(Request r) {
        User user = byCplc(r.get("cplc"));
        if (user == null) {
            return fail("该卡未开通");
        }
        String digital = DIGITAL_PREFIX + new java.math.BigInteger(96, random).toString(16).toUpperCase();
        digitals.put(digital, user.userId);
        JSONObject data = new JSONObject();
        data.put("eidDigital", digital);
        return ok("获取成功", data);
    }

    private JSONObject parseDigital(Request r) {
        String userId = digitals.get(r.get("digital"));
        if (userId == null) {
            return fail("无效的数字身份码");
        }
        User user = users.get(userId);
        JSONObject data = new JSONObject();
        data.put("name", user.name);
        data.put("idCard", user.idNum);
        return ok("解析成功", data);
    }

    /** The identity held for a card: its JSON zero-padded, SM4-ECB under the first 32 hex characters of its CPLC, in hex. */
    private JSONObject queryInfo(Request r) {
        User user = byCplc(r.get("cplc"));
        if (user == null) {
            return fail("该卡未开通");
        }
        JSONObject info = new JSONObject(true);
        info.put("name", user.name);
        info.put("idCard", user.idNum);
        byte[] text = info.toJSONString().getBytes(StandardCharsets.UTF_8);
        byte[] plain = java.util.Arrays.copyOf(text, (text.length + 15) / 16 * 16);
        byte[] key = cn.hutool.core.util.HexUtil.decodeHex(r.get("cplc").substring(0, 32));
        try {
            javax.crypto.Cipher sm4 = javax.crypto.Cipher.getInstance("SM4/ECB/NoPadding",
                    new org.bouncycastle.jce.provider.BouncyCastleProvider());
            sm4.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "SM4"));
            return ok("查询成功", cn.hutool.core.util.HexUtil.encodeHexStr(sm4.doFinal(plain)));
        } catch (java.security.GeneralSecurityException e) {
            return fail(e.toString());
        }
    }

    /** Identity licence data of a person (the fields ShowIdentityActivity shows). */
    private JSONObject licenseData(Request r) {
        User user = findByIdNum(r.get("idCard"));
        if (user == null) {
            return fail("没有该证照");
        }
        String id = user.idNum;
        JSONObject data = new JSONObject(true);
        data.put("CYRMC", user.name);
        data.put("XB", String.valueOf((id.charAt(16) - '0') % 2));
        data.put("MZ", "汉");
        data.put("CSRQ", id.substring(6, 10) + "-" + id.substring(10, 12) + "-" + id.substring(12, 14) + " 00:00:00");
        data.put("ZZ", "");
        data.put("ZZHM", id);
        data.put("FZJGMC", "公安局");
        data.put("YXQKSRQ", "2020-01-01 00:00:00");
        data.put("YXQJSRQ", "2040-01-01 00:00:00");
        JSONObject photo = new JSONObject();
        photo.put("file_data", faces.getOrDefault(id, ""));
        data.put("RX", photo);
        return ok("查询成功", data);
    }
}
