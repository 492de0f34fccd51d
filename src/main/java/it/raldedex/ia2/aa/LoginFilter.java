/*
 * Servlet filter that lets a request through only when its session already holds a user; otherwise
 * it runs the OAuth2/OIDC authorization code flow against RAP. init must run first: it takes the
 * shared config, RAP client and user manager from ServiceLocator and fails fast if client
 * credentials are missing. An unauthenticated request either starts the flow or completes it.
 * Starting stores a random state in the session and redirects to the authorization endpoint.
 * Completing checks that state, exchanges the code for tokens and stores the resulting User.
 */
package it.raldedex.ia2.aa;

import it.raldedex.ia2.aa.data.User;
import it.raldedex.ia2.client.QueryStringBuilder;
import it.raldedex.ia2.rap.client.RapClient;
import it.raldedex.ia2.rap.client.call.TokenResponse;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginFilter implements Filter {

    /**
     * Session keys; USER_DATA must match the literal "user_data" that UserManager.refreshToken
     * reads.
     */
    private static final String OAUTH2_STATE = "oauth2_state";
    private static final String USER_DATA = "user_data";

    private ServiceLocator locator;
    private AuthConfig config;
    private RapClient rapClient;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        locator = ServiceLocator.getInstance();
        config = locator.getConfig();
        rapClient = locator.getRapClient();
        AuthConfig.checkLoginConfiguration(config);
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        // getSession(false) looks for a user without creating a session just for the check.
        HttpSession session = request.getSession(false);
        if (session != null && session.getAttribute(USER_DATA) != null) {
            chain.doFilter(req, res);
            return;
        }

        if (isAuthorizationRedirectPhase(request)) {
            sendAuthorizationRedirect(request, response);
        } else {
            completeOidcLogin(request, response, chain);
        }
    }

    /**
     * With store_state_on_login_endpoint on, any request lacking a state parameter starts the
     * flow. Otherwise the URI decides: with context "/app" and the default "/login", a request to
     * "/app/login" completes the login and any other URI, such as "/app/data", starts it. A
     * request to "/app/login" without a state then fails in validateState.
     */
    private boolean isAuthorizationRedirectPhase(HttpServletRequest request) {
        if (config.storeStateOnLoginEndpoint()) {
            return request.getParameter("state") == null;
        } else {
            boolean isLoginUri = request.getRequestURI().equals(request.getContextPath() + config.getLoginEndpoint());
            return !isLoginUri;
        }
    }

    private void completeOidcLogin(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Validate OIDC state
        validateState(request);

        // OIDC code obtained from RAP
        String code = request.getParameter("code");
        // Built by the same helper as in sendAuthorizationRedirect, because the token exchange
        // must send the same redirect URI that the authorization request used.
        String redirectUri = LoginUriHelper.getLoginUri(request, config);
        TokenResponse tokenResponse = rapClient.getTokenFromCode(code, redirectUri, request);

        // Create a new User object to store in the session
        User user = locator.getUserManager().getUserFromTokenResponse(tokenResponse);
        HttpSession session = request.getSession();
        // A new session id once signed in, so an id known before login is worth nothing after it.
        request.changeSessionId();
        session.setAttribute(USER_DATA, user);

        response.sendRedirect(LoginUriHelper.getBaseUrl(request));
    }

    /**
     * Each failure throws IllegalStateException out of doFilter. The saved state only comes from
     * sendAuthorizationRedirect, so a callback whose session expired, or was never started there,
     * is rejected.
     */
    private void validateState(HttpServletRequest request) {
        String state = request.getParameter("state");
        if (state == null) {
            throw new IllegalStateException("Missing state parameter");
        }

        HttpSession session = request.getSession(false);
        if (session == null) {
            throw new IllegalStateException("Session not found. Unable to retrieve state.");
        }

        String savedState = (String) session.getAttribute(OAUTH2_STATE);
        if (savedState == null) {
            throw new IllegalStateException("No saved state found");
        }

        if (!state.equals(savedState)) {
            throw new IllegalStateException("State parameter doesn't match with saved state");
        }
    }

    private void sendAuthorizationRedirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A random UUID without hyphens, 32 hex characters, tied to this session so the callback
        // can be matched to it.
        String state = UUID.randomUUID().toString().replace("-", "");

        HttpSession session = request.getSession(true);
        session.setAttribute(OAUTH2_STATE, state);

        QueryStringBuilder queryStringBuilder
                = new QueryStringBuilder()
                        .param("client_id", rapClient.getClientId())
                        .param("redirect_uri", LoginUriHelper.getLoginUri(request, config))
                        .param("response_type", "code")
                        .param("scope", config.getScope())
                        .param("state", state);
        String redirectParameters = queryStringBuilder.getQueryString();
        String redirect = rapClient.getAuthorizationUri(request).toString();
        // Uses & when the authorization URI already has a query; for example "/auth?tenant=x"
        // becomes "/auth?tenant=x&client_id=…".
        redirect = redirect + (redirect.contains("?") ? "&" : "?");
        redirect = redirect + redirectParameters;
        response.sendRedirect(redirect);
    }
}
