package com.kakao.usermgmt;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import e.b.a.p;

/**
 * Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt here): the login button. A click opens the stand-in
 * session at once, with no sign-in page.
 */
public class LoginButton extends FrameLayout {

    public LoginButton(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                p.w().open();
            }
        });
    }
}
