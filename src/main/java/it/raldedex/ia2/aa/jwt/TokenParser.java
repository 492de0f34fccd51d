package it.raldedex.ia2.aa.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolverAdapter;

import java.security.Key;
import java.util.Map;

/**
 * Checks a JWT's signature with the key that its kid names, and its expiry, and gives its claims.
 */
public class TokenParser {

    private final JwtParser parser;

    public TokenParser(JwksClient jwksClient) {
        parser = Jwts.parserBuilder().setSigningKeyResolver(new SigningKeyResolverAdapter() {
            @Override
            public Key resolveSigningKey(JwsHeader header, Claims claims) {
                return jwksClient.getKey(header.getKeyId());
            }
        }).build();
    }

    public Map<String, Object> getClaims(String token) {
        try {
            return parser.parseClaimsJws(token).getBody();
        } catch (JwtException | IllegalArgumentException ex) {
            throw new InvalidTokenException("Invalid token: " + ex.getMessage(), ex);
        }
    }
}
