/*
 * Downloads quests one after another on a single worker thread, streaming each URL to its save
 * path and reporting progress, failure or success to the quest's processCallback on that thread.
 * Callers add, remove or reorder quests under the object lock, and start submits a drain loop only
 * when none is running. That loop polls until the list is empty.
 */
package com.beldedor.ads.tool.down;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads its quests over HTTP, one at a time, on one worker thread, and reports each to the
 * quest's processCallback on that thread.
 */
public class DownQueue {

    public interface DownCallback {
        void onReceive(long downloadCount, long downloadSize, long downloadSpeed);

        void onDownFail(Exception e, int responseCode, ResQuest quest);

        void onDownSuccess(ResQuest quest);
    }

    private final LinkedList<ResQuest> quests = new LinkedList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean running;

    public synchronized void addDownResQuest(ResQuest quest) {
        // ResQuest keeps Object.equals, so only the same instance counts as a duplicate; two
        // quests for one url both stay queued.
        if (!quests.contains(quest)) quests.add(quest);
    }

    public synchronized void deleteDownResQuest(String url) {
        Iterator<ResQuest> iterator = quests.iterator();
        while (iterator.hasNext()) {
            ResQuest q = iterator.next();
            if (url == null ? q.url == null : url.equals(q.url)) iterator.remove();
        }
    }

    /** Puts this quest first, then starts. */
    public synchronized void start(ResQuest quest) {
        quests.remove(quest);
        quests.addFirst(quest);
        start();
    }

    public synchronized void start() {
        if (running || quests.isEmpty()) return;
        running = true;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        });
    }

    private void drain() {
        while (true) {
            ResQuest quest;
            synchronized (this) {
                quest = quests.poll();
                // The empty check and the clearing of running happen under one lock. A start
                // racing with the end of the loop therefore either has its quest polled by this
                // loop or sees running false and submits a new one.
                if (quest == null) {
                    running = false;
                    return;
                }
            }
            download(quest);
        }
    }

    private static void download(ResQuest quest) {
        // Stays -1 when the connection fails before any response, so onDownFail can tell no answer
        // from an HTTP error.
        int code = -1;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(quest.url).openConnection();
            code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + quest.url);
            File file = new File(quest.savepath);
            file.getParentFile().mkdirs();
            long count = 0;
            long begin = System.currentTimeMillis();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    count += n;
                    // At least 1 ms, so the speed never divides by zero; 16384 bytes after 500 ms
                    // give 16384 * 1000 / 500 = 32768 bytes per second.
                    long millis = Math.max(1, System.currentTimeMillis() - begin);
                    quest.processCallback.onReceive(count, quest.fileSize, count * 1000 / millis);
                }
            }
        } catch (Exception e) {
            quest.processCallback.onDownFail(e, code, quest);
            return;
        } finally {
            if (conn != null) conn.disconnect();
        }
        // Reached only after the streams are closed and the finally block has disconnected, so the
        // file is complete when onDownSuccess runs.
        quest.processCallback.onDownSuccess(quest);
    }
}
