import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

// Shows the processing progress: the FINE records, which the console handler leaves out.
public class ProcessingHandler extends Handler {
    public ProcessingHandler() {
        setFormatter(new LogFormatter());
    }

    @Override
    public void publish(final LogRecord record) {
        // Only exactly FINE passes; FINER, FINEST, INFO and above are left to the other handlers,
        // so no record shows here twice.
        if (record.getLevel() == Level.FINE) {
            System.out.print(getFormatter().format(record));
        }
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
