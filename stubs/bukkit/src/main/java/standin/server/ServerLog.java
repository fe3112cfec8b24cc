// Stand-in server part (not Bukkit API): the loggers behind getLogger(), for the 9000MCAuth tests and console.
package standin.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Consumer;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** A logger printing "[LEVEL] [source] text", then any exception's stack trace, to the console output. */
final class ServerLog extends Logger {
    private static final Formatter FORMATTER = new Formatter() {
        @Override
        public String format(LogRecord record) {
            return formatMessage(record);
        }
    };
    private final String source;
    private final Consumer<String> out;

    ServerLog(String source, Consumer<String> out) {
        super(source, null);
        this.source = source;
        this.out = out;
        setUseParentHandlers(false);
        setLevel(Level.INFO);
    }

    @Override
    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) return;
        out.accept("[" + record.getLevel().getName() + "] [" + source + "] " + FORMATTER.format(record));
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            out.accept(trace.toString().stripTrailing());
        }
    }
}
