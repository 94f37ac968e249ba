/* Stand-in for mobile-ffmpeg, which no registry serves: hands commands on to the ffmpeg program (Debian package ffmpeg). */
package com.arthenica.mobileffmpeg;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {
    /** The return code of a command that cancel() ended. */
    public static final int RETURN_CODE_CANCEL = 255;

    private static final Pattern PROGRESS = Pattern.compile(
            "^(?:frame=\\s*(\\d+))?.*?\\btime=(\\d+):(\\d+):(\\d+)\\.(\\d+)");

    private static volatile Process process;
    private static volatile boolean cancelled;
    private static volatile int lastReturnCode;
    private static volatile String lastCommandOutput = "";

    /** Runs ffmpeg with command's arguments and waits for it; each line it prints goes to the callbacks. */
    public static int execute(String command) {
        List<String> arguments = new ArrayList<>();
        arguments.add("ffmpeg");
        arguments.addAll(parseArguments(command));
        StringBuilder output = new StringBuilder();
        int rc;
        try {
            cancelled = false;
            process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
            process.getOutputStream().close();
            Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            int c;
            // ffmpeg ends its progress lines with \r
            while ((c = reader.read()) != -1) {
                if (c == '\n' || c == '\r') {
                    emit(line.toString(), output);
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            emit(line.toString(), output);
            rc = process.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e).append('\n');
            rc = 1;
        }
        lastCommandOutput = output.toString();
        lastReturnCode = cancelled ? RETURN_CODE_CANCEL : rc;
        process = null;
        return lastReturnCode;
    }

    private static void emit(String line, StringBuilder output) {
        if (line.isEmpty()) {
            return;
        }
        output.append(line).append('\n');
        LogCallback logCallback = Config.logCallback;
        if (logCallback != null) {
            logCallback.apply(new LogMessage(line));
        }
        // mobile-ffmpeg fills Statistics from its native library, with fps, size, bitrate and
        // speed as well. This stub instead parses only frame and time from ffmpeg's printed lines.
        // So "frame=  25 ... time=00:00:01.5" gives frame 25 and time ((0*60+0)*60+1)*1000+500 =
        // 1500 ms, and a line without time= gives no statistics.
        Matcher m = PROGRESS.matcher(line);
        StatisticsCallback statisticsCallback = Config.statisticsCallback;
        if (statisticsCallback != null && m.find()) {
            int frame = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
            int time = ((Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3))) * 60
                    + Integer.parseInt(m.group(4))) * 1000 + Integer.parseInt((m.group(5) + "00").substring(0, 3));
            statisticsCallback.apply(new Statistics(frame, time));
        }
    }

    /** Splits a command as a shell would: quoted parts stay together, without their quotes. */
    static List<String> parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder argument = new StringBuilder();
        boolean inArgument = false;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    argument.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArgument = true;
            } else if (Character.isWhitespace(c)) {
                if (inArgument) {
                    arguments.add(argument.toString());
                    argument.setLength(0);
                    inArgument = false;
                }
            } else {
                argument.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            arguments.add(argument.toString());
        }
        return arguments;
    }

    public static void cancel() {
        cancelled = true;
        Process running = process;
        if (running != null) {
            running.destroy();
        }
    }

    public static int getLastReturnCode() {
        return lastReturnCode;
    }

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }
}
