/*
 * Loads the game's JSON config into a shared singleton. init sets the storage paths, reads the
 * bundled config from assets, and prefers a downloaded copy in the game directory when one exists.
 * It also flags when the downloaded copy has a higher baseVersion than the bundled one. Every path
 * helper depends on internalStorage, so init must run before them and before reload. The typed
 * getters return null, 0 or false when a key is absent, and the setters change only the in-memory
 * configJSON.
 */
package com.sh.data;

import android.app.Activity;
import android.content.res.Resources;

import com.sh.utils.FileTool;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏APP的bean信息
 *
 */
public class APPConfig {
    public static APPConfig ins = new APPConfig();

    /**
     * Set by init from the activity's files directory and null until then, so every path built
     * from it needs init first.
     */
    public static String internalStorage;// 应用内存存储目录
    /**
     * This is not the device's external storage: init makes it the external subfolder of
     * internalStorage.
     */
    public static String externalStorage; // 应用外部存储目录

    /** 通过配置文件读取到的游戏信息 */
    public JSONObject configJSON;

    /** 通过资源目录中的配置文件读取到的游戏信息 */
    public JSONObject baseConfigJSON;

    /**
     * init resets it and then sets it when the downloaded baseVersion is above the bundled one;
     * reload can only set it, never clear it.
     */
    private boolean isNeedLoadNewAPP = false;

    public void init(Activity act) {
        // The paths are assigned first because getAPP_gameDir below builds on internalStorage.
        internalStorage = act.getFilesDir().getAbsolutePath();
        externalStorage = internalStorage + "/external";

        Resources res = act.getResources();

        String configPath = getAPP_gameDir() + "/config";
        File file = new File(configPath);

        String baseConfigStr = FileTool.readAsset(res.getAssets(), "game/config");
        String configStr = null;
        if (!file.exists()) {
            configStr = baseConfigStr;
        } else {
            configStr = FileTool.readFile(configPath);
        }
        isNeedLoadNewAPP = false;
        try {
            configJSON = new JSONObject(configStr);
            baseConfigJSON = new JSONObject(baseConfigStr);

            // A missing key in the bundled config counts as 0, while a missing key in the
            // downloaded config takes the bundled value. For example, bundled 3 with downloaded 4
            // sets the flag, but downloaded 3 or no key leaves it false.
            int baseVersion = 0;
            if (baseConfigJSON.has(APPDefine.APP_baseVersion)) {
                baseVersion = baseConfigJSON.getInt(APPDefine.APP_baseVersion);
            }

            int confBaseVersion = baseVersion;
            if (configJSON.has(APPDefine.APP_baseVersion)) {
                confBaseVersion = configJSON.getInt(APPDefine.APP_baseVersion);
            }

            if (confBaseVersion > baseVersion) {
                isNeedLoadNewAPP = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void reload() {
        String configPath = getAPP_gameDir() + "/config";
        File file = new File(configPath);
        // Without a downloaded config file, the in-memory config is left unchanged.
        if (!file.exists()) {
            return;
        }
        String configStr = FileTool.readFile(configPath);
        try {
            JSONObject newConfigJSON = new JSONObject(configStr);
            // Keys found only in the current in-memory config, such as values stored by the
            // setters, are carried into the freshly read file; keys present in both take the
            // file's value.
            Iterator<String> keys = configJSON.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!newConfigJSON.has(key)) {
                    newConfigJSON.put(key, configJSON.get(key));
                }
            }
            configJSON = newConfigJSON;

            int baseVersion = 0;
            if (baseConfigJSON.has(APPDefine.APP_baseVersion)) {
                baseVersion = baseConfigJSON.getInt(APPDefine.APP_baseVersion);
            }

            int confBaseVersion = baseVersion;
            if (configJSON.has(APPDefine.APP_baseVersion)) {
                confBaseVersion = configJSON.getInt(APPDefine.APP_baseVersion);
            }

            if (confBaseVersion > baseVersion) {
                isNeedLoadNewAPP = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAPP_preloadPath() {
        return internalStorage + "/" + GAME_ID + "/preloadPath/";
    }

    public String getAPP_logPath() {
        return externalStorage + "/" + GAME_ID + "/logs/";
    }

    /**
     * Joins the preload root with the folder derived from the fixed game URL.
     */
    public String getAPP_gameDir() {
        return APPConfig.ins.getAPP_preloadPath()
                + APPConfig.ins.getFileDirByUrl(APPConfig.ins.getAPP_gameUrl());
    }

    public String getFileDirByUrl(String url) {
        url = url.substring(0, url.lastIndexOf('/') + 1);
        url = url.replaceFirst("://", "/");
        return url.replace(":", "#0A");
    }

    /**
     * A missing key is caught and yields null; getInt and getBoolean return 0 and false the same
     * way.
     */
    public String getString(String key) {
        String ret = null;
        try {
            ret = configJSON.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public int getInt(String key) {
        int ret = 0;
        try {
            ret = configJSON.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean getBoolean(String key) {
        boolean ret = false;
        try {
            ret = configJSON.getBoolean(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Changes only the in-memory config; nothing in this class writes it back to a file.
     */
    public void setString(String key, String v) {
        try {
            configJSON.put(key, v);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setInt(String key, int v) {
        try {
            configJSON.put(key, v);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setBoolean(String key, boolean v) {
        try {
            configJSON.put(key, v);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getJSON2Str() {
        return configJSON.toString();
    }

    public String getAPP_gameUrl() {
        return "http://tool.egret-labs.org/Weiduan/game/index.html";
    }

    public static final String GAME_ID = "fugu";

    /**
     * 资源目录配置文件里保存的值
     */
    public int getIntByBase(String key) {
        int ret = 0;
        try {
            ret = baseConfigJSON.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;

    }

    public String getStringByBase(String key) {
        String ret = null;
        try {
            ret = baseConfigJSON.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;

    }

    public boolean getBooleanByBase(String key) {
        boolean ret = false;
        try {
            ret = baseConfigJSON.getBoolean(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean getIsNeedLoadNewAPP() {

        return isNeedLoadNewAPP;
    }

}
