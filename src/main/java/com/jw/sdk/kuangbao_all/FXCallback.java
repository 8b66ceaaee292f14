package com.jw.sdk.kuangbao_all;

/**
 * 对话框按钮回调
 */
public interface FXCallback {
    /**
     * @param isLeft 点击的是左边按钮（同意）时为true，右边按钮（不同意）时为false
     */
    void onResult(boolean isLeft);
}
