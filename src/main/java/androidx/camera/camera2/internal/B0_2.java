/*
 * Fills the builder in three passes: values taken from the config's default session when one
 * exists, then values read through an s.a_2 wrapper of the same config with fallback defaults,
 * then two extra option sets added by h.
 */
package androidx.camera.camera2.internal;

import A.Q0_2;
import A.c0_2;

import android.util.Size;

import v.p_2;

// Fills a session builder from a use case config's default session and its Camera2 options.
final class B0_2 implements A.Z0_2.d_2 {
    /**
     * Shared stateless instance; C0_2 stores it under A.p1_2.v.
     */
    static final B0_2 a = new B0_2();

    @Override
    public void a(Size size, A.p1_2 config, A.Z0_2.b_2 builder) {
        A.Z0_2 defaultSession = config.J(null);
        c0_2 implOptions = Q0_2.V();
        // Fallback template type, used when the config has no default session.
        int templateType = A.Z0_2.b().n();
        if (defaultSession != null) {
            templateType = defaultSession.n();
            builder.b(defaultSession.c());
            builder.d(defaultSession.j());
            builder.c(defaultSession.h());
            implOptions = defaultSession.e();
        }
        builder.v(implOptions);
        if (config instanceof A.R0_2) {
            p_2.b(size, builder);
        }
        s.a_2 camera2Config = new s.a_2(config);
        // templateType, from the default session or the fallback, is the default passed to W.
        builder.z(camera2Config.W(templateType));
        builder.f(camera2Config.X(F0_2.b()));
        builder.l(camera2Config.a0(E0_2.b()));
        builder.e(L0_2.e(camera2Config.Z(Q_2.c())));
        builder.A(config.i());
        builder.y(config.w());
        A.L0_2 extraOptions = A.L0_2.Y();
        extraOptions.K(s.a_2.Q, camera2Config.Y(null));
        extraOptions.K(s.a_2.L, camera2Config.b0(-1L));
        builder.h(extraOptions);
        builder.h(camera2Config.V());
    }
}
