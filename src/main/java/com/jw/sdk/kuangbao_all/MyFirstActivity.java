/*
 * Launcher screen that runs the consent flow of its base class only when it is the task root, then
 * hands off to MainActivity.
 */
package com.jw.sdk.kuangbao_all;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.norretia.mobile.sqhj.MainActivity;

import java.util.List;

/**
 * 启动界面
 */
public class MyFirstActivity extends FirstActivityBase2 {
    private List<String> permissionList = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 不是任务根时直接关闭，避免重复启动
        if (!isTaskRoot()) {
            finish();
            return;
        }

        CheckEnterGame();

    }


    /**
     * 跳转主界面
     */
    @Override
    public void jumpMain() {
        //延迟100毫秒
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after 100 ms on the looper of the thread that created the Handler;
                // finishing afterwards removes this screen, so back from MainActivity does not
                // return here.
                Intent intent = new Intent(MyFirstActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 100);

    }
}
