// Part of the stand-in for the app's REST server: a refused request, in its error envelope.
package com.valsaro.metrorbt.stubserver;

/**
 * A refused request. The server answers it with HTTP 200 and
 * {"ok":false,"errorStat":{"code","type","message","reason"}}, the envelope the app's result
 * parsers read (a non-2xx status would reach the app as a network error instead).
 */
final class ApiError extends Exception {
    private static final long serialVersionUID = 1L;

    final String code;
    final String type;
    final String reason;

    ApiError(String code, String message) {
        this(code, "ServiceError", message, null);
    }

    ApiError(String code, String type, String message, String reason) {
        super(message);
        this.code = code;
        this.type = type;
        this.reason = reason;
    }

    static ApiError missing(String name) {
        return new ApiError("INVALID_PARAMETER", "ClientError", "missing parameter: " + name, name);
    }

    static ApiError invalid(String name, String value) {
        return new ApiError("INVALID_PARAMETER", "ClientError", "invalid value for " + name + ": " + value, name);
    }
}
