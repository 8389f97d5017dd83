/*
 * Starts the example app in an embedded Tomcat, posts two items as form data, and reads them back
 * through a filter. The server is stopped in finally whatever the outcome. call sends a POST when
 * a form body is given and a GET otherwise, and returns the response body.
 */
package com.priteria.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ItemsAppTest {

    /**
     * setDoOutput with a body makes HttpURLConnection send a POST. getInputStream throws on an
     * error status, so a failed call fails the test.
     */
    private static String call(String url, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void postInsertsAnItemAndGetListsTheFilteredItems() throws Exception {
        // Port 0 lets the system pick a free port, and the port actually used is read back from
        // the connector.
        Tomcat tomcat = ItemsApp.start(0);
        try {
            String url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/items";
            JSONObject pen = new JSONObject(call(url, "name=pen&qty=5"));
            call(url, "name=cap&qty=1");
            assertEquals("pen", pen.getString("NAME"));
            // GT:QTY:2:int keeps items whose QTY is above 2, so pen (5) comes back and cap (1)
            // does not.
            JSONArray big = new JSONArray(call(url + "?filter=GT:QTY:2:int", null));
            assertEquals(1, big.length());
            assertEquals(pen.getLong("ID"), big.getJSONObject(0).getLong("ID"));
            assertEquals(5, big.getJSONObject(0).getInt("QTY"));
        } finally {
            // stop and then destroy run even when an assertion fails, so the server does not
            // outlive the test.
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
