package it.raldedex.ia2.aa;

import static it.raldedex.ia2.aa.StandIns.RAP;
import static it.raldedex.ia2.aa.StandIns.REDIRECT_URI;
import static it.raldedex.ia2.aa.StandIns.code;
import static it.raldedex.ia2.aa.StandIns.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import it.raldedex.ia2.aa.data.User;
import it.raldedex.ia2.aa.jwt.InvalidTokenException;
import it.raldedex.ia2.rap.client.call.TokenResponse;

import java.net.URI;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class UserManagerTest {

    private static final long LATER = System.currentTimeMillis() / 1000 + 600;

    private final UserManager userManager = ServiceLocator.getInstance().getUserManager();

    private static TokenResponse signIn(String user) throws Exception {
        return ServiceLocator.getInstance().getRapClient().getTokenFromCode(code(user), REDIRECT_URI, null);
    }

    @Test
    void userFromAccessTokenHasItsGroups() throws Exception {
        User user = userManager.getUserFromAccessToken(signIn("bob").getAccessToken());
        assertEquals("bob", user.getUserId());
        assertEquals("bob@example.org", user.getUserLabel());
        assertEquals(List.of("lbt.users"), user.getGroups());
    }

    @Test
    void refreshGivesTheSessionUserNewTokens() throws Exception {
        TokenResponse tokens = signIn("alice");
        User user = userManager.getUserFromTokenResponse(tokens);
        HttpSession session = mock(HttpSession.class);
        when(session.getAttribute("user_data")).thenReturn(user);

        userManager.refreshToken(request("/app/page", session));
        assertNotEquals(tokens.getAccessToken(), user.getAccessToken());
        assertNotEquals(tokens.getIdToken(), user.getIdToken());
        assertNotEquals(tokens.getRefreshToken(), user.getRefreshToken());
        verify(session).setAttribute("user_data", user);
    }

    @Test
    void acceptsATokenOfASecondJwksOnceItsUriIsAdded() throws Exception {
        String token = StandIns.start(18181).sign("{\"sub\":\"alice\",\"exp\":" + LATER + "}");
        assertThrows(InvalidTokenException.class, () -> userManager.parseIdTokenClaims(token));

        userManager.addJwksUri(URI.create("http://localhost:18181/oauth2/jwks"));
        assertEquals("alice", userManager.parseIdTokenClaims(token).get("sub"));
    }

    @Test
    void refusesABadSignatureAnExpiredTokenAndClaimsWithoutSubOrExp() throws Exception {
        String[] alice = RAP.sign("{\"sub\":\"alice\",\"exp\":" + LATER + "}").split("\\.");
        String bobClaims = RAP.sign("{\"sub\":\"bob\",\"exp\":" + LATER + "}").split("\\.")[1];
        String forged = alice[0] + "." + bobClaims + "." + alice[2];
        assertThrows(InvalidTokenException.class, () -> userManager.parseIdTokenClaims(forged));

        String expired = RAP.sign("{\"sub\":\"alice\",\"exp\":" + (System.currentTimeMillis() / 1000 - 60) + "}");
        assertThrows(InvalidTokenException.class, () -> userManager.parseIdTokenClaims(expired));

        String withoutSub = RAP.sign("{\"exp\":" + LATER + "}");
        assertThrows(InvalidTokenException.class, () -> userManager.getUserFromAccessToken(withoutSub));
        String withoutExp = RAP.sign("{\"sub\":\"alice\"}");
        assertThrows(InvalidTokenException.class, () -> userManager.getUserFromAccessToken(withoutExp));
    }
}
