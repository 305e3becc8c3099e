/*
 * Each test gets a fresh CloudStandIn and a fresh CanallGateway, with the system property routing
 * every request to that server, so cloud tokens, keys and sub-device states don't carry from one
 * test to the next. started() makes further instances on the same Context to show what survives in
 * the SPUtil store and what belongs to a single instance. The helpers follow the order the gateway
 * calls need: signIn, then getGateway. Failures are checked by the code the callback receives.
 */
package com.tortavan.gateway.util;

import static com.tortavan.gateway.util.Answer.call;
import static com.tortavan.gateway.util.Answer.callForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.text.TextUtils;

import com.tortavan.gateway.beans.GatewayBean;
import com.tortavan.gateway.beans.SceneBean;
import com.tortavan.gateway.beans.StatusBean;
import com.tortavan.gateway.beans.SubDeviceBean;
import com.tortavan.gateway.net.HttpRequestManager;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstub.CloudStandIn;

/** Each job of the library as an app runs it, against the cloud stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CanallGatewayTest {
    private static final String USER = "alice";
    private static final String PASSWORD = "alice-secret";
    /**
     * GwIds of the user's two gateways, in the order the cloud lists them.
     */
    private static final String HOME = "A4C13800F001";
    private static final String COTTAGE = "A4C13800F002";

    private CloudStandIn cloud;
    private Context context;
    private CanallGateway gateway;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn("stubs/cloud.json");
        System.setProperty("canall.cloud.url", cloud.url());
        context = RuntimeEnvironment.getApplication();
        gateway = started();
    }

    @After
    public void tearDown() {
        cloud.stop();
        // Cleared so that a later test doesn't send requests to this stopped server.
        System.clearProperty("canall.cloud.url");
    }

    private CanallGateway started() {
        CanallGateway started = new CanallGateway();
        started.init(context);
        return started;
    }

    private static Answer<String> signIn(CanallGateway signingIn) throws InterruptedException {
        return callForText(cb -> signingIn.mlogin(USER, PASSWORD, cb));
    }

    private void signInWithGateway() throws InterruptedException {
        signIn(gateway);
        call(gateway::getGateway);
    }

    /**
     * Fetches the current hourly key with getpwdkey and encodes with it, which is the form login
     * decodes, as loginDecodesThePasswordWithTheHourlyKey shows.
     */
    private String encodedWithHourKey(String password) throws Exception {
        return new EncryptUtil().encode(password, callForText(cb -> gateway.getpwdkey(USER, cb)).result);
    }

    private static List<StatusBean> state(int type, String value) {
        StatusBean status = new StatusBean();
        status.setType(type);
        status.setValue(value);
        return Collections.singletonList(status);
    }

    @Test
    public void initStartsAnEmptySession() {
        // init also sets up HttpRequestManager, whose getInstance is null until then.
        assertNotNull(HttpRequestManager.getInstance());
        assertNull(gateway.getCurrentUname());
        assertNull(gateway.getCurrentgateway());
    }

    @Test
    public void getpwdkeyGivesTheHourlyKeyOrTheCloudsCode() throws Exception {
        assertFalse(TextUtils.isEmpty(callForText(cb -> gateway.getpwdkey(USER, cb)).result));
        assertEquals("1", callForText(cb -> gateway.getpwdkey("nobody", cb)).failed);
    }

    @Test
    public void mloginKeepsTheSessionAndStoresTheUser() throws Exception {
        assertEquals("0", signIn(gateway).result);
        assertEquals(USER, gateway.getCurrentUname());
        // mlogin stores the plain password, not an encoded one.
        assertEquals(USER, SPUtil.getCloudUname(context));
        assertEquals(PASSWORD, SPUtil.getCloudPwd(context));
    }

    @Test
    public void mloginWithAWrongPasswordGivesTheCloudsCode() throws Exception {
        assertEquals("1", callForText(cb -> gateway.mlogin(USER, "wrong", cb)).failed);
        assertNull(gateway.getCurrentUname());
    }

    @Test
    public void loginDecodesThePasswordWithTheHourlyKey() throws Exception {
        String encoded = encodedWithHourKey(PASSWORD);
        assertEquals("0", callForText(cb -> gateway.login(USER, encoded, cb)).result);
        assertEquals(PASSWORD, SPUtil.getCloudPwd(context));
    }

    @Test
    public void loginWithAPasswordThatDoesNotDecode() throws Exception {
        String wrong = new EncryptUtil().encode(PASSWORD, "not-the-hourly-key");
        // An empty password is refused with 2, and one that fails to decode with the hourly key
        // gives 15.
        assertEquals("2", callForText(cb -> gateway.login(USER, "", cb)).failed);
        assertEquals("15", callForText(cb -> gateway.login(USER, wrong, cb)).failed);
        signIn(gateway);
        // Once alice's credentials are stored, a fresh instance signs her in despite the
        // undecodable password, but a user other than the stored one still gets 15.
        assertEquals("0", callForText(cb -> started().login(USER, wrong, cb)).result);
        assertEquals("15", callForText(cb -> started().login("bob", wrong, cb)).failed);
    }

    @Test
    public void loginByScannedCode() throws Exception {
        // A scanned code is JSON whose data object holds USER and the encoded PWD.
        String code = new JSONObject().put("data",
                new JSONObject().put("USER", USER).put("PWD", encodedWithHourKey(PASSWORD))).toString();
        assertEquals("0", callForText(cb -> gateway.login(code, cb)).result);
        assertEquals(USER, gateway.getCurrentUname());
    }

    @Test
    public void aBadScannedCodeGives16() throws Exception {
        assertEquals("16", callForText(cb -> gateway.login("not a code", cb)).failed);
        // Text that is not JSON and a data object without PWD both give 16.
        assertEquals("16", callForText(cb -> gateway.login("{\"data\":{\"USER\":\"alice\"}}", cb)).failed);
    }

    @Test
    public void loginAgainWithTheStoredUser() throws Exception {
        // With nothing stored the answer is 12; after signIn, a new instance logs in from the
        // store alone.
        assertEquals("12", callForText(cb -> gateway.login(cb)).failed);
        signIn(gateway);
        CanallGateway again = started();
        assertEquals("0", callForText(cb -> again.login(cb)).result);
        assertEquals(USER, again.getCurrentUname());
    }

    @Test
    public void logoutClearsTheSessionAndTheStore() throws Exception {
        signInWithGateway();
        assertEquals("0", callForText(cb -> gateway.logout(cb)).result);
        assertNull(gateway.getCurrentUname());
        assertNull(gateway.getCurrentgateway());
        // logout also clears the stored name, password and GwId, and without a session getGateway
        // gives 12.
        assertEquals("", SPUtil.getCloudUname(context));
        assertEquals("", SPUtil.getCloudPwd(context));
        assertEquals("", SPUtil.getGwId(context));
        assertEquals("12", call(gateway::getGateway).failed);
    }

    @Test
    public void getGatewayListsTheGatewaysAndSavesTheFirst() throws Exception {
        signIn(gateway);
        List<GatewayBean> gateways = call(gateway::getGateway).result;
        // Both gateways come back in the cloud's order; with no saved GwId, the first becomes
        // current and its GwId is saved.
        assertEquals(2, gateways.size());
        assertEquals("Home", gateways.get(0).getAlias());
        assertEquals(COTTAGE, gateways.get(1).getMacAddr());
        assertEquals(HOME, gateway.getCurrentgateway().getMacAddr());
        assertEquals(HOME, SPUtil.getGwId(context));
    }

    @Test
    public void getGatewayPrefersTheSavedGateway() throws Exception {
        // A GwId saved before sign-in takes precedence over the first listed gateway.
        SPUtil.setGwId(context, COTTAGE);
        signIn(gateway);
        call(gateway::getGateway);
        assertEquals(COTTAGE, gateway.getCurrentgateway().getMacAddr());
    }

    @Test
    public void setGatewayChoosesAndSaves() throws Exception {
        signIn(gateway);
        assertEquals("0", callForText(cb -> gateway.SetGateway(COTTAGE, cb)).result);
        assertEquals(COTTAGE, gateway.getCurrentgateway().getMacAddr());
        // The GwId saved by SetGateway survives into a new instance, whose SetGateway without an
        // id reuses it.
        CanallGateway again = started();
        signIn(again);
        assertEquals("0", callForText(cb -> again.SetGateway(cb)).result);
        assertEquals(COTTAGE, again.getCurrentgateway().getMacAddr());
    }

    @Test
    public void setGatewayRejectsAMissingOrForeignGateway() throws Exception {
        signIn(gateway);
        // The answer is 13 when no GwId is saved yet, and 14 for an id that is not among the
        // user's gateways.
        assertEquals("13", callForText(cb -> gateway.SetGateway(cb)).failed);
        assertEquals("14", callForText(cb -> gateway.SetGateway("B8D61200E001", cb)).failed);
    }

    @Test
    public void getDevsListKeepsTypes1And3WithTheirParent() throws Exception {
        signInWithGateway();
        List<SubDeviceBean> subs = call(gateway::GetDevsList).result;
        // Three sub-devices in list order. The second is type 3, and its parent fields and state
        // come from device 1. The third belongs to device 2, which is offline.
        assertEquals(3, subs.size());
        SubDeviceBean curtain = subs.get(1);
        assertEquals(3, curtain.getSubDevType());
        assertEquals("3", curtain.getSubDevId());
        assertEquals("1", curtain.getParentId());
        assertEquals("Living room panel", curtain.getParentAlias());
        assertEquals("online", curtain.getState());
        assertEquals(2, curtain.getStatus().get(0).getType());
        assertEquals("2", subs.get(2).getParentId());
        assertEquals("offline", subs.get(2).getState());
    }

    @Test
    public void setSubDevStateIsSeenByTheNextList() throws Exception {
        signInWithGateway();
        // The address is parent id "1", type 1 and sub-device id "1"; the next list shows the
        // first sub-device's type 1 state at "1".
        assertEquals("0", callForText(cb -> gateway.setSubDevState("1", 1, "1", state(1, "1"), cb)).result);
        assertEquals("1", call(gateway::GetDevsList).result.get(0).getStatus().get(0).getValue());
    }

    @Test
    public void getSceneListGivesTheGatewaysScenes() throws Exception {
        signInWithGateway();
        List<SceneBean> scenes = call(gateway::getSceneList).result;
        assertEquals(2, scenes.size());
        assertEquals(2, scenes.get(1).getId());
        assertEquals("All off", scenes.get(1).getName());
    }

    @Test
    public void runSceneAppliesTheScenesStates() throws Exception {
        signInWithGateway();
        assertEquals("0", callForText(cb -> gateway.runScene(1, cb)).result);
        List<SubDeviceBean> subs = call(gateway::GetDevsList).result;
        // Scene 1 leaves the first sub-device at "1" and the second at "100".
        assertEquals("1", subs.get(0).getStatus().get(0).getValue());
        assertEquals("100", subs.get(1).getStatus().get(0).getValue());
    }

    @Test
    public void gatewayCallsNeedAGatewayThenASession() throws Exception {
        // With neither session nor gateway the answer is 12, so the session is checked before the
        // gateway; signed in without a gateway, the answer is 13.
        assertEquals("12", callForText(cb -> gateway.setSubDevState("1", 1, "1", state(1, "1"), cb)).failed);
        assertEquals("12", callForText(cb -> gateway.runScene(1, cb)).failed);
        signIn(gateway);
        assertEquals("13", call(gateway::GetDevsList).failed);
        assertEquals("13", call(gateway::getSceneList).failed);
        assertEquals("13", callForText(cb -> gateway.setSubDevState("1", 1, "1", state(1, "1"), cb)).failed);
        assertEquals("13", callForText(cb -> gateway.runScene(1, cb)).failed);
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheRetrySucceeds() throws Exception {
        signInWithGateway();
        // A sign-in from another instance makes the cloud issue a new token for the same uid,
        // which leaves this instance's token invalid.
        signIn(started());
        // The call that meets the old token fails with 1 and the next one succeeds, so the failed
        // call renewed the session; the same holds for a gateway call.
        assertEquals("1", call(gateway::getGateway).failed);
        assertEquals(2, call(gateway::getGateway).result.size());
        signIn(started());
        assertEquals("1", call(gateway::GetDevsList).failed);
        assertEquals(3, call(gateway::GetDevsList).result.size());
    }
}
