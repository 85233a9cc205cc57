package e.b.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt here): the session. w() is the current one, r() adds
 * a callback, t() removes them all; open() signs in (LoginButton) and close() signs out.
 */
public class p {

    private static final p CURRENT = new p();
    private static long lastUserId = 0;

    private final List<SessionCallback> callbacks = new ArrayList<>();
    private Long userId = null;

    public static p w() {
        return CURRENT;
    }

    public void r(SessionCallback callback) {
        callbacks.add(callback);
    }

    public void t() {
        callbacks.clear();
    }

    public boolean isOpened() {
        return userId != null;
    }

    public Long getUserId() {
        return userId;
    }

    public void open() {
        userId = ++lastUserId;
        for (SessionCallback callback : new ArrayList<>(callbacks)) {
            callback.opened(new e.b.d.j.a_2());
        }
    }

    public void close() {
        userId = null;
    }
}
