package e.b.d.h;

/**
 * Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt here): the logout callback.
 */
public abstract class a_2 {

    public abstract void k();
}
