package com.priteria;

import com.priteria.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Test fixture: one embedded Tomcat with the web app's docBase src/main/webapp, so the library
 * reads WEB-INF/applicationContext.xml (H2 in Oracle mode) through the web app's class loader.
 */
public final class WebAppFixture {

    /** Work that a test runs inside a servlet request. */
    public interface Handler {
        Object handle(HttpServletRequest request) throws Exception;
    }

    public static final Path LOG_DIR = Path.of("target", "test-logs").toAbsolutePath();
    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger();
    private static Tomcat tomcat;
    private static Context context;

    private WebAppFixture() {
    }

    /** Embedded Tomcat with the web app at "" on the given port (0: a free one). */
    public static synchronized Context start(int port) throws Exception {
        if (context == null) {
            tomcat = new Tomcat();
            tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
            tomcat.setPort(port);
            tomcat.getConnector();
            context = tomcat.addContext("", new File("src/main/webapp").getAbsolutePath());
            context.setParentClassLoader(WebAppFixture.class.getClassLoader());
            Tomcat.addServlet(context, "run", new HttpServlet() {
                @Override
                protected void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
                    try {
                        Object result = HANDLERS.remove(req.getPathInfo().substring(1)).handle(req);
                        resp.setCharacterEncoding("UTF-8");
                        resp.getWriter().print(result);
                    } catch (Exception ex) {
                        resp.sendError(500, ex.toString());
                    }
                }
            });
            context.addServletMappingDecoded("/run/*", "run");
            tomcat.start();
            LogUtils.setPath(LOG_DIR.toString());
        }
        return context;
    }

    public static int port() {
        return tomcat.getConnector().getLocalPort();
    }

    /** Runs the work with the web app's class loader as the thread's context class loader. */
    public static <V> V inContext(Callable<V> work) throws Exception {
        ClassLoader webapp = start(0).getLoader().getClassLoader();
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(webapp);
        try {
            return work.call();
        } finally {
            thread.setContextClassLoader(old);
        }
    }

    /** Runs SQL statements on the web app's default data source. */
    public static void sql(String... statements) throws Exception {
        inContext(() -> {
            try (Connection conn = com.priteria.common.DBConnection.fetchConnection();
                 Statement st = conn.createStatement()) {
                for (String s : statements) {
                    st.execute(s);
                }
            }
            return null;
        });
    }

    /** The first column of a query's rows, as text. */
    public static java.util.List<String> column(String query) throws Exception {
        return inContext(() -> {
            java.util.List<String> values = new java.util.ArrayList<>();
            try (Connection conn = com.priteria.common.DBConnection.fetchConnection();
                 java.sql.ResultSet rs = conn.createStatement().executeQuery(query)) {
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
            return values;
        });
    }

    /**
     * Sends a request with the given form body (POST) or none (GET) and the query string, and
     * returns what the handler returned, as text.
     */
    public static String request(String query, String form, Handler handler) throws Exception {
        start(0);
        String id = "h" + IDS.incrementAndGet();
        HANDLERS.put(id, handler);
        URL url = new URL("http://127.0.0.1:" + port() + "/run/" + id + (query == null ? "" : "?" + query));
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        if (form != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = http.getResponseCode();
        try (InputStream in = code == 200 ? http.getInputStream() : http.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(body);
            }
            if (code != 200) {
                throw new AssertionError("HTTP " + code + ": " + body);
            }
            return body.toString(StandardCharsets.UTF_8);
        }
    }

    /** Text of today's error log that LogUtils writes, "" when there is none. */
    public static String errorLog() throws Exception {
        Path file = LOG_DIR.resolve(new SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + "_errors.log");
        return Files.exists(file) ? Files.readString(file) : "";
    }
}
