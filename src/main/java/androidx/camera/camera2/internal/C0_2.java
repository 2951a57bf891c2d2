/*
 * Assembles a default config for a capture type and mode: a session and a capture built with
 * values from E1_2, B0_2.a as the session filler, and display values from an X0_2 made from the
 * context, then wraps the options with Q0_2.W.
 */
package androidx.camera.camera2.internal;

import A.Q0_2;
import A.Z_2;
import A.c0_2;

import android.content.Context;
import android.util.Size;

// Builds the default use case config for a capture type.
public final class C0_2 implements A.q1_2 {
    /**
     * Source of the preview size and the rotation.
     */
    final X0_2 b;

    public C0_2(Context context) {
        this.b = X0_2.c(context);
    }

    @Override
    public c0_2 a(A.q1_2.b_2 captureType, int captureMode) {
        A.L0_2 options = A.L0_2.Y();
        A.Z0_2.b_2 sessionBuilder = new A.Z0_2.b_2();
        sessionBuilder.z(E1_2.b(captureType, captureMode));
        options.K(A.p1_2.t, sessionBuilder.p());
        options.K(A.p1_2.v, B0_2.a);
        Z_2.a_2 captureBuilder = new Z_2.a_2();
        captureBuilder.v(E1_2.a(captureType, captureMode));
        options.K(A.p1_2.u, captureBuilder.h());
        // Only IMAGE_CAPTURE gets j1_2.c; every other type gets S_2.a.
        options.K(A.p1_2.w, captureType == A.q1_2.b_2.IMAGE_CAPTURE ? j1_2.c : S_2.a);
        if (captureType == A.q1_2.b_2.PREVIEW) {
            Size size = this.b.f();
            options.K(A.A0_2.p, size);
        }
        // Rotation is set for every capture type, unlike the preview size above.
        int rotation = this.b.d(true).getRotation();
        options.K(A.A0_2.k, rotation);
        if (captureType == A.q1_2.b_2.VIDEO_CAPTURE || captureType == A.q1_2.b_2.STREAM_SHARING) {
            options.K(A.p1_2.z, Boolean.TRUE);
        }
        return Q0_2.W(options);
    }
}
