/*
 * Stand-in for the app's API server (it can't be had): a small working server on this machine for
 * the paths of api/BookApiService, holding the made-up books of stubs/data.json and each user's
 * state in memory. It checks the request signatures that NovelApi adds, issues login codes per
 * mobile, pages lists, matches searches, serves chapters (a VIP chapter only when bought, buying
 * from the balance), cover placeholders, the content pages and font downloads (stubs/fonts). Payments
 * stay unpaid: an order is paid only when a test calls paid(orderId), standing in for the payment
 * provider's notice.
 * Run alone: java ... com.midero.novel.stub.StubServer [port]
 */
package com.midero.novel.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StubServer {

    /** A signed-in user and the state that later calls read back. */
    static class User {
        long id;
        String mobile;
        String token;
        String nickname, birthday = "", slogan = "", avatar;
        int sex = 1, avatars;
        int balance;
        final Set<String> bought = new HashSet<>();
    }

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Random random = new Random();
    private final Gson gson = new Gson();
    private final Set<String> failing = new HashSet<>();
    private final Set<String> emptying = new HashSet<>();
    private final Set<String> holding = new HashSet<>();
    private HttpExchange held;

    public StubServer(int port) throws IOException {
        data = new JsonParser().parse(new String(Files.readAllBytes(stubFile("data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    private static File stubFile(String name) {
        File file = new File("stubs/" + name);
        return file.exists() ? file : new File(System.getProperty("user.dir"), "../stubs/" + name);
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The code last issued to a mobile, as the SMS would carry it. */
    public synchronized String issuedCode(String mobile) {
        return codes.get(mobile);
    }

    /** The next request to this path (as routed, lower case) answers HTTP 500, as a failing server or a dropped connection would. */
    public synchronized void failNext(String path) {
        failing.add(path);
    }

    /** The next request to this path (as routed, lower case) answers code 200 with no rows. */
    public synchronized void emptyNext(String path) {
        emptying.add(path);
    }

    /** A slow network: the next request to this path waits unanswered until release(). */
    public synchronized void holdNext(String path) {
        holding.add(path);
    }

    public synchronized boolean holding() {
        return held != null;
    }

    /** Answers the request that holdNext keeps waiting. */
    public void release() throws IOException {
        HttpExchange ex;
        synchronized (this) {
            ex = held;
            held = null;
        }
        if (ex != null) handle(ex);
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("stub server at " + s.url());
    }

    // ---- request plumbing ----

    static class Req {
        String path;
        Map<String, String> params = new HashMap<>();
        JsonObject body;
        HttpExchange ex;

        int intParam(String name, int def) {
            String v = params.get(name);
            return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req req = new Req();
            req.ex = ex;
            req.path = ex.getRequestURI().getPath().replaceAll("/+$", "").toLowerCase();
            parseForm(ex.getRequestURI().getRawQuery(), req.params);
            synchronized (this) {
                if (failing.remove(req.path)) {
                    send(ex, 500, "text/plain", new byte[0]);
                    return;
                }
                if (holding.remove(req.path)) {
                    held = ex;
                    return;
                }
                if (emptying.remove(req.path)) {
                    json(ex, ok(null));
                    return;
                }
            }
            byte[] raw = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (raw.length > 0 && type != null && type.contains("json")) {
                req.body = new JsonParser().parse(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            } else if (raw.length > 0 && type != null && type.contains("form-urlencoded")) {
                parseForm(new String(raw, StandardCharsets.UTF_8), req.params);
            }
            if (req.path.startsWith("/covers/")) {
                send(ex, 200, "image/png", placeholderPng(req.path));
                return;
            }
            if (req.path.startsWith("/download/")) {
                send(ex, 200, "application/vnd.android.package-archive", apkBytes());
                return;
            }
            if (req.path.startsWith("/html/") || req.path.startsWith("/vippriv") || req.path.equals("/app/user/share")) {
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>" + req.path + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (req.path.startsWith("/fonts/")) {
                // any font file name gets the one font shipped in stubs/fonts
                send(ex, 200, "application/octet-stream", Files.readAllBytes(stubFile("fonts/DejaVuSansMono.ttf").toPath()));
                return;
            }
            if (!signed(ex)) {
                json(ex, envelope(401, "bad signature"));
                return;
            }
            if (req.path.startsWith("/zip/")) {
                byte[] zip = chapterZip(user(ex), Integer.parseInt(req.path.substring(5)), req.intParam("index", 1), req.intParam("length", 0));
                send(ex, zip == null ? 404 : 200, "application/zip", zip == null ? new byte[0] : zip);
                return;
            }
            json(ex, route(req, user(ex)));
        } catch (Exception e) {
            e.printStackTrace();
            json(ex, envelope(500, String.valueOf(e)));
        }
    }

    private static void parseForm(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void json(HttpExchange ex, JsonObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device token must sign the device id with the request's t, as NovelApi does. */
    private static boolean signed(HttpExchange ex) {
        String t = ex.getRequestHeaders().getFirst("t");
        String deviceId = ex.getRequestHeaders().getFirst("deviceId");
        String token = ex.getRequestHeaders().getFirst("token");
        return t != null && deviceId != null && md5("DEVICE_SALT_PREFIX" + deviceId + "DEVICE_SALT_INFIX" + t).equals(token);
    }

    /** The caller, from xUserId and a user hash made with that user's token and the same t. */
    private synchronized User user(HttpExchange ex) {
        String id = ex.getRequestHeaders().getFirst("xUserId");
        String hash = ex.getRequestHeaders().getFirst("xUserHash");
        String t = ex.getRequestHeaders().getFirst("t");
        if (id == null || hash == null) return null;
        User u = users.get(Long.parseLong(id));
        return u != null && u.token != null && md5("USER_SALT_PREFIX" + u.token + "USER_SALT_INFIX" + t).equals(hash) ? u : null;
    }

    private static JsonObject envelope(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static JsonObject ok(JsonElement rows) {
        JsonObject o = envelope(200, "ok");
        if (rows != null) o.add("rows", rows);
        return o;
    }

    // ---- the paths ----

    private synchronized JsonObject route(Req req, User user) throws IOException {
        switch (req.path) {
            case "/config": {
                JsonObject c = new JsonObject();
                c.addProperty("bookshelf_st", 1);
                c.addProperty("pay_switch_st", 1);
                return ok(c);
            }
            case "/config/devactive":
                return ok(null);
            case "/app/upgrade":
                return ok(upgrade());
            case "/captcha/validatecode": {
                String mobile = req.params.get("mobile");
                if (mobile == null || !mobile.matches("1\\d{10}")) return envelope(400, "手机号码不正确");
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(mobile, code);
                System.out.println("stub server: code " + code + " for " + mobile);
                return ok(null);
            }
            case "/app/user/login":
                return login(req.params.get("account"), req.params.get("verify_code"));
            case "/app/user/bind":
                return bind(user, req.params.get("account"), req.params.get("verify_code"));
            case "/app/user/updateuser":
                return updateUser(user, req);
            case "/app/user/logout":
                if (user != null) user.token = null;
                return ok(null);
            case "/app/category":
                return ok(categories());
            case "/app/category/catelist":
                return ok(subCates(req.intParam("cate_id", 0)));
            case "/app/category/bookdata":
                return ok(booksOfCate(req.intParam("cate_id", 0), req.intParam("st", -1), req.intParam("page", 1), req.intParam("length", 20)));
            case "/app/category/myselfcate":
                return ok(myselfCates(user, req.intParam("cate_id", 1)));
            case "/app/user/savemyselfcate":
                return saveMyselfCates(user, req.params.get("cateid_str"));
            case "/app/detail":
                return detail(req.intParam("book_id", 0));
            case "/v13/read/chapter":
                return catalog(req.intParam("book_id", 0), user);
            case "/v13/read/content":
                if (req.params.containsKey("length")) return buyChapters(user, req.intParam("book_id", 0), req.intParam("index", 1), req.intParam("length", 0));
                return content(req.intParam("book_id", 0), req.intParam("index", 1), req.intParam("buy_this_chapter", 0), user);
            case "/app/search":
            case "/v12/search":
                return search(req.body == null ? new JsonObject() : req.body.getAsJsonObject("data"));
            case "/app/rank/recommendbook":
                // gender 1 the boys', 0 the girls' (as the zones' type)
                return ok(booksOfSex(req.intParam("gender", 0) == 1 ? 1 : 2, 0, 6));
            case "/app/rank/index":
                return ok(storePage(0));
            case "/app/rank/boy":
            case "/app/rank/girl": {
                int sex = req.path.endsWith("boy") ? 1 : 2;
                if (!req.params.containsKey("page")) return ok(storePage(sex));
                int length = req.intParam("length", 4);
                return ok(booksOfSex(sex, (req.intParam("page", 1) - 1) * length, length));
            }
            case "/app/rank/bookarea": {
                // type 1 the boys' zone, 0 the girls'; d4 is page 1 of the zone's newest books (bookblock)
                int sex = req.intParam("type", 0) == 1 ? 1 : 2;
                JsonObject zone = new JsonObject();
                zone.add("d1", idSlides(booksOfSex(sex, 0, 3)));
                zone.add("d2", booksOfSex(sex, 0, 3));
                zone.add("d3", booksOfSex(sex, 3, 4));
                zone.add("d4", slice(byNewest(booksOfSex(sex, 0, 100)), 1, 10));
                return ok(zone);
            }
            case "/app/rank/bookblock": {
                // the zones' "more" list ids: 117 the boys', 120 the girls'
                int type = req.intParam("type", 0);
                JsonArray zone = booksOfSex(type == 117 ? 1 : type == 120 ? 2 : 0, 0, 100);
                return ok(slice(byNewest(zone), req.intParam("page", 1), req.intParam("length", 10)));
            }
            case "/app/rank/cateleft": {
                JsonArray ranks = new JsonArray();
                String[] names = {"热门榜", "新书榜", "完结榜"};
                for (int i = 0; i < names.length; i++) {
                    JsonObject r = new JsonObject();
                    r.addProperty("type", i + 1);
                    r.addProperty("name", names[i]);
                    ranks.add(r);
                }
                return ok(ranks);
            }
            case "/app/rank/rightbook":
                return ok(rank(req.intParam("type", 1), req.intParam("gender", 0), req.intParam("page", 1)));
            case "/v13/circle/index":
                return ok(circle());
            case "/v13/circle/lists":
                return ok(slice(topics(), req.intParam("page", 1), LIST_PAGE));
            case "/v13/circle/details": {
                JsonObject topic = topic(req.intParam("sid", 0));
                return topic == null ? envelope(404, "没有这个专题") : ok(topic);
            }
            case "/v13/circle/bookslist":
                return ok(slice(bookListSquare(req.intParam("type", 1)), req.intParam("page", 1), BOOKLIST_PAGE));
            case "/v13/circle/bookdetails": {
                JsonObject list = bookList(req.intParam("bid", 0), user);
                return list == null ? envelope(404, "没有这个书单") : ok(list);
            }
            case "/v13/rank/bookfree":
                return ok(freePage());
            case "/v13/rank/freebookall":
                return ok(slice(freeBooks(), req.intParam("page", 1), FREE_PAGE));
            case "/v13/rank/bookfinished":
                return ok(finishedPage());
            // task
            case "/v12/ticket/tasklist":
                return taskList(user, req.intParam("type", 1));
            case "/app/ticket/savetask":
                return saveTask(user, req.intParam("type", 0));
            case "/app/ticket/signst":
                return signState(user);
            case "/app/ticket/savesign":
                return saveSign(user);
            case "/app/ticket/signlist":
                return boxes(user);
            case "/app/ticket/savebox":
                return openBox(user, req.intParam("days", 0));
            case "/app/ticket/ticketlist":
                return ticketList(user, req.intParam("type", 0), req.intParam("page", 1));
            case "/app/ticket/sign":
                return signMonth(user);
            case "/app/ticket/repairsign":
                return repairSign(user, req.intParam("days", 0));
            case "/app/ticket/taskcompletest":
                return completeState(user);
            // shelf
            case "/app/read/bookshelf":
                return syncShelf(req, user);
            // account
            case "/app/user/acc":
                return account(user);
            case "/app/user/payrecord":
                return rechargeRecords(user, req.intParam("page", 1));
            case "/v13/user/traderecord":
                return tradeRecords(user, req.intParam("page", 1));
            case "/app/user/traderecord":
                return boughtBooks(user, req.intParam("page", 1));
            // pay and VIP
            case "/v13/pay/dopay":
            case "/v13/pay/alipay":
                return newOrder(user, req.intParam("money", 0), 0, req.path.endsWith("dopay"));
            case "/v13/payvip/vippay":
            case "/v13/payvip/vipalipay":
                return newOrder(user, 0, req.intParam("viptype", 0), req.path.endsWith("vippay"));
            case "/v12/pay/payst":
            case "/v12/jump/payst":
                return orderState(user, req.params.get("trans_id"));
            case "/v12/jump/firstpayst":
                return firstPay(user);
            case "/app/user/regreward":
                return regReward(user);
            case "/v13/user/uservipst":
                return user == null ? envelope(209, "请先登录") : ok(vipInfo(user));
            case "/v13/vipbook/index":
                return vipPage(user);
            case "/v13/category/subcate":
                return ok(storeTypes());
            case "/v13/category/bookcate":
                return ok(bookStore(req.intParam("type", 0), req.intParam("cate_id", -1), req.intParam("st", -1), req.intParam("page", 1), req.intParam("book_type", 1)));
            // reading time
            case "/v12/ticket/savereadtimelen":
                return saveReadTime(user, req.intParam("timelen", 0));
            case "/v12/ticket/taskweeklist":
                return readTimeTasks(user);
            case "/app/ticket/changetask":
                return claimReadTimeTask(user, req.intParam("tid", 0));
            // lists
            case "/app/user/readlog":
                return readLog(user, req.body);
            case "/v13/user/myfavorite":
                return myFavorites(user, req.intParam("type", 0), req.intParam("page", 1));
            case "/v13/circle/favorite":
                return favorite(user, req.intParam("id", 0), req.intParam("status", 0), req.intParam("type", 0));
            case "/v13/rank/weeklyrecommend":
                return weeklyRecommend(req.intParam("sid", 0));
            // settings
            case "/app/read/feedback":
                return submitFeedback(req, user);
            case "/app/read/feedback/list":
                return ok(feedbackPage(req, user, req.intParam("page", 1)));
            // detail: comments and the new user's red packet
            case "/app/comment/hotcommnet":
                return ok(hotComments(viewer(req, user), req.intParam("book_id", 0)));
            case "/app/comment/newscommnet":
                return ok(newComments(viewer(req, user), req.intParam("book_id", 0), req.intParam("cid", 0)));
            case "/app/comment/agree":
                return agree(viewer(req, user), req.intParam("book_id", 0), req.intParam("cid", 0));
            case "/app/comment/postcomment":
                return postComment(req, user);
            default:
                return envelope(404, "no such path: " + req.path);
        }
    }

    private JsonArray books() {
        return data.getAsJsonArray("books");
    }

    /** A store book, or a web-source book (ids from 10000000, read in ReadXActivity; in no list). */
    private JsonObject book(int id) {
        JsonArray all = new JsonArray();
        all.addAll(books());
        all.addAll(data.getAsJsonArray("web_books"));
        for (JsonElement b : all) {
            if (b.getAsJsonObject().get("book_id").getAsInt() == id) return b.getAsJsonObject();
        }
        // books sold chapter by chapter, kept out of the store's lists
        for (JsonElement b : data.getAsJsonArray("serial_books")) {
            if (b.getAsJsonObject().get("book_id").getAsInt() == id) return b.getAsJsonObject();
        }
        return null;
    }

    /** A book as Books.Book carries it: no chapters, the cover on this server, the last chapter's name. */
    private JsonObject row(JsonObject b) {
        JsonObject r = b.deepCopy();
        JsonArray chapters = r.remove("chapters").getAsJsonArray();
        r.addProperty("cover", url() + "/covers/" + b.get("book_id").getAsInt() + ".png");
        r.addProperty("last_name", chapters.get(chapters.size() - 1).getAsJsonObject().get("name").getAsString());
        r.addProperty("last_index", chapters.size());
        // made up: book n (web book 10000000 + n) last updated n days before 2025-01-01
        r.addProperty("last_uptime", 1735689600L - 86400L * (b.get("book_id").getAsInt() % 10000000));
        return r;
    }

    private JsonArray booksOfSex(int sex, int skip, int count) {
        JsonArray out = new JsonArray();
        int seen = 0;
        for (JsonElement e : books()) {
            JsonObject b = e.getAsJsonObject();
            if (sex != 0 && b.get("sex").getAsInt() != sex) continue;
            if (seen++ < skip) continue;
            if (out.size() < count) out.add(row(b));
        }
        return out;
    }

    private JsonArray slides() {
        JsonArray slides = new JsonArray();
        for (JsonElement id : data.getAsJsonArray("hot")) {
            JsonObject s = new JsonObject();
            s.addProperty("url", "qt://book/" + id.getAsInt());
            s.addProperty("image", url() + "/covers/slide" + id.getAsInt() + ".png");
            slides.add(s);
        }
        return slides;
    }

    /** The featured (sex 0), boys' or girls' page: banners and its sections. */
    private JsonObject storePage(int sex) {
        JsonObject page = new JsonObject();
        page.add("slide", slides());
        page.add("recommend", booksOfSex(sex, 0, 3));
        JsonObject free = new JsonObject();
        free.addProperty("sec", 3600);
        free.add("bookList", booksOfSex(sex, 3, 3));
        page.add("free", free);
        page.add(sex == 0 ? "new" : "hot", booksOfSex(sex, 1, 4));
        page.add("end", finished(sex));
        page.add("fine", booksOfSex(sex, 0, 100));
        // the first page of "大家都在看", four a page as the app asks for the next
        if (sex != 0) page.add("alllook", booksOfSex(sex, 0, 4));
        return page;
    }

    private JsonArray finished(int sex) {
        JsonArray out = new JsonArray();
        for (JsonElement e : booksOfSex(sex, 0, 100)) {
            if (e.getAsJsonObject().get("status").getAsInt() == 1) out.add(e);
        }
        return out;
    }

    /** Rank 1 by size, 2 newest (highest id) first, 3 finished books; ten a page. */
    private JsonArray rank(int type, int sex, int page) {
        java.util.List<JsonObject> list = new java.util.ArrayList<>();
        for (JsonElement e : (type == 3 ? finished(sex) : booksOfSex(sex, 0, 100))) list.add(e.getAsJsonObject());
        list.sort((a, b) -> type == 1 ? b.get("size").getAsInt() - a.get("size").getAsInt()
                : b.get("book_id").getAsInt() - a.get("book_id").getAsInt());
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * 10; i < list.size() && out.size() < 10; i++) out.add(list.get(i));
        return out;
    }

    /** The circle: its hot topics and the first page of the recommended book lists. */
    private JsonObject circle() {
        JsonObject circle = new JsonObject();
        JsonArray hot = new JsonArray();
        for (JsonObject t : topics()) {
            JsonObject info = new JsonObject();
            for (String k : new String[]{"id", "show_type", "cover"}) info.add(k, t.get(k));
            hot.add(info);
        }
        circle.add("hot", hot);
        circle.add("share", slice(bookListSquare(1), 1, BOOKLIST_PAGE));
        return circle;
    }

    private JsonObject login(String mobile, String code) {
        if (mobile == null || code == null || !code.equals(codes.get(mobile))) return envelope(400, "验证码错误");
        codes.remove(mobile);
        User u = null;
        for (User each : users.values()) if (each.mobile.equals(mobile)) u = each;
        if (u == null) {
            u = new User();
            u.id = 1000 + users.size();
            u.mobile = mobile;
            u.balance = data.get("new_user_balance").getAsInt();
            u.nickname = "读者" + mobile.substring(7);
            u.avatar = url() + "/covers/avatar.png";
            users.put(u.id, u);
        }
        u.token = md5(mobile + System.nanoTime());
        return ok(info(u));
    }

    private JsonObject info(User u) {
        JsonObject info = new JsonObject();
        info.addProperty("user_id", u.id);
        info.addProperty("token", u.token);
        info.addProperty("nickname", u.nickname);
        info.addProperty("mobile", u.mobile);
        info.addProperty("avatar", u.avatar);
        info.addProperty("sex", u.sex);
        info.addProperty("birthday", u.birthday);
        info.addProperty("slogan", u.slogan);
        return info;
    }

    /** Binds another mobile to the signed-in user, with the code issued to that mobile. */
    private JsonObject bind(User user, String mobile, String code) {
        if (user == null) return envelope(209, "请先登录");
        if (mobile == null || !mobile.matches("1\\d{10}")) return envelope(201, "手机号格式错误");
        if (code == null || !code.equals(codes.get(mobile))) return envelope(203, "验证码错误");
        for (User each : users.values()) if (each != user && mobile.equals(each.mobile)) return envelope(215, "手机号已存在");
        codes.remove(mobile);
        user.mobile = mobile;
        return ok(null);
    }

    /** Form fields change the user's nickname, sex, birthday or slogan; a multipart upload, the avatar. */
    private JsonObject updateUser(User user, Req req) {
        if (user == null) return envelope(209, "请先登录");
        String type = req.ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            user.avatar = url() + "/covers/avatar-" + user.id + "-" + (++user.avatars) + ".png";
        }
        Map<String, String> p = req.params;
        if (p.containsKey("nickname")) user.nickname = p.get("nickname");
        if (p.containsKey("sex")) user.sex = Integer.parseInt(p.get("sex"));
        if (p.containsKey("birthday")) user.birthday = p.get("birthday");
        if (p.containsKey("slogan")) user.slogan = p.get("slogan");
        return ok(info(user));
    }

    private JsonArray categories() {
        JsonArray out = new JsonArray();
        for (int sex = 1; sex <= 2; sex++) {
            JsonObject top = new JsonObject();
            top.addProperty("id", sex);
            top.addProperty("name", sex == 1 ? "男生" : "女生");
            JsonArray child = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("categories")) {
                JsonObject c = e.getAsJsonObject();
                if (c.get("sex").getAsInt() != sex) continue;
                JsonObject sub = new JsonObject();
                sub.addProperty("id", c.get("id").getAsInt());
                sub.addProperty("name", c.get("name").getAsString());
                JsonArray covers = new JsonArray();
                for (JsonElement b : books()) {
                    if (b.getAsJsonObject().get("cate_id").getAsInt() == c.get("id").getAsInt() && covers.size() < 3) {
                        covers.add(url() + "/covers/" + b.getAsJsonObject().get("book_id").getAsInt() + ".png");
                    }
                }
                sub.add("cover", covers);
                sub.add("third", new JsonArray());
                child.add(sub);
            }
            top.add("child", child);
            out.add(top);
        }
        return out;
    }

    private JsonObject detail(int id) {
        JsonObject b = book(id);
        if (b == null) return envelope(404, "书籍不存在");
        JsonObject bundle = new JsonObject();
        bundle.add("bookInfo", row(b));
        JsonArray similar = new JsonArray();
        JsonArray allLike = new JsonArray();
        for (JsonElement e : books()) {
            JsonObject other = e.getAsJsonObject();
            if (other == b) continue;
            if (other.get("cate_id").getAsInt() == b.get("cate_id").getAsInt()) similar.add(row(other));
            else if (allLike.size() < 4) allLike.add(row(other));
        }
        bundle.add("similar", similar);
        bundle.add("allLike", allLike);
        return ok(bundle);
    }

    /** isvip: 0 free, 1 VIP not bought, 2 VIP bought (BookCatalog.hasReadPermission). */
    private static int vipState(JsonObject chapter, User user, int bookId, int index) {
        if (chapter.get("vip").getAsInt() == 0) return 0;
        return user != null && user.bought.contains(bookId + ":" + index) ? 2 : 1;
    }

    private JsonObject catalog(int id, User user) {
        JsonObject b = book(id);
        if (b == null) return envelope(404, "书籍不存在");
        JsonArray rows = new JsonArray();
        JsonArray chapters = b.getAsJsonArray("chapters");
        for (int i = 0; i < chapters.size(); i++) {
            JsonObject c = chapters.get(i).getAsJsonObject();
            JsonObject r = new JsonObject();
            r.addProperty("index", i + 1);
            r.addProperty("name", c.get("name").getAsString());
            r.addProperty("isvip", vipState(c, user, id, i + 1));
            r.addProperty("paymoney", c.get("price").getAsInt());
            rows.add(r);
        }
        return ok(rows);
    }

    private JsonObject content(int id, int index, int buy, User user) {
        JsonObject b = book(id);
        if (b == null || index < 1 || index > b.getAsJsonArray("chapters").size()) return envelope(404, "章节不存在");
        JsonObject c = b.getAsJsonArray("chapters").get(index - 1).getAsJsonObject();
        int state = vipState(c, user, id, index);
        int price = c.get("price").getAsInt();
        JsonObject rows = new JsonObject();
        if (state == 1 && user != null) {
            if (buy == 1 && user.balance >= price) {
                user.balance -= price;
                user.bought.add(id + ":" + index);
                recordTrade(user, id, price);
                state = 2;
            } else {
                // 3: asked to buy it with too little balance
                if (buy == 1) state = 3;
                JsonObject info = new JsonObject();
                info.addProperty("bookcoins", user.balance);
                info.addProperty("paycount", price);
                info.addProperty("booktickets", 0);
                rows.add("info", info);
            }
        }
        rows.addProperty("isvip", state);
        rows.addProperty("content", state == 1 || state == 3 ? "" : c.get("content").getAsString());
        return ok(rows);
    }



    /** t 0: hot words; t 1: names that hold the query; t 2: the matching books, ten a page. */
    private JsonObject search(JsonObject q) {
        int t = q.has("t") ? q.get("t").getAsInt() : 0;
        JsonArray rows = new JsonArray();
        if (t == 0) {
            for (JsonElement id : data.getAsJsonArray("hot")) {
                JsonObject h = new JsonObject();
                h.addProperty("book_name", book(id.getAsInt()).get("book_name").getAsString());
                rows.add(h);
            }
            return ok(rows);
        }
        String query = q.has("q") ? new String(Base64.getDecoder().decode(q.get("q").getAsString()), StandardCharsets.UTF_8).trim() : "";
        int page = q.has("page") ? q.get("page").getAsInt() : 1;
        int seen = 0;
        for (JsonElement e : books()) {
            JsonObject b = e.getAsJsonObject();
            if (query.isEmpty() || !(b.get("book_name").getAsString().contains(query) || b.get("author").getAsString().contains(query))) continue;
            if (t == 1) {
                JsonObject a = new JsonObject();
                a.addProperty("book_name", b.get("book_name").getAsString());
                rows.add(a);
            } else if (seen++ >= (page - 1) * 10 && rows.size() < 10) {
                rows.add(row(b));
            }
        }
        return ok(rows);
    }

    /** A 24x32 cover of one colour per book. */
    private static byte[] placeholderPng(String path) throws IOException {
        int seed = path.hashCode();
        int w = 24, h = 32;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0; y < h; y++) {
            int o = y * (1 + w * 3);
            for (int x = 0; x < w; x++) {
                raw[o + 1 + x * 3] = (byte) (80 + (seed & 0x7f));
                raw[o + 2 + x * 3] = (byte) (80 + ((seed >> 8) & 0x7f));
                raw[o + 3 + x * 3] = (byte) (80 + ((seed >> 16) & 0x7f));
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        int len = deflater.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(buf, len));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (body.length >>> 24), (byte) (body.length >>> 16), (byte) (body.length >>> 8), (byte) body.length});
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        long v = crc.getValue();
        out.write(new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }

    // ---- reading preferences and upgrades ----

    /** Each user's preferred category ids, as saved from the reading preferences. */
    private final Map<Long, Set<Integer>> preferredCates = new HashMap<>();
    private int latestVersionCode;
    private String latestUrl;

    /** The version /app/upgrade offers; 0 (the start) is older than any installed one. */
    public synchronized void setLatestVersion(int versionCode, String url) {
        latestVersionCode = versionCode;
        latestUrl = url;
    }

    /** The categories a user saved last, or an empty set. */
    public synchronized Set<Integer> preferredCates(long userId) {
        Set<Integer> ids = preferredCates.get(userId);
        return ids == null ? new HashSet<>() : new HashSet<>(ids);
    }

    private JsonObject upgrade() {
        JsonObject r = new JsonObject();
        r.addProperty("version_code", latestVersionCode);
        r.addProperty("url", latestUrl != null ? latestUrl : url() + "/download/novel.apk");
        return r;
    }

    /** Stand-in bytes for the apk a download serves. */
    private static byte[] apkBytes() {
        byte[] bytes = new byte[64 * 1024];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        bytes[0] = 'P';
        bytes[1] = 'K';
        return bytes;
    }

    /** The categories of one sex (1 boys, 2 girls) as MyselfCateResp.SelectedCate, the user's saved ones marked. */
    private JsonArray myselfCates(User user, int sex) {
        Set<Integer> saved = user == null ? new HashSet<>() : preferredCates(user.id);
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("sex").getAsInt() != sex) continue;
            JsonObject r = new JsonObject();
            r.addProperty("cate_id", c.get("id").getAsInt());
            r.addProperty("cate_name", c.get("name").getAsString());
            r.addProperty("is_select", saved.contains(c.get("id").getAsInt()) ? 1 : 0);
            out.add(r);
        }
        return out;
    }

    /** cateid_str is the JSON list of the chosen SelectedCate objects; at least one is needed. */
    private JsonObject saveMyselfCates(User user, String cateidStr) {
        if (user == null) return envelope(209, "请先登录");
        Set<Integer> ids = new HashSet<>();
        try {
            for (JsonElement e : new JsonParser().parse(cateidStr).getAsJsonArray()) {
                ids.add(e.getAsJsonObject().get("cate_id").getAsInt());
            }
        } catch (RuntimeException e) {
            return envelope(400, "分类格式不正确");
        }
        if (ids.isEmpty()) return envelope(400, "请选择至少一个分类");
        preferredCates.put(user.id, ids);
        return ok(null);
    }

    // ---- task: tasks, sign-ins, boxes and tickets ----

    /** A user's sign-in days, claimed tasks, opened boxes and tickets. */
    static class TaskState {
        final Set<LocalDate> signed = new HashSet<>();
        // newbie tasks by id, daily ones by id@day
        final Set<String> claimed = new HashSet<>();
        final Set<Integer> opened = new HashSet<>();
        final List<JsonObject> tickets = new ArrayList<>();
    }

    private final Map<Long, TaskState> taskStates = new HashMap<>();
    // id, title, tickets; 5 to 8 are newbie tasks (list type 1), 9 to 12 daily ones (list type 0)
    private static final Object[][] TASKS = {
            {5, "首充奖励", 50}, {6, "加入书架", 10}, {7, "完善个人偏好", 20}, {8, "绑定手机号", 20},
            {9, "阅读十五分钟", 10}, {10, "订阅任务", 10}, {11, "分享有礼", 5}, {12, "评论任务", 5}};
    private static final int[] BOX_DAYS = {7, 14, 21, 28};
    private static final int TICKET_PAGE = 10;
    private static final int REPAIR_COINS = 20;

    private TaskState taskState(User user) {
        return taskStates.computeIfAbsent(user.id, id -> new TaskState());
    }

    /** For tests and demos: a sign-in on an earlier day, as if made then. */
    public synchronized void signedOn(String mobile, LocalDate day) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) taskState(u).signed.add(day);
    }

    private static String claimKey(int id) {
        return id < 9 ? String.valueOf(id) : id + "@" + LocalDate.now();
    }

    /** Whether a task is done: first pay, prefs, mobile, a chapter bought and a comment posted today the server sees; the others are done when the app reports them (saveTask). */
    private boolean taskDone(User user, int id) {
        String today = LocalDate.now().toString();
        switch (id) {
            case 5: return paidRecharges(user) > 0;
            case 7: return preferredCates.containsKey(user.id);
            case 8: return user.mobile != null;
            case 10: return trades.getOrDefault(user.id, new ArrayList<>()).stream().anyMatch(t -> t.get("create_at").getAsString().startsWith(today));
            case 12: return comments().stream().anyMatch(c -> c.get("user_id").getAsLong() == user.id && c.get("create_at").getAsString().startsWith(today));
            default: return true;
        }
    }

    private static boolean seenByServer(int id) {
        return id == 5 || id == 7 || id == 8 || id == 10 || id == 12;
    }

    private static Object[] task(int id) {
        for (Object[] t : TASKS) if ((int) t[0] == id) return t;
        return null;
    }

    private void grantTickets(User user, int count, String way) {
        JsonObject t = new JsonObject();
        t.addProperty("book_ticket", count);
        t.addProperty("type_name", way);
        t.addProperty("expire_at", LocalDate.now().plusDays(30).toString());
        taskState(user).tickets.add(0, t);
    }

    /** type 1 the newbie tasks, 0 the daily ones; status 0 to do, 1 done and not claimed, 2 claimed. */
    private JsonObject taskList(User user, int type) {
        if (user == null) return envelope(209, "请先登录");
        JsonArray rows = new JsonArray();
        for (Object[] t : TASKS) {
            int id = (int) t[0];
            if ((id < 9) != (type == 1)) continue;
            JsonObject r = new JsonObject();
            r.addProperty("id", id);
            r.addProperty("title", (String) t[1]);
            r.addProperty("ticket", (int) t[2]);
            boolean claimed = taskState(user).claimed.contains(claimKey(id));
            r.addProperty("status", claimed ? 2 : seenByServer(id) && taskDone(user, id) ? 1 : 0);
            rows.add(r);
        }
        return ok(rows);
    }

    /** Claims a task's tickets once (a daily task once a day); a task the server sees must be done first. */
    private JsonObject saveTask(User user, int id) {
        if (user == null) return envelope(209, "请先登录");
        Object[] t = task(id);
        if (t == null) return envelope(404, "没有这个任务");
        TaskState s = taskState(user);
        if (s.claimed.contains(claimKey(id))) return envelope(201, "任务奖励已经领取过啦");
        if (!taskDone(user, id)) return envelope(202, "任务还没有完成");
        s.claimed.add(claimKey(id));
        grantTickets(user, (int) t[2], (String) t[1]);
        return ok(signCount(s));
    }

    private static JsonObject signCount(TaskState s) {
        JsonObject rows = new JsonObject();
        rows.addProperty("signnum", s.signed.size());
        return rows;
    }

    private JsonObject signState(User user) {
        if (user == null) return envelope(209, "请先登录");
        TaskState s = taskState(user);
        JsonObject rows = signCount(s);
        rows.addProperty("status", s.signed.contains(LocalDate.now()) ? 1 : 0);
        return ok(rows);
    }

    /** Signs today in, once, for 10 tickets. */
    private JsonObject saveSign(User user) {
        if (user == null) return envelope(209, "请先登录");
        TaskState s = taskState(user);
        if (!s.signed.add(LocalDate.now())) return envelope(210, "今天已经签到过啦");
        grantTickets(user, 10, "每日签到");
        JsonObject rows = signCount(s);
        rows.add("booklist", rewardBooks(user));
        return ok(rows);
    }

    /** The four boxes by days signed: 0 not reached, 1 can be opened, 2 opened. */
    private JsonObject boxes(User user) {
        if (user == null) return envelope(209, "请先登录");
        TaskState s = taskState(user);
        JsonArray rows = new JsonArray();
        for (int days : BOX_DAYS) {
            JsonObject b = new JsonObject();
            b.addProperty("days", days);
            b.addProperty("status", s.opened.contains(days) ? 2 : s.signed.size() >= days ? 1 : 0);
            rows.add(b);
        }
        return ok(rows);
    }

    /** Opens the box of so many days, once, when that many days are signed: 10 tickets more for each week. */
    private JsonObject openBox(User user, int days) {
        if (user == null) return envelope(209, "请先登录");
        if (Arrays.stream(BOX_DAYS).noneMatch(d -> d == days)) return envelope(404, "没有这个宝箱");
        TaskState s = taskState(user);
        if (s.signed.size() < days) return envelope(202, "签到天数不足");
        if (!s.opened.add(days)) return envelope(201, "您已经领取过啦");
        int count = 10 + days / 7 * 10;
        grantTickets(user, count, "签到宝箱");
        JsonObject rows = new JsonObject();
        rows.addProperty("ticket", count);
        return ok(rows);
    }

    /** The month's calendar (SignListResp): a day signed is 1, a day gone by unsigned 2 (can be made up), others 0. */
    private JsonObject signMonth(User user) {
        if (user == null) return envelope(209, "请先登录");
        TaskState s = taskState(user);
        LocalDate today = LocalDate.now();
        JsonArray days = new JsonArray();
        for (int d = 1; d <= today.lengthOfMonth(); d++) {
            LocalDate day = today.withDayOfMonth(d);
            JsonObject item = new JsonObject();
            item.addProperty("isnull", 0);
            item.addProperty("days", d);
            item.addProperty("status", s.signed.contains(day) ? 1 : day.isBefore(today) ? 2 : 0);
            days.add(item);
        }
        JsonObject rows = new JsonObject();
        rows.addProperty("dates", today.getYear() + "年" + today.getMonthValue() + "月");
        rows.addProperty("signmum", s.signed.size());
        rows.addProperty("tickets", ticketCount(user));
        // blank cells before the 1st, weeks starting on Sunday
        rows.addProperty("weeks", String.valueOf(today.withDayOfMonth(1).getDayOfWeek().getValue() % 7));
        rows.addProperty("currentdays", String.valueOf(today.getDayOfMonth()));
        rows.add("data", days);
        return ok(rows);
    }

    /** The user's unexpired tickets; none is ever used here. */
    private int ticketCount(User user) {
        int tickets = 0;
        for (JsonObject t : taskState(user).tickets) {
            if (t.get("expire_at").getAsString().compareTo(LocalDate.now().toString()) >= 0) tickets += t.get("book_ticket").getAsInt();
        }
        return tickets;
    }

    /** Makes up a day gone by this month, once, for REPAIR_COINS of the balance; 10 tickets as for a sign-in. */
    private JsonObject repairSign(User user, int days) {
        if (user == null) return envelope(209, "请先登录");
        LocalDate today = LocalDate.now();
        if (days < 1 || days >= today.getDayOfMonth()) return envelope(202, "只能补签本月已过的日子");
        TaskState s = taskState(user);
        LocalDate day = today.withDayOfMonth(days);
        if (s.signed.contains(day)) return envelope(201, "这天已经签到过啦");
        if (user.balance < REPAIR_COINS) return envelope(216, "余额不足");
        user.balance -= REPAIR_COINS;
        s.signed.add(day);
        grantTickets(user, 10, "补签");
        return ok(signCount(s));
    }

    /** CheckStateResp for the shelf: days_st 1 signed today; sign_st 1 no day of the month to make up; task_st 1 no finished task unclaimed. */
    private JsonObject completeState(User user) {
        if (user == null) return envelope(209, "请先登录");
        TaskState s = taskState(user);
        LocalDate today = LocalDate.now();
        boolean missed = false;
        for (int d = 1; d < today.getDayOfMonth(); d++) missed |= !s.signed.contains(today.withDayOfMonth(d));
        boolean unclaimed = false;
        for (Object[] t : TASKS) {
            int id = (int) t[0];
            unclaimed |= seenByServer(id) && taskDone(user, id) && !s.claimed.contains(claimKey(id));
        }
        JsonObject rows = new JsonObject();
        rows.addProperty("days_st", s.signed.contains(today) ? 1 : 0);
        rows.addProperty("sign_st", missed ? 0 : 1);
        rows.addProperty("task_st", unclaimed ? 0 : 1);
        return ok(rows);
    }

    /** type 0 unused, 1 used, 2 expired; newest first, ten a page. */
    private JsonObject ticketList(User user, int type, int page) {
        if (user == null) return envelope(209, "请先登录");
        String today = LocalDate.now().toString();
        JsonArray rows = new JsonArray();
        // chapters are bought from the balance here, so no ticket is ever used
        if (type != 1) {
            List<JsonObject> match = new ArrayList<>();
            for (JsonObject t : taskState(user).tickets) {
                boolean expired = t.get("expire_at").getAsString().compareTo(today) < 0;
                if (expired == (type == 2)) match.add(t);
            }
            for (int i = (page - 1) * TICKET_PAGE; i >= 0 && i < match.size() && i < page * TICKET_PAGE; i++) rows.add(match.get(i));
        }
        return ok(rows);
    }

    // ---- account ----

    /** Each user's chapter purchases, oldest first: the book, the coins, the time. */
    private final Map<Long, java.util.List<JsonObject>> trades = new HashMap<>();
    /** Each user's recharge orders (PayRecard rows), oldest first; made by dopay and alipay. */
    private final Map<Long, java.util.List<JsonObject>> rechargeOrders = new HashMap<>();

    private static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA).format(new java.util.Date());
    }

    private void recordTrade(User user, int bookId, int coins) {
        JsonObject t = new JsonObject();
        t.addProperty("book_id", bookId);
        t.addProperty("trade_coin", coins);
        t.addProperty("create_at", now());
        trades.computeIfAbsent(user.id, k -> new java.util.ArrayList<>()).add(t);
    }

    private JsonObject account(User user) {
        if (user == null) return envelope(209, "请先登录");
        JsonObject acc = new JsonObject();
        acc.addProperty("bookcoins", String.valueOf(user.balance));
        acc.addProperty("booktickets", String.valueOf(ticketCount(user)));
        return ok(acc);
    }

    /** Ten a page, newest first. */
    private static JsonArray newestFirst(java.util.List<JsonObject> oldestFirst, int page) {
        JsonArray out = new JsonArray();
        for (int i = oldestFirst.size() - 1 - (page - 1) * 10; i >= 0 && out.size() < 10; i--) out.add(oldestFirst.get(i));
        return out;
    }

    private JsonObject rechargeRecords(User user, int page) {
        if (user == null) return envelope(209, "请先登录");
        return ok(newestFirst(rechargeOrders.getOrDefault(user.id, new java.util.ArrayList<>()), page));
    }

    /** A purchase as PurchaseBookRecard carries it: the book's row, the coins, no tickets, the time. */
    private JsonObject tradeRow(int bookId, int coins, String time) {
        JsonObject r = row(book(bookId));
        r.addProperty("trade_coin", String.valueOf(coins));
        r.addProperty("book_ticket", "0");
        r.addProperty("create_at", time);
        return r;
    }

    /** 消费记录: every chapter bought. */
    private JsonObject tradeRecords(User user, int page) {
        if (user == null) return envelope(209, "请先登录");
        java.util.List<JsonObject> rows = new java.util.ArrayList<>();
        for (JsonObject t : trades.getOrDefault(user.id, new java.util.ArrayList<>())) {
            rows.add(tradeRow(t.get("book_id").getAsInt(), t.get("trade_coin").getAsInt(), t.get("create_at").getAsString()));
        }
        return ok(newestFirst(rows, page));
    }

    /** 购买记录: each book bought from, with all it cost and the last purchase's time. */
    private JsonObject boughtBooks(User user, int page) {
        if (user == null) return envelope(209, "请先登录");
        Map<Integer, JsonObject> byBook = new LinkedHashMap<>();
        for (JsonObject t : trades.getOrDefault(user.id, new java.util.ArrayList<>())) {
            int bookId = t.get("book_id").getAsInt();
            JsonObject before = byBook.remove(bookId);
            int coins = t.get("trade_coin").getAsInt() + (before == null ? 0 : before.get("trade_coin").getAsInt());
            byBook.put(bookId, tradeRow(bookId, coins, t.get("create_at").getAsString()));
        }
        return ok(newestFirst(new java.util.ArrayList<>(byBook.values()), page));
    }

    // ---- lists: the read log, favourites, the week's picks ----

    private static final int LIST_PAGE = 10;
    /** Each user's read log by book id, and the book lists (type 0) and topics (type 1) they favourited. */
    private final Map<Long, Map<Integer, JsonObject>> readLogs = new HashMap<>();
    private final Map<Long, Set<Integer>> favoriteLists = new HashMap<>();
    private final Map<Long, Set<Integer>> favoriteTopics = new HashMap<>();

    private static JsonArray pageOf(java.util.List<JsonObject> all, int page) {
        return slice(all, page, LIST_PAGE);
    }

    /** HistoryRequest: stores post, drops delete, alldel 1 clears; answers the page, newest read first. */
    private JsonObject readLog(User user, JsonObject body) {
        if (user == null) return envelope(209, "请先登录");
        Map<Integer, JsonObject> log = readLogs.computeIfAbsent(user.id, k -> new HashMap<>());
        if (body == null) body = new JsonObject();
        if (body.has("alldel") && body.get("alldel").getAsInt() == 1) log.clear();
        if (body.has("delete")) {
            for (JsonElement e : body.getAsJsonArray("delete")) log.remove(e.getAsJsonObject().get("book_id").getAsInt());
        }
        if (body.has("post")) {
            for (JsonElement e : body.getAsJsonArray("post")) {
                JsonObject h = e.getAsJsonObject().deepCopy();
                h.remove("state_local");
                log.put(h.get("book_id").getAsInt(), h);
            }
        }
        java.util.List<JsonObject> all = new java.util.ArrayList<>(log.values());
        all.sort((x, y) -> Long.compare(y.get("read_time").getAsLong(), x.get("read_time").getAsLong()));
        int page = body.has("page") ? body.get("page").getAsInt() : 1;
        return ok(pageOf(all, page));
    }

    /** A book list (BookListDetail, type 0) or a topic (HotTopicDetails, type 1) as the user sees it; null if none. */
    private JsonObject circleItem(int type, int id, User user) {
        return type == 0 ? bookList(id, user) : topic(id);
    }

    private JsonObject favorite(User user, int id, int status, int type) {
        if (user == null) return envelope(209, "请先登录");
        JsonObject item = circleItem(type, id, user);
        if (item == null) return envelope(404, "没有这个" + (type == 0 ? "书单" : "专题"));
        Set<Integer> favs = (type == 0 ? favoriteLists : favoriteTopics).computeIfAbsent(user.id, k -> new java.util.LinkedHashSet<>());
        if (status == 1) favs.add(id);
        else favs.remove(id);
        return ok(null);
    }

    /** The user's favourites of one type, latest first, paged. */
    private JsonObject myFavorites(User user, int type, int page) {
        if (user == null) return envelope(209, "请先登录");
        java.util.List<JsonObject> all = new java.util.ArrayList<>();
        for (int id : (type == 0 ? favoriteLists : favoriteTopics).getOrDefault(user.id, new HashSet<>())) {
            all.add(0, circleItem(type, id, user));
        }
        return ok(pageOf(all, page));
    }

    /** Week sid's picks: five books, each week starting five further along the catalogue. */
    private JsonObject weeklyRecommend(int sid) {
        JsonArray all = books();
        JsonArray picks = new JsonArray();
        for (int i = 0; i < 5 && i < all.size(); i++) {
            picks.add(row(all.get((Math.max(sid, 0) * 5 + i) % all.size()).getAsJsonObject()));
        }
        JsonObject rows = new JsonObject();
        rows.add("book", picks);
        return ok(rows);
    }

    // ---- settings: feedback ----

    private final Map<String, java.util.List<JsonObject>> feedbacks = new HashMap<>();

    /** Feedback belongs to the signed-in user, or else to the device that sent it. */
    private static String feedbackOwner(Req req, User user) {
        return user != null ? "u" + user.id : "d" + req.ex.getRequestHeaders().getFirst("deviceId");
    }

    /** FeedBack's data: content is needed; it is answered at once with the service's reply. */
    private JsonObject submitFeedback(Req req, User user) {
        JsonObject d = req.body == null ? null : req.body.getAsJsonObject("data");
        String content = d == null || !d.has("content") ? "" : d.get("content").getAsString().trim();
        if (content.isEmpty()) return envelope(400, "请写下您遇到的问题");
        JsonObject item = new JsonObject();
        item.addProperty("content", content);
        item.addProperty("reply", "感谢反馈，客服已收到，会尽快处理");
        item.addProperty("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
        feedbacks.computeIfAbsent(feedbackOwner(req, user), k -> new java.util.ArrayList<>()).add(0, item);
        return ok(null);
    }

    /** The owner's feedback, newest first, 10 a page; no rows for an owner who has sent none. */
    private JsonArray feedbackPage(Req req, User user, int page) {
        java.util.List<JsonObject> all = feedbacks.getOrDefault(feedbackOwner(req, user), new java.util.ArrayList<>());
        if (all.isEmpty()) return null;
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * 10; i >= 0 && i < all.size() && i < page * 10; i++) out.add(all.get(i));
        return out;
    }

    // ---- categories' books, the circle's topics and book lists, free and finished books ----

    private static final int BOOKLIST_PAGE = 4;
    private static final int FREE_PAGE = 4;

    private JsonObject lists() {
        return data.getAsJsonObject("lists");
    }

    /** Rows page by page, length a page. */
    private static JsonArray slice(Iterable<? extends JsonElement> all, int page, int length) {
        JsonArray out = new JsonArray();
        int skip = Math.max(page - 1, 0) * length;
        for (JsonElement e : all) {
            if (skip-- > 0) continue;
            if (out.size() == length) break;
            out.add(e);
        }
        return out;
    }

    /** Books (rows), the highest id (the newest) first. */
    private static List<JsonObject> byNewest(JsonArray books) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : books) out.add(e.getAsJsonObject());
        out.sort((a, b) -> b.get("book_id").getAsInt() - a.get("book_id").getAsInt());
        return out;
    }

    /** Banners that name their book by id, as the zone, free and finished pages read them. */
    private JsonArray idSlides(JsonArray books) {
        JsonArray slides = new JsonArray();
        for (JsonElement e : books) {
            int id = e.getAsJsonObject().get("book_id").getAsInt();
            JsonObject s = new JsonObject();
            s.addProperty("url", String.valueOf(id));
            s.addProperty("image", url() + "/covers/slide" + id + ".png");
            slides.add(s);
        }
        return slides;
    }

    /** The sub-categories of a category, as NovelCate. */
    private JsonArray subCates(int cateId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : lists().getAsJsonArray("subcates")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("pid").getAsInt() != cateId) continue;
            JsonObject r = new JsonObject();
            r.addProperty("cate_id", c.get("id").getAsInt());
            r.addProperty("cate_name", c.get("name").getAsString());
            out.add(r);
        }
        return out;
    }

    /** A category's (or a sub-category's) books; st -1 all, 0 ongoing, 1 finished; paged by length. */
    private JsonArray booksOfCate(int cateId, int st, int page, int length) {
        Set<Integer> sub = null;
        for (JsonElement e : lists().getAsJsonArray("subcates")) {
            if (e.getAsJsonObject().get("id").getAsInt() != cateId) continue;
            sub = new HashSet<>();
            for (JsonElement id : e.getAsJsonObject().getAsJsonArray("books")) sub.add(id.getAsInt());
        }
        List<JsonObject> match = new ArrayList<>();
        for (JsonElement e : books()) {
            JsonObject b = e.getAsJsonObject();
            boolean inCate = sub != null ? sub.contains(b.get("book_id").getAsInt()) : b.get("cate_id").getAsInt() == cateId;
            boolean finished = b.get("status").getAsInt() == 1;
            if (inCate && (st == -1 || finished == (st == 1))) match.add(row(b));
        }
        return slice(match, page, length);
    }

    /** A topic per category (HotTopicDetails): its text names the category's books. */
    private List<JsonObject> topics() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            int id = c.get("id").getAsInt();
            StringBuilder names = new StringBuilder();
            for (JsonElement b : books()) {
                if (b.getAsJsonObject().get("cate_id").getAsInt() == id) names.append("《").append(b.getAsJsonObject().get("book_name").getAsString()).append("》");
            }
            JsonObject t = new JsonObject();
            t.addProperty("id", id);
            t.addProperty("show_type", 1);
            t.addProperty("title", c.get("name").getAsString() + "专题");
            t.addProperty("content", "本周" + c.get("name").getAsString() + "好书：" + names);
            t.addProperty("cover", url() + "/covers/topic" + id + ".png");
            out.add(t);
        }
        return out;
    }

    private JsonObject topic(int id) {
        for (JsonObject t : topics()) if (t.get("id").getAsInt() == id) return t;
        return null;
    }

    /** How many users hold the book list among their favourites. */
    private int collectCount(int listId) {
        int n = 0;
        for (Set<Integer> favs : favoriteLists.values()) if (favs.contains(listId)) n++;
        return n;
    }

    /** A book list as BookListDetail: its covers and books, its favourites, and whether the user holds it. */
    private JsonObject bookList(int id, User user) {
        for (JsonElement e : lists().getAsJsonArray("booklists")) {
            JsonObject l = e.getAsJsonObject();
            if (l.get("id").getAsInt() != id) continue;
            JsonObject r = l.deepCopy();
            JsonArray bookIds = r.remove("books").getAsJsonArray();
            JsonArray covers = new JsonArray();
            JsonArray rows = new JsonArray();
            for (JsonElement b : bookIds) {
                if (covers.size() < 3) covers.add(url() + "/covers/" + b.getAsInt() + ".png");
                rows.add(row(book(b.getAsInt())));
            }
            r.addProperty("avatar", url() + "/covers/avatar-list" + id + ".png");
            r.addProperty("book_count", bookIds.size());
            r.addProperty("collect_num", collectCount(id));
            r.addProperty("favorite", user != null && favoriteLists.getOrDefault(user.id, new HashSet<>()).contains(id) ? 1 : 0);
            r.add("cover", covers);
            r.add("book", rows);
            return r;
        }
        return null;
    }

    /** The square's book lists (BookListSquare): type 1 as recommended, 2 newest made first, 3 most favourited first. */
    private List<JsonObject> bookListSquare(int type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : lists().getAsJsonArray("booklists")) {
            JsonObject l = bookList(e.getAsJsonObject().get("id").getAsInt(), null);
            for (String k : new String[]{"nickname", "avatar", "favorite", "book"}) l.remove(k);
            out.add(l);
        }
        if (type == 2) out.sort((a, b) -> b.get("create_at").getAsString().compareTo(a.get("create_at").getAsString()));
        if (type == 3) out.sort((a, b) -> b.get("collect_num").getAsInt() - a.get("collect_num").getAsInt());
        for (JsonObject l : out) l.remove("create_at");
        return out;
    }

    /** The books with no VIP chapter, of one sex or (0) all. */
    private JsonArray freeBooks(int sex) {
        JsonArray out = new JsonArray();
        for (JsonElement e : books()) {
            JsonObject b = e.getAsJsonObject();
            if (!hasVipChapters(b) && (sex == 0 || b.get("sex").getAsInt() == sex)) out.add(row(b));
        }
        return out;
    }

    private JsonArray freeBooks() {
        return freeBooks(0);
    }

    /** The free books page: the limited-time free ones end with the week (sec: seconds left until Monday 00:00). */
    private JsonObject freePage() {
        JsonArray free = freeBooks();
        JsonObject page = new JsonObject();
        page.add("slide", idSlides(slice(free, 1, 3)));
        JsonObject limit = new JsonObject();
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        java.time.LocalDateTime end = LocalDate.now().with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.MONDAY)).atStartOfDay();
        limit.addProperty("sec", java.time.Duration.between(now, end).getSeconds());
        limit.add("bookList", slice(free, 1, 3));
        page.add("free", limit);
        page.add("boy", freeBooks(1));
        page.add("girl", freeBooks(2));
        page.add("recommend", free);
        page.add("new", slice(byNewest(free), 1, 4));
        return page;
    }

    /** The finished books page: all of them, the boys', the girls' and the newest. */
    private JsonObject finishedPage() {
        JsonArray all = finished(0);
        JsonObject page = new JsonObject();
        page.add("slide", idSlides(slice(all, 1, 1)));
        page.add("recommend", all);
        page.add("boy", finished(1));
        page.add("girl", finished(2));
        page.add("new", slice(byNewest(all), 1, 4));
        return page;
    }

    // ---- detail: comments, likes, the red packet ----

    private static final int COMMENT_PAGE = 5;
    /** Every book's comments, oldest first, starting from data.json's; and who liked each comment. */
    private java.util.List<JsonObject> comments;
    private final Map<Integer, Set<String>> likes = new HashMap<>();

    /** Who reads: the signed-in user, else the device. */
    private static String viewer(Req req, User user) {
        return user != null ? "u" + user.id : "d" + req.ex.getRequestHeaders().getFirst("deviceId");
    }

    private java.util.List<JsonObject> comments() {
        if (comments == null) {
            comments = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray("comments")) comments.add(e.getAsJsonObject().deepCopy());
        }
        return comments;
    }

    private JsonObject comment(int id) {
        for (JsonObject c : comments()) if (c.get("id").getAsInt() == id) return c;
        return null;
    }

    /** A comment as Comment carries it, with whether this viewer liked it. */
    private JsonObject commentRow(JsonObject c, String viewer) {
        JsonObject r = c.deepCopy();
        r.remove("book_id");
        r.remove("user_id");
        r.addProperty("avatar", url() + "/covers/avatar" + c.get("user_id").getAsLong() + ".png");
        r.addProperty("is_agree", likes.getOrDefault(c.get("id").getAsInt(), new HashSet<>()).contains(viewer) ? 1 : 0);
        return r;
    }

    /** The book's comments with likes, most liked first, three at most. */
    private JsonArray hotComments(String viewer, int bookId) {
        java.util.List<JsonObject> hot = new ArrayList<>();
        for (JsonObject c : comments()) {
            if (c.get("book_id").getAsInt() == bookId && c.get("agree_num").getAsInt() > 0) hot.add(c);
        }
        hot.sort((a, b) -> b.get("agree_num").getAsInt() - a.get("agree_num").getAsInt());
        JsonArray out = new JsonArray();
        for (int i = 0; i < hot.size() && i < 3; i++) out.add(commentRow(hot.get(i), viewer));
        return out;
    }

    /** The book's comments newest first, a page at a time: those before comment cid when cid is given. */
    private JsonArray newComments(String viewer, int bookId, int cid) {
        JsonArray out = new JsonArray();
        for (int i = comments().size() - 1; i >= 0 && out.size() < COMMENT_PAGE; i--) {
            JsonObject c = comments().get(i);
            if (c.get("book_id").getAsInt() == bookId && (cid <= 0 || c.get("id").getAsInt() < cid)) out.add(commentRow(c, viewer));
        }
        return out;
    }

    /** A like counts once for each viewer. */
    private JsonObject agree(String viewer, int bookId, int cid) {
        JsonObject c = comment(cid);
        if (c == null || c.get("book_id").getAsInt() != bookId) return envelope(404, "评论不存在");
        if (!likes.computeIfAbsent(cid, k -> new HashSet<>()).add(viewer)) return envelope(201, "已经赞过了");
        c.addProperty("agree_num", c.get("agree_num").getAsInt() + 1);
        return ok(null);
    }

    /**
     * A post with uid is a reply (NovelApi.postReply): book_id then holds the comment's id and cid
     * the user answered, if any; without uid it is a comment on book_id. The writer is the caller.
     * The star field a comment post carries (NovelApi.postComment sends the user id there) is not
     * taken as a rating: the app offers none.
     */
    private JsonObject postComment(Req req, User user) {
        if (user == null) return envelope(209, "请先登录");
        String content = req.params.getOrDefault("content", "").trim();
        if (content.isEmpty()) return envelope(400, "请输入内容");
        int target = req.intParam("book_id", 0);
        if (req.params.containsKey("uid")) {
            JsonObject c = comment(target);
            if (c == null) return envelope(404, "评论不存在");
            JsonObject sub = new JsonObject();
            sub.addProperty("user_id", user.id);
            sub.addProperty("nickname", user.nickname);
            int to = req.intParam("cid", 0);
            for (JsonElement e : c.getAsJsonArray("sub")) {
                if (to > 0 && e.getAsJsonObject().get("user_id").getAsLong() == to) sub.add("be_nickname", e.getAsJsonObject().get("nickname"));
            }
            sub.addProperty("content", content);
            c.getAsJsonArray("sub").add(sub);
            return ok(null);
        }
        if (book(target) == null) return envelope(404, "书籍不存在");
        JsonObject c = new JsonObject();
        c.addProperty("id", comments().isEmpty() ? 1 : comments().get(comments().size() - 1).get("id").getAsInt() + 1);
        c.addProperty("book_id", target);
        c.addProperty("user_id", user.id);
        c.addProperty("nickname", user.nickname);
        c.addProperty("content", content);
        c.addProperty("create_at", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
        c.addProperty("agree_num", 0);
        c.addProperty("star", 0);
        c.add("sub", new JsonArray());
        comments().add(c);
        return ok(null);
    }

    /** The new user's red packet: 2000 tickets the first time a user asks, none after. */
    private JsonObject regReward(User user) {
        if (user == null) return envelope(209, "请先登录");
        boolean first = taskState(user).claimed.add("regReward");
        if (first) grantTickets(user, 2000, "新用户红包");
        JsonObject rows = new JsonObject();
        rows.addProperty("tickets", first ? "2000" : "0");
        return ok(rows);
    }

    // ---- shelf: each owner's books, synced with each device; sign-in tips and reading time ----

    /** Each owner's shelf (a user "u"+id, a guest device "d"+dev_id): book id to the read time; and what each device of an owner holds since its last sync. */
    private final Map<String, Map<Integer, Long>> shelves = new HashMap<>();
    private final Map<String, Set<Integer>> deviceShelves = new HashMap<>();

    /** The book ids on a user's shelf here. */
    public synchronized Set<Integer> shelf(long userId) {
        return new HashSet<>(shelves.getOrDefault("u" + userId, new HashMap<>()).keySet());
    }

    /** ShelfBookInfo: the device's whole shelf. A book the device held at its last sync and no longer sends was removed there; the rest join the owner's shelf; answers the owner's shelf. */
    private JsonObject syncShelf(Req req, User user) {
        JsonObject d = req.body == null ? new JsonObject() : req.body.getAsJsonObject("data");
        String device = d.has("dev_id") && !d.get("dev_id").isJsonNull() ? d.get("dev_id").getAsString() : req.ex.getRequestHeaders().getFirst("deviceId");
        String owner = user != null ? "u" + user.id : "d" + device;
        Map<Integer, Long> shelf = shelves.computeIfAbsent(owner, k -> new LinkedHashMap<>());
        Map<Integer, Long> sent = new HashMap<>();
        if (d.has("book")) {
            for (JsonElement e : d.getAsJsonArray("book")) {
                int id = e.getAsJsonObject().get("book_id").getAsInt();
                if (book(id) != null) sent.put(id, e.getAsJsonObject().get("read_time").getAsLong());
            }
        }
        for (int id : deviceShelves.getOrDefault(owner + "|" + device, new HashSet<>())) {
            if (!sent.containsKey(id)) shelf.remove(id);
        }
        sent.forEach((id, time) -> shelf.merge(id, time, Math::max));
        deviceShelves.put(owner + "|" + device, new HashSet<>(shelf.keySet()));
        JsonArray rows = new JsonArray();
        JsonObject updates = data.getAsJsonObject("book_updates");
        shelf.forEach((id, readTime) -> {
            JsonObject r = row(book(id));
            long uptime = updates.has(String.valueOf(id)) ? updates.get(String.valueOf(id)).getAsLong() : 0;
            r.addProperty("last_index", book(id).getAsJsonArray("chapters").size());
            r.addProperty("last_uptime", uptime);
            r.addProperty("read_time", readTime);
            r.addProperty("has_new", readTime < uptime ? 1 : 0);
            rows.add(r);
        });
        return ok(rows);
    }

    /** Three books of the user's sex not on their shelf, given with a sign-in. */
    private JsonArray rewardBooks(User user) {
        Map<Integer, Long> shelf = shelves.getOrDefault("u" + user.id, new HashMap<>());
        JsonArray out = new JsonArray();
        for (JsonElement e : books()) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("sex").getAsInt() == user.sex && !shelf.containsKey(b.get("book_id").getAsInt()) && out.size() < 3) out.add(row(b));
        }
        return out;
    }


    // ---- downloads: buying a run of chapters and its zip ----

    /** Buys the unbought VIP chapters of index..index+length-1 from the balance (212 when short) and links their zip. */
    private JsonObject buyChapters(User user, int id, int index, int length) {
        if (user == null) return envelope(209, "请先登录");
        JsonObject b = book(id);
        if (b == null) return envelope(404, "书籍不存在");
        JsonArray chapters = b.getAsJsonArray("chapters");
        int last = Math.min(chapters.size(), index + length - 1);
        int cost = 0;
        for (int i = Math.max(index, 1); i <= last; i++) {
            JsonObject c = chapters.get(i - 1).getAsJsonObject();
            if (vipState(c, user, id, i) == 1) cost += c.get("price").getAsInt();
        }
        if (cost > user.balance) return envelope(212, "余额不足");
        for (int i = Math.max(index, 1); i <= last; i++) {
            JsonObject c = chapters.get(i - 1).getAsJsonObject();
            if (vipState(c, user, id, i) != 1) continue;
            user.balance -= c.get("price").getAsInt();
            user.bought.add(id + ":" + i);
            recordTrade(user, id, c.get("price").getAsInt());
        }
        JsonObject rows = new JsonObject();
        rows.addProperty("download", url() + "/zip/" + id + "?index=" + index + "&length=" + length);
        return ok(rows);
    }

    /** The catalog (catalog.json) and each chapter of the run the user may read (index.txt); null for no such book. */
    private synchronized byte[] chapterZip(User user, int id, int index, int length) throws IOException {
        JsonObject b = book(id);
        if (b == null) return null;
        JsonArray chapters = b.getAsJsonArray("chapters");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("catalog.json"));
            zip.write(gson.toJson(catalog(id, user).get("rows")).getBytes(StandardCharsets.UTF_8));
            for (int i = Math.max(index, 1); i <= Math.min(chapters.size(), index + length - 1); i++) {
                JsonObject c = chapters.get(i - 1).getAsJsonObject();
                if (vipState(c, user, id, i) == 1) continue;
                zip.putNextEntry(new java.util.zip.ZipEntry(i + ".txt"));
                zip.write(c.get("content").getAsString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    // ---- pay: recharge and VIP orders, VIP state, the new-user gift ----

    /** An order: coins (viptype 0) or a VIP plan; only paid() pays it. */
    static class Order {
        String id;
        User user;
        int money, viptype;
        boolean paid;
        JsonObject row;
    }

    private final Map<String, Order> orders = new LinkedHashMap<>();
    /** Each user's membership: vip_st and the day it ends. */
    private final Map<Long, Object[]> vips = new HashMap<>();

    private JsonObject pay() {
        return data.getAsJsonObject("pay");
    }

    private JsonObject vipPlan(int viptype) {
        for (JsonElement e : pay().getAsJsonArray("vip_plans")) {
            if (e.getAsJsonObject().get("viptype").getAsInt() == viptype) return e.getAsJsonObject();
        }
        return null;
    }

    /** Makes an unpaid order, answered as WeChat's prepay fields or Alipay's order string. */
    private JsonObject newOrder(User user, int money, int viptype, boolean wechat) {
        if (user == null) return envelope(209, "请先登录");
        if (viptype != 0) {
            JsonObject plan = vipPlan(viptype);
            if (plan == null) return envelope(404, "没有这个会员套餐");
            money = plan.get("money").getAsInt();
        } else if (money <= 0) {
            return envelope(400, "充值金额不正确");
        }
        Order o = new Order();
        o.id = "N" + user.id + "T" + (orders.size() + 1);
        o.user = user;
        o.money = money;
        o.viptype = viptype;
        if (viptype == 0) {
            o.row = new JsonObject();
            o.row.addProperty("money", String.valueOf(money));
            o.row.addProperty("bookcoins", String.valueOf(money * pay().get("coins_per_yuan").getAsInt()));
            o.row.addProperty("order_st", 0);
            o.row.addProperty("create_at", now());
            rechargeOrders.computeIfAbsent(user.id, k -> new java.util.ArrayList<>()).add(o.row);
        }
        orders.put(o.id, o);
        JsonObject rows = new JsonObject();
        rows.addProperty("order_id", o.id);
        if (wechat) {
            rows.addProperty("appid", "stub-app");
            rows.addProperty("partnerid", "stub-partner");
            rows.addProperty("prepayid", "prepay-" + o.id);
            rows.addProperty("noncestr", md5(o.id).substring(0, 16));
            rows.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            rows.addProperty("sign", md5("prepay-" + o.id));
        } else {
            rows.addProperty("data", "out_trade_no=" + o.id + "&total_amount=" + money);
        }
        return ok(rows);
    }

    /** order_st 0 unpaid, 1 paid; only the order's owner may ask. */
    private JsonObject orderState(User user, String id) {
        if (user == null) return envelope(209, "请先登录");
        Order o = orders.get(id);
        if (o == null || o.user != user) return envelope(404, "订单不存在");
        JsonObject rows = new JsonObject();
        rows.addProperty("order_st", o.paid ? 1 : 0);
        return ok(rows);
    }

    private int paidRecharges(User user) {
        int n = 0;
        for (Order o : orders.values()) if (o.user == user && o.viptype == 0 && o.paid) n++;
        return n;
    }

    /** 1 before the first paid recharge (it brings as many tickets as coins), 2 after. */
    private JsonObject firstPay(User user) {
        if (user == null) return envelope(209, "请先登录");
        JsonObject rows = new JsonObject();
        rows.addProperty("firstpayst", paidRecharges(user) == 0 ? 1 : 2);
        return ok(rows);
    }

    /** For tests: the id of the user's latest order, or null. */
    public synchronized String lastOrder(String mobile) {
        String last = null;
        for (Order o : orders.values()) if (mobile.equals(o.user.mobile)) last = o.id;
        return last;
    }

    /**
     * For tests, standing in for the payment provider's notice: pays the order once. A recharge adds
     * its coins to the balance and tickets (as many as the coins the first time, else the tier's
     * bonus); a VIP plan starts or lengthens the membership.
     */
    public synchronized void paid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || o.paid) return;
        if (o.viptype == 0) {
            boolean first = paidRecharges(o.user) == 0;
            o.paid = true;
            o.row.addProperty("order_st", 1);
            int coins = o.money * pay().get("coins_per_yuan").getAsInt();
            o.user.balance += coins;
            JsonObject bonus = pay().getAsJsonObject("bonus_tickets");
            int tickets = first ? coins : bonus.has(String.valueOf(o.money)) ? bonus.get(String.valueOf(o.money)).getAsInt() : 0;
            if (tickets > 0) grantTickets(o.user, tickets, first ? "首充赠送" : "充值赠送");
        } else {
            o.paid = true;
            JsonObject plan = vipPlan(o.viptype);
            Object[] vip = vips.get(o.user.id);
            boolean active = vip != null && !((LocalDate) vip[1]).isBefore(LocalDate.now());
            LocalDate from = active ? (LocalDate) vip[1] : LocalDate.now();
            int st = Math.max(plan.get("vip_st").getAsInt(), active ? (int) vip[0] : 0);
            vips.put(o.user.id, new Object[]{st, from.plusMonths(plan.get("months").getAsInt())});
        }
    }

    /** Vipinfo: vip_st 0 none (or ended), 1 VIP, 2 SVIP, and the day it ends. */
    private JsonObject vipInfo(User user) {
        Object[] vip = user == null ? null : vips.get(user.id);
        boolean active = vip != null && !((LocalDate) vip[1]).isBefore(LocalDate.now());
        JsonObject info = new JsonObject();
        info.addProperty("vip_st", active ? (int) vip[0] : 0);
        info.addProperty("expir_time", active ? vip[1].toString() : "");
        return info;
    }


    private static boolean hasVipChapters(JsonObject b) {
        for (JsonElement c : b.getAsJsonArray("chapters")) if (c.getAsJsonObject().get("vip").getAsInt() == 1) return true;
        return false;
    }

    /** The books with VIP chapters of one sex (0 all) as rows; priced with what their VIP chapters cost. */
    private JsonArray vipBooks(int sex) {
        JsonArray out = new JsonArray();
        for (JsonElement e : books()) {
            JsonObject b = e.getAsJsonObject();
            if (!hasVipChapters(b) || (sex != 0 && b.get("sex").getAsInt() != sex)) continue;
            int price = 0;
            for (JsonElement c : b.getAsJsonArray("chapters")) price += c.getAsJsonObject().get("price").getAsInt();
            JsonObject r = row(b);
            r.addProperty("book_price", price + "书币");
            out.add(r);
        }
        return out;
    }

    /** GetVipResp: the user's membership and the VIP books: today's free ones, the biggest first, by sex. */
    private JsonObject vipPage(User user) {
        JsonObject page = new JsonObject();
        page.add("vipinfo", vipInfo(user));
        JsonObject free = new JsonObject();
        free.addProperty("sec", java.time.Duration.between(java.time.LocalDateTime.now(), LocalDate.now().plusDays(1).atStartOfDay()).getSeconds());
        JsonArray freeBooks = new JsonArray();
        for (JsonElement e : vipBooks(0)) if (freeBooks.size() < 3) freeBooks.add(e);
        free.add("bookList", freeBooks);
        page.add("free", free);
        page.add("youlike", vipBooks(0));
        java.util.List<JsonObject> bySize = new java.util.ArrayList<>();
        for (JsonElement e : vipBooks(0)) bySize.add(e.getAsJsonObject());
        bySize.sort((a, b) -> b.get("size").getAsInt() - a.get("size").getAsInt());
        JsonArray recommend = new JsonArray();
        for (JsonObject b : bySize) recommend.add(b);
        page.add("recommend", recommend);
        page.add("girl", vipBooks(2));
        page.add("boy", vipBooks(1));
        return ok(page);
    }

    /** BookSTypeList: the categories of each sex. */
    private JsonObject storeTypes() {
        JsonObject types = new JsonObject();
        types.add("boy", new JsonArray());
        types.add("girl", new JsonArray());
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject t = new JsonObject();
            t.addProperty("id", c.get("id").getAsInt());
            t.addProperty("name", c.get("name").getAsString());
            types.getAsJsonArray(c.get("sex").getAsInt() == 1 ? "boy" : "girl").add(t);
        }
        return types;
    }

    /** The store (book_type 1 the VIP books, else all) by sex (0 all), category (-1 all), st (-1 all, 0 serial, 1 finished); ten a page. */
    private JsonArray bookStore(int sex, int cateId, int st, int page, int bookType) {
        java.util.List<JsonObject> match = new java.util.ArrayList<>();
        for (JsonElement e : books()) {
            JsonObject b = e.getAsJsonObject();
            if (bookType == 1 && !hasVipChapters(b)) continue;
            if (sex != 0 && b.get("sex").getAsInt() != sex) continue;
            if (cateId != -1 && b.get("cate_id").getAsInt() != cateId) continue;
            if (st != -1 && (b.get("status").getAsInt() == 1) != (st == 1)) continue;
            match.add(row(b));
        }
        return pageOf(match, page);
    }

    // ---- reading time ----

    /** Each user's seconds read, by week. */
    private final Map<Long, Map<String, Integer>> readSeconds = new HashMap<>();

    private static String thisWeek() {
        LocalDate d = LocalDate.now();
        return d.get(java.time.temporal.WeekFields.ISO.weekBasedYear()) + "W" + d.get(java.time.temporal.WeekFields.ISO.weekOfWeekBasedYear());
    }

    private int weekSeconds(User user) {
        return readSeconds.getOrDefault(user.id, new HashMap<>()).getOrDefault(thisWeek(), 0);
    }

    /** Adds the seconds reported (0 only asks) to this week's and answers the week's total. */
    private JsonObject saveReadTime(User user, int seconds) {
        if (user == null) return envelope(209, "请先登录");
        readSeconds.computeIfAbsent(user.id, k -> new HashMap<>()).merge(thisWeek(), Math.max(seconds, 0), Integer::sum);
        JsonObject rows = new JsonObject();
        rows.addProperty("timelen", weekSeconds(user));
        return ok(rows);
    }

    /** The week's reading-time tasks: 0 not reached, 1 reached, 2 claimed this week. */
    private JsonObject readTimeTasks(User user) {
        if (user == null) return envelope(209, "请先登录");
        JsonArray rows = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("read_time_tasks")) {
            JsonObject t = e.getAsJsonObject();
            JsonObject r = new JsonObject();
            r.addProperty("id", t.get("id").getAsInt());
            r.addProperty("title", "本周阅读" + t.get("minutes").getAsInt() + "分钟");
            r.addProperty("ticket", t.get("ticket").getAsInt());
            boolean claimed = taskState(user).claimed.contains(t.get("id").getAsInt() + "@" + thisWeek());
            r.addProperty("status", claimed ? 2 : weekSeconds(user) >= t.get("minutes").getAsInt() * 60 ? 1 : 0);
            rows.add(r);
        }
        return ok(rows);
    }

    /** Claims a reached reading-time task's tickets, once a week. */
    private JsonObject claimReadTimeTask(User user, int id) {
        if (user == null) return envelope(209, "请先登录");
        for (JsonElement e : data.getAsJsonArray("read_time_tasks")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("id").getAsInt() != id) continue;
            if (weekSeconds(user) < t.get("minutes").getAsInt() * 60) return envelope(202, "阅读时长不足");
            if (!taskState(user).claimed.add(id + "@" + thisWeek())) return envelope(201, "任务奖励已经领取过啦");
            grantTickets(user, t.get("ticket").getAsInt(), "本周阅读" + t.get("minutes").getAsInt() + "分钟");
            return ok(null);
        }
        return envelope(404, "没有这个任务");
    }
}
