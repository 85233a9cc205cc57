/*
 * Forwards the outcome of a Kakao session open to one SessionListener: opened passes the result
 * on, and openFailed passes the exception on.
 */
package app.base.common.core.session;

import e.b.a.SessionCallback;

/**
 * 카카오 세션 콜백. 세션이 열리거나 열리지 못하면 등록된 리스너에 전달한다.
 */
public class KakaoSessionManager implements SessionCallback {

    public interface SessionListener {
        void onKakaoSessionOpened(e.b.d.j.a_2 result);

        void onKakaoSessionOpenFailed(e.b.e.e.a_2 exception);
    }

    /**
     * Only one listener is held at a time; while it is null, both callbacks drop the event.
     */
    private SessionListener listener;

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    @Override
    public void opened(e.b.d.j.a_2 result) {
        if (listener != null) {
            listener.onKakaoSessionOpened(result);
        }
    }

    @Override
    public void openFailed(e.b.e.e.a_2 exception) {
        if (listener != null) {
            listener.onKakaoSessionOpenFailed(exception);
        }
    }
}
