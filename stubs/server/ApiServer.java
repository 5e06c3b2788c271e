// Stand-in for the app's account/VIP HTTP API server, which can't be had. It keeps accounts in
// memory (seeded from seed.json) and implements the five endpoints the app posts to, answering
// {"code":int,"msg":string,"obj":...} the way the app expects.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ApiServer extends LocalHttpServer {
    /** An account as stored and as returned in "obj"; field order is the JSON order. */
    static final class User {
        String username, password, nickName, loginType;
        int isVip;
        String vipType, vipDay, orderNo;
        boolean openVipFaild;

        User normalize() {
            if (nickName == null) nickName = username;
            if (loginType == null) loginType = "1";
            if (vipType == null) vipType = "";
            if (vipDay == null) vipDay = "";
            if (orderNo == null) orderNo = "";
            return this;
        }
    }

    private final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<>());
    private final JsonArray vipGoods;

    private ApiServer(int port, JsonArray vipGoods) throws IOException {
        super(port);
        this.vipGoods = vipGoods;
    }

    /**
     * Starts the server on 127.0.0.1. port 0 picks a free port. seedJson is the seed JSON text
     * ({"users":[...],"vipGoods":[...]}). Null means no users and no goods.
     */
    public static ApiServer start(int port, String seedJson) throws IOException {
        JsonObject seed = JsonParser.parseString(seedJson == null ? "{}" : seedJson).getAsJsonObject();
        JsonArray goods = seed.has("vipGoods") ? seed.getAsJsonArray("vipGoods") : new JsonArray();
        ApiServer api = new ApiServer(port, goods);
        if (seed.has("users")) {
            for (JsonElement e : seed.getAsJsonArray("users")) {
                User u = GSON.fromJson(e, User.class).normalize();
                api.users.put(u.username, u);
            }
        }
        api.start();
        return api;
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> p;
            try {
                p = parseForm(ex.getRequestURI().getRawQuery());
                p.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IllegalArgumentException bad) {
                send(ex, 400, reply(400, "参数格式错误", null));
                return;
            }
            String path = ex.getRequestURI().toString().replaceFirst("[?#].*", "").replaceAll("/{2,}", "/"); // tolerate "host/" + "/api/.."
            JsonObject answer;
            synchronized (users) {
                switch (path) {
                    case "/api/dologin" -> answer = login(p);
                    case "/api/updatePsw" -> answer = updatePassword(p);
                    case "/api/delAccount" -> answer = deleteAccount(p);
                    case "/api/queryVipPriceByKey" -> answer = reply(200, "success", vipGoods);
                    case "/api/updateVip" -> answer = updateVip(p);
                    default -> {
                        send(ex, 404, reply(404, "接口不存在", null));
                        return;
                    }
                }
            }
            send(ex, 200, answer);
        }
    }

    private JsonObject login(Map<String, String> p) {
        String name = p.get("username"), pwd = p.get("pwd");
        if (isEmpty(name) || isEmpty(pwd)) return reply(400, "账号或密码不能为空", null);
        User u = users.get(name);
        if (u == null) {
            u = new User();
            u.username = name;
            u.password = pwd;
            users.put(name, u.normalize());
        } else if (!pwd.equals(u.password)) {
            return reply(401, "账号或密码错误", null);
        }
        return reply(200, "登录成功", u);
    }

    private JsonObject updatePassword(Map<String, String> p) {
        String name = p.get("username"), oldPsw = p.get("oldPsw"), newPsw = p.get("newPsw");
        if (isEmpty(name) || isEmpty(oldPsw) || isEmpty(newPsw)) return reply(400, "参数不完整", null);
        User u = users.get(name);
        if (u == null || !oldPsw.equals(u.password)) return reply(401, "原密码错误", null);
        u.password = newPsw;
        return reply(200, "修改成功", u);
    }

    private JsonObject deleteAccount(Map<String, String> p) {
        String name = p.get("username"), pwd = p.get("password");
        if (isEmpty(name) || isEmpty(pwd)) return reply(400, "参数不完整", null);
        User u = users.get(name);
        if (u == null || !pwd.equals(u.password)) return reply(401, "账号或密码错误", null);
        users.remove(name);
        return reply(200, "注销成功", null);
    }

    private JsonObject updateVip(Map<String, String> p) {
        String name = p.get("username"), pwd = p.get("psw"), type = p.get("vipType");
        if (isEmpty(name) || isEmpty(pwd)) return reply(400, "参数不完整", null);
        User u = users.get(name);
        if (u == null || !pwd.equals(u.password)) return reply(401, "账号或密码错误", null);
        String day;
        if ("0".equals(type)) day = "";
        else if ("1".equals(type)) day = "365";
        else if ("2".equals(type)) day = "30";
        else return reply(400, "会员类型错误", null);
        u.isVip = 1;
        u.vipType = type;
        u.vipDay = day;
        u.orderNo = p.getOrDefault("orderNo", "");
        u.openVipFaild = false;
        return reply(200, "开通成功", u);
    }

    private static JsonObject reply(int code, String msg, Object obj) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("obj", GSON.toJsonTree(obj));
        return o;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Usage: java server.ApiServer [port=8080] [seed file=stubs/server/seed.json] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String seed = args.length > 1 ? args[1] : "stubs/server/seed.json";
        ApiServer api = start(port, Files.readString(Path.of(seed), StandardCharsets.UTF_8));
        System.out.println("ApiServer listening on " + api.baseUrl());
    }
}
