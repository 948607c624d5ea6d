/*
 * Replacement for the app's backend, which can't be had here: one small HTTP server on loopback
 * (JDK only). It does the real work from its data files (stubs/server/data): users.txt (users and
 * their last lecture), catalog.xml (levels, classes, lectures), lessons/<lecno>.xml (captions and
 * practice items; <lecno>_kor.xml: a lecture's Korean-commentary version), and the thumbnails,
 * media and teacher sounds it serves. It issues and checks tokens, remembers each user's last
 * lecture, scores, recordings and notebook, and sends compact XML (no whitespace between tags), as
 * the app's parsers need.
 *
 * Users are unpaid: only a test's own call (markPaid) makes one paid. A coupon is accepted only
 * when a test's own call (registerCoupon) registered it.
 *
 * Start: java backend.ReplacementServer [port] [dataDir]   (defaults 8080, stubs/server/data)
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public class ReplacementServer {

    /** A user's account and what the server remembers of them. */
    static class User {
        final String id;
        final String password;
        String cateno;
        String classno;
        String lecno;
        boolean paid;
        boolean unlocked;
        final Map<String, Integer> scores = new HashMap<>();
        final Map<String, Integer> recordings = new HashMap<>();
        final List<String> notebook = new ArrayList<>();

        User(String id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    private final File dataDir;
    private final Element catalog;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Set<String> coupons = new HashSet<>();
    private final HttpServer http;

    public ReplacementServer(int port, File dataDir) throws Exception {
        this.dataDir = dataDir;
        this.catalog = parse(new File(dataDir, "catalog.xml")).getDocumentElement();
        for (String line : Files.readAllLines(new File(dataDir, "users.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 5 || f[0].startsWith("#")) {
                continue;
            }
            User user = new User(f[0], f[1]);
            user.cateno = f[2];
            user.classno = f[3];
            user.lecno = f[4];
            users.put(user.id, user);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static ReplacementServer start(int port, File dataDir) throws Exception {
        ReplacementServer server = new ReplacementServer(port, dataDir);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        System.out.println("Replacement server on " + start(port, data).baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A test's own call: the user becomes a paying user. */
    public synchronized void markPaid(String userId) {
        users.get(userId).paid = true;
    }

    /** A test's own call: the coupon code becomes valid, once. */
    public synchronized void registerCoupon(String code) {
        coupons.add(code);
    }

    /** What the server stored of a user's lecture, for checking the app's calls. */
    public synchronized Integer scoreOf(String userId, String lecno) {
        return users.get(userId).scores.get(lecno);
    }

    public synchronized Integer recordingOf(String userId, String lecno) {
        return users.get(userId).recordings.get(lecno);
    }

    public synchronized List<String> notebookOf(String userId) {
        return new ArrayList<>(users.get(userId).notebook);
    }

    public synchronized String lastLectureOf(String userId) {
        return users.get(userId).lecno;
    }

    // ---------------------------------------------------------------------------------------

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (path.startsWith("/member")) {
                member(ex, p);
            } else if (path.startsWith("/api/")) {
                api(ex, path.substring(5), p);
            } else if (path.matches("/(thumbs|media|sound)/[\\w.-]+")) {
                File file = new File(dataDir, path.substring(1));
                if (file.isFile()) {
                    send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    send(ex, 404, "text/plain", "not found");
                }
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void api(HttpExchange ex, String name, Map<String, String> p) throws Exception {
        if (name.equals("free_lectures")) {
            StringBuilder xml = new StringBuilder("<lectures>");
            for (Element lecture : all(catalog, "lecture")) {
                if ("Y".equals(lecture.getAttribute("free"))) {
                    lectureRow(xml, lecture, null);
                }
            }
            sendXml(ex, xml.append("</lectures>"));
            return;
        }
        if (name.equals("check_study") || name.equals("check_study_retry")) {
            checkStudy(ex, p);
            return;
        }
        User user = tokens.get(token(p));
        if (user == null) {
            if (name.endsWith("_check") || name.equals("last_lecture") || p.containsKey("data")) {
                sendJson(ex, "result", "fail");
            } else {
                send(ex, 403, "text/plain", "unknown token");
            }
            return;
        }
        switch (name) {
            case "token_check":
                sendJson(ex, "result", "ok");
                break;
            case "pay_check":
                sendJson(ex, "result", user.paid ? "ok" : "free");
                break;
            case "last_lecture":
                sendJson(ex, "cateno", user.cateno, "classno", user.classno, "lecno", user.lecno);
                break;
            case "categories":
                categories(ex, user);
                break;
            case "classes":
                classes(ex, user, p.get("cateno"));
                break;
            case "lectures":
                lectures(ex, user, p.get("cateno"), p.get("classno"));
                break;
            case "lecture":
                lesson(ex, p.get("lecno"), "Y".equals(p.get("kormov")));
                break;
            case "start_lesson":
                Element started = lectureElement(p.get("lecno"));
                if (started != null) {
                    Element cls = (Element) started.getParentNode();
                    user.cateno = ((Element) cls.getParentNode()).getAttribute("cateno");
                    user.classno = cls.getAttribute("classno");
                    user.lecno = started.getAttribute("lecno");
                }
                sendJson(ex, "result", started != null ? "ok" : "fail");
                break;
            case "clear_lesson":
                user.scores.put(p.get("lecno"), Integer.parseInt(json(p.get("data"), "score")));
                sendJson(ex, "result", "ok");
                break;
            case "check_pattern":
                String data = p.get("data");
                user.notebook.add(json(data, "type") + ":" + json(data, "eng") + "=" + json(data, "kor"));
                sendJson(ex, "result", "ok");
                break;
            case "send_pcm":
                String file = p.get("file");
                int samples = file == null || file.length() <= 2 ? 0 : file.split(",").length;
                user.recordings.put(p.get("lecno"), samples);
                sendJson(ex, "result", "ok");
                break;
            case "coupon":
                boolean ok = coupons.remove(p.get("coupon"));
                if (ok) {
                    user.unlocked = true;
                }
                sendJson(ex, "result", ok ? "ok" : "fail");
                break;
            default:
                send(ex, 404, "text/plain", "not found");
        }
    }

    /** The token comes as a parameter, or inside the JSON of the data parameter. */
    private String token(Map<String, String> p) {
        String token = p.get("token");
        if (token == null && p.get("data") != null) {
            token = json(p.get("data"), "token");
        }
        return token;
    }

    private void categories(HttpExchange ex, User user) throws IOException {
        StringBuilder xml = new StringBuilder("<categories>");
        for (Element cate : children(catalog, "category")) {
            List<Element> lectures = all(cate, "lecture");
            xml.append("<category>");
            tag(xml, "cateno", cate.getAttribute("cateno"));
            tag(xml, "thumbnail", baseUrl() + "/thumbs/" + cate.getAttribute("thumbnail"));
            tag(xml, "title", cate.getAttribute("title"));
            tag(xml, "level", cate.getAttribute("level"));
            tag(xml, "description", cate.getAttribute("description"));
            tag(xml, "status", String.valueOf(done(user, lectures) * 100 / Math.max(1, lectures.size())));
            if ("Y".equals(cate.getAttribute("lock")) && !user.unlocked) {
                tag(xml, "lock", "Y");
            }
            xml.append("</category>");
        }
        sendXml(ex, xml.append("</categories>"));
    }

    private void classes(HttpExchange ex, User user, String cateno) throws IOException {
        StringBuilder xml = new StringBuilder("<classes>");
        for (Element cate : children(catalog, "category")) {
            if (!cate.getAttribute("cateno").equals(cateno)) {
                continue;
            }
            for (Element cls : children(cate, "class")) {
                List<Element> lectures = children(cls, "lecture");
                xml.append("<class>");
                tag(xml, "classno", cls.getAttribute("classno"));
                tag(xml, "thumbnail", baseUrl() + "/thumbs/" + cls.getAttribute("thumbnail"));
                tag(xml, "status", done(user, lectures) + "/" + lectures.size());
                tag(xml, "description", cls.getAttribute("description"));
                tag(xml, "title", cls.getAttribute("title"));
                tag(xml, "level", cate.getAttribute("level"));
                xml.append("</class>");
            }
        }
        sendXml(ex, xml.append("</classes>"));
    }

    private void lectures(HttpExchange ex, User user, String cateno, String classno) throws IOException {
        StringBuilder xml = new StringBuilder("<lectures>");
        for (Element lecture : all(catalog, "lecture")) {
            Element cls = (Element) lecture.getParentNode();
            if (cls.getAttribute("classno").equals(classno)
                    && ((Element) cls.getParentNode()).getAttribute("cateno").equals(cateno)) {
                lectureRow(xml, lecture, user);
            }
        }
        sendXml(ex, xml.append("</lectures>"));
    }

    private void lectureRow(StringBuilder xml, Element lecture, User user) {
        Integer score = user == null ? null : user.scores.get(lecture.getAttribute("lecno"));
        xml.append("<lecture>");
        tag(xml, "lecno", lecture.getAttribute("lecno"));
        tag(xml, "thumbnail", baseUrl() + "/thumbs/" + lecture.getAttribute("thumbnail"));
        tag(xml, "title", lecture.getAttribute("title"));
        tag(xml, "type", lecture.getAttribute("type"));
        tag(xml, "description", lecture.getAttribute("description"));
        tag(xml, "status", String.valueOf(score == null ? 0 : score));
        if (!lecture.getAttribute("kormov").isEmpty()) {
            tag(xml, "kormov", lecture.getAttribute("kormov"));
        }
        xml.append("</lecture>");
    }

    /**
     * The lesson file with its lecture number, the next lecture of its class and full URLs; asked
     * for its Korean commentary, a lecture that has one (kormov="Y") answers with that lesson.
     */
    private void lesson(HttpExchange ex, String lecno, boolean korean) throws IOException {
        Element lecture = lectureElement(lecno);
        boolean commentary = korean && lecture != null && "Y".equals(lecture.getAttribute("kormov"));
        File file = new File(dataDir, "lessons/" + lecno + (commentary ? "_kor" : "") + ".xml");
        if (lecture == null || !file.isFile()) {
            send(ex, 404, "text/plain", "no lesson " + lecno);
            return;
        }
        List<Element> siblings = children((Element) lecture.getParentNode(), "lecture");
        int index = siblings.indexOf(lecture);
        Element next = index + 1 < siblings.size() ? siblings.get(index + 1) : null;
        StringBuilder head = new StringBuilder("<lesson>");
        tag(head, "lecno", lecno);
        tag(head, "nextLecno", next == null ? "" : next.getAttribute("lecno"));
        tag(head, "nextKor", next == null || next.getAttribute("kormov").isEmpty() ? "N" : next.getAttribute("kormov"));
        tag(head, "thumbnail", baseUrl() + "/thumbs/" + lecture.getAttribute("thumbnail"));
        tag(head, "title", lecture.getAttribute("title"));
        tag(head, "type", lecture.getAttribute("type"));
        tag(head, "description", lecture.getAttribute("description"));
        String body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("${base}", baseUrl())
                .replaceFirst("(?s)^.*?<lesson>", head.toString());
        sendXml(ex, new StringBuilder("<lessons>").append(body.trim()).append("</lessons>"));
    }

    /** Answers a spoken sentence's score with a message and a grade; a retry is compared too. */
    private void checkStudy(HttpExchange ex, Map<String, String> p) throws IOException {
        int score = Integer.parseInt(p.get("score"));
        String message = score >= 90 ? "Excellent!" : score >= 70 ? "Good job." : score >= 50 ? "Not bad, keep practising." : "Listen again and try once more.";
        if (p.containsKey("pre_score")) {
            int diff = score - Integer.parseInt(p.get("pre_score"));
            message += diff > 0 ? " Up " + diff + " points from your last try." : diff < 0 ? " Down " + (-diff) + " points from your last try." : " Same as your last try.";
        }
        sendJson(ex, "result", message, "score", grade(score));
    }

    static String grade(int score) {
        String[] grades = {"A+", "A", "B+", "B", "C+", "C", "D+"};
        int[] floors = {95, 90, 85, 80, 75, 70, 60};
        for (int i = 0; i < floors.length; i++) {
            if (score >= floors[i]) {
                return grades[i];
            }
        }
        return "D";
    }

    // --- the member pages: sign-in, registration and web sign-in --------------------------------

    private void member(HttpExchange ex, Map<String, String> p) throws IOException {
        String s = p.get("s");
        boolean post = "POST".equals(ex.getRequestMethod());
        String id = p.get("input_id");
        String pw = p.get("input_pw");
        if ("loginproc".equals(s)) {
            User user = users.get(id);
            if (user != null && user.password.equals(pw)) {
                sendJson(ex, "result", "ok", "token", issueToken(user));
            } else {
                sendJson(ex, "result", "fail");
            }
        } else if (("join".equals(s) || "login".equals(s)) && !post) {
            sendHtml(ex, "<h3>" + ("join".equals(s) ? "Register" : "Sign in") + "</h3>"
                    + "<form method=\"post\" action=\"/member/?s=" + s + "\">"
                    + "<input name=\"input_id\" placeholder=\"id\"><br>"
                    + "<input name=\"input_pw\" type=\"password\" placeholder=\"password\"><br>"
                    + "<button type=\"submit\">OK</button></form>");
        } else if ("join".equals(s)) {
            if (id == null || id.isEmpty() || pw == null || pw.isEmpty() || users.containsKey(id)) {
                sendHtml(ex, script("Android.jsAlert(" + quote(users.containsKey(id) ? "That id is taken." : "Enter an id and a password.") + ");"));
                return;
            }
            User user = new User(id, pw);
            Element first = all(catalog, "lecture").get(0);
            Element cls = (Element) first.getParentNode();
            user.cateno = ((Element) cls.getParentNode()).getAttribute("cateno");
            user.classno = cls.getAttribute("classno");
            user.lecno = first.getAttribute("lecno");
            users.put(id, user);
            sendHtml(ex, script("Android.registerAndroid(" + quote(issueToken(user)) + ");"));
        } else if ("login".equals(s)) {
            User user = users.get(id);
            if (user != null && user.password.equals(pw)) {
                sendHtml(ex, script("Android.loginAndroid(" + quote(issueToken(user)) + ");"));
            } else {
                sendHtml(ex, script("Android.jsAlert(" + quote("Check your id and password.") + ");"));
            }
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private String issueToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    private static String script(String js) {
        return "<script>" + js + "</script>";
    }

    // --- helpers ------------------------------------------------------------------------------

    private int done(User user, List<Element> lectures) {
        int n = 0;
        for (Element lecture : lectures) {
            if (user.scores.containsKey(lecture.getAttribute("lecno"))) {
                n++;
            }
        }
        return n;
    }

    private Element lectureElement(String lecno) {
        for (Element lecture : all(catalog, "lecture")) {
            if (lecture.getAttribute("lecno").equals(lecno)) {
                return lecture;
            }
        }
        return null;
    }

    private static List<Element> all(Element root, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Document parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    private static void tag(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>')
                .append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append('>');
    }

    /** The value of a key in a flat JSON object, or null. */
    static String json(String json, String key) {
        if (json == null) {
            return null;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"" + key + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)").matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(1);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            decode(query, p);
        }
        if ("POST".equals(ex.getRequestMethod())) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                in.transferTo(body);
            }
            decode(body.toString(StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void decode(String form, Map<String, String> p) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        return "application/octet-stream";
    }

    private void sendJson(HttpExchange ex, String... keyValues) throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2) {
            json.append(i == 0 ? "" : ",").append(quote(keyValues[i])).append(':').append(quote(keyValues[i + 1]));
        }
        send(ex, 200, "application/json; charset=utf-8", json.append('}').toString());
    }

    private void sendXml(HttpExchange ex, StringBuilder xml) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", xml.toString().replaceAll(">\\s+<", "><"));
    }

    private void sendHtml(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>" + body + "</body></html>");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
