/* Stand-in for the LINE SDK, which no registry serves: a sign-in service that never signs anybody in by itself. */
package com.linecorp.linesdk.api;

import android.content.Context;
import com.linecorp.linesdk.LineApiResponseCode;

public class LineApiClientBuilder {
    public LineApiClientBuilder(Context context, String channelId) {
    }

    /** The stand-in keeps no session, so logging out always succeeds. */
    public LineApiClient build() {
        return () -> LineApiResponseCode.SUCCESS;
    }
}
