package it.raldedex.ia2.aa;

import javax.servlet.http.HttpServletRequest;

public class LoginUriHelper {

    /**
     * scheme://host[:port] plus the context path. The port is left out when it is the scheme's
     * default.
     */
    public static String getBaseUrl(HttpServletRequest request) {
        String scheme = request.getScheme();
        int port = request.getServerPort();
        boolean defaultPort = port == ("https".equals(scheme) ? 443 : 80);
        return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + request.getContextPath();
    }

    // The redirect_uri sent to RAP; the code exchange must send the same value.
    public static String getLoginUri(HttpServletRequest request, AuthConfig config) {
        return getBaseUrl(request) + config.getLoginEndpoint();
    }
}
