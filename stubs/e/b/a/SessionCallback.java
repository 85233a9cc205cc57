package e.b.a;

/**
 * Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt here): what a session tells its callbacks.
 */
public interface SessionCallback {

    void opened(e.b.d.j.a_2 result);

    void openFailed(e.b.e.e.a_2 exception);
}
