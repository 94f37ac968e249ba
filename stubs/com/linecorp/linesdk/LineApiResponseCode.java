/* Stand-in for the LINE SDK, which no registry serves: a sign-in service that never signs anybody in by itself. */
package com.linecorp.linesdk;

public enum LineApiResponseCode { SUCCESS, CANCEL, INTERNAL_ERROR }
