package it.raldedex.ia2.aa.jwt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import it.raldedex.ia2.rap.client.RapClient;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpRequest;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the RSA public keys of one or more JWKS URIs, by key id. Keys are fetched when first
 * needed and again for an unknown key id, never at construction, since RAP may start later.
 */
public class JwksClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final List<URI> jwksUris = new CopyOnWriteArrayList<>();
    private final Map<String, PublicKey> keys = new ConcurrentHashMap<>();

    public JwksClient(URI jwksUri) {
        addJwksUri(jwksUri);
    }

    public void addJwksUri(URI jwksUri) {
        jwksUris.add(jwksUri);
    }

    public PublicKey getKey(String keyId) {
        if (keyId == null) {
            throw new InvalidTokenException("Token header has no key id");
        }
        if (!keys.containsKey(keyId)) {
            fetchKeys();
        }
        PublicKey key = keys.get(keyId);
        if (key == null) {
            throw new InvalidTokenException("No key found for key id " + keyId);
        }
        return key;
    }

    private synchronized void fetchKeys() {
        for (URI jwksUri : jwksUris) {
            try {
                for (JsonNode jwk : MAPPER.readTree(RapClient.send(HttpRequest.newBuilder(jwksUri).build())).path("keys")) {
                    if ("RSA".equals(jwk.path("kty").asText())) {
                        keys.put(jwk.path("kid").asText(), toPublicKey(jwk));
                    }
                }
            } catch (IOException | GeneralSecurityException | RuntimeException ex) {
                throw new InvalidTokenException("Unable to load keys from " + jwksUri, ex);
            }
        }
    }

    private static PublicKey toPublicKey(JsonNode jwk) throws GeneralSecurityException {
        BigInteger modulus = new BigInteger(1, Base64.getUrlDecoder().decode(jwk.path("n").asText()));
        BigInteger exponent = new BigInteger(1, Base64.getUrlDecoder().decode(jwk.path("e").asText()));
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
    }
}
