/*
 * Shared key names for the config JSON and the per-version cache records, plus a message code.
 * APP_version and VERSION_Version have the same text but are used in different objects.
 */
package com.sh.data;

public class APPDefine {
	// 配置信息(config)
	public static final String APP_debug = "debug";
	public static final String APP_zipServer = "zipServer";
	public static final String APP_gameUrl = "gameUrl";
	public static final String APP_loadIngame = "loadIngame";
	public static final String APP_platform = "platform";
	public static final String APP_qudao = "qudao";
	public static final String APP_channel = "channel";

	public static final String APP_version = "version";
	// 是否华为私包检测
	public static final String APP_hwPrivateCheck = "hwPrivateCheck";

	/**
	 * APPConfig compares this key in the bundled and downloaded configs.
	 */
	public static final String APP_baseVersion = "baseVersion";

	// 列表对象数据
	public static final String APP_listObj = "listObj";

	// 版本信息(version)
	public static final String APP_publish = "publish";
	// 版本字段名
	public static final String VERSION_Version = "version";
	// 天数字段名
	public static final String VERSION_Time = "time";

	// 消息定义
	public static final int MSG_LOAD_ZIP = 1;
}
