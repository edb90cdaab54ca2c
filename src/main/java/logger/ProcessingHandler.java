/*
 * A logging handler that prints each record passing its level and filter to standard output
 * through LogFormatter, flushing after every record; close only flushes and leaves System.out
 * open.
 */
package logger;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class ProcessingHandler extends Handler {

    public ProcessingHandler() {
        setFormatter(new LogFormatter());
    }

    // Writes each record it accepts to standard output
    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) return;
        System.out.print(getFormatter().format(record));
        flush();
    }

    @Override
    public void flush() {
        System.out.flush();
    }

    @Override
    public void close() {
        flush();
    }
}
