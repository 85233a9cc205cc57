/*
 * A ViewPager whose swiping can be switched off: when pagingEnabled is false, both touch handlers
 * return false without reaching the ViewPager, so drags neither start nor continue a page change.
 * Paging starts enabled.
 */
package co.kr.tordeno.mmthcoffee.CustomView;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    public boolean pagingEnabled;

    /**
     * 페이징을 켜고 끌 수 있는 Custom View Pager.
     * 페이징은 Enable화 되어 있지만, 필요한 경우 그 상태를 변경할 수 있도록 한다.
     */
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.pagingEnabled = true;
    }

    /**
     * Returning false leaves the touch to the child views instead of capturing it for a swipe.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    /**
     * swipe 가능 여부를 설정하는 함수.
     * @param enable swipe 허용 여부
     */
    public void setPagingEnabled(boolean enable) {
        this.pagingEnabled = enable;
    }
}
