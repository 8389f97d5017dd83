/*
 * Checks that ServletRequestUtils reads typed values from request parameters and session
 * attributes, falling back to defaults or sentinels for values that are missing or unparsable.
 * Each test passes WebAppFixture.request a query string, a form body (either may be null) and a
 * lambda. The lambda runs against the real request, and the string it returns is compared
 * afterwards.
 */
package com.priteria.util;

import static com.priteria.WebAppFixture.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ServletRequestUtilsTest {

    /**
     * Encoded twice: the container undoes one layer when it decodes the form, leaving URL-encoded
     * JSON for the getters to decode themselves.
     */
    private static String twiceEncoded(String text) {
        return URLEncoder.encode(URLEncoder.encode(text, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    @Test
    void typedParametersWithDefaults() throws Exception {
        // The first argument is the query string; there is no body.
        String got = request("n=5&d=2.5&l=9000000000&b=TRUE&s=text&bad=x&empty=", null, req -> {
            ServletRequestUtils r = new ServletRequestUtils(req);
            return String.join("|", "" + r.getInt("n"), "" + r.getDouble("d"), "" + r.getLong("l"), "" + r.getBoolean("b"),
                    r.getString("s"), "" + r.getInt("bad", 7), "" + r.getInt("missing"), r.getString("missing", "def"),
                    "[" + r.getString("empty", "def") + "]", "" + r.getDouble("bad"), "" + r.getBoolean("missing", true));
        });
        // Missing or unparsable values without a default give -9999 (or -9999.0). "bad" with
        // default 7 gives 7. An empty value is returned as "" rather than the default. "TRUE"
        // reads as true. 9000000000 lies beyond the int range and is read with getLong.
        assertEquals("5|2.5|9000000000|true|text|7|-9999|def|[]|-9999.0|true", got);
    }

    @Test
    void jsonParametersAreUrlDecoded() throws Exception {
        // "{oops" is not valid JSON.
        String form = "obj=" + twiceEncoded("{\"a\":1,\"b\":\"x y\"}") + "&arr=" + twiceEncoded("[1,2]") + "&bad=" + twiceEncoded("{oops");
        String got = request(null, form, req -> {
            ServletRequestUtils r = new ServletRequestUtils(req);
            return new JSONArray().put(r.getJSONObject("obj")).put(r.getJSONArray("arr")).put(r.getJSONObject("bad"))
                    .put(r.getJSONArray("missing"));
        });
        // Invalid JSON gives an empty object, and a missing parameter gives an empty array.
        assertTrue(new JSONArray("[{\"a\":1,\"b\":\"x y\"},[1,2],{},[]]").similar(new JSONArray(got)), got);
    }

    @Test
    void sessionAttributes() throws Exception {
        String got = request(null, null, req -> {
            req.getSession().setAttribute("user", "ann");
            req.getSession().setAttribute("id", 42);
            req.getSession().setAttribute("rate", 2.5);
            req.getSession().setAttribute("admin", Boolean.TRUE);
            // Stored URL-encoded once, which getSessionJSONObject decodes before parsing.
            req.getSession().setAttribute("prefs", URLEncoder.encode("{\"lang\":\"en\"}", StandardCharsets.UTF_8));
            ServletRequestUtils r = new ServletRequestUtils(req);
            // The Integer 42 reads through both the int and the long getters. "ann" is not a
            // number, so getSessionInt falls back to 3. sessionExists is static and takes the
            // request.
            return String.join("|", r.getSessionString("user"), "" + r.getSessionInt("id"), "" + r.getSessionLong("id"),
                    "" + r.getSessionDouble("rate"), "" + r.getSessionBoolean("admin"), r.getSessionJSONObject("prefs").getString("lang"),
                    "" + r.getSessionInt("user", 3), r.getSessionString("missing", "none"),
                    "" + ServletRequestUtils.sessionExists(req, "user"));
        });
        assertEquals("ann|42|42|2.5|true|en|3|none|true", got);
    }
}
