/*
 * Starts the example's main method on a background thread at a free port and drives it with real
 * HTTP requests. It waits for the server to come up, checks that the home page links to /hello,
 * follows the hello redirect by hand and sends the returned session cookie back, so the greeting
 * shows up in the next page.
 */
package dat.fw.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dat.fw.web.servlet.DispatchServletTest;

import java.net.HttpURLConnection;
import java.net.ServerSocket;

import org.junit.Test;

public class ExampleServletTest {

    @Test
    public void mainServesPagesOnPortSetting() throws Exception {
        // Binding port 0 makes the OS pick a free port; the socket is closed again so main can
        // bind the same number.
        ServerSocket free = new ServerSocket(0);
        final String base = "http://127.0.0.1:" + free.getLocalPort();
        // main reads this property to choose its port.
        System.setProperty("port", "" + free.getLocalPort());
        free.close();
        Thread main = new Thread() {
            public void run() {
                try {
                    ExampleServlet.main(new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // As a daemon, the thread running the blocking server does not keep the JVM alive after
        // the tests finish.
        main.setDaemon(true);
        main.start();
        HttpURLConnection home = null;
        // Retries every 100 ms, for at most about 100 attempts, until the server accepts a
        // connection; each IOException means it is not listening yet.
        for (int tries = 0; home == null; tries++) {
            try {
                home = DispatchServletTest.open(base + "/", null);
                home.getResponseCode();
            } catch (java.io.IOException e) {
                home = null;
                assertTrue(tries < 100);
                Thread.sleep(100);
            }
        }
        assertEquals(200, home.getResponseCode());
        assertTrue(DispatchServletTest.read(home.getInputStream()).contains("<a href=\"/hello?name=World\">"));
        HttpURLConnection hello = DispatchServletTest.open(base + "/hello?name=Ann", null);
        // hello answers with a 303 redirect to the root instead of a page; open turns off
        // following redirects, so the response can be checked directly.
        assertEquals(303, hello.getResponseCode());
        assertEquals("/", hello.getHeaderField("Location"));
        // The session cookie from the redirect carries the message to the next request.
        String cookie = DispatchServletTest.cookie(hello);
        String page = DispatchServletTest.read(DispatchServletTest.open(base + "/", cookie).getInputStream());
        // The page title comes from makeApp, and the message div comes right after the head,
        // before the body.
        assertTrue(page.contains("<title>dat.fw example</title></head><body><div>Hello, Ann!</div>"));
    }
}
