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
    public static class M extends LinkedHashMap<String, Object> {
        public String s(String k) { Object v = get(k); return v == null ? "" : v.toString(); }
        public long n(String k) { Object v = get(k); return v instanceof Number x ? x.longValue() : s(k).isEmpty() ? 0 : Long.parseLong(s(k)); }
        public M with(Object... kv) { for (int i = 0; i < kv.length; i += 2) put((String) kv[i], kv[i + 1]); return this; }
    }

    static M m(Object... kv) { return new M().with(kv); }

    /** Request parameters: query string, form body and multipart text parts; "null" counts as empty. */
    static class P extends HashMap<String, String> {
        String g(String k) { String v = getOrDefault(k, ""); return v.equals("null") ? "" : v; }
        int i(String k, int d) { try { return Integer.parseInt(g(k)); } catch (NumberFormatException e) { return d; } }
    }

    record Part(String name, String file, byte[] data) { }

    /** Token lifetime in ms; tests may shorten it. */
    public long tokenTtl = 7_200_000L;
    /** Routes (as "getInfo/getNotice.json" or "UploadImageServlet") that answer 500 while listed; tests may fill it. */
    public final Set<String> down = ConcurrentHashMap.newKeySet();
    private final HttpServer http;
    private final Map<String, List<M>> db = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String[]> tokens = new HashMap<>(); // token -> {username, expiresAt}
    private final Map<String, Set<String>> reads = new HashMap<>(), hidden = new HashMap<>();
    private final Map<String, String[]> wxTokens = new HashMap<>(); // access_token -> {nickname, openid}
    private final Set<String> wxUsed = new HashSet<>();
    private M dic = new M();

    @SuppressWarnings("unchecked")
    private SchoolServer(int port) throws IOException {
        M seed = (M) new Json(Files.readString(Path.of(System.getProperty("school.seed", "stubs/server/seed.json")))).value();
        for (Map.Entry<String, Object> e : seed.entrySet()) {
            if (e.getKey().equals("files")) ((M) e.getValue()).forEach((k, v) -> files.put(k, Base64.getDecoder().decode((String) v)));
            else if (e.getKey().equals("dic")) dic = (M) e.getValue();
            else db.put(e.getKey(), new ArrayList<>((List<M>) (List<?>) e.getValue()));
        }
        for (M r : t("reviews")) r.put("addtime", System.currentTimeMillis() - r.n("daysAgo") * DAY);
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
    public synchronized void ring(String schoolid, String sn) { t("calls").add(m("schoolid", schoolid, "sn", sn, "state", "ringing", "created", now())); }

    /** A stored table (users, devices, bindings, students, leaves, circles, calls, ...), for test checks. */
    public synchronized List<M> table(String name) { return new ArrayList<>(t(name)); }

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
            P p = new P();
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

    static void form(String s, P p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static boolean multipart(byte[] b, String ct, P p, List<Part> parts) {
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

    List<M> t(String name) { return db.computeIfAbsent(name, k -> new ArrayList<>()); }

    List<M> all(String table, Predicate<M> f) { return t(table).stream().filter(f).toList(); }

    M first(String table, Predicate<M> f) { return t(table).stream().filter(f).findFirst().orElse(null); }

    M find(String table, String k, String v) { return first(table, r -> r.s(k).equals(v)); }

    M binding(String unionid, String stuguid) { return first("bindings", b -> b.s("unionid").equals(unionid) && b.s("stuguid").equals(stuguid)); }

    static M pick(M r, String keys) {
        M o = new M();
        for (String k : keys.split(" ")) o.put(k, r.getOrDefault(k, ""));
        return o;
    }

    /** Newest first by addtime; records with the same time keep newest-added first. */
    static List<M> newest(List<M> l) {
        List<M> r = new ArrayList<>(l);
        Collections.reverse(r);
        r.sort(Comparator.comparing((M g) -> g.s("addtime")).reversed());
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

    static M ok(Object data, String msg, String guid) {
        return m("success", true, "msg", msg, "data", data, "recordsTotal", data instanceof List<?> l ? l.size() : 0, "guid", guid, "cnt", 0);
    }

    static M fail(String msg, Object data) { return m("success", false, "msg", msg, "data", data, "recordsTotal", 0, "guid", "", "cnt", 0); }

    static M paged(List<M> all, P p) {
        int len = Math.max(1, p.i("length", 20)), from = Math.min(Math.max(0, p.i("pageno", 1) - 1) * len, all.size());
        return ok(all.subList(from, Math.min(from + len, all.size())), "", "").with("recordsTotal", all.size());
    }

    String store(Part f) {
        int dot = f.file().lastIndexOf('.');
        String path = "/upload/" + LocalDate.now(ZONE).format(DateTimeFormatter.BASIC_ISO_DATE) + "/" + id() + (dot < 0 ? "" : f.file().substring(dot));
        files.put(path, f.data());
        return FILE_BASE + path;
    }

    M cls(M student) { return find("classes", "classid", student.s("classid")); }

    /** Student as the app reads it; the fee check answers unpaid (isoperate 1) unless setPaid marked isFee. */
    M student(M s, String relation) {
        M c = cls(s), sc = find("schools", "schoolid", c.s("schoolid"));
        return m("name", s.s("name"), "schoolname", sc.s("schoolname"), "gradename", c.s("gradename"), "classname", c.s("classname"),
                "gradeid", c.s("gradeid"), "classid", c.s("classid"), "schoolid", c.s("schoolid"), "guid", s.s("guid"),
                "relationname", relation, "faceimg", s.s("faceimg"), "thirdid", s.s("thirdid"), "thirduname", s.s("thirduname"),
                "stucode", s.s("stucode"), "istend", sc.n("istend"), "isoperate", 1, "isFee", s.n("isFee"));
    }

    M message(M g) {
        Set<String> r = new HashSet<>(reads.getOrDefault(g.s("guid"), Set.of()));
        r.remove(g.s("adduser"));
        boolean parent = g.s("type").equals("11");
        long parents = t("bindings").stream().filter(b -> cls(find("students", "guid", b.s("stuguid"))).s("classid").equals(g.s("classid"))).count();
        return pick(g, MSG_KEYS).with("selkey", g.s("guid"), "readcnt", r.size(), "totalcnt", parent ? 1 : parents,
                "isparent", parent ? 1 : 0, "istop", Boolean.TRUE.equals(g.get("istop")));
    }

    M circle(M c, String userid) {
        List<M> likes = all("likes", l -> l.s("circle").equals(c.s("guid")));
        return pick(c, "guid addtime userid name pic msgContent pics").with(
                "liked", likes.stream().anyMatch(l -> l.s("userid").equals(userid)) ? 1 : 0,
                "likeList", likes.stream().map(l -> pick(l, "userid name headpic addtime").with("guid", l.s("userid"))).toList(),
                "commentList", all("comments", k -> k.s("circle").equals(c.s("guid"))).stream()
                        .map(k -> pick(k, "guid userid name headpic comment replayid replayname addtime").with("pguid", c.s("guid"))).toList());
    }

    void notify(String to, String from, String name, String headpic, String comment, String commentid, M post, String replayname) {
        t("notices").add(m("guid", id(), "touserid", to, "commentid", commentid, "comment", comment, "addname", name, "headpic", headpic,
                "userid", from, "c_c_guid", post.s("guid"), "msgContent", post.s("msgContent"), "replayname", replayname, "addtime", now()));
    }

    // ---- endpoints

    /** Answers one request: a JSON value, or an Integer status sent with an empty body. */
    Object route(String r, boolean guarded, HttpExchange ex, P p, List<Part> parts) {
        String actor = "";
        if (r.equals("getToken")) {
            String auth = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Authorization"), "");
            if (!"parent".equals(ex.getRequestHeaders().getFirst("systemid")) || !auth.startsWith("Basic")) return 401;
            String tk = id();
            long at = System.currentTimeMillis();
            tokens.put(tk, new String[]{p.g("username"), String.valueOf(at + tokenTtl)});
            return m("token", tk, "expare", at + tokenTtl, "updateTime", at);
        }
        if (guarded) { // the token getToken issued, still live; a missing or stale one gets 401 with an empty body
            String[] t = tokens.get(Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("token"), ""));
            if (t == null || Long.parseLong(t[1]) < System.currentTimeMillis() || !"parent".equals(ex.getRequestHeaders().getFirst("systemid"))) return 401;
            actor = t[0];
        }
        String u = p.g("unionid"), userid = p.g("userid");
        switch (r) {
            case "sns/oauth2/access_token" -> {
                String code = p.g("code");
                if (code.isEmpty() || p.g("appid").isEmpty() || p.g("secret").isEmpty() || !p.g("grant_type").equals("authorization_code"))
                    return m("errcode", 40029, "errmsg", "invalid code");
                if (!wxUsed.add(code)) return m("errcode", 40163, "errmsg", "code been used");
                String who = "微信用户" + hash(code).substring(0, 6), at = id(), openid = "o" + hash(p.g("appid") + who).substring(0, 27);
                wxTokens.put(at, new String[]{who, openid});
                return m("access_token", at, "expires_in", 7200, "refresh_token", id(), "openid", openid,
                        "scope", "snsapi_userinfo", "unionid", "oU" + hash(who).substring(0, 26));
            }
            case "sns/userinfo" -> {
                String[] who = wxTokens.get(p.g("access_token"));
                if (who == null) return m("errcode", 40001, "errmsg", "invalid credential");
                if (!who[1].equals(p.g("openid"))) return m("errcode", 40003, "errmsg", "invalid openid");
                return m("openid", who[1], "nickname", who[0], "sex", 1, "province", "", "city", "", "country", "CN",
                        "headimgurl", FILE_BASE + "/upload/avatar.png", "privilege", List.of(), "unionid", "oU" + hash(who[0]).substring(0, 26));
            }
            case "sys/checkVersion.json" -> {
                M v = find("versions", "flag", p.g("flag"));
                return v == null ? fail("版本不存在", m("version", "0", "url", "")) : ok(m("version", v.s("version"), // FileDownloader goes direct (MyApp: NO_PROXY), so the APK link names this server
                        "url", v.s("url").replace(FILE_BASE, "http://127.0.0.1:" + port())), "", "");
            }
            case "ThirdLogin/login.json" -> {
                if (u.length() <= 10) return fail("unionid无效", "");
                M user = find("users", "unionid", u);
                if (user == null) t("users").add(user = m("unionid", u, "created", now()));
                user.with("imgurl", p.g("imgurl"), "nickname", p.g("nickname"), "sex", p.g("sex"), "source", p.g("source"), "lastLogin", now());
                return ok(u, "登录成功", u);
            }
            case "ThirdLogin/saveToken.json" -> {
                String pt = p.g("phonetoken");
                if (pt.isEmpty()) return fail("phonetoken为空", "");
                t("devices").removeIf(d -> d.s("phonetoken").equals(pt));
                t("devices").add(m("phonetoken", pt, "unionid", u, "phonetype", p.g("phonetype"), "updatedAt", now()));
                return ok(pt, "保存成功", "");
            }
            case "bindStudent/getClass.json" -> {
                M c = first("classes", x -> x.s("invitecode").equalsIgnoreCase(p.g("invitecode").trim()));
                return c == null ? fail("邀请码无效", List.of()) : ok(List.of(student(m("classid", c.s("classid")), "")), "", "");
            }
            case "bindStudent/bind.json" -> {
                M c = find("classes", "classid", p.g("classid"));
                String name = p.g("name");
                if (c == null || !c.s("gradeid").equals(p.g("gradeid")) || !c.s("schoolid").equals(p.g("schoolid"))) return fail("班级不存在", "");
                if (name.isEmpty() || p.g("relationname").isEmpty()) return fail("请填写孩子姓名和关系", "");
                if (!p.g("phone").matches("\\d{11}")) return fail("手机号不正确", "");
                if (find("users", "unionid", u) == null) t("users").add(m("unionid", u, "created", now()));
                M s = first("students", x -> x.s("classid").equals(c.s("classid")) && x.s("name").equals(name));
                if (s == null) t("students").add(s = m("guid", id(), "name", name, "classid", c.s("classid"),
                        "stucode", String.format("%08d", t("students").size() + 1), "thirdid", "", "thirduname", ""));
                if (binding(u, s.s("guid")) != null) return fail("已绑定该学生", "");
                t("bindings").add(m("unionid", u, "stuguid", s.s("guid"), "relationname", p.g("relationname"), "phone", p.g("phone"), "created", now()));
                return ok(s.s("guid"), "绑定成功", s.s("guid"));
            }
            case "bindStudent/getBindInfo.json" -> {
                return ok(all("bindings", b -> b.s("unionid").equals(u)).stream()
                        .map(b -> student(find("students", "guid", b.s("stuguid")), b.s("relationname"))).toList(), "", "");
            }
            case "bindStudent/unbind.json" -> {
                M b = binding(u, p.g("guid"));
                if (b == null) return fail("未绑定该学生", "");
                t("bindings").remove(b);
                return ok("", "解绑成功", "");
            }
            case "getInfo/getNotice.json" -> {
                M c = find("classes", "classid", p.g("classid"));
                if (c == null) return ok(List.of(), "", "").with("topinfo", List.of());
                M st = all("bindings", b -> b.s("unionid").equals(u)).stream().map(b -> find("students", "guid", b.s("stuguid")))
                        .filter(s -> s.s("classid").equals(c.s("classid")) && s.s("name").equals(p.g("name"))).findFirst().orElse(null);
                String sg = st == null ? "" : st.s("guid");
                Set<String> hid = hidden.getOrDefault(u, Set.of());
                List<M> seen = newest(all("messages", g -> (g.s("classid").equals(c.s("classid")) || g.s("classid").isEmpty() && g.s("schoolid").equals(c.s("schoolid")))
                        && (g.s("stuguid").isEmpty() || g.s("stuguid").equals(sg)) && !hid.contains(g.s("guid"))));
                List<M> list = seen.stream().filter(g -> !Boolean.TRUE.equals(g.get("istop"))).toList();
                return paged(list.stream().map(this::message).toList(), p)
                        .with("cnt", (int) list.stream().filter(g -> !reads.getOrDefault(g.s("guid"), Set.of()).contains(u)).count(),
                                "topinfo", p.i("pageno", 1) != 1 ? List.of() : seen.stream().filter(g -> Boolean.TRUE.equals(g.get("istop"))).map(this::message).toList());
            }
            case "getInfo/savePRead" -> {
                if (find("messages", "guid", p.g("selkey")) == null) return fail("消息不存在", "");
                reads.computeIfAbsent(p.g("selkey"), k -> new HashSet<>()).add(u);
                return ok("", "", "");
            }
            case "msgcenter/cancle" -> {
                M g = find("messages", "guid", p.g("id"));
                if (g == null) return fail("消息不存在", "");
                if (g.s("type").equals("11") && g.s("adduser").equals(u)) t("messages").remove(g);
                else hidden.computeIfAbsent(u, k -> new HashSet<>()).add(g.s("guid"));
                return ok("", "删除成功", "");
            }
            case "message/save" -> {
                String adder = p.g("adduser");
                M s = find("students", "guid", p.g("stuguid"));
                if (s == null || binding(adder, s.s("guid")) == null || !s.s("classid").equals(p.g("classid")) || !cls(s).s("schoolid").equals(p.g("schoolid")))
                    return fail("未绑定该学生", "");
                boolean voice = p.g("type").equals("2");
                if (voice ? p.g("url").isEmpty() || p.i("voicelen", 0) < 1 : p.g("msg").isEmpty()) return fail("消息内容为空", "");
                if (s.n("isFee") != 1) return fail("您尚未开通此功能", "");
                M user = find("users", "unionid", adder), g = m("guid", id(), "type", "11", "title", "", "notice", p.g("msg"),
                        "voice", voice ? p.g("url") : "", "volicelen", voice ? p.g("voicelen") : "", "addusername", p.g("stuname"), "adduser", adder,
                        "teachpic", user == null ? "" : user.s("imgurl"), "stuguid", s.s("guid"), "classid", s.s("classid"),
                        "schoolid", p.g("schoolid"), "addtime", now());
                t("messages").add(g);
                return ok(g.s("guid"), "发送成功", g.s("guid"));
            }
            case "getInfo/schoolnews.json", "getInfo/getSafeList.json" -> {
                M sc = find("schools", "schoolid", p.g("schoolid"));
                return paged(newest(all(r.endsWith("schoolnews.json") ? "news" : "safe", n -> n.s("schoolid").equals(p.g("schoolid")))).stream()
                        .map(n -> pick(n, "guid title addtime addusername url").with("schoolname", sc.s("schoolname"))).toList(), p);
            }
            case "appcenter/getQueryList.json" -> {
                return all("menus", x -> x.s("schoolid").isEmpty() || x.s("schoolid").equals(p.g("schoolid"))).stream().map(x -> pick(x, "appname logo url")).toList();
            }
            case "dic/getLeaveDic.json" -> {
                return dic;
            }
            case "leave/apply.json" -> {
                String type = p.g("type");
                M s = find("students", "guid", p.g("stuguid")), b = s == null ? null : binding(u, s.s("guid"));
                if (b == null) return fail("未绑定该学生", "");
                if (!type.equals("事假") && !type.equals("病假")) return fail("请假类型不正确", "");
                LocalDate from, to;
                try { from = LocalDate.parse(p.g("starttime")); to = LocalDate.parse(p.g("endtime")); } catch (DateTimeException e) { return fail("时间选择不正确", ""); }
                if (to.isBefore(from)) return fail("时间选择不正确", "");
                List<String> ills = new ArrayList<>();
                if (type.equals("病假")) {
                    for (String gid : p.g("reason").split(","))
                        for (String list : List.of("symptom", "illness"))
                            for (Object o : (List<?>) dic.get(list)) if (((M) o).s("guid").equals(gid)) ills.add(((M) o).s("name"));
                    if (ills.isEmpty()) return fail("请选择病症", "");
                }
                for (M l : all("leaves", l -> l.s("stuguid").equals(s.s("guid")) && l.s("status").equals("active")))
                    if (!LocalDate.parse(l.s("starttime")).isAfter(to) && !LocalDate.parse(l.s("endtime")).isBefore(from)) return fail("该时间段已请假", "");
                M l = m("guid", id(), "unionid", u, "stuguid", s.s("guid"), "stuname", p.g("stuname").isEmpty() ? s.s("name") : p.g("stuname"),
                        "relationname", p.g("relationname").isEmpty() ? b.s("relationname") : p.g("relationname"), "type", type,
                        "illname", ills.isEmpty() ? "事假" : String.join(",", ills), "reason", ills.isEmpty() ? "" : p.g("reason"),
                        "starttime", from.toString(), "endtime", to.toString(), "days", ChronoUnit.DAYS.between(from, to) + 1,
                        "remark", p.g("remark"), "pic", p.g("pic"), "addtime", System.currentTimeMillis(), "status", "active");
                t("leaves").add(l);
                return ok(l.s("guid"), "提交成功", l.s("guid"));
            }
            case "leave/list.json" -> {
                return newest(all("leaves", l -> l.s("unionid").equals(u) && l.s("status").equals("active"))).stream().map(l -> pick(l, LEAVE_KEYS)).toList();
            }
            case "leave/cancle.json" -> {
                M l = find("leaves", "guid", p.g("id"));
                if (l == null || !l.s("status").equals("active")) return fail("请假记录不存在或已取消", "");
                if (!actor.isEmpty() && !actor.equals(l.s("unionid"))) return fail("无权操作", "");
                l.put("status", "cancelled");
                return ok("", "已取消", "");
            }
            case "studentReview/getStatisInfo.json" -> {
                long now = System.currentTimeMillis(), from, to = now;
                LocalDate today = LocalDate.now(ZONE), monday = today.with(DayOfWeek.MONDAY);
                switch (p.g("queryFlag")) {
                    case "1" -> from = ms(today);
                    case "2" -> from = ms(monday);
                    case "3" -> { from = ms(monday.minusWeeks(1)); to = ms(monday) - 1; }
                    case "4" -> from = ms(today.withDayOfMonth(1));
                    case "5" -> from = now - 365 * DAY;
                    default -> from = Long.MIN_VALUE;
                }
                long f = from, e = to;
                List<M> rec = newest(all("reviews", x -> x.s("classid").equals(p.g("classid")) && (x.s("stuguid").equals(p.g("stuguid")) || x.n("isallclass") == 1)
                        && x.n("addtime") >= f && x.n("addtime") <= e));
                M st = find("students", "guid", p.g("stuguid"));
                long good = rec.stream().filter(x -> x.n("isprise") == 1).mapToLong(x -> x.n("score")).sum();
                long bad = rec.stream().filter(x -> x.n("isprise") == 2).mapToLong(x -> x.n("score")).sum();
                return m("isSuccess", true, "score", List.of(
                                m("guid", "praise", "title", "表扬", "icon", FILE_BASE + "/upload/avatar.png", "isprise", 1, "ispraise", 1, "score", good),
                                m("guid", "improve", "title", "待改进", "icon", FILE_BASE + "/upload/avatar.png", "isprise", 2, "ispraise", 2, "score", bad)),
                        "record", rec.stream().map(x -> pick(x, "guid stuguid classid itemname icon score isprise adduser addusername addtime isallclass")
                                .with("stuname", st == null ? "" : st.s("name"))).toList());
            }
            case "classcircle/getQueryList" -> {
                if (!p.g("guid").isEmpty()) {
                    M c = find("circles", "guid", p.g("guid"));
                    return ok(c == null ? List.of() : List.of(circle(c, userid)), "", "");
                }
                return paged(newest(all("circles", c -> c.s("classid").equals(p.g("classid")))).stream().map(c -> circle(c, userid)).toList(), p);
            }
            case "classcircle/save" -> {
                M c = find("classes", "classid", p.g("classid"));
                if (c == null || !c.s("schoolid").equals(p.g("schoolid")) || userid.isEmpty()) return fail("班级不存在", "");
                if (p.g("msgContent").isEmpty() && p.g("pics").isEmpty()) return fail("请写点东西吧", "");
                M post = m("guid", id(), "classid", c.s("classid"), "schoolid", c.s("schoolid"), "userid", userid, "name", p.g("name"),
                        "pic", p.g("pic"), "msgContent", p.g("msgContent"), "pics", p.g("pics"), "addtime", now());
                t("circles").add(post);
                return ok(post.s("guid"), "发布成功", post.s("guid"));
            }
            case "classcircle/addLike" -> {
                M post = find("circles", "guid", p.g("guid"));
                if (post == null) return fail("内容不存在", "");
                if (first("likes", l -> l.s("circle").equals(post.s("guid")) && l.s("userid").equals(userid)) != null) return fail("已点赞", "");
                t("likes").add(m("circle", post.s("guid"), "userid", userid, "name", p.g("name"), "headpic", p.g("headpic"), "addtime", now()));
                if (!userid.equals(post.s("userid"))) notify(post.s("userid"), userid, p.g("name"), p.g("headpic"), "", "", post, "");
                return ok(userid, "", userid);
            }
            case "classcircle/delLike" -> {
                if (!t("likes").removeIf(l -> l.s("circle").equals(p.g("guid")) && l.s("userid").equals(userid))) return fail("未点赞", "");
                t("notices").removeIf(n -> n.s("c_c_guid").equals(p.g("guid")) && n.s("userid").equals(userid) && n.s("commentid").isEmpty());
                return ok("", "", "");
            }
            case "classcircle/addComment" -> {
                M post = find("circles", "guid", p.g("pguid"));
                if (post == null || p.g("comment").isEmpty()) return fail("评论失败", "");
                String rid = p.g("replayid"), cid = id();
                t("comments").add(m("guid", cid, "circle", post.s("guid"), "userid", userid, "name", p.g("name"), "headpic", p.g("headpic"),
                        "comment", p.g("comment"), "replayid", rid, "replayname", p.g("replayname"), "addtime", now()));
                for (String to : new LinkedHashSet<>(List.of(post.s("userid"), rid)))
                    if (!to.isEmpty() && !to.equals(userid)) notify(to, userid, p.g("name"), p.g("headpic"), p.g("comment"), cid, post, p.g("replayname"));
                return ok(cid, "", cid);
            }
            case "classcircle/delComment", "classcircle/delCommentReplay" -> {
                M k = find("comments", "guid", p.g("id"));
                if (k == null || k.s("replayid").isEmpty() != r.endsWith("delComment")) return fail("评论不存在", "");
                if (!actor.isEmpty() && !actor.equals(k.s("userid")) && !actor.equals(find("circles", "guid", k.s("circle")).s("userid"))) return fail("无权删除", "");
                t("comments").remove(k);
                t("notices").removeIf(n -> n.s("commentid").equals(k.s("guid")));
                return ok("", "", "");
            }
            case "classcircle/delete" -> {
                M post = find("circles", "guid", p.g("id"));
                if (post == null) return fail("内容不存在", "");
                if (!actor.isEmpty() && !actor.equals(post.s("userid"))) return fail("无权删除", "");
                t("circles").remove(post);
                t("likes").removeIf(l -> l.s("circle").equals(post.s("guid")));
                t("comments").removeIf(l -> l.s("circle").equals(post.s("guid")));
                t("notices").removeIf(l -> l.s("c_c_guid").equals(post.s("guid")));
                return ok("", "", "");
            }
            case "classcircle/getClassMsgCnt" -> {
                int n = all("notices", x -> x.s("touserid").equals(userid)).size();
                return ok(String.valueOf(n), "", "").with("cnt", n);
            }
            case "classcircle/getComments" -> {
                return newest(all("notices", x -> x.s("touserid").equals(userid))).stream().map(x -> pick(x, NOTICE_KEYS)).toList();
            }
            case "classcircle/delClassCircleMsg" -> {
                t("notices").removeIf(x -> x.s("touserid").equals(userid));
                return ok("0", "", "");
            }
            case "tendParent/getBindTend" -> {
                return ok(all("tends", x -> x.s("stuguid").equals(p.g("stuguid"))).stream().map(x -> pick(x, "guid stuguid name relation img")).toList(), "", "");
            }
            case "tendParent/bindTend" -> {
                M s = find("students", "guid", p.g("stuguid")), g = p.g("guid").isEmpty() ? null : find("tends", "guid", p.g("guid"));
                if (s == null || !cls(s).s("schoolid").equals(p.g("schoolid"))) return fail("学生信息不匹配", "");
                if (find("schools", "schoolid", p.g("schoolid")).n("istend") != 1) return fail("学校未开通刷脸接送功能", "");
                if (p.g("name").isEmpty() || p.g("relation").isEmpty() || p.g("img").isEmpty()) return fail("请填写完整信息", "");
                if (g == null) {
                    if (!p.g("guid").isEmpty()) return fail("接送家长不存在", "");
                    if (all("tends", x -> x.s("stuguid").equals(s.s("guid"))).size() >= 4) return fail("每位学生最多添加四个接送家长", "");
                    t("tends").add(g = m("guid", id(), "stuguid", s.s("guid")));
                } else if (!g.s("stuguid").equals(s.s("guid"))) return fail("接送家长不存在", "");
                g.with("name", p.g("name"), "relation", p.g("relation"), "img", p.g("img"));
                return ok(g.s("guid"), "保存成功", g.s("guid"));
            }
            case "tendParent/unbind" -> {
                return t("tends").removeIf(x -> x.s("guid").equals(p.g("guid"))) ? ok("", "删除成功", "") : fail("接送家长不存在", "");
            }
            case "videoCall/toStop" -> {
                M c = first("calls", x -> x.s("schoolid").equals(p.g("schoolid")) && x.s("sn").equals(p.g("sn")) && x.s("state").equals("ringing"));
                if (c == null) return fail("通话不存在", "");
                c.put("state", "refused");
                return ok("", "已挂断", "");
            }
            case "UploadImageServlet" -> {
                if (parts.isEmpty()) return 400;
                M data = new M();
                for (Part f : parts) data.put(f.name(), store(f));
                return m("url", String.join(",", data.values().stream().map(Object::toString).toList()), "data", data);
            }
            case "face/add.do" -> {
                M s = find("students", "guid", p.g("guid"));
                if (parts.isEmpty() || s == null || !s.s("name").equals(p.g("name")) || !s.s("classid").equals(p.g("classid"))
                        || !cls(s).s("schoolid").equals(p.g("schoolid"))) return fail("学生信息不匹配", "");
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

    /** Just enough JSON for seed.json: objects become M, arrays lists, integers Long. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                M m = new M();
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
