package it.raldedex.ia2.aa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.raldedex.ia2.aa.data.User;
import it.raldedex.ia2.rap.client.ClientCredentialsRapClient;

import org.junit.jupiter.api.Test;

/**
 * Runs in its own surefire execution with src/test/config/custom-client.properties.
 */
class CustomClientConfigTest {

    @Test
    void usesTheNamedClassLoadsNoGroupsAndRefusesABlankSecret() throws Exception {
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> new LoginFilter().init(null));
        assertEquals("Property client_secret not found in config file", refused.getMessage());

        ServiceLocator locator = ServiceLocator.getInstance();
        assertInstanceOf(ClientCredentialsRapClient.class, locator.getRapClient());
        assertNotNull(locator.getGmsClient());
        User user = locator.getUserManager().getUserFromAccessToken(StandIns.RAP.sign("{\"sub\":\"alice\",\"exp\":" + (System.currentTimeMillis() / 1000 + 600) + "}"));
        assertNull(user.getGroups());
    }
}
