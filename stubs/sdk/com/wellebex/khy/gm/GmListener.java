// Stand-in (stubs/sdk) for the national-crypto (GM) SDK, which no registry serves; see the class comment.
package com.wellebex.khy.gm;

import java.util.Map;

/**
 * Stand-in for the national-crypto (GM) SDK's result callback, which is not served by any registry.
 * Every GmSdk request answers here with its request code and a map holding errorNo (0 = success) and
 * errorInfo, plus signValue for a text signature.
 */
public interface GmListener {
    void handleResult(int what, Map<String, Object> result);
}
