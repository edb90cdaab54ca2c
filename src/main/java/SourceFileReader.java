import java.io.InputStream;

public class SourceFileReader {

    // Returns the resource with the given name from the classpath, or null when there is none
    public InputStream getResourceAsStream(String name) {
        return SourceFileReader.class.getClassLoader().getResourceAsStream(name);
    }
}
