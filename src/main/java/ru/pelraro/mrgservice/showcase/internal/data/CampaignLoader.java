/*
 * Keeps a content set's files in a cache laid out as cacheDir/campaign_<id>/<hash of URL>.
 * preLoadContent queues a job on one daemon thread. The job downloads each missing file through
 * FileLoader, then calls the listener on that thread with success or with the first failure.
 * exists and getFile check the same paths without any network access, and removeContent deletes
 * one campaign's directory.
 */
package ru.pelraro.mrgservice.showcase.internal.data;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ru.pelraro.mrgservice.showcase.internal.utils.FileUtils;

/**
 * Preloads the files of a content set into the cache directory, one campaign directory each, on a
 * background thread; preloads run one after another, so the latest set is the one left available.
 */
public class CampaignLoader {

    public interface CampaignLoaderListener {
        void onContentLoaded(@NonNull String id);

        void onContentLoadingFailed(@NonNull String id, @NonNull FileLoader.LoadingStatus loadingStatus);
    }

    private final CampaignLoaderListener listener;
    /**
     * Holds a single thread, so preload jobs run strictly in the order they were queued and never
     * write the cache at the same time. Being a daemon thread, it does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            Thread thread = new Thread(runnable, "MRGSShowcaseLoader");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Volatile, because it is written on the loader thread and read from callers on other threads.
     */
    private volatile boolean contentAvailable = false;

    public CampaignLoader(@NonNull CampaignLoaderListener listener) {
        this.listener = listener;
    }

    /** The cache file of one of a campaign's files. */
    @NonNull
    public static File getFile(@NonNull Campaign campaign, @NonNull String url, @NonNull File cacheDir) {
        // Names the file after the URL's hash code as eight hex digits: a hash of 255 gives
        // "000000ff" and a hash of -1 gives "ffffffff". The same URL therefore always maps to the
        // same file.
        return new File(getCampaignDir(campaign, cacheDir), String.format("%08x", url.hashCode()));
    }

    @NonNull
    private static File getCampaignDir(@NonNull Campaign campaign, @NonNull File cacheDir) {
        return new File(cacheDir, "campaign_" + campaign.getId());
    }

    /**
     * Fetches the files that are not in the cache yet; the listener hears of the set's id once all
     * are there, or of the first failure.
     */
    public void preLoadContent(@NonNull final RollerAds rollerAds, @NonNull final File cacheDir) {
        // Cleared at once on the calling thread, so isContentAvailable reports false from the
        // moment a new preload is requested.
        contentAvailable = false;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (Campaign campaign : rollerAds.getCampaigns()) {
                    for (String url : campaign.getFiles()) {
                        File file = getFile(campaign, url, cacheDir);
                        // Files already in the cache are skipped, so a second preload of the same
                        // set fetches only what the first one missed.
                        if (!file.exists()) {
                            FileLoader.LoadingStatus status = FileLoader.load(url, file);
                            if (status != FileLoader.LoadingStatus.LOADED) {
                                // Stops at the first file that fails; files fetched before it stay
                                // in the cache for the next attempt.
                                listener.onContentLoadingFailed(rollerAds.getId(), status);
                                return;
                            }
                        }
                    }
                }
                contentAvailable = true;
                listener.onContentLoaded(rollerAds.getId());
            }
        });
    }

    /** Whether the last preload has finished with all its files. */
    public boolean isContentAvailable() {
        return contentAvailable;
    }

    /** Whether every file of the set is in the cache. */
    public boolean exists(@NonNull RollerAds rollerAds, @NonNull File cacheDir) {
        // A set with no campaigns or no files counts as present and returns true.
        for (Campaign campaign : rollerAds.getCampaigns()) {
            for (String url : campaign.getFiles()) {
                if (!getFile(campaign, url, cacheDir).exists()) {
                    return false;
                }
            }
        }
        return true;
    }

    public void removeContent(@NonNull Campaign campaign, @NonNull File cacheDir) {
        FileUtils.deleteDirectory(getCampaignDir(campaign, cacheDir));
    }
}
