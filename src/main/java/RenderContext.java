import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * The render context Game fills each frame for the objects to draw with.
 */
public class RenderContext {
    static Graphics3D graphics3D;
    static FigureLayout layout;
    static Effect3D effect;
    // The view, before the objects' own turn.
    static AffineTrans view;
}
