/* Stand-in for the LINE SDK, which no registry serves: a sign-in service that never signs anybody in by itself. */
package com.linecorp.linesdk;

public class Scope {
    public static final Scope PROFILE = new Scope("profile");

    private final String code;

    private Scope(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
