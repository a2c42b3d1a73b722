/*
 * Builds the screen once in onCreate from the set the storage last saved, decoding each campaign
 * file from the cache directory into a full-width image. Campaigns with at least one image on
 * screen are recorded in the history. onDestroy sends the completion broadcast only when the
 * screen is really closing.
 */
package ru.pelraro.mrgservice.showcase.internal.ui.showcase;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import ru.pelraro.mrgservice.billing.R;
import ru.pelraro.mrgservice.config.ShowcaseConfig;
import ru.pelraro.mrgservice.showcase.MRGSShowcase;
import ru.pelraro.mrgservice.showcase.MRGSShowcaseImpl;
import ru.pelraro.mrgservice.showcase.internal.data.Campaign;
import ru.pelraro.mrgservice.showcase.internal.data.CampaignLoader;
import ru.pelraro.mrgservice.showcase.internal.data.RollerAds;
import ru.pelraro.mrgservice.showcase.internal.data.storage.ShowcaseStorage;
import ru.pelraro.mrgservice.showcase.internal.history.HistoryManager;
import ru.pelraro.mrgservice.showcase.internal.utils.AdsImageUtils;

/**
 * The showcase screen: shows the cached files of the loaded campaigns, one under another, below a
 * header with a close button (hidden when the remote config asks). Shown campaigns go to the watch
 * history; when the screen closes, SHOW_COMPLETED is sent as a local broadcast.
 */
public class ShowcaseActivity extends Activity {

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * it.
     */
    public static final String ACTION_SHOW_COMPLETED = "ru.pelraro.mrgservice.showcase.action.SHOW_COMPLETED";

    public static void start(@NonNull Activity activity) {
        // Started from the caller activity, so the screen joins that activity's task.
        activity.startActivity(new Intent(activity, ShowcaseActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mrgs_activity_showcase);

        findViewById(R.id.mrgs_showcase_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing here makes isFinishing true in onDestroy, so the close button ends in
                // the broadcast.
                finish();
            }
        });

        // A null config keeps the header on screen.
        ShowcaseConfig config = ((MRGSShowcaseImpl) MRGSShowcase.getInstance()).getConfig();
        if (config != null && config.shouldHideHeader()) {
            findViewById(R.id.mrgs_showcase_header).setVisibility(View.GONE);
        }

        LinearLayout content = findViewById(R.id.mrgs_showcase_content);
        RollerAds rollerAds = new ShowcaseStorage(this).readLastLoadedRollerAds();
        // With no stored set the content stays empty and no campaign is added to the history; the
        // broadcast still follows on close.
        if (rollerAds == null) {
            return;
        }
        File cacheDir = AdsImageUtils.getCacheDir(this);
        for (Campaign campaign : rollerAds.getCampaigns()) {
            boolean shown = false;
            for (String url : campaign.getFiles()) {
                // decodeFile gives null for a file that is missing or can't be decoded, and that
                // file is skipped.
                Bitmap bitmap = BitmapFactory.decodeFile(CampaignLoader.getFile(campaign, url, cacheDir).getPath());
                if (bitmap != null) {
                    ImageView image = new ImageView(this);
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    content.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    shown = true;
                }
            }
            // One history entry per campaign, however many of its files were shown; a campaign
            // with no decodable file is not recorded.
            if (shown) {
                HistoryManager.getInstance().addShowedAdvert(campaign.getId());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen destroyed only to be made again (a rotation) has not closed.
        if (isFinishing()) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SHOW_COMPLETED));
        }
    }
}
