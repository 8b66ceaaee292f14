/*
 * Holds the user name in a shared singleton and copies it into the in-memory config under the
 * username key; init and enterGame do nothing.
 */
package com.sh.data;

/**
 * 客户端数据控制器
 * 主要负责对客户端数据的初始化和修改
 */
public class APPData {
    public static APPData ins = new APPData();
    private String username; // 用户名

    /**
     * 对App的数据做初始化操作
     */
    public void init() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
        APPConfig.ins.setString("username", ins.username);
    }

    public void enterGame() {
    }
}
