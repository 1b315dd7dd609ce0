/*
 * Maps a ListenApiStatus to the AuthenticationError reported for authentication: four statuses
 * have a direct counterpart and every other status becomes UNKNOWN.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl;

import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;

/*
 * Helper class to convert API statuses into authentication errors
 */
public abstract class ApiStatusParser {

    public static AuthenticationError parseApiStatus(final ListenApiStatus listenApiStatus) {

        final AuthenticationError response;
        // Switching on a null enum throws NullPointerException, so callers must pass a status.
        switch (listenApiStatus) {

            case DONE:
                response = AuthenticationError.NONE;
                break;

            case ERROR_NETWORK:
                response = AuthenticationError.CAN_NOT_CONNECT_TO_SERVER;
                break;

            case ERROR_MISSING_PARAMS:
                response = AuthenticationError.INVALID_PARAMETER;
                break;

            case ERROR_SERVER_CONNECTION:
                response = AuthenticationError.ERROR_SERVER_CONNECTION;
                break;
            // Catches every status not listed above, including any enum constants added later.
            default:
                response = AuthenticationError.UNKNOWN;
                break;
        }

        return response;
    }
}
