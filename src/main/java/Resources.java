import java.io.InputStream;

/**
 * Opens the packed resources built by src/build/pack.py.
 */
public class Resources {
    static InputStream open(String name) {
        return Resources.class.getResourceAsStream("/" + name);
    }
}
