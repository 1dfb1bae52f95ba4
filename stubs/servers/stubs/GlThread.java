// The device's GL thread, the host's part of a run: Robolectric's GLSurfaceView never gets a surface,
// so its GL thread never draws, and GPUImage's renderer would keep every frame handed to it queued.
// Here each requested render draws a frame, as a device's GL thread does, which takes the queued work.
// Robolectric loads it for every run (robolectric.properties).
package stubs;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@Implements(GLSurfaceView.class)
public class GlThread extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;

    @Implementation
    protected void requestRender() {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        if (renderer != null) {
            synchronized (renderer) {
                renderer.onDrawFrame(null);
            }
        }
    }
}
