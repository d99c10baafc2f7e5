/*
 * Keeps downloaded ad resources in step with the current config: one zipped resource bundle plus a
 * primary and a secondary file for each resource item. refresh carries over quests for URLs still
 * in the config, cancels the rest, queues the bundle when its URL differs from the last one
 * unpacked, queues item files not yet on disk, and starts the queue. The queue reports back
 * through the DownCallback methods. Downloads are MD5-checked; the bundle is unzipped into the
 * resource dir, and item files are copied into the image dir. Failed quests wait in retryQuests,
 * and a single delayed main-thread task re-queues them five seconds later, up to the configured
 * maximum retries.
 */
package com.beldedor.ads.resource;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.config.AdConfigItem;
import com.beldedor.ads.manager.config.AdsConfigManager;
import com.beldedor.ads.tool.Helper;
import com.beldedor.ads.tool.LogHelper;
import com.beldedor.ads.tool.SpHelper;
import com.beldedor.ads.tool.TrackingHelper;
import com.beldedor.ads.tool.down.DownQueue;
import com.beldedor.ads.tool.down.ResQuest;
import com.beldedor.ads.tool.utils.FileReadUtil;
import com.beldedor.ads.tool.utils.Md5Utils;
import com.beldedor.ads.tool.utils.UnZipper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ResourceDownloader implements DownQueue.DownCallback {
    /**
     * Created lazily on first getInstance call.
     */
    private static ResourceDownloader instance;

    public static ResourceDownloader getInstance() {
        if (instance == null) {
            instance = new ResourceDownloader();
        }

        return instance;
    }

    /**
     * URL to quest for downloads in flight or queued; updates lock on the map itself. A quest that
     * has used up its retries is put back here.
     */
    private Map<String, ResQuest> activeQuests;

    private DownQueue downQueue;

    /**
     * Quests waiting for the next retry run, keyed by URL and locked on the map itself.
     */
    private Map<String, ResQuest> retryQuests;
    private int failCount;
    private int retryLimit = 1;


    private long finishTime;

    private boolean resReady;

    /**
     * The bundle quest; onDownSuccess compares by identity to tell the bundle from item files.
     */
    private ResQuest currentQuest;

    public void refresh() {
        AdsConfigManager manager = AdsConfigManager.getInstance();
        if (manager == null) {
            return;
        }

        // A pending retry is cancelled because the quests it would re-queue may drop out of the
        // new config.
        if (retryTask != null) {
            Helper.removeOnMainThread(retryTask);
            retryTask = null;
        }
        if (retryQuests == null) {
            retryQuests = new HashMap<String, ResQuest>();
        }
        ResQuest needUpdateQuest = null;

        // Example: the config holds bundle A and items B and C, and A and D are active. A moves
        // into this map; D stays behind, so it is cancelled and dropped from retries below, and
        // then A is restored.
        Map<String, ResQuest> currentQuests = new HashMap<String, ResQuest>();
        String resUrl = manager.getResUrl();
        moveQuest(currentQuests, resUrl);

        ArrayList<AdConfigItem> resItems = manager.getResItems();
        // Item URLs can only be carried over when an earlier refresh created activeQuests.
        if (resItems != null && activeQuests != null) {
            for (AdConfigItem item : resItems) {
                moveQuest(currentQuests, item.primaryUrl);
                moveQuest(currentQuests, item.secondaryUrl);
            }
        }

        // quests no longer in the config are dropped
        if (activeQuests != null && activeQuests.size() > 0) {
            for (String key : activeQuests.keySet()) {
                synchronized (retryQuests) {
                    retryQuests.remove(key);
                }
                if (downQueue != null) {
                    downQueue.deleteDownResQuest(key);
                }
            }

            synchronized (activeQuests) {
                activeQuests.clear();
            }
        }

        if (activeQuests == null) {
            activeQuests = new HashMap<String, ResQuest>();
        }
        if (currentQuests.size() > 0) {
            synchronized (activeQuests) {
                activeQuests.putAll(currentQuests);
            }
            currentQuests.clear();
        }
        if (downQueue == null) {
            downQueue = new DownQueue();
        }

        // check the resource bundle
        needUpdateQuest = getActiveQuest(resUrl);
        if (needUpdateQuest == null) {
            failCount = 0;

            String finishUrl = SpHelper.getString(BeldedorAdsSdk.getContext(),
                    "FINISH_RES_URL_KEY");
            // No stored URL, as on a first run, or a changed URL starts a download. The timestamp
            // gives each attempt its own temp file.
            if (finishUrl == null || !finishUrl.equals(resUrl)) {
                File saveDir = ResourcePathHelper.getTempDir();

                File tempFile = new File(saveDir, "adsRes_"
                        + System.currentTimeMillis() + ".ziptmp");

                String md5 = manager.getResMd5();

                needUpdateQuest = createQuest(resUrl, manager.getResSize(), md5, tempFile.getAbsolutePath());
                downQueue.addDownResQuest(needUpdateQuest);
            }
        }

        currentQuest = needUpdateQuest;
        if (currentQuest != null) {
            TrackingHelper.build()
                    .setKey("_NEW_SSD_DLD")
                    .log();
            downQueue.start(currentQuest);
        }

        if (resItems != null) {
            for (AdConfigItem item : resItems) {
                enqueueDownload(item.primaryUrl, item.primarySize, item.primaryMd5);
                enqueueDownload(item.secondaryUrl, item.secondarySize, item.secondaryMd5);
            }
        }

        downQueue.start();
    }

    private ResQuest getActiveQuest(String url) {
        if (activeQuests != null && activeQuests.containsKey(url)) {
            return activeQuests.get(url);
        }
        return null;
    }

    private ResQuest createQuest(String url, long size, String md5, String path) {
        ResQuest quest = new ResQuest();
        quest.fileSize = size;
        quest.md5 = md5;
        quest.processCallback = this;
        quest.savepath = path;
        quest.url = url;

        activeQuests.put(url, quest);
        return quest;
    }


    /**
     * Counts one more retry and keeps the quest only below the limit. With a maximum of 3, counts
     * 1 and 2 stay, and count 3 drops the quest.
     */
    private void retryQuest(ResQuest quest) {
        quest.retryTimes++;
        if (quest.retryTimes < AdsConfigManager.getInstance().getMaxRetryTimes()) {
            synchronized (retryQuests) {
                if (!retryQuests.containsKey(quest.url)) {
                    retryQuests.put(quest.url, quest);
                }
            }
        }
    }

    /**
     * Downloads to the temp dir under the file name plus "tmp"; on success it is copied to the
     * image dir under the plain name.
     */
    private void enqueueDownload(String url, long size, String md5) {
        if (!ResourcePathHelper.isDownloaded(url)) {
            String name = ResourcePathHelper.getFileName(url);

            File saveDir = ResourcePathHelper.getTempDir();
            File imageFile = new File(saveDir, name + "tmp");
            downQueue.addDownResQuest(createQuest(url, size, md5, imageFile.getAbsolutePath()));
        }

    }

    /**
     * Moves an active quest into the given map so the cancel loop in refresh leaves it alone.
     */
    private void moveQuest(Map<String, ResQuest> quests, String url) {
        ResQuest active = getActiveQuest(url);
        if (active != null) {
            quests.put(url, active);
            if (activeQuests != null) {
                activeQuests.remove(url);
            }
        }
    }

    /**
     * At most one retry run is pending at a time; null means none is scheduled.
     */
    private Runnable retryTask;

    @Override
    public void onReceive(long downloadCount, long downloadSize, long downloadSpeed) {

    }

    @Override
    public void onDownFail(Exception e, int responseCode, ResQuest quest) {
        synchronized (activeQuests) {
            activeQuests.remove(quest.url);
        }
        TrackingHelper.build()
                .setKey("_NEW_SSD_DLDNOK")
                .log();

        synchronized (retryQuests) {
            if (!retryQuests.containsKey(quest.url)) {
                retryQuests.put(quest.url, quest);
                scheduleRetry();
            } else {
                quest.retryTimes++;
                if (quest.retryTimes >= AdsConfigManager.getInstance().getMaxRetryTimes()) {
                    retryQuests.remove(quest.url);
                    synchronized (activeQuests) {
                        activeQuests.put(quest.url, quest);
                    }
                } else {
                    scheduleRetry();
                }
            }
        }
    }

    /**
     * The task clears retryTask first, so failures during the run can schedule another one. It
     * re-queues every waiting quest without removing it; quests leave the map on success or when
     * they reach the limit.
     */
    private void scheduleRetry() {
        if (retryTask == null) {
            retryTask = new Runnable() {
                @Override
                public void run() {
                    retryTask = null;
                    synchronized (retryQuests) {
                        for (String key : retryQuests.keySet()) {
                            downQueue.addDownResQuest(retryQuests.get(key));
                        }
                    }
                    downQueue.start();
                }
            };

            Helper.runOnMainThread(retryTask, 5000L);
        }
    }


    @Override
    public void onDownSuccess(ResQuest quest) {
        synchronized (activeQuests) {
            activeQuests.remove(quest.url);
        }

        synchronized (retryQuests) {
            if (retryQuests.containsKey(quest.url)) {
                retryQuests.remove(quest.url);
            }
        }
        if (currentQuest == quest) {
            TrackingHelper.build()
                    .setKey("_NEW_SSD_DLDOK")
                    .log();

            try {
                String md5 = Md5Utils.fileMd5(quest.savepath);
                LogHelper.i("res资源，下载资源md5：" + md5);
                LogHelper.i("res资源，原来资源md5：" + quest.md5);
                // A null expected MD5 skips the check.
                if (quest.md5 == null || quest.md5.equals(md5)) {


                    currentQuest = null;
                    finishTime = System.currentTimeMillis();
                    resReady = true;

                    String path = ResourcePathHelper.getResDir().getAbsolutePath();
                    LogHelper.i("res资源，下载路径：" + quest.savepath);
                    LogHelper.i("res资源，解压路径：" + path);
                    boolean zipResult = UnZipper.unzip(quest.savepath, path)
                            == UnZipper.UNZIP_OK;
                    LogHelper.i("res资源，解压结果：" + zipResult);

                    // The URL is stored only when unzipping succeeds, so a failed unzip makes the
                    // next refresh download the bundle again.
                    if (zipResult) {
                        SpHelper.putString(BeldedorAdsSdk.getContext(),
                                "FINISH_RES_URL_KEY",
                                quest.url);

                    }

                } else {
                    // On an MD5 mismatch the temp file is deleted and a retry is scheduled at
                    // once.
                    File tempFile = new File(quest.savepath);
                    LogHelper.i("res资源，下载完成后，md5检验失败：" + tempFile.getAbsolutePath());
                    tempFile.delete();
                    retryQuest(quest);
                    scheduleRetry();
                }
            } catch (Exception e) {
                // An exception here is only printed, and the quest is not retried.
                e.printStackTrace();
            }


        } else {
            try {
                File tempFile = new File(quest.savepath);
                if (quest.md5 == null || quest.md5.equals(Md5Utils.fileMd5(quest.savepath))) {

                    File nameFile = new File(ResourcePathHelper.getImageDir(),
                            ResourcePathHelper.getFileName(quest.url));
                    LogHelper.i("image资源，下载完成后，复制结果：" + FileReadUtil.copyFile(tempFile
                            .getAbsolutePath(), nameFile.getAbsolutePath()));
                    LogHelper.i("image资源，下载完成后，保存路径：" + nameFile
                            .getAbsolutePath());
                    tempFile.delete();
                } else {
                    LogHelper.i("image资源，下载完成后，md5检验失败：" + tempFile.getAbsolutePath());
                    tempFile.delete();
                    retryQuest(quest);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }


            // Item MD5 failures only queue a retry, so the run is scheduled once no other download
            // remains active.
            if (activeQuests.size() == 0 && retryQuests.size() > 0) {
                scheduleRetry();
            }
        }
    }
}
