/* Stand-in for the LINE SDK, which no registry serves: a sign-in service that never signs anybody in by itself. */
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineApiResponseCode;

public interface LineApiClient {
    /** Ends this app's LINE session. */
    LineApiResponseCode logout();
}
