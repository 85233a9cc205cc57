package e.b.e.e;

/**
 * Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt here): why a session failed to open.
 */
public class a_2 extends Exception {
}
