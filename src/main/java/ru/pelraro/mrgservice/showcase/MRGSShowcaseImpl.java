/*
 * Manages the showcase advertising slider: requests slider data, caches it with its downloaded
 * campaign files, decides whether it can be shown and reports results to listeners. loadContent
 * reuses the slider restored from storage while its stored timestamp is under six hours old;
 * otherwise it queues a server request. processContentCheck and onRequestFailure take the outcome,
 * and the CampaignLoader callbacks report when preloading of the slider's files ends. State shared
 * across these paths is the current rollerAds, the isDownloadRun flag that lets one load run at a
 * time, and a pending new-content count that is replayed to a listener set later.
 */
package ru.pelraro.mrgservice.showcase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.config.MRGSConfig;
import ru.pelraro.mrgservice.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.config.ShowcaseConfig;
import ru.pelraro.mrgservice.showcase.internal.data.Campaign;
import ru.pelraro.mrgservice.showcase.internal.data.CampaignLoader;
import ru.pelraro.mrgservice.showcase.internal.data.FileLoader;
import ru.pelraro.mrgservice.showcase.internal.data.RollerAds;
import ru.pelraro.mrgservice.showcase.internal.data.storage.ShowcaseStorage;
import ru.pelraro.mrgservice.showcase.internal.history.HistoryManager;
import ru.pelraro.mrgservice.showcase.internal.history.WatchHistory;
import ru.pelraro.mrgservice.showcase.internal.metrics.AdsMetrics;
import ru.pelraro.mrgservice.showcase.internal.requests.RollerAdsRequest;
import ru.pelraro.mrgservice.showcase.internal.requests.RollerAdsTestRequest;
import ru.pelraro.mrgservice.showcase.internal.ui.showcase.ShowcaseActivity;
import ru.pelraro.mrgservice.showcase.internal.utils.AdsImageUtils;
import ru.pelraro.mrgservice.showcase.internal.utils.FileUtils;
import ru.pelraro.mrgservice.showcase.internal.utils.UserAgentUtils;

public class MRGSShowcaseImpl extends MRGSShowcase implements CampaignLoader.CampaignLoaderListener {
    /**
     * Six hours is 21,600,000 ms. A stored slider whose storage timestamp is older than this is
     * requested again.
     */
    private static final long ADS_UPDATE_TIMEOUT = TimeUnit.HOURS.toMillis(6);

    private final Context context;
    /**
     * Notified in registration order. ArrayList keeps duplicates, so a delegate added twice is
     * called twice, and one remove drops only one of the entries.
     */
    private final List<LoadDelegate> loadDelegates = new ArrayList<>();

    private final ShowcaseStorage storage;
    private final CampaignLoader loader;

    @Nullable
    private RollerAds rollerAds;

    private OnNewContentListener newContentListener;
    private OnShowListener showListener;

    /**
     * Set when new content was found while no listener was registered; setNewContentListener
     * delivers newContents and then clears it.
     */
    private boolean hasNewContent;
    /**
     * While true, loadContent does nothing. It is cleared when a cached slider is reused, in
     * processContentCheck and in onRequestFailure.
     */
    private boolean isDownloadRun = false;
    private int newContents = 0;
    /**
     * Copied from the last loadContent call. While true, notifyHasNewContent reports nothing, so a
     * forced reload never raises the new-content callback.
     */
    private boolean isForceDownloading = false;

    /**
     * -1 means no test campaign. showContent(int) sets it and clearLoadedData resets it.
     */
    private int testRollerAdsId = -1;

    private boolean isDebugModeEnabled = false;

    /**
     * Restores the slider saved from the last processed response, so a cached slider can be reused
     * after a restart without a new request. Storage is updated before this read.
     */
    MRGSShowcaseImpl(@NonNull Context context) {
        this.context = context;

        this.storage = new ShowcaseStorage(context);
        this.storage.updateStorage();
        this.rollerAds = storage.readLastLoadedRollerAds();
        this.loader = new CampaignLoader(this);
    }

    /**
     * Takes storage and loader from the caller and, unlike the other constructor, does not call
     * updateStorage.
     */
    @VisibleForTesting
    MRGSShowcaseImpl(@NonNull Context context,
                     @NonNull ShowcaseStorage storage,
                     @NonNull CampaignLoader loader) {
        this.context = context;

        this.storage = storage;
        this.rollerAds = storage.readLastLoadedRollerAds();
        this.loader = loader;
    }

    public void addLoadDelegate(@NonNull LoadDelegate delegate) {
        loadDelegates.add(delegate);
    }

