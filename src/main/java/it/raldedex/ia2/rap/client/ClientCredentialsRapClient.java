package it.raldedex.ia2.rap.client;

import it.raldedex.ia2.client.QueryStringBuilder;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A RapClient that sends the client id and secret as HTTP Basic credentials (client_secret_basic).
 */
public class ClientCredentialsRapClient<T> extends RapClient<T> {

    public ClientCredentialsRapClient(String baseUri) {
        super(baseUri);
    }

    @Override
    protected void authenticateClient(HttpRequest.Builder request, QueryStringBuilder form, String clientId, String clientSecret) {
        String credentials = clientId + ":" + clientSecret;
        request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
}
