/*
 * Formats each record as one line of instant, level and parameter-filled message, separated by
 * spaces.
 */
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {
    static final String RECORD_FORMAT = "%s %s %s%n";

    @Override
    public String format(final LogRecord record) {
        return String.format(RECORD_FORMAT, record.getInstant(), record.getLevel(), formatMessage(record));
    }
}
