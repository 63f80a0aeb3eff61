/*
 * Calls UserAuthentication directly, with no activity, against three sign-in portals chosen
 * through portal.url: the StandInServer, a bare HttpServer whose JSON lacks most keys, and a dead
 * port. Each test calls SetEmpty, then Authenticate, then reads the status getters. Any failure
 * shows as status '-1', with the reason in the description.
 */
package com.example.tajnehme.lifeinsurance;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserAuthenticationTest {

    @Test
    public void authenticateFillsTheStatusFromTheSignInPortal() throws Exception {
        // The server's sign-in answer always carries status '1', 'Authenticated.' and version code
        // '1'.
        StandInServer server = new StandInServer(0, Path.of("stubs/sims.txt"));
        System.setProperty("portal.url", server.url());
        UserAuthentication authentication = new UserAuthentication();
        authentication.SetEmpty();
        authentication.Authenticate();
        // Authenticate has finished by the time it returns, so the server can be stopped before
        // the asserts.
        server.stop();
        assertEquals("1", authentication.getLl_status());
        assertEquals("Authenticated.", authentication.getLl_status_description());
        assertEquals("1", authentication.getUs_APP_Version_Code());
    }

    /** SetEmpty drops the last answer too, so the second call reads the new one. */
    @Test
    public void answerWithoutTheKeysGivesMinusOne() throws Exception {
        // Runs the successful case first, so that an earlier answer exists that must not carry
        // over into this one.
        authenticateFillsTheStatusFromTheSignInPortal();
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            // Only Ll_status is present. The missing description key makes the whole read fail, so
            // even the status that is present reads '-1'.
            byte[] answer = "{\"Ll_status\":\"1\"}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        portal.start();
        // Port 0 was asked for, so the port the OS chose is read back from the server.
        System.setProperty("portal.url", "http://127.0.0.1:" + portal.getAddress().getPort());
        UserAuthentication authentication = new UserAuthentication();
        authentication.SetEmpty();
        authentication.Authenticate();
        portal.stop(0);
        assertEquals("-1", authentication.getLl_status());
        assertEquals("org.json.JSONException: No value for Ll_status_description", authentication.getLl_status_description());
    }

    @Test
    public void noAnswerTimesOut() {
        // The tests start no server on port 1 of the loopback address, so the request gets no
        // answer.
        System.setProperty("portal.url", "http://127.0.0.1:1");
        UserAuthentication authentication = new UserAuthentication();
        authentication.SetEmpty();
        authentication.Authenticate();
        assertEquals("-1", authentication.getLl_status());
        assertEquals("Unable to connect to server. Connection timed out.", authentication.getLl_status_description());
    }
}
