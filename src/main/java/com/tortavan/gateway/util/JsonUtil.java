/*
 * Builds the JSON request strings sent to the cloud service and parses its replies into strings
 * and bean lists. Every request carries version "1.0.0" and stype 7. Login and password-key
 * requests stop there, while the others add uid and token. Gateway commands wrap an inner command
 * object under GwCmd inside a ShMngGw envelope built by jointMngGw. Build methods swallow
 * JSONException and return whatever was assembled. Parse methods other than parseGetAllDevs and
 * parseGetScene first check the head through parseHead and throw JSONException when version or
 * stype is missing or empty.
 */
package com.tortavan.gateway.util;

import android.text.TextUtils;

import com.tortavan.gateway.beans.DeviceBean;
import com.tortavan.gateway.beans.GatewayBean;
import com.tortavan.gateway.beans.SceneBean;
import com.tortavan.gateway.beans.StatusBean;
import com.tortavan.gateway.beans.SubDeviceBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonUtil {
    /**
     * Shared head for requests that need a session: version, stype, uid and token, with no cmd
     * yet. It returns a JSONObject rather than text so callers can keep adding fields.
     */
    private static JSONObject jointHeadWithCloud(String uid, String token) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", "1.0.0");
            jsonObject.put("stype", 7);
            jsonObject.put("uid", uid);
            jsonObject.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Unlike session requests this has no uid or token, so it is built from scratch instead of
     * from jointHeadWithCloud.
     */
    static String jointLoginServer(String uname, String pwd) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", "1.0.0");
            jsonObject.put("stype", 7);
            jsonObject.put("cmd", "ShLoginServer");
            jsonObject.put("uname", uname);
            jsonObject.put("pwd", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Sends only the user name with the head fields; parsePwdKey reads the HourPwd field of a
     * reply.
     */
    static String jointGetPwdKey(String uname) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", "1.0.0");
            jsonObject.put("stype", 7);
            jsonObject.put("cmd", "ShGetHourPwd");
            jsonObject.put("uname", uname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Plain session request: the head plus a top-level cmd, with no GwCmd nesting, unlike the
     * gateway commands below.
     */
    static String jointGetGatewayFromCloud(String uid, String token) {
        JSONObject jsonObject = jointHeadWithCloud(uid, token);
        try {
            jsonObject.put("cmd", "ShGetGateway");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    static String jointGetAllDevsFromCloud(String GwId, String uid, String token, int devId) {
        JSONObject jsonObject = jointMngGw(GwId, uid, token);
        try {
            JSONObject object = new JSONObject();
            object.put("cmd", "ShGetAllDevs");
            // A devId of -1 leaves the key out. For example, devId 5 gives GwCmd
            // {"cmd":"ShGetAllDevs","devId":5}, while -1 gives just {"cmd":"ShGetAllDevs"}.
            if (devId != -1) {
                object.put("devId", devId);
            }
            jsonObject.put("GwCmd", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * devId and subDevId arrive as strings but are sent as numbers. Integer.parseInt throws
     * NumberFormatException on non-numeric text, which the JSONException catch does not handle, so
     * it reaches the caller. A null list throws NullPointerException at size().
     */
    static String jointSetLightFromCloud(String GwId, String uid, String token, String devId, int subDevType, String subDevId, List<StatusBean> list) {
        JSONObject jsonObject = jointMngGw(GwId, uid, token);
        try {
            JSONObject object = new JSONObject();
            object.put("cmd", "ShSetLight");
            object.put("devId", Integer.parseInt(devId));
            object.put("subDevType", subDevType);
            object.put("subDevId", Integer.parseInt(subDevId));
            // Each StatusBean becomes {type, value} at the same index, so list order is kept; an
            // empty list sends an empty state array.
            JSONArray state = new JSONArray();
            for (int j = 0; j < list.size(); j++) {
                JSONObject stateItem = new JSONObject();
                StatusBean statusBean = list.get(j);
                stateItem.put("type", statusBean.getType());
                stateItem.put("value", statusBean.getValue());
                state.put(j, stateItem);
            }
            object.put("state", state);
            jsonObject.put("GwCmd", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    static String jointGetSceneFromCloud(String GwId, String uid, String token, int id) {
        JSONObject jsonObject = jointMngGw(GwId, uid, token);
        try {
            JSONObject object = new JSONObject();
            object.put("cmd", "ShGetScene");
            // -1 omits id, the same convention as devId in jointGetAllDevsFromCloud.
            if (id != -1) {
                object.put("id", id);
            }
            jsonObject.put("GwCmd", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    static String jointRunSceneFromCloud(String GwId, String uid, String token, int id) {
        JSONObject jsonObject = jointMngGw(GwId, uid, token);
        try {
            JSONObject object = new JSONObject();
            object.put("cmd", "ShRunScene");
            // Unlike jointGetSceneFromCloud, id is sent whatever its value, including -1.
            object.put("id", id);
            jsonObject.put("GwCmd", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Envelope for every gateway command: the session head plus cmd ShMngGw and the target GwId,
     * with callers nesting their own command under GwCmd. For example, GwId "A", uid "u" and token
     * "t" give {version "1.0.0", stype 7, uid "u", token "t", cmd "ShMngGw", GwId "A"}.
     */
    private static JSONObject jointMngGw(String GwId, String uid, String token) {
        JSONObject jsonObject = jointHeadWithCloud(uid, token);
        try {
            jsonObject.put("cmd", "ShMngGw");
            jsonObject.put("GwId", GwId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**********************parse解析返回值********************************/
    private static boolean parseHead(String json) throws JSONException {
        // Malformed text throws JSONException here. optString turns the numeric stype 7 into "7"
        // and a missing key into "". Only an absent or empty version or stype fails the check;
        // their values are never compared.
        JSONObject jsonObject = new JSONObject(json);
        String version = jsonObject.optString("version");
        String stype = jsonObject.optString("stype");
        return !TextUtils.isEmpty(version) && !TextUtils.isEmpty(stype);
    }

    static String parseCloudResult(String json) throws JSONException {
        if (!parseHead(json)) {
            throw new JSONException("json数据结构错误");
        }
        // The text is parsed a second time after parseHead. A missing CloudResult yields "" rather
        // than null.
        JSONObject jsonObject = new JSONObject(json);
        return jsonObject.optString("CloudResult");
    }

    static String parseGwCmd(String json) throws JSONException {
        if (!parseHead(json)) {
            throw new JSONException("json数据结构错误");
        }
        // A nested GwCmd object comes back serialized as JSON text rather than as an object.
        JSONObject jsonObject = new JSONObject(json);
        return jsonObject.optString("GwCmd");
    }

    static String parseResult(String json) throws JSONException {
        if (!parseHead(json)) {
            throw new JSONException("json数据结构错误");
        }
        JSONObject jsonObject = new JSONObject(json);
        // A missing result field gives "", so callers should test for empty rather than null.
        return jsonObject.optString("result");
    }

    static String parseGetToken(String json) throws JSONException {
        if (!parseHead(json)) {
            throw new JSONException("json数据结构错误");
        }
        JSONObject jsonObject = new JSONObject(json);
        // A missing token gives "", not null.
        return jsonObject.optString("token");
    }

    static String parseGetUid(String json) throws JSONException {
        if (!parseHead(json)) {
            throw new JSONException("json数据结构错误");
        }
        JSONObject jsonObject = new JSONObject(json);
        // A missing uid gives "", not null.
        return jsonObject.optString("uid");
    }

    static String parsePwdKey(String json) throws JSONException {
        if (!parseHead(json)) {
            throw new JSONException("json数据结构错误");
        }
        JSONObject jsonObject = new JSONObject(json);
        // A missing HourPwd gives "", not null.
        return jsonObject.optString("HourPwd");
    }

    /**
     * A missing members array yields an empty list, not an error. getString makes any member
     * lacking alias or GwId fail the whole call with JSONException, discarding the members already
     * read. GwId is stored as the bean's mac address.
     */
    static List<GatewayBean> parseGatewayList(String json) throws JSONException {
        if (!parseHead(json)) {
            throw new JSONException("json数据结构错误");
        }
        List<GatewayBean> list = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(json);
        JSONArray array = jsonObject.optJSONArray("members");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                GatewayBean bean = new GatewayBean();
                bean.setAlias(object.getString("alias"));
                bean.setMacAddr(object.getString("GwId"));
                list.add(bean);
            }
        }
        return list;
    }

    /**
     * No head check here, so the text only needs to be a JSON object, and a missing devs array
     * gives an empty list. Each device keeps only its type 1 and type 3 sub-devices, and every
     * kept sub-device records its parent's devId, alias and status.
     */
    static List<DeviceBean> parseGetAllDevs(String json) throws JSONException {
        List<DeviceBean> list = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(json);
        JSONArray jsonArray = jsonObject.optJSONArray("devs");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                DeviceBean bean = new DeviceBean();
                // devId and alias are held in locals so each sub-device below can record its
                // parent.
                String devId = object.optString("devId");
                bean.setDevId(devId);
                String alias = object.optString("alias");
                bean.setAlias(alias);
                bean.setModel(object.optString("model"));
                // A missing signal reads as 0 and missing strings as "", so getModel() below never
                // returns null.
                bean.setSignal(object.optInt("signal"));
                bean.setStatus(object.optString("status"));
                JSONArray array = object.optJSONArray("subDevs");
                List<SubDeviceBean> subs = new ArrayList<>();
                if (array != null) {
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject obj = array.optJSONObject(j);
                        SubDeviceBean sub = new SubDeviceBean();
                        sub.setParentId(devId);
                        sub.setParentAlias(alias);
                        sub.setSubDevId(obj.optString("id"));
                        // A missing subDevType reads as 0, which is neither 1 nor 3, so such a
                        // sub-device is dropped below.
                        int subDevType = obj.optInt("subDevType");
                        sub.setSubDevType(subDevType);
                        if (subDevType == 2 && bean.getModel().equals("Z043_V1.0")) {
                            if (TextUtils.isEmpty(obj.optString("alias"))) {
                                switch (sub.getSubDevId()) {
                                    case "1":
                                        sub.setAlias("左上");
                                        break;
                                    case "2":
                                        sub.setAlias("右上");
                                        break;
                                    case "3":
                                        sub.setAlias("左下");
                                        break;
                                    case "4":
                                        sub.setAlias("右下");
                                        break;
                                }
                            } else {
                                sub.setAlias(obj.optString("alias"));
                            }
                        } else {
                            sub.setAlias(obj.optString("alias"));
                        }
                        // Each status entry becomes a StatusBean in array order; a missing status
                        // array leaves an empty list, never null.
                        JSONArray state = obj.optJSONArray("status");
                        List<StatusBean> statusBeanList = new ArrayList<>();
                        if (state != null) {
                            for (int k = 0; k < state.length(); k++) {
                                StatusBean statusBean = new StatusBean();
                                JSONObject stateItem = state.optJSONObject(k);
                                statusBean.setType(stateItem.optInt("type"));
                                statusBean.setValue(stateItem.optString("value"));
                                statusBeanList.add(statusBean);
                            }
                        }
                        sub.setStatus(statusBeanList);
                        // state receives the parent device's status string, which is separate from
                        // the per-sub-device status list set just above.
                        sub.setState(bean.getStatus());
                        // Only types 1 and 3 enter the list; every other type is parsed and then
                        // discarded.
                        if (subDevType == 1 || subDevType == 3) {
                            subs.add(sub);
                        }
                    }
                }
                // Devices with no kept sub-devices still appear, with an empty sub list.
                bean.setSubList(subs);
                list.add(bean);
            }
        }
        return list;
    }

    /**
     * Like parseGetAllDevs, this skips the head check. A missing members array gives an empty
     * list, and a missing id or name reads as 0 or "".
     */
    static List<SceneBean> parseGetScene(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        List<SceneBean> list = new ArrayList<>();
        JSONArray jsonArray = jsonObject.optJSONArray("members");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                SceneBean sceneBean = new SceneBean();
                JSONObject object = jsonArray.optJSONObject(i);
                sceneBean.setId(object.optInt("id"));
                sceneBean.setName(object.optString("name"));
                list.add(sceneBean);
            }
        }
        return list;
    }
}
