/* Stand-in for the LINE SDK, which no registry serves: a sign-in service that never signs anybody in by itself. */
package com.linecorp.linesdk;

public class LineApiError {
    private final String message;

    public LineApiError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "LineApiError{message='" + message + "'}";
    }
}
