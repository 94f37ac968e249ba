/* Stand-in for mobile-ffmpeg, which no registry serves: hands commands on to the ffmpeg program (Debian package ffmpeg). */
package com.arthenica.mobileffmpeg;

/** One line that ffmpeg printed. */
public class LogMessage {
    private final String text;

    public LogMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
