/*
 * Drives the game's resource hot update. handleRemoteVersion stores the target version and calls
 * checkVersion, either directly or on a worker thread after initRemoteVersion. checkVersion either
 * finishes, by recording the version and cleaning up old files, or starts loadNextZip. loadNextZip
 * downloads each package, unzips it, merges any .patch files through the native patch method,
 * calls itself for the next package, and finally sets the version and re-enters checkVersion.
 * Progress is reported to the JavaScript side as MessageManager messages with ids such as
 * ResVersionUpdate, ResVersionFinish and ResVersionError. handleInGameVerion separately fetches
 * and unpacks one in-game resource package on its own thread.
 */
package com.sh.utils;

import android.os.Looper;

import com.sh.data.APPConfig;
import com.sh.data.APPDefine;
import com.sh.data.APPVersion;
import com.sh.msg.MessageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class VersionTool{

    static public VersionTool ins = new VersionTool();

    static {
        // Loads the native library behind patch when the class is initialised; if it cannot be
        // loaded, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("bspatch");//差量合并库
    }

    public void handleInGameVerion(final String value){

        MessageDialog.ins.Log("预加载value" + APPVersion.ins.getIngameVersion());

        if(value.equals(APPVersion.ins.getIngameVersion())){
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Looper.loop is reached only on success and blocks from then on, so a
                    // successful thread keeps running; after an exception the thread simply ends.
                    Looper.prepare();//创建消息队列

                    String val = APPConfig.ins.getAPP_gameDir();

                    File file = new File(val);

                    if(!file.exists()){
                        file.mkdirs();
                    }

                    val = val + "/tmpIngame.zip";

                    MessageDialog.ins.Log("预加载tem" + val);

                    File zipFile = new File(val);

                    if(!zipFile.exists()){
                        zipFile.createNewFile();
                    }

                    // With zip server "S" and value "7", the URL is "S/severResource_7.zip?v=4".
                    String softPath = APPConfig.ins.getString(APPDefine.APP_zipServer);

                    String remoteFile =  softPath + "/severResource_" + value + ".zip?v=4"; //远程更新文件

                    MessageDialog.ins.Log("预加载:" + remoteFile);

                    //在gameDir下载远程服务器更新文件
                    FileTool.loadIngameFile(remoteFile,val);

                    FileTool.unzip(zipFile);//解压

                    zipFile.delete();

                    MessageDialog.ins.Log("预加载成功");
                    VersionTool.this.notifyJs("预加载成功","ResLoad_inGame");

                    // The in-game version is stored only after the package has been unzipped, so a
                    // failed download is tried again on the next call with the same value.
                    APPVersion.ins.setIngameVersion(value);

                    Looper.loop();//启动消息循环

                } catch (Exception e) {
                    MessageDialog.ins.Log("预加载error");
                    e.printStackTrace();
                    VersionTool.this.notifyJs("预加载失败","ResLoad_inGameError");
                }

            }
        }).start();
    }

    /**
     * If the versions differ, initRemoteVersion and the whole download chain run on a new thread
     * kept alive by its Looper; if they are equal, checkVersion runs on the caller's thread.
     */
    public void handleRemoteVersion(final String value){

        APPVersion.ins.setRemoteVerison(value);
        MessageDialog.ins.Log("当前版本:"+APPVersion.ins.getVersion()+"，目标:"+value);
        if(!APPVersion.ins.checkVersionEqual()) {

            new Thread(new Runnable() {
                @Override
                public void run() {


                    Looper.prepare();//创建消息队列

                    APPVersion.ins.initRemoteVersion();
                    checkVersion();

                    Looper.loop();//启动消息循环

                }
            }).start();
        }else {
            checkVersion();
        }
    }

    public void notifyJs(String msg,String msgId) {
        MessageManager.ins.sendMsg(msgId,msg);
    }

    public void checkVersion() {

        if (APPVersion.ins.checkVersionEqual(APPVersion.ins.getRemoteVerison())) {

            MessageDialog.ins.Log("当前版本:"+APPVersion.ins.getVersion());
            //版本相同就直接进入游戏
            notifyJs("版本ok", "ResVersionFinish");

            // The steps run in a fixed order: the version is recorded and other versions' files
            // are removed, stale cached versions are pruned, and only then is APPVersion disposed.
            cacheFiles(APPVersion.ins.getRemoteVerison());//记录版本信息并清理其他版本文件

            dispose();//清理10天以上没使用的缓存版本
            APPVersion.ins.dispose();
            return;
        }

        //版本不同则进入热更流程

        if (APPVersion.ins.needVersionList != null && APPVersion.ins.needVersionList.size() > 0) {
            // With an empty or null list the update counts as finished even though the versions
            // differ.
            loadNextZip(APPVersion.ins.getRemoteVersionZip(), APPVersion.ins.getCurLoadVersion());
        } else {
            notifyJs("版本ok", "ResVersionFinish");
            cacheFiles(APPVersion.ins.getRemoteVerison());//记录版本信息并清理其他版本文件
            dispose();//清理10天以上没使用的缓存版本
            APPVersion.ins.dispose();
        }

    }

    /**
     * Each package recurses one level deeper on the same thread, and after the last one
     * checkVersion may start the next version. An exception reports ResVersionError, stops the
     * chain and leaves the temporary zip on disk.
     */
    protected void loadNextZip(String remoteVersionZip,String version) {

        notifyJs("开始下载版本:"+version,"ResVersionUpdate");

        System.out.println("下载更新包：" + remoteVersionZip);

        String val = APPConfig.ins.getAPP_gameDir();

        File file = new File(val);
        if(!file.exists()){
            file.mkdirs();
        }

        val = val + "tmpGame.zip";

        File zipFile = new File(val);

        //先下载版本差量包
        try {
            if(!zipFile.exists()){
                zipFile.createNewFile();
            }
            FileTool.loadRemoteFile(remoteVersionZip + "?v=" + version,val);

            // When updating has been switched off, the package is discarded without sending any
            // message.
            if(!MessageManager.ins.updateState){//更新已关闭则放弃
                zipFile.delete();
                return;
            }

            checkPatch(FileTool.unzip(zipFile));//解压并合并差量文件

            zipFile.delete();

            if(APPVersion.ins.zipArr.size() > 0){
                // The package is removed before loading, so the list shrinks each time; zip server
                // "S", version "7" and "b.zip" give "S7/b.zip".
                String nextZip = APPVersion.ins.zipArr.remove(0);
                loadNextZip(APPConfig.ins.getString(APPDefine.APP_zipServer) + version + "/" + nextZip,APPVersion.ins.getCurLoadVersion());
            }else {
                // The local version advances only after every package for that version has been
                // applied.
                APPVersion.ins.setVersion(version);
                checkVersion();
            }

        } catch (Exception e) {
            e.printStackTrace();
            notifyJs("下载版本失败:"+version,"ResVersionError");
        }
    }

    //检查更新下载后的差量包，并合并成新包
    //检查方式：若存在与原文件同名的.patch差量文件，就把差量文件合并到原文件
    public void checkPatch(ArrayList<String> filePaths) {
        // Any path containing ".patch" qualifies; replace strips every occurrence, so
        // "a/b.js.patch" targets "a/b.js". The old path is passed as the output too, so the merge
        // overwrites the original, and the patch file is deleted whether or not it was applied.
        for (String value : filePaths) {
            if (value.lastIndexOf(".patch") != -1) {
                //先减去.patch为oldPath/newPath
                String oldPath = value.replace(".patch","");
                File oldFile = new File(oldPath);
                File patchFile = new File(value);
                if(oldFile.exists() && patchFile.exists()){
                    patch(oldPath,oldPath,value);
                }
                System.out.println("更新并且差量:"+oldPath);
                if(patchFile.exists()){//删除差量文件
                    patchFile.delete();
                }
            }
        }
    }

    //记录版本信息并清理其他版本文件
    public void cacheFiles(String version) {
        //添加到版本存储变量中
        APPVersion.ins.addVersionInfo(version);

        clearPreloadPathVersion();
    }

    public void copyCacheFiles(String version) {
        // Copies the preloaded folder for this version into the game directory, then records the
        // version.
        FileTool.copyFolder(APPConfig.ins.getAPP_preloadPath() + File.separator + version,APPConfig.ins.getAPP_gameDir());
        //添加到版本存储变量中
        APPVersion.ins.addVersionInfo(version);
    }

    /**
     * For each recorded version other than the remote one, this deletes every entry in the game
     * directory whose path contains that key as a substring, so key "12" also matches "a120".
     */
    @SuppressWarnings("unchecked")
    public void clearPreloadPathVersion() {
        if(APPVersion.ins.versionObj != null) {
            Iterator<String> it = APPVersion.ins.versionObj.keys();
            while(it.hasNext()) {
                String key = it.next();
                //只保留当前版本，删除缓存里其他时间戳的版本
                if(!key.equals(APPVersion.ins.getRemoteVerison())){
                    //删掉不要的版本文件
                    String srcPath = APPConfig.ins.getAPP_gameDir();
                    File gamePath = new File(srcPath);
                    File [] fileList = gamePath.listFiles();
                    if(fileList != null && fileList.length > 0) {
                        for (File file : fileList) {
                            if(file.getPath().indexOf(key) != -1) {//有这个版本文件
                                FileTool.delete(file.getPath());
                            }
                        }
                    }
                }
            }
        }
    }

    //删除版本文件并重置版本
    @SuppressWarnings("unchecked")
    public void clearAllVersion() {
        if(APPVersion.ins.versionObj != null) {

            MessageDialog.ins.Log("删掉所有版本文件,版本重置，热更包重新下载");

            Iterator<String> it = APPVersion.ins.versionObj.keys();
            while(it.hasNext()) {
                String key = it.next();
                //删除当前版本的文件
                if(key.equals(APPVersion.ins.getRemoteVerison())){
                    String srcPath = APPConfig.ins.getAPP_gameDir();
                    File gamePath = new File(srcPath);
                    File [] fileList = gamePath.listFiles();
                    if(fileList != null && fileList.length > 0) {
                        for (File file : fileList) {
                            if(file.getPath().indexOf(key) != -1) {//有这个版本文件
                                FileTool.delete(file.getPath());
                            }
                        }
                    }

                }
            }
            // After the current version's files are removed, the version is reset to the base
            // config value so the update packages are downloaded again.
            APPVersion.ins.setVersion(APPConfig.ins.getStringByBase(APPDefine.APP_version));
        }

    }

    @SuppressWarnings("unchecked")
    public void dispose() {
        String srcPath = APPConfig.ins.getAPP_gameDir();
        File gamePath = new File(srcPath);

        //清理超过10天的缓存版本，使用天数来判断，而不用秒
        if(APPVersion.ins.versionObj != null) {
            //先复制key，删除版本时不影响遍历
            ArrayList<String> keys = new ArrayList<>();
            // The keys are copied first because deleteCacheVersion may change versionObj while it
            // is being walked.
            Iterator<String> names = APPVersion.ins.versionObj.keys();
            while (names.hasNext()) {
                keys.add(names.next());
            }
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                // 获得key
                String key = it.next();
                int time = APPVersion.ins.getCacheVersionTime(key);
                // This is whole days since the epoch, and the stored time is compared as a day
                // count: a stored 100 and today 111 gives 11, which is more than 10, so the
                // version is deleted, while today 110 keeps it.
                int t = (int) (System.currentTimeMillis() / 86400000L);
                if (t - time > 10) {
                    APPVersion.ins.deleteCacheVersion(key);
                }
            }
        }

    }

    //差量
    public native void patch(String oldPath,String newPath,String patchPath);

}
