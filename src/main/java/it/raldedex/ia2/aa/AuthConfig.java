/*
 * Loads the authentication settings once from a properties file and keeps them as immutable
 * values. The constructor reads the file chosen by getConfigFileInputStream and requires rap_uri.
 * Each other field gets either its raw value or a default, and an optional RAP client class is
 * resolved by name. Login settings are not checked at load time; callers that need them run
 * checkLoginConfiguration afterwards. Any load or parse failure comes out of the constructor as an
 * unchecked exception.
 */
package it.raldedex.ia2.aa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AuthConfig {

    private final String clientId;
    private final String clientSecret;
    private final String rapBaseUri;
    private final String accessTokenEndpoint;
    private final String checkTokenEndpoint;
    private final String userAuthorizationEndpoint;
    private final String jwksEndpoint;
    private final String rapWsUserEndpoint;
    private final String loginEndpoint;
    private final String scope;
    private final boolean groupsAutoload;
    /**
     * Minutes after a write that UserManager keeps a user's cached groups; defaults to 5.
     */
    private final int groupsCacheExpiration;
    private final String groupsPrefix;
    private final String gmsUri;
    private final boolean storeStateOnLoginEndpoint;
    private final boolean allowAnonymousAccess;
    private final boolean useClientCredentials;
    /**
     * Null when rap_client_class is absent or blank, which makes ServiceLocator pick one of its
     * built-in RAP clients.
     */
    private final Class<?> rapClientClass;

    /**
     * Each construction rereads the configuration source from scratch.
     */
    protected AuthConfig() {
        Properties properties = loadConfigProperties();

        rapBaseUri = getMandatoryProperty(properties, "rap_uri");

        // client_id and client_secret may be absent here; only checkLoginConfiguration enforces
        // them, so code that does no login can run without them.
        clientId = properties.getProperty("client_id");
        clientSecret = properties.getProperty("client_secret");

        accessTokenEndpoint = properties.getProperty("access_token_endpoint");
        userAuthorizationEndpoint = properties.getProperty("user_authorization_endpoint");
        checkTokenEndpoint = properties.getProperty("check_token_endpoint");
        jwksEndpoint = properties.getProperty("jwks_endpoint");
        rapWsUserEndpoint = properties.getProperty("rap_ws_user_endpoint");

        // Properties.getOrDefault returns Object, hence the casts. A default applies only when the
        // key is absent, so a key with an empty value yields an empty string rather than the
        // default.
        loginEndpoint = (String) properties.getOrDefault("login_endpoint", "/login");
        scope = (String) properties.getOrDefault("scope", "openid");
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a value such as
        // "yes" turns the flag off even where the default is true.
        groupsAutoload = Boolean.parseBoolean((String) properties.getOrDefault("groups_autoload", String.valueOf(true)));
        // A non-numeric value makes Integer.parseInt throw NumberFormatException out of the
        // constructor.
        groupsCacheExpiration = Integer.parseInt((String) properties.getOrDefault("groups_cache_expiration", String.valueOf(5)));
        groupsPrefix = (String) properties.getOrDefault("groups_prefix", "");
        gmsUri = properties.getProperty("gms_uri");
        storeStateOnLoginEndpoint = Boolean.parseBoolean((String) properties.getOrDefault("store_state_on_login_endpoint", String.valueOf(false)));
        allowAnonymousAccess = Boolean.parseBoolean((String) properties.getOrDefault("allow_anonymous_access", String.valueOf(true)));
        useClientCredentials = Boolean.parseBoolean((String) properties.getOrDefault("client_credentials", String.valueOf(false)));

        rapClientClass = getRapClientClass(properties.getProperty("rap_client_class"));
    }

    /**
     * The try-with-resources closes the stream whether or not load succeeds. An IOException
     * becomes IllegalStateException, while the IllegalStateException raised when no source is
     * found passes through unchanged.
     */
    private static Properties loadConfigProperties() {
        Properties properties = new Properties();
        try (InputStream in = getConfigFileInputStream()) {
            properties.load(in);
        } catch (IOException ex) {
            throw new IllegalStateException("Error while loading config file", ex);
        }

        return properties;
    }

    /**
     * The AUTH_CONFIG_PATH environment variable, when set, wins over the classpath. For example,
     * AUTH_CONFIG_PATH=/etc/app/auth.properties reads only that file, and a missing file there is
     * an error, not a fallback.
     */
    private static InputStream getConfigFileInputStream() throws IOException {
        InputStream in = null;
        String configPath = System.getenv("AUTH_CONFIG_PATH");
        if (configPath != null) {
            File configFile = new File(configPath);
            if (!configFile.exists()) {
                throw new IllegalStateException("Config file not found: " + configPath);
            }
            in = new FileInputStream(configFile);
        } else {
            in = AuthConfig.class.getClassLoader().getResourceAsStream("auth.properties");
            if (in == null) {
                throw new IllegalStateException("auth.properties not found in class path");
            }
        }
        return in;
    }

    /**
     * Only an absent key fails here; a key present with an empty value is returned as an empty
     * string.
     */
    private static String getMandatoryProperty(Properties properties, String key) {
        String value = properties.getProperty(key);
        if (value == null) {
            throwMissingPropertyException(key);
        }
        return value;
    }

    /**
     * Checks client_id before client_secret, so when both are missing the message names client_id.
     * Unlike getMandatoryProperty, blank values also count as missing here.
     */
    public static void checkLoginConfiguration(AuthConfig config) {
        if (!isConfigured(config.clientId)) {
            throwMissingPropertyException("client_id");
        }

        if (!isConfigured(config.clientSecret)) {
            throwMissingPropertyException("client_secret");
        }
    }

    private static boolean isConfigured(String property) {
        return property != null && !property.isBlank();
    }

    private static void throwMissingPropertyException(String key) {
        throw new IllegalStateException("Property " + key + " not found in config file");
    }

    /**
     * An unknown class name surfaces as RuntimeException while the config is constructed, before
     * any client is built.
     */
    private static Class<?> getRapClientClass(String className) {
        if (className == null || className.isBlank()) {
            return null;
        }
        try {
            return Class.forName(className);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException("Invalid RAP client class: " + className);
        }
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getRapBaseUri() {
        return rapBaseUri;
    }

    public String getUserAuthorizationEndpoint() {
        return userAuthorizationEndpoint;
    }

    public String getAccessTokenEndpoint() {
        return accessTokenEndpoint;
    }

    public String getCheckTokenEndpoint() {
        return checkTokenEndpoint;
    }

    public String getJwksEndpoint() {
        return jwksEndpoint;
    }

    public String getRapWsUserEndpoint() {
        return rapWsUserEndpoint;
    }

    public String getLoginEndpoint() {
        return loginEndpoint;
    }

    public String getScope() {
        return scope;
    }

    public boolean groupsAutoload() {
        return groupsAutoload;
    }

    public int getGroupsCacheExpiration() {
        return groupsCacheExpiration;
    }

    public String getGroupsPrefix() {
        return groupsPrefix;
    }

    public String getGmsUri() {
        return gmsUri;
    }

    public boolean storeStateOnLoginEndpoint() {
        return storeStateOnLoginEndpoint;
    }

    public boolean isAllowAnonymousAccess() {
        return allowAnonymousAccess;
    }

    public boolean isClientCredentials() {
        return useClientCredentials;
    }

    public Class<?> getRapClientClass() {
        return rapClientClass;
    }
}
