/*
 * Stand-in for the smart-home cloud that CanallGateway talks to, which can't be reached here.
 * Not the real cloud: a small HTTP server on a free loopback port, started in the same JVM as the
 * tests and the example. Users, their gateways, devices and scenes come from a JSON data file
 * (stubs/cloud.json) and live in memory for the server's life; hourly keys and tokens are made here.
 * Replies echo the request's version and stype. CloudResult codes: "0" done, "1" unknown user or
 * wrong password, "8" invalid token, "9" a gateway that isn't the user's, "10" a device, sub-device
 * or scene that isn't on that gateway, "11" an unknown command. A request that is not JSON gets
 * HTTP 400.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStandIn {
    private static final String GATEWAY_NOT_YOURS = "9";
    private static final String NOT_ON_GATEWAY = "10";
    private static final String UNKNOWN_COMMAND = "11";

    private final JSONArray users;
    /** The one valid token of each uid: a new sign-in replaces the older one. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Hourly keys by user name and hour. */
    private final Map<String, String> hourKeys = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public CloudStandIn(String dataFile) throws IOException, JSONException {
        users = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                .getJSONArray("users");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/AppCtrl3";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject reply = answer(request);
            reply.put("version", request.opt("version"));
            reply.put("stype", request.opt("stype"));
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(JSONObject request) throws JSONException {
        String cmd = request.optString("cmd");
        if (cmd.equals("ShGetHourPwd") || cmd.equals("ShLoginServer")) {
            JSONObject user = find(users, "uname", request.optString("uname"));
            if (user == null) {
                return result("1");
            }
            if (cmd.equals("ShGetHourPwd")) {
                return result("0").put("HourPwd", hourKey(user.getString("uname")));
            }
            if (!user.getString("pwd").equals(request.optString("pwd"))) {
                return result("1");
            }
            String token = new BigInteger(128, random).toString(16);
            tokens.put(user.getString("uid"), token);
            return result("0").put("token", token).put("uid", user.getString("uid"));
        }
        JSONObject user = find(users, "uid", request.optString("uid"));
        if (user == null || !request.optString("token").equals(tokens.get(user.getString("uid")))) {
            return result("8");
        }
        if (cmd.equals("ShGetGateway")) {
            return result("0").put("members", members(user.getJSONArray("gateways"), "alias", "GwId"));
        }
        if (!cmd.equals("ShMngGw")) {
            return result(UNKNOWN_COMMAND);
        }
        JSONObject gateway = find(user.getJSONArray("gateways"), "GwId", request.optString("GwId"));
        if (gateway == null) {
            return result(GATEWAY_NOT_YOURS);
        }
        JSONObject gwCmd = request.getJSONObject("GwCmd");
        switch (gwCmd.optString("cmd")) {
            case "ShGetAllDevs":
                return result("0").put("devs", gateway.getJSONArray("devs"));
            case "ShGetScene":
                return result("0").put("members", members(gateway.getJSONArray("scenes"), "id", "name"));
            case "ShSetLight":
                return result(setStates(gateway, gwCmd) ? "0" : NOT_ON_GATEWAY);
            case "ShRunScene":
                JSONObject scene = find(gateway.getJSONArray("scenes"), "id", gwCmd.optString("id"));
                if (scene == null) {
                    return result(NOT_ON_GATEWAY);
                }
                JSONArray actions = scene.getJSONArray("actions");
                for (int i = 0; i < actions.length(); i++) {
                    setStates(gateway, actions.getJSONObject(i));
                }
                return result("0");
            default:
                return result(UNKNOWN_COMMAND);
        }
    }

    /**
     * Sets each given {type, value} on the sub-device named by devId, subDevType and subDevId,
     * adding the types it did not have. False when the gateway has no such sub-device.
     */
    private boolean setStates(JSONObject gateway, JSONObject command) throws JSONException {
        JSONObject dev = find(gateway.getJSONArray("devs"), "devId", command.optString("devId"));
        JSONObject sub = dev == null ? null : find(dev.getJSONArray("subDevs"), "id", command.optString("subDevId"));
        if (sub == null || sub.getInt("subDevType") != command.optInt("subDevType")) {
            return false;
        }
        JSONArray status = sub.getJSONArray("status");
        JSONArray state = command.getJSONArray("state");
        for (int i = 0; i < state.length(); i++) {
            JSONObject wanted = state.getJSONObject(i);
            JSONObject current = find(status, "type", wanted.optString("type"));
            if (current == null) {
                status.put(new JSONObject().put("type", wanted.getInt("type")).put("value", wanted.getString("value")));
            } else {
                current.put("value", wanted.getString("value"));
            }
        }
        return true;
    }

    private String hourKey(String uname) {
        String slot = uname + "@" + System.currentTimeMillis() / 3_600_000L;
        return hourKeys.computeIfAbsent(slot, s -> new BigInteger(64, random).toString(16));
    }

    /** Each item of the array with only the given fields, as a list reply's members. */
    private static JSONArray members(JSONArray items, String... fields) throws JSONException {
        JSONArray members = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject member = new JSONObject();
            for (String field : fields) {
                member.put(field, item.get(field));
            }
            members.put(member);
        }
        return members;
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (item.optString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static JSONObject result(String code) throws JSONException {
        return new JSONObject().put("CloudResult", code);
    }
}
