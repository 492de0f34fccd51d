package it.raldedex.ia2.aa;

import it.raldedex.ia2.client.QueryStringBuilder;
import it.raldedex.ia2.rap.client.RapClient;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Asks GMS for the groups of the user that a token names: GET {gms_uri}/groups?prefix=... with the
 * token as a Bearer credential. GMS answers one group name a line.
 */
public class SimpleGmsClient {

    private final String gmsUri;

    public SimpleGmsClient(String gmsUri) {
        this.gmsUri = gmsUri;
    }

    public List<String> getGroups(String prefix, String token) {
        URI uri = URI.create(gmsUri + "/groups?" + new QueryStringBuilder().param("prefix", prefix).getQueryString());
        String groups = RapClient.send(HttpRequest.newBuilder(uri).header("Authorization", "Bearer " + token).build());
        return groups.lines().filter(group -> !group.isBlank()).collect(Collectors.toList());
    }
}
