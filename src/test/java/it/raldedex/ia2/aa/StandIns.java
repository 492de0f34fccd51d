package it.raldedex.ia2.aa;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import it.raldedex.ia2.client.QueryStringBuilder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import stubs.RapStandIn;

/**
 * The RAP and GMS stand-in on the port that the test settings name, started once per test JVM,
 * and the browser's part of a sign-in.
 */
final class StandIns {

    static final String REDIRECT_URI = "http://localhost:8080/app/login";
    static final RapStandIn RAP = start(18180);

    static RapStandIn start(int port) {
        try {
            return new RapStandIn(port, "stubs/users.properties");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    // Signs the user in at the stand-in's form and gives the code that it sends back.
    static String code(String user) throws Exception {
        String form = new QueryStringBuilder().param("client_id", "example-client").param("redirect_uri", REDIRECT_URI)
                .param("state", "s1").param("username", user).getQueryString();
        HttpResponse<Void> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:18180/oauth2/authorize"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.discarding());
        return response.headers().firstValue("Location").orElseThrow().replaceAll(".*code=([^&]*).*", "$1");
    }

    // A request to http://localhost:8080 + uri in the context /app, with the given parameter pairs.
    static HttpServletRequest request(String uri, HttpSession session, String... params) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getScheme()).thenReturn("http");
        when(request.getServerName()).thenReturn("localhost");
        when(request.getServerPort()).thenReturn(8080);
        when(request.getContextPath()).thenReturn("/app");
        when(request.getRequestURI()).thenReturn(uri);
        when(request.getSession(false)).thenReturn(session);
        when(request.getSession()).thenReturn(session);
        for (int i = 0; i < params.length; i += 2) {
            when(request.getParameter(params[i])).thenReturn(params[i + 1]);
        }
        return request;
    }
}
