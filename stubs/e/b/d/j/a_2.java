package e.b.d.j;

/**
 * Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt here): what an opened session hands over.
 */
public class a_2 {
}
