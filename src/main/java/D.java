import java.io.InputStream;

/**
 * A game object: the player, a guard, a prop or a trigger.
 */
public class D {
    // Entries of the actions resource: records of bytes.
    static byte[][][] f;
    static int C_2;
    static int D;
    static int B;
    static int F;
    int A;
    int E;
    int G_2;
    int[] H_2 = new int[8];
    int O;
    int S;
    int I_2;
    int Z;
    byte[] g;
    byte[] a;
    byte[] s;

    /**
     * Reads one entry: a record count, then each record's length and bytes, all counts 16-bit
     * little-endian.
     */
    static final void I(InputStream in, int entry) {
        try {
            int count = in.read() | in.read() << 8;
            f[entry] = new byte[count][];
            for (int i = 0; i < count; i++) {
                f[entry][i] = new byte[in.read() | in.read() << 8];
                in.read(f[entry][i]);
            }
        } catch (Exception e) {
        }
    }

    public D(int[][] model, int type, int[] params, int layer) {
        if (layer >= 0) {
            H.I(this, layer);
        }
    }

    final void D() {
    }

    final void C() {
    }

    final void F() {
    }

    final void Z(int x, int y, int z) {
    }

    final boolean I(int[] rect) {
        return false;
    }

    final int[] B() {
        return new int[4];
    }

    final void I(int action) {
    }

    final void I(int x, int y) {
    }

    final int Z(int i) {
        return H_2[i];
    }

    final void Z(int i, int v) {
        H_2[i] = v;
    }

    final void C(int reaction, int value) {
    }

    final void I(int a, int b, int c) {
    }

    final void I() {
    }
}
