/*
 * Shows the first screen's layout and, from the start button, opens OrderMainActivity and closes
 * itself.
 */
package co.kr.tordeno.mmthcoffee;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * 회원 아이디가 없는 사용자와 로그아웃한 사용자에게 보여주는 첫 화면.
 * 시작 버튼을 누르면 메인 화면을 연다.
 */
public class FirstActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
    }

    /**
     * Takes a View so a layout click handler can call it, as LaunchTest's click on startButton
     * shows. finish() removes this screen, so back from main does not return here.
     */
    public void clickStart(View view) {
        startActivity(new Intent(this, OrderMainActivity.class));
        finish();
    }
}
