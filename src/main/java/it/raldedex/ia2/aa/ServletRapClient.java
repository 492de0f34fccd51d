package it.raldedex.ia2.aa;

import it.raldedex.ia2.rap.client.RapClient;

import javax.servlet.http.HttpServletRequest;

/**
 * The default RapClient of a web application: its calls take the current HttpServletRequest.
 */
public class ServletRapClient extends RapClient<HttpServletRequest> {

    public ServletRapClient(String baseUri) {
        super(baseUri);
    }
}
