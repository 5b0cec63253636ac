import java.io.InputStream;

public class SourceFileReader {
    // reads a resource from the classpath, so that it works from the jar too
    public InputStream getResourcePath(final String fileName) {
        // The name is relative to the classpath root, with no leading slash; a missing resource
        // gives null.
        return SourceFileReader.class.getClassLoader().getResourceAsStream(fileName);
    }
}
