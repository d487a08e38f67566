/*
 * Mutable download settings passed to each task: directories, thread and chunk counts, retries,
 * timeout, notification flag and a running-task counter.
 */
package com.download.task;

import android.content.Context;

import com.luckycat.utils.u620;

public class CacheConfig {
	public String cacheDir = null;	//下载缓存目录
	public String storageDir = null;	//下载目标目录
	public String cacheFileSuffix = u620.֏("6DF7C75EF79175FE");
	public int maxThreads = 3;
	public int chunkCount = 3;
	public int readRetries = 3;
	public int timeoutMillis = 20000;
	public volatile int activeCount = 0; //当前正在运行任务
	public long timestamp = 0;
	public boolean notifyEnabled = true;
	public Context context = null;
}
