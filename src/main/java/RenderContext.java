import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * The render context Game fills each frame for the objects to draw with.
 */
public class RenderContext {
    static Graphics3D I_2;
    static FigureLayout Z;
    static Effect3D C_2;
    // The view, before the objects' own turn.
    static AffineTrans B;
}
