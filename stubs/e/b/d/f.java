package e.b.d;

import e.b.a.p;

/**
 * Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt here): user management. c() is the instance,
 * e() signs out, f() asks for the signed-in user.
 */
public class f {

    private static final f INSTANCE = new f();

    public static f c() {
        return INSTANCE;
    }

    public void e(e.b.d.h.a_2 callback) {
        p.w().close();
        callback.k();
    }

    public void f(e.b.d.h.c_2 callback) {
        if (p.w().isOpened()) {
            callback.g(p.w().getUserId());
        } else {
            callback.j(new e.b.c.c_2("session closed"));
        }
    }
}
