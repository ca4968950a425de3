/*
 * Appends timestamped, CRLF-terminated lines to logs.txt in a SignNet folder under the user's home
 * and mirrors each line into LogBuffer. Each call creates the folder if needed, opens the file for
 * UTF-8 append, writes and closes it, so nothing stays buffered between calls.
 */
package pl.com.bravivex.signnet.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Logger {

    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static final String logDir = System.getProperty("user.home") + File.separator + "SignNet";
    private static final String logFile = logDir + File.separator + "logs.txt";

    public static void log(final String msg) {
        ensureDirectory();
        try (Writer writer = openWriter()) {
            final String logLine = dateFormat.format(new Date()) + ": " + msg + "\r\n";
            // The line reaches LogBuffer before the file write, so it is kept in memory even when
            // writing fails.
            LogBuffer.add(logLine);
            writer.write(logLine);
        } catch (Exception e) {
            // logException swallows any further failure, so logging never throws to the caller.
            logException(e);
        }
    }

    public static void logException(final Exception e) {
        ensureDirectory();
        try (Writer writer = openWriter()) {
            String logLine = dateFormat.format(new Date()) + ": " + e.getMessage() + "\r\n";
            LogBuffer.add(logLine);
            writer.write(logLine);
            // Each stack frame becomes its own timestamped line after the message line.
            for (final StackTraceElement se : e.getStackTrace()) {
                logLine = dateFormat.format(new Date()) + ": " + se.toString() + "\r\n";
                LogBuffer.add(logLine);
                writer.write(logLine);
            }
        } catch (Exception ignored) {
        }
    }

    private static void ensureDirectory() {
        try {
            // A failure is ignored here; openWriter then throws, and the calling method catches
            // that.
            Files.createDirectories(Paths.get(logDir));
        } catch (IOException ignored) {
        }
    }

    private static Writer openWriter() throws IOException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8));
    }

}