    public void removeLoadDelegate(@NonNull LoadDelegate delegate) {
        loadDelegates.remove(delegate);
    }

    @Nullable
    public ShowcaseConfig getConfig() {
        // Returns null while remote config has no latest config.
        MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        if (config != null) {
            return config.getShowcaseConfig();
        }
        return null;
    }

    @Override
    public void setNewContentListener(@Nullable OnNewContentListener listener) {
        this.newContentListener = listener;
        // Replays a count found while no listener was set; the flag is cleared so that count is
        // delivered only once.
        if (hasNewContent && listener != null) {
            listener.onNewContent(newContents);
            hasNewContent = false;
        }
    }

    @Override
    public void setShowListener(@Nullable MRGSShowcase.OnShowListener listener) {
        this.showListener = listener;
    }

    public void loadContent(boolean isForce) {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().showcaseLoadContentCalled();

        // Calls made while a load is in progress are dropped rather than queued, and their isForce
        // value is ignored.
        if (!isDownloadRun) {
            isDownloadRun = true;
            isForceDownloading = isForce;

            // Without a restored slider there is nothing to reuse, so a request is sent even when
            // isForce is false.
            if (rollerAds != null && !isForce) {
                loadContentIfNeed(rollerAds);
            } else {
                loadContentForce();
            }
        }
    }

    private void loadContentIfNeed(@NonNull RollerAds rollerAds) {
        // A test campaign that differs from the cached slider forces a request. For example, test
        // id 42 against cached id "17" compares "42" with "17" and reloads.
        if (testRollerAdsId > -1 && !String.valueOf(testRollerAdsId).equals(rollerAds.getId())) {
            loadContentForce();
            return;
        }

        long lastSourceUpdateTimeStamp = storage.readTimestamp();

        // Example: a timestamp five hours old gives 18,000,000 ms, under the timeout, so the
        // cached slider is kept. Seven hours gives 25,200,000 ms and a new request.
        long duration = System.currentTimeMillis() - lastSourceUpdateTimeStamp;
        if (duration >= ADS_UPDATE_TIMEOUT) {
            loadContentForce();
        } else {
            MRGSLog.vp(TAG + " content already loaded");

            // No server response comes on this path, so the flag is cleared here to let the next
            // loadContent run.
            isDownloadRun = false;
            if (loadDelegates.size() > 0) {
                // If the cached files are present, delegates get the slider at once. Otherwise
                // preloading starts again, and onContentLoaded or onContentLoadingFailed reports
                // later.
                if (canShowContent()) {
                    notifyLoadDelegateSuccess(rollerAds);
                } else {
                    File cacheDir = AdsImageUtils.getCacheDir(context);
                    loader.preLoadContent(rollerAds, cacheDir);
                }
            }

            notifyHasNewContent();
        }
    }

    private void loadContentForce() {
        // Sends the watch history with the request. isDownloadRun stays true until
        // processContentCheck or onRequestFailure clears it.
        WatchHistory history = WatchHistory.from(HistoryManager.getInstance().getShowedAdverts());

        if (testRollerAdsId > -1) {
            MRGSLog.vp(TAG + " loadContent with campaignId: " + testRollerAdsId);
            MRGSTransferManager.addToSendingBuffer(
                    RollerAdsTestRequest.newRequest(testRollerAdsId, history));
        } else {
            MRGSLog.vp(TAG + " loadContent");
            // A missing user agent is sent as an empty string.
            MRGSTransferManager.addToSendingBuffer(RollerAdsRequest.newRequest(
                    UserAgentUtils.getUserAgent(context).orElse(""), history));
        }
    }

    @Override
    public boolean canShowContent() {
        MRGSLog.function();
        if (context == null) return false;


        // This check has a side effect. When the loader reports content but the slider's files are
        // not found in the cache directory, every campaign file of the slider is deleted and false
        // is returned.
        if (loader.isContentAvailable() && rollerAds != null) {
            if (loader.exists(rollerAds, AdsImageUtils.getCacheDir(context))) {
                return true;
            } else {
                deleteSliderResources(rollerAds);
            }
        }

        return false;
    }

    @Override
    public void showContent() {
        MRGSLog.function();

        // The receiver is registered before the activity starts, so the completion broadcast is
        // not missed.
        registerReceiver();

        Activity activity = MRGService.instance().getCurrentActivity();
        if (activity != null) {
            showContent(activity);
        }
    }

