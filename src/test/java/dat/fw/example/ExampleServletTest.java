package dat.fw.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dat.fw.web.servlet.DispatchServletTest;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;

public class ExampleServletTest {

    static HttpURLConnection get(String url, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        return c;
    }

    @Test
    public void mainServesPagesOnPortSetting() throws Exception {
        ServerSocket free = new ServerSocket(0);
        final String base = "http://127.0.0.1:" + free.getLocalPort();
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
        main.setDaemon(true);
        main.start();
        HttpURLConnection home = null;
        for (int tries = 0; home == null; tries++) {
            try {
                home = get(base + "/", null);
                home.getResponseCode();
            } catch (java.io.IOException e) {
                home = null;
                assertTrue(tries < 100);
                Thread.sleep(100);
            }
        }
        assertEquals(200, home.getResponseCode());
        assertTrue(DispatchServletTest.read(home.getInputStream()).contains("<a href=\"/hello?name=World\">"));
        HttpURLConnection hello = get(base + "/hello?name=Ann", null);
        assertEquals(303, hello.getResponseCode());
        assertEquals("/", hello.getHeaderField("Location"));
        String cookie = hello.getHeaderField("Set-Cookie").split(";")[0];
        String page = DispatchServletTest.read(get(base + "/", cookie).getInputStream());
        assertTrue(page.contains("<title>dat.fw example</title></head><body><div>Hello, Ann!</div>"));
    }
}
