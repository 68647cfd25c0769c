import java.io.InputStream;

/**
 * Opens the packed resources built by src/build/pack.py.
 */
public class Resources {
    static InputStream I(String name) {
        return Resources.class.getResourceAsStream("/" + name);
    }
}
