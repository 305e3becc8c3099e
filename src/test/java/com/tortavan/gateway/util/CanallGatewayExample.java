/*
 * Walks one session against CloudStandIn in order, each step relying on what the earlier ones
 * left. mlogin opens the session and getGateway picks the current gateway. The first listed
 * sub-device is then switched on and the list read back. The second scene is run, the list is read
 * again, and the session ends with logout. print shows each answer and returns it, so a step can
 * take its result from the one before.
 */
package com.tortavan.gateway.util;

import static com.tortavan.gateway.util.Answer.call;
import static com.tortavan.gateway.util.Answer.callForText;

import com.tortavan.gateway.beans.GatewayBean;
import com.tortavan.gateway.beans.SceneBean;
import com.tortavan.gateway.beans.StatusBean;
import com.tortavan.gateway.beans.SubDeviceBean;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstub.CloudStandIn;

/**
 * The app's part, once through, against the cloud stand-in of stubs/, printing each answer. Kept
 * out of the test run; run it with: mvn -B test -Dtest=CanallGatewayExample
 */
@RunWith(RobolectricTestRunner.class)
public class CanallGatewayExample {

    @Test
    public void run() throws Exception {
        CloudStandIn cloud = new CloudStandIn("stubs/cloud.json");
        System.setProperty("canall.cloud.url", cloud.url());
        CanallGateway gateway = new CanallGateway();
        gateway.init(RuntimeEnvironment.getApplication());

        print("mlogin(alice)", callForText(cb -> gateway.mlogin("alice", "alice-secret", cb)));
        print("getGateway()", call(gateway::getGateway));
        GatewayBean current = gateway.getCurrentgateway();
        System.out.println("getCurrentgateway(): " + (current == null ? null : describe(current)));
        List<SubDeviceBean> subs = print("GetDevsList()", call(gateway::GetDevsList)).result;
        SubDeviceBean first = subs.get(0);
        // One state, type 1 set to "1"; CanallGatewayTest expects the next GetDevsList to report
        // this value for the sub-device.
        StatusBean on = new StatusBean();
        on.setType(1);
        on.setValue("1");
        print("setSubDevState(" + first.getAlias() + " on)", callForText(cb -> gateway.setSubDevState(
                first.getParentId(), first.getSubDevType(), first.getSubDevId(), Collections.singletonList(on), cb)));
        print("GetDevsList()", call(gateway::GetDevsList));
        List<SceneBean> scenes = print("getSceneList()", call(gateway::getSceneList)).result;
        // scenes.get(1) is the second scene, which CanallGatewayTest expects to be named "All
        // off", so the following GetDevsList shows what it changed.
        print("runScene(" + scenes.get(1).getName() + ")", callForText(cb -> gateway.runScene(scenes.get(1).getId(), cb)));
        print("GetDevsList()", call(gateway::GetDevsList));
        print("logout()", callForText(gateway::logout));
        cloud.stop();
    }

    private static <T> Answer<T> print(String step, Answer<T> answer) {
        StringBuilder line = new StringBuilder(step).append(": ");
        // A failure code wins over an error or a result, so a failed step prints only its code,
        // such as "failed 12".
        if (answer.failed != null) {
            line.append("failed ").append(answer.failed);
        } else if (answer.error != null) {
            line.append("error ").append(answer.error);
        } else if (answer.result instanceof List) {
            for (Object item : (List<?>) answer.result) {
                line.append("\n  ").append(describe(item));
            }
        } else {
            line.append(answer.result);
        }
        System.out.println(line);
        return answer;
    }

    /**
     * Anything that is neither a GatewayBean nor a SceneBean is cast to SubDeviceBean, so an item
     * of another type would throw ClassCastException, and a null status list would throw
     * NullPointerException in the loop.
     */
    private static String describe(Object item) {
        if (item instanceof GatewayBean) {
            GatewayBean gateway = (GatewayBean) item;
            return "gateway " + gateway.getAlias() + " " + gateway.getMacAddr();
        }
        if (item instanceof SceneBean) {
            SceneBean scene = (SceneBean) item;
            return "scene " + scene.getId() + " " + scene.getName();
        }
        SubDeviceBean sub = (SubDeviceBean) item;
        StringBuilder states = new StringBuilder();
        for (StatusBean status : sub.getStatus()) {
            states.append(" ").append(status.getType()).append("=").append(status.getValue());
        }
        return "sub-device " + sub.getParentAlias() + " / " + sub.getAlias() + " (dev " + sub.getParentId()
                + ", type " + sub.getSubDevType() + ", id " + sub.getSubDevId() + ", " + sub.getState() + "):" + states;
    }
}
