// Stand-in for the platform's session manager: the CSRF token of a session is derived from its id
// (the same id always gives the same token).
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SessionManager {
    public static String getCSRFTokenValue(String sessionId) {
        String seed = "csrf:" + (sessionId == null ? "" : sessionId);
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
