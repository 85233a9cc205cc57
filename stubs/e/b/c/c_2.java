package e.b.c;

/**
 * Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt here): an error result.
 */
public class c_2 {

    private final String message;

    public c_2(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
