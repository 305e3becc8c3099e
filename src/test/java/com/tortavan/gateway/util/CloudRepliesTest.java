/*
 * Checks HttpRequestManager directly through post, and checks CanallGateway against replies
 * CloudStandIn never gives. replyWith starts a second loopback server with fixed bodies and points
 * the system property at it, so a test can move requests from CloudStandIn to that server.
 * tearDown stops both servers and clears the property.
 */
package com.tortavan.gateway.util;

import static com.tortavan.gateway.util.Answer.callForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tortavan.gateway.beans.GatewayBean;
import com.tortavan.gateway.net.HttpRequestManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstub.CloudStandIn;

/** How HttpRequestManager maps a reply to the three answers, and what CanallGateway makes of it. */
@RunWith(RobolectricTestRunner.class)
public class CloudRepliesTest {
    private CloudStandIn cloud;
    private HttpServer fixedReply;
    private CanallGateway gateway;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn("stubs/cloud.json");
        System.setProperty("canall.cloud.url", cloud.url());
        gateway = new CanallGateway();
        gateway.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        cloud.stop();
        if (fixedReply != null) {
            fixedReply.stop(0);
        }
        System.clearProperty("canall.cloud.url");
    }

    /** Points the requests at a server that answers them with these bodies in turn, the last one again. */
    private void replyWith(String... bodies) throws IOException {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        fixedReply = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixedReply.createContext("/", exchange -> {
            // Math.min holds the index at the last body: with bodies A and B, the requests get A,
            // B, B, B and so on.
            String body = bodies[Math.min(requests.getAndIncrement(), bodies.length - 1)];
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        fixedReply.start();
        System.setProperty("canall.cloud.url", "http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + fixedReply.getAddress().getPort() + "/");
    }

    private static Answer<String> post(String json) throws InterruptedException {
        return callForText(cb -> HttpRequestManager.getInstance()
                .requestPostByAsynWithJson(CanallGateway.BASE_URL_CLOUD, json, cb));
    }

    @Test
    public void successesCarryTheBodyAndOtherCodesFail() throws Exception {
        Answer<String> key = post(JsonUtil.jointGetPwdKey("alice"));
        assertTrue(key.result.contains("HourPwd"));
        assertEquals("1", post(JsonUtil.jointGetPwdKey("nobody")).failed);
        assertEquals("8", post(JsonUtil.jointGetGatewayFromCloud("1001", "stale")).failed);
        // CloudStandIn answers text that is not JSON with HTTP 400, which arrives as failed "400"
        // rather than as a cloud code.
        assertEquals("400", post("not json").failed);
    }

    @Test
    public void aFailedConnectionOrAReplyThatIsNotJsonIsAnError() throws Exception {
        // The stopped server refuses the connection, so the answer is an IOException; an HTML body
        // parses as no JSON object, so it gives a JSONException.
        cloud.stop();
        assertTrue(post("{}").error instanceof IOException);
        replyWith("<html>busy</html>");
        assertTrue(post("{}").error instanceof JSONException);
    }

    @Test
    public void getpwdkeyAnswersOnceWhenTheReplyLacksItsHeader() throws Exception {
        // The reply succeeds by CloudResult but lacks version and stype, which CloudStandIn copies
        // from the request. getpwdkey then errs, and count checks that it answers only once.
        replyWith("{\"CloudResult\":\"0\",\"HourPwd\":\"k\"}");
        Answer<String> answer = callForText(cb -> gateway.getpwdkey("alice", cb));
        assertTrue(answer.error instanceof JSONException);
        assertEquals(1, answer.count);
    }

    @Test
    public void loginAnswersAKeyReplyWithoutItsHeaderOrItsResult() throws Exception {
        String scancode = "{\"data\":{\"USER\":\"alice\",\"PWD\":\"x\"}}";
        // A reply without CloudResult is a success to HttpRequestManager, but without version and
        // stype both login forms end in a JSONException.
        replyWith("{\"HourPwd\":\"k\"}");
        assertTrue(callForText(cb -> gateway.login("alice", "x", cb)).error instanceof JSONException);
        assertTrue(callForText(cb -> gateway.login(scancode, cb)).error instanceof JSONException);
        // Stopped here because replyWith overwrites fixedReply, so tearDown would stop only the
        // second server.
        fixedReply.stop(0);
        replyWith("{\"version\":\"1\",\"stype\":\"app\",\"HourPwd\":\"k\"}");
        assertEquals("", callForText(cb -> gateway.login("alice", "x", cb)).failed);
        assertEquals("", callForText(cb -> gateway.login(scancode, cb)).failed);
    }

    @Test
    public void renewalAnswersWhenTheNewSignInHasNoToken() throws Exception {
        assertEquals("0", callForText(cb -> gateway.mlogin("alice", "alice-secret", cb)).result);
        String head = "{\"version\":\"1\",\"stype\":\"app\",\"CloudResult\":";
        // getGateway first meets 8, then the renewing sign-in gets "0" without a token, and the
        // whole call fails with 1.
        replyWith(head + "\"8\"}", head + "\"0\"}");
        assertEquals("1", Answer.<List<GatewayBean>>call(gateway::getGateway).failed);
    }
}
