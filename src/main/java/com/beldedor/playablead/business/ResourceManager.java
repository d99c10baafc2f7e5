package com.beldedor.playablead.business;

import android.content.Context;

import com.beldedor.ads.tool.down.DownQueue;
import com.beldedor.ads.tool.down.ResQuest;
import com.beldedor.ads.tool.utils.UnZipper;
import com.beldedor.playablead.business.recommend.models.PlayableRecommendedAd;
import com.beldedor.playablead.net.Callbacks;
import com.beldedor.playablead.net.NetError;
import com.beldedor.playablead.net.ResourceFile;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads the ads' zips, one at a time, and unzips them into their resource folders.
 */
public class ResourceManager {

    private static final ResourceManager instance = new ResourceManager();

    private final DownQueue downQueue = new DownQueue();

    public static ResourceManager getInstance() {
        return instance;
    }

    /** Makes the folder the downloads go to. */
    public void prepareResources(Context context, List<PlayableRecommendedAd> ads) {
        new File(SdkConfig.getResourcePath(context, "temp")).mkdirs();
    }

    /** Downloads url to params' "path"; ok gets a ResourceFile with params' "hashName". */
    public void download(String url, final HashMap<String, String> params, final Callbacks.SuccessListener ok,
                         final Callbacks.ErrorListener error) {
        ResQuest quest = new ResQuest();
        quest.url = url;
        quest.savepath = params.get("path");
        quest.processCallback = new DownQueue.DownCallback() {
            @Override
            public void onReceive(long downloadCount, long downloadSize, long downloadSpeed) {
            }

            @Override
            public void onDownFail(Exception e, int responseCode, ResQuest failed) {
                error.onError(new NetError(responseCode, String.valueOf(e)));
            }

            @Override
            public void onDownSuccess(ResQuest done) {
                ResourceFile file = new ResourceFile();
                file.hashName = params.get("hashName");
                file.file = new File(done.savepath);
                ok.onSuccess(file);
            }
        };
        downQueue.addDownResQuest(quest);
        downQueue.start();
    }

    /** Unzips the resource into dir and deletes the zip: 0 when every entry came out. */
    public int extractResource(Context context, ResourceFile resource, String dir) {
        int result = UnZipper.unzip(resource.file.getAbsolutePath(), dir);
        resource.file.delete();
        return result == UnZipper.UNZIP_OK ? 0 : result;
    }
}
