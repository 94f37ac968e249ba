/* Stand-in for mobile-ffmpeg, which no registry serves: hands commands on to the ffmpeg program (Debian package ffmpeg). */
package com.arthenica.mobileffmpeg;

/** What one progress line of ffmpeg tells: the frame reached and the time reached in milliseconds. */
public class Statistics {
    private final int videoFrameNumber;
    private final int time;

    public Statistics(int videoFrameNumber, int time) {
        this.videoFrameNumber = videoFrameNumber;
        this.time = time;
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }

    public int getTime() {
        return time;
    }
}
