// Stands in for the servers the app talks to, for tests and local runs:
//  - the school's REST API at http://school-api.example:9208/display-rest/ (api3/ParentApi.kt, and the getToken
//    call of MyApp's 401 refresher),
//  - the upload host http://server.example:9207/ (UploadImageServlet, face/add.do, and the files it serves back),
//  - WeChat's OAuth endpoints sns/oauth2/access_token and sns/userinfo (api3/WeChatApi.kt), at any host.
// A plain JDK HttpServer on 127.0.0.1. The app reaches it through the JVM proxy settings
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so requests arrive in absolute form and are routed by path.
// It keeps what the app sends in memory and answers from it; what a teacher or the school would add comes from
// seed.json beside this file (path overridable with -Dschool.seed=...).
// Run: java stubs/server/SchoolServer.java <port>      Tests: SchoolServer.start(0) ... port()

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SchoolServer {
    static final String FILE_BASE = "http://server.example:9207";
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final long DAY = 86_400_000L;
    static final Set<String> PUBLIC = Set.of("getToken", "sys/checkVersion.json"); // of /display-rest/
    static final String MSG_KEYS = "guid type title notice pic picsmall video voice volicelen addtime addusername adduser teachpic url videoimg videosmallimg";
    static final String LEAVE_KEYS = "guid unionid stuguid stuname relationname type illname reason starttime endtime days remark pic addtime";
    static final String NOTICE_KEYS = "guid commentid comment addname headpic userid c_c_guid msgContent replayname addtime";

    /** A stored record (and a JSON object): keys in insertion order. */
    public static class Row extends LinkedHashMap<String, Object> {
        public String text(String k) { Object v = get(k); return v == null ? "" : v.toString(); }
        public long num(String k) { Object v = get(k); return v instanceof Number x ? x.longValue() : text(k).isEmpty() ? 0 : Long.parseLong(text(k)); }
        public Row with(Object... kv) { for (int i = 0; i < kv.length; i += 2) put((String) kv[i], kv[i + 1]); return this; }
    }

    static Row row(Object... kv) { return new Row().with(kv); }

    /** Request parameters: query string, form body and multipart text parts; "null" counts as empty. */
    static class Params extends HashMap<String, String> {
        String text(String k) { String v = getOrDefault(k, ""); return v.equals("null") ? "" : v; }
        int intOr(String k, int d) { try { return Integer.parseInt(text(k)); } catch (NumberFormatException e) { return d; } }
    }

    record Part(String name, String file, byte[] data) { }

    /** Token lifetime in ms; tests may shorten it. */
    public long tokenTtl = 7_200_000L;
    /** Routes (as "getInfo/getNotice.json" or "UploadImageServlet") that answer 500 while listed; tests may fill it. */
    public final Set<String> down = ConcurrentHashMap.newKeySet();
    private final HttpServer http;
    private final Map<String, List<Row>> db = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String[]> tokens = new HashMap<>(); // token -> {username, expiresAt}
    private final Map<String, Set<String>> reads = new HashMap<>(), hidden = new HashMap<>();
    private final Map<String, String[]> wxTokens = new HashMap<>(); // access_token -> {nickname, openid}
    private final Set<String> wxUsed = new HashSet<>();
    private Row dic = new Row();

    @SuppressWarnings("unchecked")
    private SchoolServer(int port) throws IOException {
        Row seed = (Row) new Json(Files.readString(Path.of(System.getProperty("school.seed", "stubs/server/seed.json")))).value();
        for (Map.Entry<String, Object> e : seed.entrySet()) {
            if (e.getKey().equals("files")) ((Row) e.getValue()).forEach((k, v) -> files.put(k, Base64.getDecoder().decode((String) v)));
            else if (e.getKey().equals("dic")) dic = (Row) e.getValue();
            else db.put(e.getKey(), new ArrayList<>((List<Row>) (List<?>) e.getValue()));
        }
        for (Row r : rows("reviews")) r.put("addtime", System.currentTimeMillis() - r.num("daysAgo") * DAY);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public static SchoolServer start(int port) {
        try { return new SchoolServer(port); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    public int port() { return http.getAddress().getPort(); }

    /** The school marks a pupil's fee as paid (no HTTP route: only a test may do this). */
    public synchronized void setPaid(String stuguid) { find("students", "guid", stuguid).put("isFee", 1L); }

    /** Every issued token goes stale, so the next protected request gets 401. */
    public synchronized void expireTokens() { tokens.values().forEach(t -> t[1] = "0"); }

    /** A school kiosk starts a video call to the parents (it reaches the app by push, not HTTP). */
    public synchronized void ring(String schoolid, String sn) { rows("calls").add(row("schoolid", schoolid, "sn", sn, "state", "ringing", "created", now())); }

    /** A stored table (users, devices, bindings, students, leaves, circles, calls, ...), for test checks. */
    public synchronized List<Row> table(String name) { return new ArrayList<>(rows(name)); }

    public static void main(String[] args) {
        System.out.println("school server on 127.0.0.1:" + start(Integer.parseInt(args[0])).port());
    }

    // ---- HTTP plumbing

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            byte[] file;
            synchronized (this) { file = files.get(path); }
            if (file != null) {
                send(ex, 200, Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(path), "application/octet-stream"), file);
                return;
            }
            Params p = new Params();
            List<Part> parts = new ArrayList<>();
            form(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
            if (ct.startsWith("application/x-www-form-urlencoded")) form(new String(body, StandardCharsets.UTF_8), p);
            if (ct.startsWith("multipart/form-data") && !multipart(body, ct, p, parts)) { send(ex, 400, null, null); return; }
            Object out;
            boolean rest = path.startsWith("/display-rest/");
            String r = rest ? path.substring(14) : path.substring(1);
            if (down.contains(r)) { send(ex, 500, null, null); return; }
            boolean guarded = rest ? !PUBLIC.contains(r) : r.equals("UploadImageServlet") || r.equals("face/add.do");
            synchronized (this) { out = rest || guarded || r.startsWith("sns/") ? route(r, guarded, ex, p, parts) : 404; }
            if (out instanceof Integer code) send(ex, code, null, null);
            else send(ex, 200, "application/json;charset=UTF-8", json(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, null, null); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b == null || b.length == 0 ? -1 : b.length);
        if (b != null) ex.getResponseBody().write(b);
    }

    static void form(String s, Params p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static boolean multipart(byte[] b, String ct, Params p, List<Part> parts) {
        int bi = ct.indexOf("boundary=");
        if (bi < 0) return false;
        byte[] d = ("--" + ct.substring(bi + 9).split(";")[0].replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(b, d, 0);
        if (at < 0) return false;
        while (at + d.length + 2 <= b.length && b[at + d.length] != '-') {
            int hs = at + d.length + 2, he = indexOf(b, "\r\n\r\n".getBytes(), hs), next = he < 0 ? -1 : indexOf(b, d, he + 4);
            if (next < 0) return false;
            String head = new String(b, hs, he - hs, StandardCharsets.UTF_8), name = attr(head, "name"), file = attr(head, "filename");
            byte[] data = Arrays.copyOfRange(b, he + 4, next - 2);
            if (file == null) p.put(name, new String(data, StandardCharsets.UTF_8)); else parts.add(new Part(name, file, data));
            at = next;
        }
        return true;
    }

    static String attr(String head, String a) {
        Matcher m = Pattern.compile("[; ]" + a + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] b, byte[] d, int from) {
        outer:
        for (int i = from; i <= b.length - d.length; i++) {
            for (int j = 0; j < d.length; j++) if (b[i + j] != d[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- store helpers

    List<Row> rows(String name) { return db.computeIfAbsent(name, k -> new ArrayList<>()); }

    List<Row> all(String table, Predicate<Row> f) { return rows(table).stream().filter(f).toList(); }

    Row first(String table, Predicate<Row> f) { return rows(table).stream().filter(f).findFirst().orElse(null); }

    Row find(String table, String k, String v) { return first(table, r -> r.text(k).equals(v)); }

    Row binding(String unionid, String stuguid) { return first("bindings", b -> b.text("unionid").equals(unionid) && b.text("stuguid").equals(stuguid)); }

    static Row pick(Row r, String keys) {
        Row o = new Row();
        for (String k : keys.split(" ")) o.put(k, r.getOrDefault(k, ""));
        return o;
    }

    /** Newest first by addtime; records with the same time keep newest-added first. */
    static List<Row> newest(List<Row> l) {
        List<Row> r = new ArrayList<>(l);
        Collections.reverse(r);
        r.sort(Comparator.comparing((Row g) -> g.text("addtime")).reversed());
        return r;
    }

    static String id() { return UUID.randomUUID().toString().replace("-", ""); }

    static String now() { return LocalDateTime.now(ZONE).format(TIME); }

    static String hash(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static Row ok(Object data, String msg, String guid) {
        return row("success", true, "msg", msg, "data", data, "recordsTotal", data instanceof List<?> l ? l.size() : 0, "guid", guid, "cnt", 0);
    }

    static Row fail(String msg, Object data) { return row("success", false, "msg", msg, "data", data, "recordsTotal", 0, "guid", "", "cnt", 0); }

    static Row paged(List<Row> all, Params p) {
        int len = Math.max(1, p.intOr("length", 20)), from = Math.min(Math.max(0, p.intOr("pageno", 1) - 1) * len, all.size());
        return ok(all.subList(from, Math.min(from + len, all.size())), "", "").with("recordsTotal", all.size());
    }

    String store(Part f) {
        int dot = f.file().lastIndexOf('.');
        String path = "/upload/" + LocalDate.now(ZONE).format(DateTimeFormatter.BASIC_ISO_DATE) + "/" + id() + (dot < 0 ? "" : f.file().substring(dot));
        files.put(path, f.data());
        return FILE_BASE + path;
    }

    Row cls(Row student) { return find("classes", "classid", student.text("classid")); }

    /** Student as the app reads it; the fee check answers unpaid (isoperate 1) unless setPaid marked isFee. */
    Row student(Row s, String relation) {
        Row c = cls(s), sc = find("schools", "schoolid", c.text("schoolid"));
        return row("name", s.text("name"), "schoolname", sc.text("schoolname"), "gradename", c.text("gradename"), "classname", c.text("classname"),
                "gradeid", c.text("gradeid"), "classid", c.text("classid"), "schoolid", c.text("schoolid"), "guid", s.text("guid"),
                "relationname", relation, "faceimg", s.text("faceimg"), "thirdid", s.text("thirdid"), "thirduname", s.text("thirduname"),
                "stucode", s.text("stucode"), "istend", sc.num("istend"), "isoperate", 1, "isFee", s.num("isFee"));
    }

    Row message(Row g) {
        Set<String> r = new HashSet<>(reads.getOrDefault(g.text("guid"), Set.of()));
        r.remove(g.text("adduser"));
        boolean parent = g.text("type").equals("11");
        long parents = rows("bindings").stream().filter(b -> cls(find("students", "guid", b.text("stuguid"))).text("classid").equals(g.text("classid"))).count();
        return pick(g, MSG_KEYS).with("selkey", g.text("guid"), "readcnt", r.size(), "totalcnt", parent ? 1 : parents,
                "isparent", parent ? 1 : 0, "istop", Boolean.TRUE.equals(g.get("istop")));
    }

    Row circle(Row c, String userid) {
        List<Row> likes = all("likes", l -> l.text("circle").equals(c.text("guid")));
        return pick(c, "guid addtime userid name pic msgContent pics").with(
                "liked", likes.stream().anyMatch(l -> l.text("userid").equals(userid)) ? 1 : 0,
                "likeList", likes.stream().map(l -> pick(l, "userid name headpic addtime").with("guid", l.text("userid"))).toList(),
                "commentList", all("comments", k -> k.text("circle").equals(c.text("guid"))).stream()
                        .map(k -> pick(k, "guid userid name headpic comment replayid replayname addtime").with("pguid", c.text("guid"))).toList());
    }

    void notify(String to, String from, String name, String headpic, String comment, String commentid, Row post, String replayname) {
        rows("notices").add(row("guid", id(), "touserid", to, "commentid", commentid, "comment", comment, "addname", name, "headpic", headpic,
                "userid", from, "c_c_guid", post.text("guid"), "msgContent", post.text("msgContent"), "replayname", replayname, "addtime", now()));
    }

    // ---- endpoints

    /** Answers one request: a JSON value, or an Integer status sent with an empty body. */
    Object route(String r, boolean guarded, HttpExchange ex, Params p, List<Part> parts) {
        String actor = "";
        if (r.equals("getToken")) {
            String auth = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Authorization"), "");
            if (!"parent".equals(ex.getRequestHeaders().getFirst("systemid")) || !auth.startsWith("Basic")) return 401;
            String tk = id();
            long at = System.currentTimeMillis();
            tokens.put(tk, new String[]{p.text("username"), String.valueOf(at + tokenTtl)});
            return row("token", tk, "expare", at + tokenTtl, "updateTime", at);
        }
        if (guarded) { // the token getToken issued, still live; a missing or stale one gets 401 with an empty body
            String[] t = tokens.get(Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("token"), ""));
            if (t == null || Long.parseLong(t[1]) < System.currentTimeMillis() || !"parent".equals(ex.getRequestHeaders().getFirst("systemid"))) return 401;
            actor = t[0];
        }
        String u = p.text("unionid"), userid = p.text("userid");
        switch (r) {
            case "sns/oauth2/access_token" -> {
                String code = p.text("code");
                // Any non-empty code, appid and secret pass this check. WeChat, unlike this stub,
                // accepts only codes it issued itself, and rejects an appid it does not know or a
                // secret that does not match it.
                if (code.isEmpty() || p.text("appid").isEmpty() || p.text("secret").isEmpty() || !p.text("grant_type").equals("authorization_code"))
                    return row("errcode", 40029, "errmsg", "invalid code");
                // A code is refused on its second use, as WeChat does. Here, though, an unused
                // code never expires, while WeChat drops one after five minutes.
                if (!wxUsed.add(code)) return row("errcode", 40163, "errmsg", "code been used");
                // The nickname, openid and unionid all come from the code, so each fresh code
                // yields a new user, short of a clash in the first hex digits of the hashes.
                // WeChat returns the same openid and unionid every time one account logs in to the
                // same app.
                String who = "微信用户" + hash(code).substring(0, 6), at = id(), openid = "o" + hash(p.text("appid") + who).substring(0, 27);
                wxTokens.put(at, new String[]{who, openid});
                // The refresh_token is a random id that is stored nowhere. Here no
                // sns/oauth2/refresh_token route exists, so that path falls to the 404 default,
                // whereas WeChat lets this token renew the access_token.
                return row("access_token", at, "expires_in", 7200, "refresh_token", id(), "openid", openid,
                        "scope", "snsapi_userinfo", "unionid", "oU" + hash(who).substring(0, 26));
            }
            case "sns/userinfo" -> {
                // An access_token from the route above stays valid for as long as the server runs,
                // even though expires_in announces 7200. WeChat refuses the token once those 7200
                // seconds have passed.
                String[] who = wxTokens.get(p.text("access_token"));
                if (who == null) return row("errcode", 40001, "errmsg", "invalid credential");
                if (!who[1].equals(p.text("openid"))) return row("errcode", 40003, "errmsg", "invalid openid");
                return row("openid", who[1], "nickname", who[0], "sex", 1, "province", "", "city", "", "country", "CN",
                        "headimgurl", FILE_BASE + "/upload/avatar.png", "privilege", List.of(), "unionid", "oU" + hash(who[0]).substring(0, 26));
            }
            case "sys/checkVersion.json" -> {
                Row v = find("versions", "flag", p.text("flag"));
                return v == null ? fail("版本不存在", row("version", "0", "url", "")) : ok(row("version", v.text("version"), // FileDownloader goes direct (MyApp: NO_PROXY), so the APK link names this server
                        "url", v.text("url").replace(FILE_BASE, "http://127.0.0.1:" + port())), "", "");
            }
            case "ThirdLogin/login.json" -> {
                if (u.length() <= 10) return fail("unionid无效", "");
                Row user = find("users", "unionid", u);
                if (user == null) rows("users").add(user = row("unionid", u, "created", now()));
                user.with("imgurl", p.text("imgurl"), "nickname", p.text("nickname"), "sex", p.text("sex"), "source", p.text("source"), "lastLogin", now());
                return ok(u, "登录成功", u);
            }
            case "ThirdLogin/saveToken.json" -> {
                String pt = p.text("phonetoken");
                if (pt.isEmpty()) return fail("phonetoken为空", "");
                rows("devices").removeIf(d -> d.text("phonetoken").equals(pt));
                rows("devices").add(row("phonetoken", pt, "unionid", u, "phonetype", p.text("phonetype"), "updatedAt", now()));
                return ok(pt, "保存成功", "");
            }
            case "bindStudent/getClass.json" -> {
                Row c = first("classes", x -> x.text("invitecode").equalsIgnoreCase(p.text("invitecode").trim()));
                return c == null ? fail("邀请码无效", List.of()) : ok(List.of(student(row("classid", c.text("classid")), "")), "", "");
            }
            case "bindStudent/bind.json" -> {
                Row c = find("classes", "classid", p.text("classid"));
                String name = p.text("name");
                if (c == null || !c.text("gradeid").equals(p.text("gradeid")) || !c.text("schoolid").equals(p.text("schoolid"))) return fail("班级不存在", "");
                if (name.isEmpty() || p.text("relationname").isEmpty()) return fail("请填写孩子姓名和关系", "");
                if (!p.text("phone").matches("\\d{11}")) return fail("手机号不正确", "");
                if (find("users", "unionid", u) == null) rows("users").add(row("unionid", u, "created", now()));
                Row s = first("students", x -> x.text("classid").equals(c.text("classid")) && x.text("name").equals(name));
                if (s == null) rows("students").add(s = row("guid", id(), "name", name, "classid", c.text("classid"),
                        "stucode", String.format("%08d", rows("students").size() + 1), "thirdid", "", "thirduname", ""));
                if (binding(u, s.text("guid")) != null) return fail("已绑定该学生", "");
                rows("bindings").add(row("unionid", u, "stuguid", s.text("guid"), "relationname", p.text("relationname"), "phone", p.text("phone"), "created", now()));
                return ok(s.text("guid"), "绑定成功", s.text("guid"));
            }
            case "bindStudent/getBindInfo.json" -> {
                return ok(all("bindings", b -> b.text("unionid").equals(u)).stream()
                        .map(b -> student(find("students", "guid", b.text("stuguid")), b.text("relationname"))).toList(), "", "");
            }
            case "bindStudent/unbind.json" -> {
                Row b = binding(u, p.text("guid"));
                if (b == null) return fail("未绑定该学生", "");
                rows("bindings").remove(b);
                return ok("", "解绑成功", "");
            }
            case "getInfo/getNotice.json" -> {
                Row c = find("classes", "classid", p.text("classid"));
                if (c == null) return ok(List.of(), "", "").with("topinfo", List.of());
                Row st = all("bindings", b -> b.text("unionid").equals(u)).stream().map(b -> find("students", "guid", b.text("stuguid")))
                        .filter(s -> s.text("classid").equals(c.text("classid")) && s.text("name").equals(p.text("name"))).findFirst().orElse(null);
                String sg = st == null ? "" : st.text("guid");
                Set<String> hid = hidden.getOrDefault(u, Set.of());
                List<Row> seen = newest(all("messages", g -> (g.text("classid").equals(c.text("classid")) || g.text("classid").isEmpty() && g.text("schoolid").equals(c.text("schoolid")))
                        && (g.text("stuguid").isEmpty() || g.text("stuguid").equals(sg)) && !hid.contains(g.text("guid"))));
                List<Row> list = seen.stream().filter(g -> !Boolean.TRUE.equals(g.get("istop"))).toList();
                return paged(list.stream().map(this::message).toList(), p)
                        .with("cnt", (int) list.stream().filter(g -> !reads.getOrDefault(g.text("guid"), Set.of()).contains(u)).count(),
                                "topinfo", p.intOr("pageno", 1) != 1 ? List.of() : seen.stream().filter(g -> Boolean.TRUE.equals(g.get("istop"))).map(this::message).toList());
            }
            case "getInfo/savePRead" -> {
                if (find("messages", "guid", p.text("selkey")) == null) return fail("消息不存在", "");
                reads.computeIfAbsent(p.text("selkey"), k -> new HashSet<>()).add(u);
                return ok("", "", "");
            }
            case "msgcenter/cancle" -> {
                Row g = find("messages", "guid", p.text("id"));
                if (g == null) return fail("消息不存在", "");
                if (g.text("type").equals("11") && g.text("adduser").equals(u)) rows("messages").remove(g);
                else hidden.computeIfAbsent(u, k -> new HashSet<>()).add(g.text("guid"));
                return ok("", "删除成功", "");
            }
            case "message/save" -> {
                String adder = p.text("adduser");
                Row s = find("students", "guid", p.text("stuguid"));
                if (s == null || binding(adder, s.text("guid")) == null || !s.text("classid").equals(p.text("classid")) || !cls(s).text("schoolid").equals(p.text("schoolid")))
                    return fail("未绑定该学生", "");
                boolean voice = p.text("type").equals("2");
                if (voice ? p.text("url").isEmpty() || p.intOr("voicelen", 0) < 1 : p.text("msg").isEmpty()) return fail("消息内容为空", "");
                if (s.num("isFee") != 1) return fail("您尚未开通此功能", "");
                Row user = find("users", "unionid", adder), g = row("guid", id(), "type", "11", "title", "", "notice", p.text("msg"),
                        "voice", voice ? p.text("url") : "", "volicelen", voice ? p.text("voicelen") : "", "addusername", p.text("stuname"), "adduser", adder,
                        "teachpic", user == null ? "" : user.text("imgurl"), "stuguid", s.text("guid"), "classid", s.text("classid"),
                        "schoolid", p.text("schoolid"), "addtime", now());
                rows("messages").add(g);
                return ok(g.text("guid"), "发送成功", g.text("guid"));
            }
            case "getInfo/schoolnews.json", "getInfo/getSafeList.json" -> {
                Row sc = find("schools", "schoolid", p.text("schoolid"));
                return paged(newest(all(r.endsWith("schoolnews.json") ? "news" : "safe", n -> n.text("schoolid").equals(p.text("schoolid")))).stream()
                        .map(n -> pick(n, "guid title addtime addusername url").with("schoolname", sc.text("schoolname"))).toList(), p);
            }
            case "appcenter/getQueryList.json" -> {
                return all("menus", x -> x.text("schoolid").isEmpty() || x.text("schoolid").equals(p.text("schoolid"))).stream().map(x -> pick(x, "appname logo url")).toList();
            }
            case "dic/getLeaveDic.json" -> {
                return dic;
            }
            case "leave/apply.json" -> {
                String type = p.text("type");
                Row s = find("students", "guid", p.text("stuguid")), b = s == null ? null : binding(u, s.text("guid"));
                if (b == null) return fail("未绑定该学生", "");
                if (!type.equals("事假") && !type.equals("病假")) return fail("请假类型不正确", "");
                LocalDate from, to;
                try { from = LocalDate.parse(p.text("starttime")); to = LocalDate.parse(p.text("endtime")); } catch (DateTimeException e) { return fail("时间选择不正确", ""); }
                if (to.isBefore(from)) return fail("时间选择不正确", "");
                List<String> ills = new ArrayList<>();
                if (type.equals("病假")) {
                    for (String gid : p.text("reason").split(","))
                        for (String list : List.of("symptom", "illness"))
                            for (Object o : (List<?>) dic.get(list)) if (((Row) o).text("guid").equals(gid)) ills.add(((Row) o).text("name"));
                    if (ills.isEmpty()) return fail("请选择病症", "");
                }
                for (Row l : all("leaves", l -> l.text("stuguid").equals(s.text("guid")) && l.text("status").equals("active")))
                    if (!LocalDate.parse(l.text("starttime")).isAfter(to) && !LocalDate.parse(l.text("endtime")).isBefore(from)) return fail("该时间段已请假", "");
                Row l = row("guid", id(), "unionid", u, "stuguid", s.text("guid"), "stuname", p.text("stuname").isEmpty() ? s.text("name") : p.text("stuname"),
                        "relationname", p.text("relationname").isEmpty() ? b.text("relationname") : p.text("relationname"), "type", type,
                        "illname", ills.isEmpty() ? "事假" : String.join(",", ills), "reason", ills.isEmpty() ? "" : p.text("reason"),
                        "starttime", from.toString(), "endtime", to.toString(), "days", ChronoUnit.DAYS.between(from, to) + 1,
                        "remark", p.text("remark"), "pic", p.text("pic"), "addtime", System.currentTimeMillis(), "status", "active");
                rows("leaves").add(l);
                return ok(l.text("guid"), "提交成功", l.text("guid"));
            }
            case "leave/list.json" -> {
                return newest(all("leaves", l -> l.text("unionid").equals(u) && l.text("status").equals("active"))).stream().map(l -> pick(l, LEAVE_KEYS)).toList();
            }
            case "leave/cancle.json" -> {
                Row l = find("leaves", "guid", p.text("id"));
                if (l == null || !l.text("status").equals("active")) return fail("请假记录不存在或已取消", "");
                if (!actor.isEmpty() && !actor.equals(l.text("unionid"))) return fail("无权操作", "");
                l.put("status", "cancelled");
                return ok("", "已取消", "");
            }
            case "studentReview/getStatisInfo.json" -> {
                long now = System.currentTimeMillis(), from, to = now;
                LocalDate today = LocalDate.now(ZONE), monday = today.with(DayOfWeek.MONDAY);
                switch (p.text("queryFlag")) {
                    case "1" -> from = ms(today);
                    case "2" -> from = ms(monday);
                    case "3" -> { from = ms(monday.minusWeeks(1)); to = ms(monday) - 1; }
                    case "4" -> from = ms(today.withDayOfMonth(1));
                    case "5" -> from = now - 365 * DAY;
                    default -> from = Long.MIN_VALUE;
                }
                long f = from, e = to;
                List<Row> rec = newest(all("reviews", x -> x.text("classid").equals(p.text("classid")) && (x.text("stuguid").equals(p.text("stuguid")) || x.num("isallclass") == 1)
                        && x.num("addtime") >= f && x.num("addtime") <= e));
                Row st = find("students", "guid", p.text("stuguid"));
                long good = rec.stream().filter(x -> x.num("isprise") == 1).mapToLong(x -> x.num("score")).sum();
                long bad = rec.stream().filter(x -> x.num("isprise") == 2).mapToLong(x -> x.num("score")).sum();
                return row("isSuccess", true, "score", List.of(
                                row("guid", "praise", "title", "表扬", "icon", FILE_BASE + "/upload/avatar.png", "isprise", 1, "ispraise", 1, "score", good),
                                row("guid", "improve", "title", "待改进", "icon", FILE_BASE + "/upload/avatar.png", "isprise", 2, "ispraise", 2, "score", bad)),
                        "record", rec.stream().map(x -> pick(x, "guid stuguid classid itemname icon score isprise adduser addusername addtime isallclass")
                                .with("stuname", st == null ? "" : st.text("name"))).toList());
            }
            case "classcircle/getQueryList" -> {
                if (!p.text("guid").isEmpty()) {
                    Row c = find("circles", "guid", p.text("guid"));
                    return ok(c == null ? List.of() : List.of(circle(c, userid)), "", "");
                }
                return paged(newest(all("circles", c -> c.text("classid").equals(p.text("classid")))).stream().map(c -> circle(c, userid)).toList(), p);
            }
            case "classcircle/save" -> {
                Row c = find("classes", "classid", p.text("classid"));
                if (c == null || !c.text("schoolid").equals(p.text("schoolid")) || userid.isEmpty()) return fail("班级不存在", "");
                if (p.text("msgContent").isEmpty() && p.text("pics").isEmpty()) return fail("请写点东西吧", "");
                Row post = row("guid", id(), "classid", c.text("classid"), "schoolid", c.text("schoolid"), "userid", userid, "name", p.text("name"),
                        "pic", p.text("pic"), "msgContent", p.text("msgContent"), "pics", p.text("pics"), "addtime", now());
                rows("circles").add(post);
                return ok(post.text("guid"), "发布成功", post.text("guid"));
            }
            case "classcircle/addLike" -> {
                Row post = find("circles", "guid", p.text("guid"));
                if (post == null) return fail("内容不存在", "");
                if (first("likes", l -> l.text("circle").equals(post.text("guid")) && l.text("userid").equals(userid)) != null) return fail("已点赞", "");
                rows("likes").add(row("circle", post.text("guid"), "userid", userid, "name", p.text("name"), "headpic", p.text("headpic"), "addtime", now()));
                if (!userid.equals(post.text("userid"))) notify(post.text("userid"), userid, p.text("name"), p.text("headpic"), "", "", post, "");
                return ok(userid, "", userid);
            }
            case "classcircle/delLike" -> {
                if (!rows("likes").removeIf(l -> l.text("circle").equals(p.text("guid")) && l.text("userid").equals(userid))) return fail("未点赞", "");
                rows("notices").removeIf(n -> n.text("c_c_guid").equals(p.text("guid")) && n.text("userid").equals(userid) && n.text("commentid").isEmpty());
                return ok("", "", "");
            }
            case "classcircle/addComment" -> {
                Row post = find("circles", "guid", p.text("pguid"));
                if (post == null || p.text("comment").isEmpty()) return fail("评论失败", "");
                String rid = p.text("replayid"), cid = id();
                rows("comments").add(row("guid", cid, "circle", post.text("guid"), "userid", userid, "name", p.text("name"), "headpic", p.text("headpic"),
                        "comment", p.text("comment"), "replayid", rid, "replayname", p.text("replayname"), "addtime", now()));
                for (String to : new LinkedHashSet<>(List.of(post.text("userid"), rid)))
                    if (!to.isEmpty() && !to.equals(userid)) notify(to, userid, p.text("name"), p.text("headpic"), p.text("comment"), cid, post, p.text("replayname"));
                return ok(cid, "", cid);
            }
            case "classcircle/delComment", "classcircle/delCommentReplay" -> {
                Row k = find("comments", "guid", p.text("id"));
                if (k == null || k.text("replayid").isEmpty() != r.endsWith("delComment")) return fail("评论不存在", "");
                if (!actor.isEmpty() && !actor.equals(k.text("userid")) && !actor.equals(find("circles", "guid", k.text("circle")).text("userid"))) return fail("无权删除", "");
                rows("comments").remove(k);
                rows("notices").removeIf(n -> n.text("commentid").equals(k.text("guid")));
                return ok("", "", "");
            }
            case "classcircle/delete" -> {
                Row post = find("circles", "guid", p.text("id"));
                if (post == null) return fail("内容不存在", "");
                if (!actor.isEmpty() && !actor.equals(post.text("userid"))) return fail("无权删除", "");
                rows("circles").remove(post);
                rows("likes").removeIf(l -> l.text("circle").equals(post.text("guid")));
                rows("comments").removeIf(l -> l.text("circle").equals(post.text("guid")));
                rows("notices").removeIf(l -> l.text("c_c_guid").equals(post.text("guid")));
                return ok("", "", "");
            }
            case "classcircle/getClassMsgCnt" -> {
                int n = all("notices", x -> x.text("touserid").equals(userid)).size();
                return ok(String.valueOf(n), "", "").with("cnt", n);
            }
            case "classcircle/getComments" -> {
                return newest(all("notices", x -> x.text("touserid").equals(userid))).stream().map(x -> pick(x, NOTICE_KEYS)).toList();
            }
            case "classcircle/delClassCircleMsg" -> {
                rows("notices").removeIf(x -> x.text("touserid").equals(userid));
                return ok("0", "", "");
            }
            case "tendParent/getBindTend" -> {
                return ok(all("tends", x -> x.text("stuguid").equals(p.text("stuguid"))).stream().map(x -> pick(x, "guid stuguid name relation img")).toList(), "", "");
            }
            case "tendParent/bindTend" -> {
                Row s = find("students", "guid", p.text("stuguid")), g = p.text("guid").isEmpty() ? null : find("tends", "guid", p.text("guid"));
                if (s == null || !cls(s).text("schoolid").equals(p.text("schoolid"))) return fail("学生信息不匹配", "");
                if (find("schools", "schoolid", p.text("schoolid")).num("istend") != 1) return fail("学校未开通刷脸接送功能", "");
                if (p.text("name").isEmpty() || p.text("relation").isEmpty() || p.text("img").isEmpty()) return fail("请填写完整信息", "");
                if (g == null) {
                    if (!p.text("guid").isEmpty()) return fail("接送家长不存在", "");
                    if (all("tends", x -> x.text("stuguid").equals(s.text("guid"))).size() >= 4) return fail("每位学生最多添加四个接送家长", "");
                    rows("tends").add(g = row("guid", id(), "stuguid", s.text("guid")));
                } else if (!g.text("stuguid").equals(s.text("guid"))) return fail("接送家长不存在", "");
                g.with("name", p.text("name"), "relation", p.text("relation"), "img", p.text("img"));
                return ok(g.text("guid"), "保存成功", g.text("guid"));
            }
            case "tendParent/unbind" -> {
                return rows("tends").removeIf(x -> x.text("guid").equals(p.text("guid"))) ? ok("", "删除成功", "") : fail("接送家长不存在", "");
            }
            case "videoCall/toStop" -> {
                Row c = first("calls", x -> x.text("schoolid").equals(p.text("schoolid")) && x.text("sn").equals(p.text("sn")) && x.text("state").equals("ringing"));
                if (c == null) return fail("通话不存在", "");
                c.put("state", "refused");
                return ok("", "已挂断", "");
            }
            case "UploadImageServlet" -> {
                if (parts.isEmpty()) return 400;
                Row data = new Row();
                for (Part f : parts) data.put(f.name(), store(f));
                return row("url", String.join(",", data.values().stream().map(Object::toString).toList()), "data", data);
            }
            case "face/add.do" -> {
                Row s = find("students", "guid", p.text("guid"));
                if (parts.isEmpty() || s == null || !s.text("name").equals(p.text("name")) || !s.text("classid").equals(p.text("classid"))
                        || !cls(s).text("schoolid").equals(p.text("schoolid"))) return fail("学生信息不匹配", "");
                String url = store(parts.get(0));
                s.put("faceimg", url);
                return ok(url, "上传成功", "");
            }
            default -> {
                return 404;
            }
        }
    }

    static long ms(LocalDate d) { return d.atStartOfDay(ZONE).toInstant().toEpochMilli(); }

    // ---- JSON

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object o) {
        if (o instanceof Map<?, ?> map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : map.entrySet()) { sb.append(sep); str(sb, e.getKey().toString()); sb.append(':'); write(sb, e.getValue()); sep = ","; }
            sb.append('}');
        } else if (o instanceof Collection<?> c) {
            sb.append('[');
            String sep = "";
            for (Object x : c) { sb.append(sep); write(sb, x); sep = ","; }
            sb.append(']');
        } else if (o instanceof String s) str(sb, s);
        else sb.append(o);
    }

    static void str(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }

    /** Just enough JSON for seed.json: objects become Row, arrays lists, integers Long. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Row m = new Row();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do { String k = (String) value(); ws(); i++; m.put(k, value()); ws(); } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); ws(); } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                        else if (c == 'n') c = '\n';
                        else if (c == 't') c = '\t';
                    }
                    b.append(c);
                }
                return b.toString();
            }
            int st = i;
            while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String w = s.substring(st, i);
            return w.equals("true") ? Boolean.TRUE : w.equals("false") ? Boolean.FALSE : w.equals("null") ? null
                    : w.matches("-?\\d+") ? (Object) Long.valueOf(w) : Double.valueOf(w);
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }
}
