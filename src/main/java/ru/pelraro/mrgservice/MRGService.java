/*
 * Keeps the single started service in a volatile static field that the static getters read; they
 * throw until start has run. start builds the host from the options, resets TransferManager,
 * registers the remote-config delegate, and creates and inits the three modules in a fixed order.
 * It then registers an activity-lifecycle callback that counts started activities, to tell the
 * modules when the app enters and leaves the foreground. A repeated start replaces both the
 * instance and its callback.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.ccpa.MRGSCCPA;
import ru.pelraro.mrgservice.config.MRGSRemoteConfig;

/**
 * The game-services start. The game calls start(...) once (from its activity's onCreate, so that the
 * activity's start reaches the modules) with its context, app id, app secret,
 * options and params. The start points the transfer at the server (option "host", the base URL),
 * registers the remote config for its answer, creates and inits the modules, and follows the app's
 * activities: the current one, and each start and stop, which it forwards to the modules.
 */
public final class MRGService {

    /** Option: base URL of the game-services server. */
    public static final String OPTION_HOST = "host";
    /** Action of the remote config's answer. */
    public static final String CONFIG_ACTION = "config";

    /**
     * Written only inside the synchronized start; volatile so that readers without the lock see
     * the latest assignment.
     */
    private static volatile MRGService instance;

    private final Context appContext;
    private final MRGSHost host;
    private final List<MRGSModule> modules = new ArrayList<>();
    private final Lifecycle lifecycle = new Lifecycle();

    /**
     * Held weakly so that a finished activity can still be garbage-collected.
     */
    @Nullable
    private WeakReference<Activity> currentActivity;
    /**
     * Counts activities between onStart and onStop; it is only touched from the lifecycle
     * callbacks.
     */
    private int startedActivities;

    private MRGService(Context appContext, MRGSHost host) {
        this.appContext = appContext;
        this.host = host;
    }

    @NonNull
    public static synchronized MRGService start(@NonNull Context context, @NonNull String appId, @NonNull String appSecret,
                                                @Nullable Bundle options, @Nullable Bundle params) {
        // Null bundles become empty ones, so modules always receive non-null options and params.
        Bundle optionsParams = options != null ? options : new Bundle();
        Bundle sdkParams = params != null ? params : new Bundle();
        String baseUrl = optionsParams.getString(OPTION_HOST);
        // Throws before any state changes, so a missing host leaves an earlier instance in place.
        if (baseUrl == null) {
            throw new IllegalArgumentException("options must hold the server's base URL under \"" + OPTION_HOST + "\"");
        }

        // The application context is kept rather than the one passed in, so no activity is held;
        // the casts to Application below rely on it being the Application object.
        Context appContext = context.getApplicationContext();
        // On a second start, the previous service's lifecycle callback is removed, so activity
        // events reach only the new modules.
        if (instance != null) {
            ((Application) instance.appContext).unregisterActivityLifecycleCallbacks(instance.lifecycle);
        }
        MRGService service = new MRGService(appContext, new MRGSHost(baseUrl));
        instance = service;
        // Gives getCurrentActivity a value during module init, before any lifecycle callback has
        // fired.
        if (context instanceof Activity) {
            service.currentActivity = new WeakReference<>((Activity) context);
        }

        MRGSApplication.create(appContext, appId, appSecret);
        // TransferManager.start clears the queue and every delegate, so the config delegate has to
        // be registered after it, not before.
        TransferManager.start(appId, service.host);
        service.registerTransferManagerDelegate(CONFIG_ACTION,
                (MRGSTransferManager.MRGSTransferManagerDelegate) MRGSRemoteConfig.getInstance());

        // Modules are called in this list order, both for init and for every lifecycle event.
        service.modules.add(new MRGSBillingModule());
        service.modules.add(new MRGSGameCenterModule());
        service.modules.add(new MRGSShowcaseModule());

        for (MRGSModule module : service.modules) {
            // A false result is only logged; start still continues and returns the service.
            boolean ok = module.init(service, optionsParams, sdkParams);
            MRGSLog.vp("MRGService " + module.getName() + " " + module.getVersionString() + (ok ? " started" : " started with problems"));
        }
        if (context instanceof Activity) {
            // Runs only when start is called from an activity, since MRGSCCPA.getInstance takes
            // one.
            MRGSCCPA.getInstance((Activity) context).fetchCountryIfNeeded();
        }
        ((Application) appContext).registerActivityLifecycleCallbacks(service.lifecycle);
        return service;
    }

    /** The started service; throws before the start. */
    @NonNull
    public static MRGService instance() {
        // Reads the volatile field once, so the null check and the return see the same value.
        MRGService result = instance;
        if (result == null) {
            throw new IllegalStateException("MRGService is not started");
        }
        return result;
    }

    @NonNull
    public static Context getAppContext() {
        return instance().appContext;
    }

    @NonNull
    public static MRGSHost getMRGSHost() {
        return instance().host;
    }

    @NonNull
    public static SharedPreferences getSharedPreferences(@NonNull Context context, @NonNull String name) {
        // MODE_PRIVATE limits the file to this app; the same name always maps to the same
        // preferences file.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The activity in front, or null when none is. */
    @Nullable
    public Activity getCurrentActivity() {
        // Null both when no activity was ever set and when the referenced activity has been
        // collected.
        WeakReference<Activity> reference = currentActivity;
        return reference != null ? reference.get() : null;
    }

    /** The delegate gets the answers (and failures) of the action's requests. */
    public void registerTransferManagerDelegate(@NonNull String action,
                                                @NonNull MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        TransferManager.registerDelegate(action, delegate);
    }

    /**
     * Android calls these methods on the main thread, so startedActivities and currentActivity are
     * only changed there.
     */
    private final class Lifecycle implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            currentActivity = new WeakReference<>(activity);
            // The post-increment tests the old count. For example, activity A starting at count 0
            // calls onAppStart and then onStart. Activity B starting while A is still started
            // calls only onStart.
            if (startedActivities++ == 0) {
                for (MRGSModule module : modules) {
                    module.onAppStart(activity);
                }
            }
            for (MRGSModule module : modules) {
                module.onStart(activity);
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            // Resume also updates the reference, so returning to an already-started activity makes
            // it current again.
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            for (MRGSModule module : modules) {
                module.onStop(activity);
            }
            // A stop that arrives at count 0 neither decrements nor sends onAppStop. At count 1,
            // the stop calls each module's onStop, drops the count to 0, and then calls onAppStop.
            if (startedActivities > 0 && --startedActivities == 0) {
                for (MRGSModule module : modules) {
                    module.onAppStop(activity);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            // Cleared only when the destroyed activity is the current one, so destroying a
            // background activity keeps the reference.
            if (getCurrentActivity() == activity) {
                currentActivity = null;
            }
        }
    }
}
