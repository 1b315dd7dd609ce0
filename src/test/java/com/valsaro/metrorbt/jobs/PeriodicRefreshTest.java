package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.stubserver.ServerControl;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** A19: the hourly background refresh of the service info (Updater, ConnectorInitializerWithUpdater). */
public class PeriodicRefreshTest extends AppTestBase {

    /** An hour after start the app fetches the service info again and takes in what changed on the server. */
    @Test
    public void accountIsRefreshedAfterAnHour() throws Exception {
        signIn(ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0));
        int credits = ListenApp.instance().getAccount().getRemainingCredit();
        ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, credits + 7); // credits bought elsewhere
        idle(Duration.ofMinutes(59));
        assertEquals("not refreshed before the hour", credits, ListenApp.instance().getAccount().getRemainingCredit());
        idle(Duration.ofMinutes(2));
        waitFor("the refreshed account", () -> ListenApp.instance().getAccount().getRemainingCredit() == credits + 7);
    }

    /** A failed refresh is retried after 10 minutes; after the third failure in a row it waits the full hour. */
    @Test
    public void failedRefreshRetriesEveryTenMinutesThreeTimes() throws Exception {
        signIn(ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0));
        int port = Integer.parseInt(server.baseUrl().substring(server.baseUrl().lastIndexOf(':') + 1));
        server.stop();
        AtomicInteger attempts = new AtomicInteger();
        try (ServerSocket down = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> answerUnavailable(down, attempts));
            t.setDaemon(true);
            t.start();
            idle(Duration.ofMinutes(61));
            failedAttempt(attempts, 1);
            idle(Duration.ofMinutes(10));
            failedAttempt(attempts, 2);
            idle(Duration.ofMinutes(10));
            failedAttempt(attempts, 3);
            idle(Duration.ofMinutes(20));
            assertEquals("no third retry", 3, attempts.get());
            idle(Duration.ofMinutes(41));
            failedAttempt(attempts, 4);
        }
    }

    /** Waits for that request and for the app to take in its failure (it shows the network-failure toast). */
    private void failedAttempt(AtomicInteger attempts, int n) throws InterruptedException {
        waitFor("refresh request " + n, () -> attempts.get() == n);
        waitFor("failure " + n + " handled", () -> ShadowToast.shownToastCount() == n);
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** Stands where the server was: counts service-info requests and answers 503. */
    private static void answerUnavailable(ServerSocket socket, AtomicInteger serviceInfoRequests) {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                String requestLine = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                if (requestLine != null && requestLine.contains("/user/serviceinfo")) serviceInfoRequests.incrementAndGet();
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (java.io.IOException e) {
                // closed at the end of the test
            }
        }
    }
}
