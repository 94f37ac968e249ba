/* Stand-in for the LINE SDK, which no registry serves: a sign-in service that never signs anybody in by itself. */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;
import java.util.ArrayList;

/**
 * LINE's login screen answers with an intent whose extras are: response_code (a LineApiResponseCode
 * name), on SUCCESS user_id, display_name, picture_url and status_message, else error_message.
 */
public class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.scopes) {
            scopes.add(scope.getCode());
        }
        return new Intent(ACTION_LOGIN)
                .putExtra("channel_id", channelId)
                .putStringArrayListExtra("scopes", scopes);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, new LineApiError("Callback intent is null"));
        }
        LineApiResponseCode code;
        try {
            code = LineApiResponseCode.valueOf(intent.getStringExtra("response_code"));
        } catch (RuntimeException e) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, new LineApiError("Unknown response code"));
        }
        if (code != LineApiResponseCode.SUCCESS) {
            return new LineLoginResult(code, null, new LineApiError(intent.getStringExtra("error_message")));
        }
        LineProfile profile = new LineProfile(intent.getStringExtra("user_id"), intent.getStringExtra("display_name"),
                intent.getStringExtra("picture_url"), intent.getStringExtra("status_message"));
        return new LineLoginResult(code, profile, null);
    }
}
