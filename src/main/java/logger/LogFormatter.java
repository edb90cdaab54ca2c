/*
 * A java.util.logging formatter that writes one line per record, such as 2023-05-01 12:34:56.789
 * WARNING Failed ES connection, with the time in the JVM's default zone.
 */
package logger;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

    final static DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    // One line a record: date and time, level, message
    @Override
    public String format(LogRecord record) {
        String date = LocalDateTime.ofInstant(record.getInstant(), ZoneId.systemDefault()).format(DATE_FORMAT);
        // formatMessage fills in the record's parameters, and %n ends the line with the platform
        // line separator.
        return String.format("%s %s %s%n", date, record.getLevel(), formatMessage(record));
    }
}
