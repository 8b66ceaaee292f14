/*
 * Tracks the local game-content version and works out which update zips to fetch. init first runs
 * APPConfig.init, then reads the version, ingameVersion and hwPrivateCheck files from the game
 * directory, falling back to config values. After setRemoteVerison, initRemoteVersion fetches the
 * remote version list and keeps the entries after the local one. getRemoteVersionZip then takes
 * one entry per call and builds its zip URL. versionObj caches per-version day stamps and is
 * written to disk by dispose.
 */
package com.sh.data;

import android.app.Activity;
import android.widget.Toast;

import com.sh.msg.MessageManager;
import com.sh.utils.FileTool;
import com.sh.utils.MessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class APPVersion {
	public static APPVersion ins = new APPVersion();
	private String version;
	private String remoteVerison;
	private String curLoadVersion;
	private String ingameVersion;
	// 需要请求的版本列表
	public List<String> needVersionList;
	// 需要加载的zip列表
	public List<String> zipArr;
	public int totalZipLen = 0;
	private boolean isNeedLoadZip = false;
	public JSONObject versionObj;

	public void init(Activity act) {
		APPConfig.ins.init(act);
		// 游戏目录下存在hwPrivateCheck文件时，取其首字符放到APP_hwPrivateCheck里面

		String hwPrivateCheckPath = APPConfig.ins.getAPP_gameDir()
				+ "/hwPrivateCheck";
		File file = new File(hwPrivateCheckPath);
		if (file.exists()) {
			String hwPrivateCheckStr = FileTool.readFile(hwPrivateCheckPath);
			if (hwPrivateCheckStr != null) {
				// Only the first character is kept, so a trailing newline or other text in the
				// file is ignored.
				hwPrivateCheckStr = hwPrivateCheckStr.substring(0, 1);
				APPConfig.ins.setString(APPDefine.APP_hwPrivateCheck,
						hwPrivateCheckStr);
			}
		}

		/** 加载的version */
		this.version = APPConfig.ins.getString(APPDefine.APP_version);
		// 游戏目录下的ingameVersion存在的话取其中的值，没有的话取 APP_loadIngame
		String ingameVersionPath = APPConfig.ins.getAPP_gameDir()
				+ "/ingameVersion";
		file = new File(ingameVersionPath);
		if (file.exists()) {
			ingameVersion = FileTool.readFile(ingameVersionPath);
		} else {
			ingameVersion = APPConfig.ins.getString(APPDefine.APP_loadIngame);
		}

		// 游戏目录下的version不存在时，就取APP的version配置，并重新进行下载
		String versionPath = APPConfig.ins.getAPP_gameDir() + "/version";
		file = new File(versionPath);
		if (file.exists()) {
			version = FileTool.readFile(versionPath);
		} else {
			// version keeps the config value read above.
			isNeedLoadZip = true;
		}

		// The \s* alternative matches any whitespace run, so replaceAll strips all whitespace
		// anywhere; for example, " 1.0.2\r\n" becomes "1.0.2".
		Pattern p = Pattern.compile("\\s*|\t|\r|\n");
		Matcher m = p.matcher(version);
		ingameVersion = p.matcher(ingameVersion).replaceAll("");
		version = m.replaceAll("");

		if (version.equalsIgnoreCase("")) {
			version = "1.0.0";
		}
		if (ingameVersion.equalsIgnoreCase("")) {
			ingameVersion = "0";
		}

		// 读取到的版本信息
		String versionTotalStr = FileTool.readFile(ins.getTotalVersions());
		// A missing or empty cache file gives an empty object. Bad JSON leaves versionObj as it
		// was, which is null on a first run, and addVersionInfo then does nothing.
		if (versionTotalStr == null || versionTotalStr.isEmpty()) {
			versionObj = new JSONObject();
		} else {
			try {
				versionObj = new JSONObject(versionTotalStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Re-reads only the version file, not ingameVersion, then merges a reloaded config.
	 */
	public void reload() {
		String versionPath = APPConfig.ins.getAPP_gameDir() + "/version";
		File file = new File(versionPath);
		if (file.exists()) {
			version = FileTool.readFile(versionPath);
		}

		Pattern p = Pattern.compile("\\s*|\t|\r|\n");
		Matcher m = p.matcher(version);
		version = m.replaceAll("");

		if (version.equalsIgnoreCase("")) {
			version = "1.0.0";
		}
		APPConfig.ins.reload();
	}

	/**
	 * 初始化远程版本信息，读取上面加载完毕后，获取下载版本信息并将版本信息存储进去 需要在请求获取到远程版本后调用
	 */
	public void initRemoteVersion() {
		// Nothing happens when the remote version equals the local one, so needVersionList keeps
		// its earlier value. The list URL is zipServer + remote + "/adreversion.txt?v=" + remote.
		if (!checkVersionEqual(remoteVerison)) {
			// 开始读取远程版本信息
			String remoteVersionTxt = APPConfig.ins
					.getString(APPDefine.APP_zipServer)
					+ remoteVerison
					+ "/adreversion.txt?v=" + remoteVerison;
			remoteVersionTxt = FileTool.readRemoteFile(remoteVersionTxt);
			// After the toast, processing goes on: "" splits to one blank entry that is skipped,
			// so nowIndex stays -1 and a full download is flagged.
			if ("".equals(remoteVersionTxt)) {
				Toast.makeText(MessageManager.ins.mainBaseActivity,
						remoteVerison + "版本的补丁存在问题，请联系客服", Toast.LENGTH_LONG)
						.show();
			}
			String[] remoteVersionTxtArr = remoteVersionTxt.split("\n");

			needVersionList = new ArrayList<String>();

			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			String versionItem;
			int nowIndex = -1;
			for (int i = 0; i < remoteVersionTxtArr.length; i++) {
				versionItem = remoteVersionTxtArr[i];
				Matcher matcher = p.matcher(versionItem);
				versionItem = matcher.replaceAll("");

				if (versionItem.equalsIgnoreCase("")) {
					continue;
				}
				needVersionList.add(versionItem);
				// nowIndex counts only non-blank entries; if a version repeats, its last position
				// wins.
				if (checkVersionEqual(versionItem)) {
					// 记录在needVersionList中的位置，空行不计入
					nowIndex = needVersionList.size() - 1;
				}
			}

			if (nowIndex != -1) {
				// For example, the list [1.0.0, 1.0.1, 1.0.2, 1.0.3] with local 1.0.1 gives
				// nowIndex 1, keeps [1.0.2, 1.0.3], and sets totalZipLen to 2.
				needVersionList = needVersionList.subList(nowIndex + 1,
						needVersionList.size());
				totalZipLen = needVersionList.size();
			} else {
				// If the local version is not listed, the whole list stays queued and totalZipLen
				// is unchanged.
				isNeedLoadZip = true;
			}
		}
	}

	public String getRemoteVersionZip() {
		// Removing from an empty list throws IndexOutOfBoundsException.
		String curLoadVersion = ins.needVersionList.remove(0);
		// The remote version gets two archives. For "1.0.3", zipArr starts as [1.0.3.zip,
		// 1.0.3_1.zip]; the first is returned as zipServer + "1.0.3/1.0.3.zip", and 1.0.3_1.zip
		// stays in zipArr.
		if (curLoadVersion.equalsIgnoreCase(ins.getRemoteVerison())) {
			zipArr = new ArrayList<String>(Arrays.asList(curLoadVersion
					+ ".zip", curLoadVersion + "_1.zip"));
		} else {
			zipArr = new ArrayList<String>(Arrays.asList(curLoadVersion
					+ ".zip"));
		}
		String zipUrl = zipArr.remove(0);

		this.curLoadVersion = curLoadVersion;
		MessageDialog.ins.Log("开始下载热更新:" + zipUrl);
		zipUrl = APPConfig.ins.getString(APPDefine.APP_zipServer)
				+ curLoadVersion + "/" + zipUrl;

		return zipUrl;
	}

	/** 本地版本是否与远程版本相同 */
	public boolean checkVersionEqual() {
		// A null remote version compares as not equal.
		return ins.getVersion().equalsIgnoreCase(ins.getRemoteVerison());
	}

	/**
	 * 版本号比对
	 * @param ver 需要检测的版本号
	 * @return	是否与当前版本相同（忽略大小写）
	 */
	public boolean checkVersionEqual(String ver) {
		return version.equalsIgnoreCase(ver);
	}

	/**
	 * The dot is escaped because split takes a regex, so "1.0.3" gives ["1", "0", "3"].
	 */
	public String[] getVersions(String v) {
		return v.split("\\.");
	}

	public String getRemoteVerison() {
		return remoteVerison;
	}

	public void setRemoteVerison(String remoteVerison) {
		this.remoteVerison = remoteVerison;
	}

	public String getIngameVersion() {
		return ingameVersion;
	}

	public void setIngameVersion(String ingameVersion) {
		this.ingameVersion = ingameVersion;
		APPConfig.ins.setString(APPDefine.APP_loadIngame, ingameVersion);
		// Writing the file makes the next init prefer this value over the config.
		FileTool.writeFile(ingameVersion, APPConfig.ins.getAPP_gameDir()
				+ "/ingameVersion");
	}

	public void HWPrivateCheck(String hwPri) {
		APPConfig.ins.setString(APPDefine.APP_hwPrivateCheck, hwPri);
		FileTool.writeFile(hwPri, APPConfig.ins.getAPP_gameDir()
				+ "/hwPrivateCheck");
	}

	public String getVersion() {
		return version;
	}

	/**
	 * The version file written here is what init and reload read first.
	 */
	public void setVersion(String version) {
		this.version = version;
		APPConfig.ins.setString(APPDefine.APP_version, version);
		FileTool.writeFile(version, APPConfig.ins.getAPP_gameDir() + "/version");
	}

	public String getCurLoadVersion() {
		return curLoadVersion;
	}

	public void dispose() {
		if (needVersionList != null) {
			needVersionList.clear();
			needVersionList = null;
		}

		if (versionObj != null) {
			// Saves the cache to the file from getTotalVersions.
			FileTool.writeFile(versionObj.toString(), getTotalVersions());
		}
	}

	public String getTotalVersions() {
		// This is a separate file from the version file in the game directory.
		return APPConfig.internalStorage + "/" + APPConfig.GAME_ID + "/version";
	}

	public void addVersionInfo(String version) {
		if (versionObj == null) {
			return;
		}
		JSONObject temp = null;
		try {
			if (versionObj.has(version)) {
				temp = versionObj.getJSONObject(version);
			} else {
				temp = new JSONObject();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// Stores whole days since the epoch; for example, 1,700,000,000,000 ms divided by
			// 86,400,000 gives 19675.
			temp.put(APPDefine.VERSION_Time, System.currentTimeMillis()
					/ (1000 * 24 * 3600));
			temp.put(APPDefine.VERSION_Version, version);

			versionObj.put(version, temp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getCacheVersion(String version) {
		String cacheVer = null;
		try {
			if (versionObj.has(version)) {
				JSONObject temp = (JSONObject) versionObj.get(version);
				cacheVer = temp.getString(APPDefine.VERSION_Version);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return cacheVer;
	}

	public int getCacheVersionTime(String version) {
		int cacheTime = 0;
		try {
			if (versionObj.has(version)) {
				JSONObject temp = (JSONObject) versionObj.get(version);
				cacheTime = temp.getInt(APPDefine.VERSION_Time);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return cacheTime;
	}

	public void deleteCacheVersion(String version) {
		// The removal reaches disk only when dispose writes versionObj; the version's folder under
		// the preload root is deleted here.
		versionObj.remove(version);
		FileTool.delete(APPConfig.ins.getAPP_preloadPath() + "/" + version);
	}
}
