package it.raldedex.ia2.aa;

import static it.raldedex.ia2.aa.StandIns.REDIRECT_URI;
import static it.raldedex.ia2.aa.StandIns.code;
import static it.raldedex.ia2.aa.StandIns.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import it.raldedex.ia2.aa.data.User;
import it.raldedex.ia2.rap.client.ClientCredentialsRapClient;

import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class LoginFilterTest {

    private final LoginFilter filter = new LoginFilter();
    private final HttpSession session = mock(HttpSession.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final FilterChain chain = mock(FilterChain.class);

    @BeforeEach
    void init() throws Exception {
        assertNotNull(StandIns.RAP);
        filter.init(null);
    }

    @Test
    void initBuildsTheLocatorFromTheSettings() {
        ServiceLocator locator = ServiceLocator.getInstance();
        assertInstanceOf(ServletRapClient.class, locator.getRapClient());
        assertEquals("example-client", locator.getRapClient().getClientId());
        assertNotNull(locator.getGmsClient());
    }

    @Test
    void redirectsToRapWithAStateThatTheSessionKeeps() throws Exception {
        HttpServletRequest request = request("/app/page", null);
        when(request.getSession(true)).thenReturn(session);
        filter.doFilter(request, response, chain);

        ArgumentCaptor<String> state = ArgumentCaptor.forClass(String.class);
        verify(session).setAttribute(eq("oauth2_state"), state.capture());
        verify(response).sendRedirect("http://localhost:18180/oauth2/authorize?client_id=example-client"
                + "&redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Fapp%2Flogin&response_type=code&scope=openid&state=" + state.getValue());
        verifyNoInteractions(chain);
    }

    @Test
    void callbackExchangesTheCodeAndKeepsTheUserWithGroups() throws Exception {
        when(session.getAttribute("oauth2_state")).thenReturn("s1");
        HttpServletRequest request = request("/app/login", session, "code", code("alice"), "state", "s1");
        filter.doFilter(request, response, chain);
        verify(request).changeSessionId();

        ArgumentCaptor<User> captor = ArgumentCaptor.forClass(User.class);
        verify(session).setAttribute(eq("user_data"), captor.capture());
        User user = captor.getValue();
        assertEquals("alice", user.getUserId());
        assertEquals("Alice Rossi", user.getUserLabel());
        assertEquals(List.of("lbt.admins", "lbt.users"), user.getGroups());
        assertTrue(user.getExpirationTime() > System.currentTimeMillis() / 1000);
        assertNotNull(user.getAccessToken());
        assertNotNull(user.getIdToken());
        assertNotNull(user.getRefreshToken());
        assertEquals(3600, user.getExpiresIn());
        verify(response).sendRedirect("http://localhost:8080/app");
    }

    @Test
    void signedInSessionPassesThrough() throws Exception {
        when(session.getAttribute("user_data")).thenReturn(new User());
        HttpServletRequest request = request("/app/page", session);
        filter.doFilter(request, response, chain);
        verify(chain).doFilter(request, response);
        verifyNoInteractions(response);
    }

    @Test
    void callbackRefusesAMissingOrWrongStateOrNoSession() {
        when(session.getAttribute("oauth2_state")).thenReturn("s1");
        assertThrows(IllegalStateException.class, () -> filter.doFilter(request("/app/login", session, "code", "c"), response, chain));
        assertThrows(IllegalStateException.class, () -> filter.doFilter(request("/app/login", session, "code", "c", "state", "s2"), response, chain));
        assertThrows(IllegalStateException.class, () -> filter.doFilter(request("/app/login", null, "code", "c", "state", "s1"), response, chain));
    }

    @Test
    void tokenCallRefusesAReusedCodeOrAWrongSecret() throws Exception {
        // The client_credentials client, whose HTTP Basic credentials the stand-in checks too.
        ClientCredentialsRapClient<HttpServletRequest> rapClient = new ClientCredentialsRapClient<>("http://localhost:18180");
        rapClient.setClientId("example-client");
        rapClient.setClientSecret("example-secret");
        String code = code("bob");
        assertNotNull(rapClient.getTokenFromCode(code, REDIRECT_URI, null).getIdToken());
        assertThrows(IllegalStateException.class, () -> rapClient.getTokenFromCode(code, REDIRECT_URI, null));

        rapClient.setClientSecret("wrong");
        String other = code("bob");
        assertThrows(IllegalStateException.class, () -> rapClient.getTokenFromCode(other, REDIRECT_URI, null));
    }
}