    public void showContent(int campaignId) {
        // The test id is kept after this call, so later loadContent calls request that campaign
        // until clearLoadedData resets it.
        this.testRollerAdsId = campaignId;
        showContent();
    }

    private void showContent(@NonNull Activity activity) {
        // notifyHasNewContent later reads this shown version from storage by slider id, so
        // recipients shown here stop counting as new.
        storage.saveShowedRollerAds(rollerAds);

        MRGSIntegrationCheck.getInstance().showcaseShowContentCalled();

        ShowcaseActivity.start(activity);
    }

    @Override
    public void onContentLoaded(@NonNull String id) {
        MRGSLog.vp(TAG + " content loaded");

        // Runs only when a slider is held and the loader reports content. The slider is recorded
        // as shown here as well, but only if a delegate is registered when the UI-thread task
        // runs.
        if (rollerAds != null && loader.isContentAvailable()) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadDelegates.size() > 0) {
                        storage.saveShowedRollerAds(rollerAds);
                        notifyLoadDelegateSuccess(rollerAds);
                    }
                }
            });
        }
    }

    @Override
    public void onContentLoadingFailed(@NonNull String id,
                                       @NonNull FileLoader.LoadingStatus loadingStatus) {
        MRGSLog.error(TAG + " can not load content " + loadingStatus);
        // The failure only goes to load delegates; isDownloadRun is not changed here.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                notifyLoadDelegateError();
            }
        });
    }

    private void registerReceiver() {
        if (context != null) {
            // Unregistering first keeps the receiver from being registered twice when showContent
            // is called repeatedly.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
            IntentFilter intentFilter = new IntentFilter(ShowcaseActivity.ACTION_SHOW_COMPLETED);
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    broadcastReceiver, intentFilter);
        }
    }

    private void unRegisterReceiver() {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * One-shot listener for the showcase activity's completion broadcast. It records a close
     * metric for the current slider and calls the show listener, then unregisters itself after any
     * intent it receives.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null
                    && ShowcaseActivity.ACTION_SHOW_COMPLETED.equals(intent.getAction())) {

                if (rollerAds != null) {
                    AdsMetrics.appWasClosed(rollerAds.getId());
                }

                if (showListener != null) {
                    showListener.onShowFinished();
                }
            }
            unRegisterReceiver();
        }
    };

    public void processContentCheck(@NonNull MRGSMap data) {
        // Clears the in-progress flag so the next loadContent can run, then replaces the slider
        // and reports how many recipients are new.
        isDownloadRun = false;
        processSlider(RollerAds.fromMRGSMap(data));

        notifyHasNewContent();
    }

    private void processSlider(@NonNull RollerAds newRollerAds) {
        // Must run before the field is replaced. On an id change, sliderComplete deletes the files
        // of this.rollerAds, which at this point is still the old slider.
        clearCacheIfNeed(newRollerAds, rollerAds);
        this.rollerAds = newRollerAds;

        MRGSLog.vp(TAG + " processContent for slider id: " + newRollerAds.getId());

        storage.saveLastLoadedRollerAds(newRollerAds);

        if (context != null) {
            File cacheDir = AdsImageUtils.getCacheDir(context);
            loader.preLoadContent(newRollerAds, cacheDir);
        }
    }

    private void clearCacheIfNeed(@NonNull RollerAds newRollerAds, @Nullable RollerAds storedRollerAds) {
        if (storedRollerAds == null) return;

        // A different slider id drops the saved slider and all old campaign files. The same id
        // deletes only campaigns missing from the new list; for example, stored campaigns 1, 2, 3
        // and new 2, 3, 4 delete only campaign 1's files.
        if (!storedRollerAds.getId().equals(newRollerAds.getId())) {
            storage.clearLastLoadedRollerAds();
            sliderComplete();
        } else {
            Set<Integer> newIds = new HashSet<>();
            for (Campaign campaign : newRollerAds.getCampaigns()) {
                newIds.add(campaign.getId());
            }

            List<Campaign> deleteCampaigns = new ArrayList<>();
            for (Campaign campaign : storedRollerAds.getCampaigns()) {
                if (!newIds.contains(campaign.getId())) {
                    deleteCampaigns.add(campaign);
                }
            }

            for (Campaign campaign : deleteCampaigns) {
                deleteCampaignResources(campaign);
            }
        }
    }

    private void sliderComplete() {
        MRGSLog.function();

        if (rollerAds != null) {
            MRGSLog.vp(TAG + " sliderComplete id: " + rollerAds.getId());

            deleteSliderResources(rollerAds);
            rollerAds = null;
        }
    }

    private void deleteSliderResources(@NonNull RollerAds rollerAds) {
        for (Campaign campaign : rollerAds.getCampaigns()) {
            deleteCampaignResources(campaign);
        }
    }

    private void deleteCampaignResources(@NonNull Campaign campaign) {
        if (context != null) {
            File cacheDir = AdsImageUtils.getCacheDir(context);
            loader.removeContent(campaign, cacheDir);
        }
    }

    /**
     * Возвращает количество новых получателей кампаний по сравнению с сохранённой рекламой.
     */
    @VisibleForTesting
    int compareContent(@NonNull RollerAds newRollerAds,
                       @Nullable RollerAds storedRollerAds) {
        // Recipient ids go into a set, so campaigns sharing a recipient count once. Example: new
        // recipients 10, 11, 12 against a stored slider with the same id and recipient 10 give 2;
        // a null stored slider or a different id gives 3.
        Set<Integer> recipientIds = new HashSet<>();
        for (Campaign campaign : newRollerAds.getCampaigns()) {
            recipientIds.add(campaign.getRecipientId());
        }

        if (storedRollerAds == null) {
            return recipientIds.size();
        } else if (!newRollerAds.getId().equals(storedRollerAds.getId())) {
            return recipientIds.size();
        } else {
            // Only key lookup is needed; the stored campaign values are never read.
            Map<Integer, Campaign> exists = new TreeMap<>();

            for (Campaign campaign : storedRollerAds.getCampaigns()) {
                exists.put(campaign.getRecipientId(), campaign);
            }

            int counter = 0;
            for (Integer key : recipientIds) {
                if (!exists.containsKey(key)) {
                    counter++;
                }
            }

            return counter;
        }
    }

    public void onRequestFailure(MRGSMap serverData, String cause, MRGSMap userData) {
        MRGSLog.vp(TAG + " onRequestFailure, cause: " + cause);
        // Clearing the flag lets a later loadContent retry; delegates get the error on the UI
        // thread.
        isDownloadRun = false;

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                notifyLoadDelegateError();
            }
        });
    }

    private void notifyHasNewContent() {
        // Skipped during forced loads and when no slider is held. Otherwise the current slider is
        // compared with the version saved as shown under the same id.
        if (isForceDownloading) return;
        if (rollerAds == null) return;

        RollerAds exists = storage.readShowedRollerAds(rollerAds.getId());

        newContents = compareContent(rollerAds, exists);

        // A zero count posts nothing, so an earlier pending hasNewContent stays as it was.
        if (newContents > 0) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    if (newContentListener != null) {
                        newContentListener.onNewContent(newContents);
                    } else {
                        // Kept for setNewContentListener, which delivers newContents once a
                        // listener arrives.
                        hasNewContent = true;
                    }
                }
            });
        }
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    public void setDebugModeEnabled(boolean debugModeEnabled) {
        isDebugModeEnabled = debugModeEnabled;
    }

    public boolean isDebugModeEnabled() {
        return isDebugModeEnabled;
    }

    @Override
    public void clearLoadedData() {
        // Forgets the test campaign and the in-memory slider, resets storage and deletes the whole
        // image cache directory.
        testRollerAdsId = -1;
        rollerAds = null;
        storage.reset();
        clearCache();
    }

    @Override
    public void clearCache() {
        // Deletes the entire cache directory, including files of the current slider, while
        // rollerAds is left unchanged.
        FileUtils.deleteDirectory(AdsImageUtils.getCacheDir(context));
    }

    private void notifyLoadDelegateSuccess(@NonNull RollerAds rollerAds) {
        // The loop runs over a copy, so a delegate that adds or removes delegates inside its
        // callback does not disturb the iteration.
        List<LoadDelegate> delegatesCopy = new ArrayList<>(loadDelegates);
        for (LoadDelegate proxy : delegatesCopy) {
            proxy.onAdvertisingLoaded(rollerAds);
        }
    }

    private void notifyLoadDelegateError() {
        List<LoadDelegate> delegatesCopy = new ArrayList<>(loadDelegates);
        for (LoadDelegate proxy : delegatesCopy) {
            proxy.onAdvertisingLoadingError();
        }
    }

    /**
     * Receives load results. onAdvertisingLoaded is called with a slider when its content is
     * reported ready; onAdvertisingLoadingError is called when a request or file loading fails.
     */
    public interface LoadDelegate {
        void onAdvertisingLoaded(@NonNull RollerAds rollerAds);

        void onAdvertisingLoadingError();
    }
}
