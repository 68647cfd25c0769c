import java.io.InputStream;

/**
 * Opens the packed resources built by src/build/pack.py.
 */
public class A {
    static InputStream I(String name) {
        return A.class.getResourceAsStream("/" + name);
    }
}
