package unnamed;

import java.util.Enumeration;

/**
 * 资源缓存管理器
 * 
 */
public final class ResourceCache {
	
	/**
	 * 数据管理器
	 */
	private ObjectHashtable entries;

	/**
	 * 创建资源缓存管理器
	 */
	public ResourceCache() {
		entries = new ObjectHashtable();
	}

	/**
	 * 获得音频播放器对象，不存在时自动创建
	 */
	public final AudioPlayer getOrCreate(String home, String key, boolean streaming) {
		// 合并相对路径
		String path = StringUtil.normalizePath(home, key);
		// 获得音频播放器对象
		AudioPlayer ap = (AudioPlayer) entries.get(path);
		// The cache is keyed by the combined path, so the same key under another home gets its own
		// player.
		if (ap == null) {
			ap = new AudioPlayer(path,
					streaming);
			entries.put(path, ap);
		}
		
		return ap;
	}

	/**
	 * 清除缓存的资源
	 */
	public final void releaseAll() {
		Enumeration xSrc = entries.elements();
		while (xSrc.hasMoreElements()) {
			AudioPlayer ap = (AudioPlayer) xSrc.nextElement();
			ap.dispose();
		}
		// Every player is disposed first, so players handed out earlier must not be used
		// afterwards.
		entries.clear();
	}

}
