package e.b.d.h;

/**
 * Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt here): the callback of a request for the signed-in
 * user: e() failed, i() not signed up, j() session closed, g() signed in with that id.
 */
public abstract class c_2 {

    public abstract void e(e.b.c.c_2 errorResult);

    public abstract void i();

    public abstract void j(e.b.c.c_2 errorResult);

    public abstract void g(Long userId);
}
