/*
 * Turns OIDC tokens into User objects and refreshes the tokens held in the session. Both public
 * user builders go through getUser. getUser parses the token's claims with a TokenParser backed by
 * JWKS keys, requires sub and exp, and fills in identity and expiry. When a GMS client exists and
 * autoload is on, it also attaches groups from a cache whose entries expire a configured number of
 * minutes after each write. addJwksUri has to be called before any parsing, since it creates the
 * parser.
 */
package it.raldedex.ia2.aa;

import it.raldedex.ia2.aa.data.User;
import it.raldedex.ia2.aa.jwt.InvalidTokenException;
import it.raldedex.ia2.aa.jwt.JwksClient;
import it.raldedex.ia2.aa.jwt.TokenParser;
import it.raldedex.ia2.rap.client.RapClient;
import it.raldedex.ia2.rap.client.call.TokenResponse;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserManager {

    private static final Logger LOG = LoggerFactory.getLogger(UserManager.class);

    private final AuthConfig config;
    private final RapClient rapClient;
    private JwksClient jwksClient;
    private TokenParser tokenParser;
    private SimpleGmsClient gmsClient;
    private final Cache<String, List<String>> groupsCache;

    public UserManager(AuthConfig config, RapClient rapClient, SimpleGmsClient gmsClient) {
        this.config = config;
        this.rapClient = rapClient;
        if (gmsClient != null) {
            this.gmsClient = gmsClient;
        }
        // The empty anonymous subclass lets cache2k read the key and value types from the generic
        // signature.
        this.groupsCache = new Cache2kBuilder<String, List<String>>() {
        }
                .expireAfterWrite(config.getGroupsCacheExpiration(), TimeUnit.MINUTES)
                .build();
    }

    // This method is used after the authorization_code grant flow to convert a
    // token response already containing the tokens into a User
    public User getUserFromTokenResponse(TokenResponse tokenResponse) {
        return getUser(claims -> {
            User user = new User();
            setTokenResponse(user, tokenResponse);
            return user;
        }, tokenResponse.getIdToken());
    }

    /**
     * Parses the access token itself for claims, so it must be a JWT that the same parser accepts.
     * Of the three tokens, the resulting User carries only the access token.
     */
    public User getUserFromAccessToken(String accessToken) {
        return getUser(claims -> {
            User user = new User();
            user.setAccessToken(accessToken);

            return user;
        }, accessToken);
    }

    private User getUser(Function<Map<String, Object>, User> userFactory, String token) {
        Map<String, Object> claims = parseIdTokenClaims(token);

        validateClaims(claims);

        User user = userFactory.apply(claims);
        user.setUserId((String) claims.get("sub"));

        // The label falls back to the email claim; for example, claims {sub, email} give the email
        // as the label. With neither claim the label is null.
        if (claims.containsKey("name")) {
            user.setUserLabel((String) claims.get("name"));
        } else {
            user.setUserLabel((String) claims.get("email"));
        }

        user.setExpirationTime(getExptime(claims));

        if (gmsClient != null && config.groupsAutoload()) {
            // GMS is queried only on a cache miss, with the token that was parsed: the id token
            // after login, the access token otherwise. Later lookups with the same getName() key
            // reuse that list until it expires.
            List<String> groups = groupsCache.computeIfAbsent(user.getName(), () -> gmsClient.getGroups(config.getGroupsPrefix(), token));
            user.setGroups(groups);
        }

        return user;
    }

    public Map<String, Object> parseIdTokenClaims(String idToken) {
        return tokenParser.getClaims(idToken);
    }

    /**
     * The first call creates the client and parser; later calls add URIs to that same client, so
     * the parser can use keys from all of them.
     */
    public void addJwksUri(URI jwksUri) {
        if (jwksClient == null) {
            jwksClient = new JwksClient(jwksUri);
            tokenParser = new TokenParser(jwksClient);
        } else {
            jwksClient.addJwksUri(jwksUri);
        }
    }

    /**
     * The claim map may hold exp as Integer or Long; both are returned as int.
     */
    private int getExptime(Map<String, Object> claims) {
        Number expTime = (Number) claims.get("exp");
        return expTime instanceof Integer ? expTime.intValue() : ((Long) expTime).intValue();
    }

    private void validateClaims(Map<String, Object> claims) {
        if (!claims.containsKey("sub")) {
            throw new InvalidTokenException("Missing sub claim in id token");
        }

        if (!claims.containsKey("exp")) {
            throw new InvalidTokenException("Missing exp claim in id token");
        }
    }

    /**
     * Needs an existing session holding the User that LoginFilter stored under "user_data". The
     * new tokens overwrite the stored ones in place, and the attribute is set again so the
     * container sees the change.
     */
    public User refreshToken(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            throw new IllegalStateException("Unable to retrieve user from session. Session not set");
        }

        User user = (User) session.getAttribute("user_data");
        if (user == null) {
            throw new IllegalStateException("User not found in session while trying to refresh tokens");
        }

        LOG.trace("Refreshing token for user {}", user.getName());

        TokenResponse tokenResponse = rapClient.refreshToken(user.getRefreshToken(), config.getScope(), request);

        setTokenResponse(user, tokenResponse);

        session.setAttribute("user_data", user);

        return user;
    }

    /**
     * Copies only the four token fields; id, label, expiration time and groups stay as they were.
     */
    private void setTokenResponse(User user, TokenResponse tokenResponse) {
        user.setAccessToken(tokenResponse.getAccessToken());
        user.setIdToken(tokenResponse.getIdToken());
        user.setRefreshToken(tokenResponse.getRefreshToken());
        user.setExpiresIn(tokenResponse.getExpiresIn());
    }
}
