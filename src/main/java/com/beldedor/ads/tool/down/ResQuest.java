package com.beldedor.ads.tool.down;

/**
 * One download: from url to savepath, with the md5 and size the config gives.
 */
public class ResQuest {

    public String url;
    public String savepath;
    public String md5;
    public long fileSize;
    public int retryTimes;
    public DownQueue.DownCallback processCallback;
}
