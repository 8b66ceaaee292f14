/*
 * Routes log calls by level: level 100 records a native file path in an in-memory set, and every
 * other level goes to LogTool's hourly file logger. printNativePath later appends every recorded
 * path to a file named after the current user in the log directory. onPause and onDestroy both
 * close LogTool's open writer, so the next logged line reopens its file.
 */
package com.sh.utils;

import com.sh.data.APPConfig;
import com.sh.data.APPData;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GameTool {

    public static final GameTool ins = new GameTool();


    /**
     * Stays null until the first level-100 message arrives, and printNativePath returns early
     * while it is null; only the keys are used, so it acts as a set of distinct paths.
     */
    private HashMap<String,Boolean> fileNameMap = null;

    public void onPause() {
        LogTool.ins.closeFileWriter();
    }

    public void onDestroy() {
        LogTool.ins.closeFileWriter();
    }

    /**
     * Any level other than 100 is passed to LogTool unchanged, and LogTool writes only levels 0 to
     * 2, so LOG_MSG (3) is dropped there.
     */
    public void Log(String str, int level) {
        if (level == LOG_NATIVE_PATH) {
            cacheNativePath(str);
        } else {
            LogTool.ins.writeLog2File(str, level);
        }
    }

    private void cacheNativePath(String path){
        if(fileNameMap == null){
            fileNameMap = new HashMap <>();
        }

        if(!fileNameMap.containsKey(path)){
            fileNameMap.put(path,true);
        }
    }

    /**
     * Expects fileNameMap to be non-null, which printNativePath checks first; with paths "a" and
     * "b" the result is "a\n\rb\n\r", in HashMap order rather than the order they were recorded.
     */
    private String getNativePathContent(){
        Iterator<Map.Entry<String, Boolean>> it = fileNameMap.entrySet().iterator();

        String content = "";

        while (it.hasNext()) {
            Map.Entry<String, Boolean> entry = it.next();
            String key = entry.getKey();
            content += key + "\n\r";
        }

        return content;
    }

    public void printNativePath(){
        if(fileNameMap == null){
            return;
        }
        // Nothing is written when there is no username; the map is never cleared, so each call
        // appends every path recorded so far again.
        String fName = APPData.ins.getUsername();
        if(fName != null && fName.length() > 0){
            String path = APPConfig.ins.getAPP_logPath() + "/" + fName;
            File out = new File(path);
            if(!out.getParentFile().exists()) {
                out.getParentFile().mkdirs();
            }
            if(!out.exists()) {
                try {
                    out.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            FileTool.appendFile(getNativePathContent(), path);
        }
    }


    /**
     * Levels 0 to 2 index LogTool.logs directly; level 100 never reaches LogTool.
     */
    public static final int LOG_ERR = 0;
    public static final int LOG_WARN = 1;
    public static final int LOG_STATE = 2;
    public static final int LOG_MSG = 3;
    public static final int LOG_NATIVE_PATH = 100;

}
