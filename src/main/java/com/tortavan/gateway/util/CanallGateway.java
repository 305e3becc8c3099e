/*
 * Talks to a smart-home cloud service on behalf of the app: every operation builds a JSON body
 * with JsonUtil, posts it asynchronously through HttpRequestManager to one endpoint, and hands the
 * parsed reply or a status code to a ReqCallBack. The login paths fetch a key, decode the supplied
 * password with EncryptUtil and finish in mlogin, which caches name, password, token and uid in
 * fields and persists name and password with SPUtil. Gateway, device, scene and control calls read
 * that cached session plus CurrentgatewayId, which getGateway or SetGateway fill in. init must run
 * before anything else, because the guards call equals on fields that start out null. A failure
 * code "8" from a data request sends control to autologin, which logs in again with the cached
 * name and password.
 */
package com.tortavan.gateway.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tortavan.gateway.beans.DeviceBean;
import com.tortavan.gateway.beans.GatewayBean;
import com.tortavan.gateway.beans.SceneBean;
import com.tortavan.gateway.beans.StatusBean;
import com.tortavan.gateway.beans.SubDeviceBean;
import com.tortavan.gateway.net.HttpRequestManager;
import com.tortavan.gateway.net.ReqCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CanallGateway {

    /**
     * Single endpoint for every operation; requests differ only in the JSON body built by
     * JsonUtil.
     */
    public static final String BASE_URL_CLOUD = "https://smarthomecloud.example/AppCtrl3";
    /**
     * Set only by init; used for HttpRequestManager setup and for every SPUtil read and write of
     * stored credentials and gateway id.
     */
    private Context context;

    /**
     * Login name cached by mlogin; together with Canalltoken it forms the "logged in" test used by
     * getGateway, getAllDevs, getScene, setSubDevState and runScene.
     */
    private String Canallname;
    /**
     * Password exactly as sent to the login request (after decoding), kept so autologin can repeat
     * the login.
     */
    private String Canallpwd;
    /**
     * Session token from the last successful mlogin or autologin; sent with every gateway, device
     * and scene request.
     */
    private String Canalltoken;
    /**
     * MAC address of the selected gateway, compared against GatewayBean.getMacAddr; an empty
     * string means nothing is selected and the gateway-bound calls answer "13".
     */
    private String CurrentgatewayId;
    private String CanallUid;
    /**
     * Latest gateway list received by getGateway or SetGateway; getCurrentgateway searches it for
     * CurrentgatewayId.
     */
    private List<GatewayBean> Canallgatewaylist;



    /**
     * Must be called once before any other method; it sets the context and replaces the null
     * defaults of the session fields.
     */
    public void init(Context context) {
        this.context = context;

        HttpRequestManager.init(context);
        // Empty strings rather than null let the equals("") guards report "12" or "13" instead of
        // throwing.
        CurrentgatewayId = new String();
        Canallname = new String();
        Canalltoken = new String();
        CanallUid = new String();
        Canallgatewaylist = new ArrayList<GatewayBean>();
    }

    /**
     * Fetches the password key for uname and delivers it unchanged; parse failures arrive as
     * onReqError, transport failures are forwarded as they are.
     */
    public void getpwdkey(final String uname,final ReqCallBack<String> reqcallBack) {
        String json = JsonUtil.jointGetPwdKey(uname);

        HttpRequestManager.getInstance().requestPostByAsynWithJson(BASE_URL_CLOUD, json,
                new ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        String key = null;
                        try {
                            key = JsonUtil.parsePwdKey(result);
                        } catch (JSONException e) {
                            // The return keeps a parse error from also reporting success with a
                            // null key.
                            reqcallBack.onReqError(e);
                            return;
                        }
                        reqcallBack.onReqSuccess(key);
                    }
                    @Override
                    public void onReqFailed(String failedCode) {
                        reqcallBack.onReqFailed(failedCode);
                    }

                    @Override
                    public void onReqError(Exception e) {
                        reqcallBack.onReqError(e);
                    }
                });
    }


    /**
     * Logs in with a name and an encoded password: asks the cloud for a key, decodes userpwd with
     * it, then runs mlogin; both arguments must be non-null, and if either is empty the answer is
     * "2" without a request.
     */
    public void login(final String username, final String userpwd, final ReqCallBack<String> reqCallBack) {

        if(username.length() > 0 && userpwd.length() > 0) {
            String json = JsonUtil.jointGetPwdKey(username);

            HttpRequestManager.getInstance().requestPostByAsynWithJson(BASE_URL_CLOUD, json,
                    new ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                // A null status from parseCloudResult is treated like malformed
                                // JSON, so the caller sees onReqError rather than a failure code.
                                String res = JsonUtil.parseCloudResult(result);
                                if(res == null) {
                                    throw new JSONException("json 数据错误");
                                }

                                // Only status "0" goes on to key handling; any other status, "1"
                                // included, is passed to the caller as the failure code itself.
                                switch (res) {
                                    case "0":
                                        handleResult(result);
                                        break;
                                    case "1":
                                        reqCallBack.onReqFailed("1");
                                        break;
                                    default:
                                        reqCallBack.onReqFailed(res);
                                        break;
                                }
                            } catch (JSONException e) {
                                reqCallBack.onReqError(e);
                            }
                        }
                        @Override
                        public void onReqFailed(String failedCode) {
                            reqCallBack.onReqFailed(failedCode);
                        }

                        @Override
                        public void onReqError(Exception e) {
                            reqCallBack.onReqError(e);
                        }

                        public void handleResult(String resultJson){
                            try {

                                // Parses the key from the same reply that carried status "0".
                                String Pwdkey = JsonUtil.parsePwdKey(resultJson);
                                if (Pwdkey != null) {
                                    // started turns true only after mlogin has been called without
                                    // throwing, so an exception from decode or from starting
                                    // mlogin leaves it false and the finally block takes the
                                    // fallback path.
                                    boolean started = false;
                                    try {
                                        EncryptUtil enc = new EncryptUtil();
                                        // The value passed in is not the plain password; it is
                                        // decoded with the server key, and only the decoded form
                                        // reaches the login request.
                                        String Upwd = enc.decode(userpwd, Pwdkey);
                                        mlogin(username, Upwd, reqCallBack);
                                        started = true;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        // If decoding failed, retry with the stored credentials of the same user
                                        if (!started) {
                                            // Fallback: stored credentials are reused only when
                                            // they belong to the same user name, and mlogin is
                                            // called with them directly because they were saved
                                            // already decoded.
                                            String uname = SPUtil.getCloudUname(context);
                                            String pwd = SPUtil.getCloudPwd(context);
                                            if (!TextUtils.isEmpty(uname)
                                                    && !TextUtils.isEmpty(pwd)
                                                    && username.equals(uname)) {
                                                mlogin(uname, pwd, reqCallBack);
                                            } else {
                                                // "15" is reported when nothing is stored, or when
                                                // the stored name differs from the one being logged
                                                // in.
                                                reqCallBack.onReqFailed("15");
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                reqCallBack.onReqError(e);
                            }
                        }
                    });
        } else {
            reqCallBack.onReqFailed("2");
        }
    }


    /**
     * Logs in from a scanned code: Scancode must be a JSON object whose "data" object has
     * non-empty "USER" and "PWD" entries, which then follow the same key, decode and mlogin path
     * as the two-argument login; input that is empty, not JSON or missing these entries answers
     * "16".
     */
    public void login(String Scancode, final ReqCallBack<String> reqCallBack) {
        if(Scancode.length() > 0) {

            // isjson lets the finally block go on only after a successful parse; when parsing
            // fails, the catch has already sent "16" and nothing more happens.
            boolean isjson = false;
            JSONObject code = null;
            try {
                code = new JSONObject(Scancode);
                isjson = true;
            } catch (JSONException e) {
                reqCallBack.onReqFailed("16");
            } finally {
                if(isjson) {
                    JSONObject data = code.optJSONObject("data");
                    // optJSONObject and optString turn missing keys into empty strings. For
                    // example, {"data":{"USER":"a"}} yields userpwd "" and ends with "16".
                    final String username = data != null ? data.optString("USER") : "";
                    final String userpwd = data != null ? data.optString("PWD") : "";
                    if(username.length() > 0 && userpwd.length() > 0) {
                        String json = JsonUtil.jointGetPwdKey(username);

                        HttpRequestManager.getInstance().requestPostByAsynWithJson(BASE_URL_CLOUD, json,
                                new ReqCallBack<String>() {
                                    @Override
                                    public void onReqSuccess(String result) {
                                        try {
                                            // Same status handling as the two-argument login: a
                                            // null status becomes onReqError, "0" continues, and
                                            // any other code is forwarded.
                                            String res = JsonUtil.parseCloudResult(result);
                                            if(res == null) {
                                                throw new JSONException("json 数据错误");
                                            }

                                            switch (res) {
                                                case "0":
                                                    handleResult(result);
                                                    break;
                                                case "1":
                                                    reqCallBack.onReqFailed("1");
                                                    break;
                                                default:
                                                    reqCallBack.onReqFailed(res);
                                                    break;
                                            }
                                        } catch (JSONException e) {
                                            reqCallBack.onReqError(e);
                                        }

                                    }
                                    @Override
                                    public void onReqFailed(String failedCode) {
                                        reqCallBack.onReqFailed(failedCode);
                                    }

                                    @Override
                                    public void onReqError(Exception e) {
                                        reqCallBack.onReqError(e);
                                    }

                                    // Same key, decode and fallback sequence as the two-argument
                                    // login, using the USER and PWD values taken from the scanned
                                    // JSON.
                                    public void handleResult(String resultJson){
                                        try {

                                            String Pwdkey = JsonUtil.parsePwdKey(resultJson);
                                            if(Pwdkey != null) {
                                                // As in the other login, started stays false if
                                                // decoding or the start of mlogin throws, which
                                                // leads to the stored-credential retry or "15".
                                                boolean started = false;
                                                try {
                                                    EncryptUtil enc = new EncryptUtil();
                                                    String Upwd = enc.decode(userpwd, Pwdkey);
                                                    mlogin(username, Upwd, reqCallBack);
                                                    started = true;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    // If decoding failed, retry with the stored credentials of the same user
                                                    if (!started) {
                                                        String uname = SPUtil.getCloudUname(context);
                                                        String pwd = SPUtil.getCloudPwd(context);
                                                        if (!TextUtils.isEmpty(uname)
                                                                && !TextUtils.isEmpty(pwd)
                                                                && username.equals(uname)) {
                                                            mlogin(uname, pwd, reqCallBack);
                                                        } else {
                                                            reqCallBack.onReqFailed("15");
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            reqCallBack.onReqError(e);
                                        }
                                    }
                                });
                    } else {

                        reqCallBack.onReqFailed("16");

                    }



                }
            }
        } else {
            reqCallBack.onReqFailed("16");
        }
    }


    /**
     * Sends the actual login; it succeeds only when the reply has both a non-empty token and a
     * non-empty uid, and then reports "0".
     */
    public void mlogin(final String username, final String password, final ReqCallBack<String> reqcallBack) {
        String json = JsonUtil.jointLoginServer(username,password);

        HttpRequestManager.getInstance().requestPostByAsynWithJson(BASE_URL_CLOUD, json,
                new ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        try {
                            String token = JsonUtil.parseGetToken(result);
                            String uid = JsonUtil.parseGetUid(result);
                            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(uid)) {
                                // The fields are updated only on success, so a failed attempt
                                // leaves the previous session as it was.
                                Canallname = username;
                                Canallpwd = password;
                                Canalltoken = token;
                                CanallUid = uid;
                                // The password is persisted in its decoded form, which is why
                                // login(callBack) and the fallback paths pass it to mlogin without
                                // decoding it again.
                                SPUtil.setCloudUname(context, username);
                                SPUtil.setCloudPwd(context, password);
                                reqcallBack.onReqSuccess("0");
                            } else {
                                // A reply without token or uid counts as failure "1"; the raw
                                // reply is logged for inspection.
                                reqcallBack.onReqFailed("1");
                                Log.i("xxx",result);
                            }
                        } catch (JSONException e) {
                            reqcallBack.onReqError(e);
                        }
                    }
                    @Override
                    public void onReqFailed(String failedCode) {
                        reqcallBack.onReqFailed(failedCode);
                    }

                    @Override
                    public void onReqError(Exception e) {
                        reqcallBack.onReqError(e);
                    }
                });
    }

    /**
     * Logs in again from the credentials saved by a previous mlogin; "12" when either one is
     * missing.
     */
    public void login(final ReqCallBack<String> callBack){
        String uname = SPUtil.getCloudUname(context);
        String pwd = SPUtil.getCloudPwd(context);
        if(!TextUtils.isEmpty(uname) && !TextUtils.isEmpty(pwd)){
            mlogin(uname,pwd,callBack);
        }else{
            callBack.onReqFailed("12");
        }
    }


    /**
     * Repeats the login with the cached name and password and refreshes token and uid only when
     * both are present. Whenever the reply parses, the callback of the interrupted request then
     * receives failure "1" and not that request's result. The wildcard type allows callbacks of
     * any result type, since only the failure and error methods are called.
     */
    private void autologin(final ReqCallBack<?> callBack) {
        String json = JsonUtil.jointLoginServer(Canallname, Canallpwd);

        HttpRequestManager.getInstance().requestPostByAsynWithJson(BASE_URL_CLOUD, json,
                new ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        try {
                            String token = JsonUtil.parseGetToken(result);
                            String uid = JsonUtil.parseGetUid(result);
                            if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(uid)) {
                                Canalltoken = token;
                                CanallUid = uid;
                            }
                            callBack.onReqFailed("1");
                        } catch (JSONException e) {
                            callBack.onReqError(e);
                        }
                    }
                    @Override
                    public void onReqFailed(String failedCode) {
                        callBack.onReqFailed(failedCode);
                    }
                    @Override
                    public void onReqError(Exception e) {
                        callBack.onReqError(e);
                    }
                });
    }


    /**
     * Clears the session fields and the stored name, password and gateway id, then reports "0" at
     * once, with no network call.
     */
    public void logout(final ReqCallBack<String> reqcallBack) {
        Canallname = "";
        Canallpwd = "";
        Canalltoken = "";
        CurrentgatewayId = "";
        SPUtil.setCloudUname(context, "");
        SPUtil.setCloudPwd(context, "");
        SPUtil.setGwId(context,"");
        reqcallBack.onReqSuccess("0");
    }

    /**
     * Returns null instead of an empty string when nobody is logged in.
     */
    public String getCurrentUname() {
        if (TextUtils.isEmpty(Canallname)) {
            return null;
        }
        return Canallname;
    }

    /**
     * Fetches the gateways of the logged-in user and replaces the cached list; "12" when there is
     * no name or token.
     */
    public void getGateway(final ReqCallBack<List<GatewayBean>> callBack) {

        if(!Canallname.equals("") && !Canalltoken.equals("")) {
            String json = JsonUtil.jointGetGatewayFromCloud(CanallUid, Canalltoken);

            HttpRequestManager.getInstance().requestPostByAsynWithJson(BASE_URL_CLOUD, json, new ReqCallBack<String>() {
                @Override
                public void onReqSuccess(String result) {
                    try {
                        List<GatewayBean> Gatewaylist = JsonUtil.parseGatewayList(result);
                        // The cache is replaced before selection so getCurrentgateway sees the new
                        // list.
                        Canallgatewaylist = Gatewaylist;

                        String savedgateway = SPUtil.getGwId(context);
                        // A default is picked only when nothing is selected yet: the saved id if
                        // it is still in the list, otherwise the first gateway, which is then
                        // saved. For example, list [A, B] with saved B selects B; with saved C it
                        // selects A and saves A. An empty list leaves the selection empty.
                        if (CurrentgatewayId.equals("")) {
                            if (Canallgatewaylist.size() > 0) {
                                boolean ishave = false;
                                if(!TextUtils.isEmpty(savedgateway)){
                                    for (int i = 0; i < Canallgatewaylist.size(); i++) {
                                        if (Canallgatewaylist.get(i).getMacAddr().equals(savedgateway)) {
                                            ishave = true;
                                        }
                                    }
                                }
                                if(ishave){
                                    CurrentgatewayId = savedgateway;
                                }else{
                                    CurrentgatewayId = Canallgatewaylist.get(0).getMacAddr();
                                    SPUtil.setGwId(context,CurrentgatewayId);
                                }
                            }
                        }
                        // The caller receives the fresh list whether or not a selection was made.
                        callBack.onReqSuccess(Gatewaylist);
                    } catch (JSONException e) {
                        callBack.onReqError(e);
                    }
                }
                @Override
                public void onReqFailed(String failedCode) {
                    // Code "8" goes to autologin instead of being forwarded, so the caller gets
                    // autologin's outcome.
                    if(failedCode.equals("8")) {
                        autologin(callBack);
                    } else {
                        callBack.onReqFailed(failedCode);
                    }
                }
                @Override
                public void onReqError(Exception e) {
                    callBack.onReqError(e);
                }
            });

        } else {
            callBack.onReqFailed("12");
        }
    }

    /**
     * Looks up the selected gateway in the cached list; null when nothing is selected or the id is
     * not in the list. The loop does not stop at the first match, so when MAC addresses repeat the
     * last matching entry wins.
     */
    public GatewayBean getCurrentgateway() {
        if (TextUtils.isEmpty(CurrentgatewayId)) {
            return null;
        }
        GatewayBean gatewayBean = null;
        for (int i = 0; i < Canallgatewaylist.size(); i++) {
            if (Canallgatewaylist.get(i).getMacAddr().equals(CurrentgatewayId)) {
                gatewayBean = Canallgatewaylist.get(i);
            }
        }
        return gatewayBean;
    }


    /**
     * Selects the gateway id saved in preferences; "13" when none is saved.
     */
    public void SetGateway(final ReqCallBack<String> callBack) {

        String gatewayId = SPUtil.getGwId(context);
        if(!TextUtils.isEmpty(gatewayId)){
            SetGateway(gatewayId,callBack);
        }else{
            callBack.onReqFailed("13");
        }

    }

    /**
     * Refreshes the list through getGateway and then selects gatewayId only if it appears there,
     * saving it and reporting "0"; otherwise "14". getGateway may already have picked a default,
     * which this call then overrides. For example, list [A, B] with gatewayId B selects B, and
     * with gatewayId C it answers "14".
     */
    public void SetGateway(final String gatewayId, final ReqCallBack<String> callBack) {

        getGateway(new ReqCallBack<List<GatewayBean>>() {
            @Override
            public void onReqSuccess(List<GatewayBean> result) {
                Canallgatewaylist = result;
                boolean have = false;
                for (int i = 0; i < Canallgatewaylist.size(); i++) {
                    if (Canallgatewaylist.get(i).getMacAddr().equals(gatewayId)) {
                        CurrentgatewayId = gatewayId;
                        SPUtil.setGwId(context,gatewayId);
                        have = true;
                    }
                }
                if(have){
                    callBack.onReqSuccess("0");
                }else{
                    callBack.onReqFailed("14");
                }
            }
            @Override
            public void onReqFailed(String failedCode) {
                // A code that getGateway forwards here gets the same "8" to autologin handling as
                // the direct requests.
                if(failedCode.equals("8")) {
                    autologin(callBack);
                } else {
                    callBack.onReqFailed(failedCode);
                }
            }
            @Override
            public void onReqError(Exception e) {
                callBack.onReqError(e);
            }
        });
    }


    /**
     * Fetches every device of one gateway and flattens their sub-device lists into a single list,
     * keeping device order and then sub-device order; the parse of the reply must give non-null
     * sub-lists for addAll.
     */
    private void getAllDevs(final String gatewayId, final ReqCallBack<List<SubDeviceBean>> callBack) {
        if(!Canallname.equals("") && !Canalltoken.equals("")) {
            String json = JsonUtil.jointGetAllDevsFromCloud(gatewayId, CanallUid, Canalltoken, -1);

            HttpRequestManager.getInstance().requestPostByAsynWithJson(BASE_URL_CLOUD, json, new ReqCallBack<String>() {
                @Override
                public void onReqSuccess(String result) {
                    try {
                        List<DeviceBean> devicelist = JsonUtil.parseGetAllDevs(result);

                        List<SubDeviceBean> subDevicelist = new ArrayList<SubDeviceBean>();

                        for (int i = 0; i < devicelist.size(); i++) {
                            subDevicelist.addAll(devicelist.get(i).getSubList());
                        }
                        callBack.onReqSuccess(subDevicelist);
                    } catch (JSONException e) {
                        callBack.onReqError(e);
                    }
                }
                @Override
                public void onReqFailed(String failedCode) {
                    // Code "8" triggers autologin, as in the other data requests.
                    if(failedCode.equals("8")) {
                        autologin(callBack);
                    } else {
                        callBack.onReqFailed(failedCode);
                    }
                }

                @Override
                public void onReqError(Exception e) {
                    callBack.onReqError(e);
                }
            });

        } else {
            callBack.onReqFailed("12");
        }
    }

    /**
     * Device list for the selected gateway; "13" until getGateway or SetGateway has chosen one.
     */
    public void GetDevsList(final ReqCallBack<List<SubDeviceBean>> callBack) {
        if (CurrentgatewayId.equals("")) {
            callBack.onReqFailed("13");
        } else {
            getAllDevs(CurrentgatewayId,callBack);
        }
    }


    /**
     * Fetches the scenes of one gateway and passes the parsed list through; requires a logged-in
     * session, otherwise "12".
     */
    private void getScene(String gatewayId,final ReqCallBack<List<SceneBean>> callBack) {

        if(!Canallname.equals("") && !Canalltoken.equals("")) {
            String json = JsonUtil.jointGetSceneFromCloud(gatewayId, CanallUid, Canalltoken, -1);
            HttpRequestManager.getInstance().requestPostByAsynWithJson(BASE_URL_CLOUD, json,
                    new ReqCallBack<String>() {
                        @Override
                        public void onReqSuccess(String result) {
                            try {
                                List<SceneBean> scenelist = JsonUtil.parseGetScene(result);
                                callBack.onReqSuccess(scenelist);
                            } catch (JSONException e) {
                                callBack.onReqError(e);
                            }
                        }
                        @Override
                        public void onReqFailed(String failedCode) {
                            if(failedCode.equals("8")) {
                                autologin(callBack);
                            } else {
                                callBack.onReqFailed(failedCode);
                            }
                        }
                        @Override
                        public void onReqError(Exception e) {
                            callBack.onReqError(e);
                        }
                    });

        } else {
            callBack.onReqFailed("12");
        }

    }

    /**
     * Scenes of the selected gateway; "13" when no gateway is selected.
     */
    public void getSceneList(final ReqCallBack<List<SceneBean>> callBack) {

        if (CurrentgatewayId.equals("")) {
            callBack.onReqFailed("13");
        } else {
            getScene(CurrentgatewayId,callBack);
        }

    }


    /**
     * Sends a state change for one sub-device of the selected gateway. The login check comes first
     * ("12"), then the gateway check ("13"). Any successful HTTP reply is reported as "0" without
     * reading its body.
     */
    public void setSubDevState(String devId, int subDevType, String subDevId, List<StatusBean> status, final ReqCallBack<String> callBack) {

        if(!Canallname.equals("") && !Canalltoken.equals("")) {

            if (CurrentgatewayId.equals("")) {
                callBack.onReqFailed("13");
            } else {
                String json = JsonUtil.jointSetLightFromCloud(CurrentgatewayId, CanallUid, Canalltoken, devId, subDevType, subDevId, status);

                HttpRequestManager.getInstance().requestPostByAsynWithJson(BASE_URL_CLOUD, json, new ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                            // The reply body is not parsed, so a refusal carried inside a
                            // successful response still counts as "0".
                            callBack.onReqSuccess("0");
                    }

                    @Override
                    public void onReqFailed(String failedCode) {
                        if(failedCode.equals("8")) {
                            autologin(callBack);
                        } else {
                            callBack.onReqFailed(failedCode);
                        }
                    }

                    @Override
                    public void onReqError(Exception e) {
                        callBack.onReqError(e);
                    }
                });

            }
        } else {
            callBack.onReqFailed("12");
        }

    }

    /**
     * Runs the scene with sceneId on the selected gateway; it has the same "12" and "13" checks as
     * setSubDevState, and any successful reply becomes "0".
     */
    public void runScene(int sceneId, final ReqCallBack<String> callBack) {

        if(!Canallname.equals("") && !Canalltoken.equals("")) {

            if (CurrentgatewayId.equals("")) {
                callBack.onReqFailed("13");
            } else {
                String json = JsonUtil.jointRunSceneFromCloud(CurrentgatewayId, CanallUid, Canalltoken, sceneId);

                HttpRequestManager.getInstance().requestPostByAsynWithJson(BASE_URL_CLOUD, json, new ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                            callBack.onReqSuccess("0");
                    }

                    @Override
                    public void onReqFailed(String failedCode) {
                        // Code "8" goes to autologin, so the caller receives "1" or autologin's
                        // own failure, not a scene result.
                        if(failedCode.equals("8")) {
                            autologin(callBack);
                        } else {
                            callBack.onReqFailed(failedCode);
                        }
                    }

                    @Override
                    public void onReqError(Exception e) {
                        callBack.onReqError(e);
                    }
                });

            }
        } else {
            callBack.onReqFailed("12");
        }

    }


}
