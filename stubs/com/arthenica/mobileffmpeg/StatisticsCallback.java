/* Stand-in for mobile-ffmpeg, which no registry serves: hands commands on to the ffmpeg program (Debian package ffmpeg). */
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
