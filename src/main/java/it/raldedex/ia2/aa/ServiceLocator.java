/*
 * Builds and holds one shared set of authentication services: the config, the RAP client, an
 * optional GMS client and the UserManager. getInstance creates the set lazily under a class lock,
 * so concurrent first callers get the same instance. If the constructor throws, instance stays
 * null and the next call tries again.
 */
package it.raldedex.ia2.aa;

import it.raldedex.ia2.rap.client.ClientCredentialsRapClient;
import it.raldedex.ia2.rap.client.RapClient;

public class ServiceLocator {

    private final AuthConfig authConfig;
    private final RapClient rapClient;
    private final SimpleGmsClient gmsClient;
    private final UserManager userManager;

    private static ServiceLocator instance;

    public static ServiceLocator getInstance() {
        synchronized (ServiceLocator.class) {
            if (instance == null) {
                instance = new ServiceLocator();
            }
            return instance;
        }
    }

    private ServiceLocator() {
        // Order matters: the RAP client is built from the config, and UserManager needs both
        // clients. addJwksUri must run before UserManager parses any token, because it creates the
        // token parser.
        authConfig = new AuthConfig();
        rapClient = createRapClient(authConfig);

        // No GMS client when gms_uri is absent or blank, which turns off group loading in
        // UserManager.
        gmsClient = propertySet(authConfig.getGmsUri()) ? new SimpleGmsClient(authConfig.getGmsUri()) : null;
        userManager = new UserManager(authConfig, rapClient, gmsClient);

        userManager.addJwksUri(rapClient.getJwksEndpointUri(null));
    }

    private static RapClient createRapClient(AuthConfig conf) {
        RapClient client;

        if (conf.getRapClientClass() == null) {
            if (conf.isClientCredentials()) {
                client = new ClientCredentialsRapClient(conf.getRapBaseUri());
            } else {
                client = new ServletRapClient(conf.getRapBaseUri());
            }
        } else {
            // A custom RAP client implementation has been provided: use it
            try {
                // The custom class needs a constructor taking the base URI as a single String; any
                // reflective failure is rethrown unchecked.
                client = (RapClient) conf.getRapClientClass().getDeclaredConstructor(String.class).newInstance(conf.getRapBaseUri());
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException(ex);
            }
        }

        // Each endpoint or credential is set only when configured and non-blank; otherwise the
        // client keeps whatever value it already had.
        if (propertySet(conf.getUserAuthorizationEndpoint())) {
            client.setAuthorizationEndpoint(conf.getUserAuthorizationEndpoint());
        }

        if (propertySet(conf.getAccessTokenEndpoint())) {
            client.setAccessTokenEndpoint(conf.getAccessTokenEndpoint());
        }

        if (propertySet(conf.getCheckTokenEndpoint())) {
            client.setCheckTokenEndpoint(conf.getCheckTokenEndpoint());
        }

        if (propertySet(conf.getClientId())) {
            client.setClientId(conf.getClientId());
        }

        if (propertySet(conf.getClientSecret())) {
            client.setClientSecret(conf.getClientSecret());
        }

        if (propertySet(conf.getJwksEndpoint())) {
            client.setJwksEndpoint(conf.getJwksEndpoint());
        }

        if (propertySet(conf.getRapWsUserEndpoint())) {
            client.setWsUserEndpoint(conf.getRapWsUserEndpoint());
        }

        return client;
    }

    private static boolean propertySet(String property) {
        return property != null && !property.isBlank();
    }

    public AuthConfig getConfig() {
        return authConfig;
    }

    public RapClient getRapClient() {
        return rapClient;
    }

    public SimpleGmsClient getGmsClient() {
        return gmsClient;
    }

    public UserManager getUserManager() {
        return userManager;
    }
}
