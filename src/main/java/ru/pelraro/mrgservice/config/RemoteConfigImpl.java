/*
 * Holds the current remote configuration in memory, backed by an on-disk copy, and tells
 * registered listeners when a new one arrives. updateConfig only starts a request, and
 * uploadFinished and uploadFailed are the delegate callbacks that handle the reply. A parsed reply
 * goes to setConfig, which stores, saves and notifies in that order under the object's lock.
 * Before any reply, getLatestConfig can fill the field from storage.
 */
package ru.pelraro.mrgservice.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.TransferManager;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class RemoteConfigImpl extends MRGSRemoteConfig implements MRGSTransferManager.MRGSTransferManagerDelegate {

    @Nullable
    private MRGSConfig config = null;
    private final RemoteConfigStorage storage = new RemoteConfigStorage();
    private final List<OnUpdateConfigListener> listeners = new ArrayList<>();

    RemoteConfigImpl() {

    }

    @Override
    public boolean hasConfig() {
        // Only checks memory: a config saved on disk does not count until getLatestConfig or a
        // reply loads it.
        return config != null;
    }

    @Override
    @Nullable
    public MRGSConfig getConfig() {
        return config;
    }

    @Nullable
    @Override
    public MRGSConfig getLatestConfig() {
        // Reads storage only while the field is null. If the file is missing or unreadable, read()
        // returns null and the next call tries again.
        MRGSConfig result = config;
        if (result == null) {
            synchronized (this) {
                result = config;
                if (result == null) {
                    config = result = storage.read();
                }
            }
        }
        return result;
    }

    @Override
    public void addOnUpdateConfigListener(@Nullable OnUpdateConfigListener listener) {
        // Null listeners are ignored, and a listener added twice is called twice.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public boolean removeOnUpdateConfigListener(@NonNull OnUpdateConfigListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public void updateConfig() {
        TransferManager.serviceApi().config();
    }

    /**
     * The field is assigned before saving and notifying, so a listener that calls getConfig sees
     * the new value.
     */
    private void setConfig(@NonNull MRGSConfig config) {
        synchronized (this) {
            this.config = config;
            saveConfig();
            notifyUpdate();
        }
    }

    private void saveConfig() {
        if (config != null) {
            storage.write(config);
        }
    }

    private void notifyUpdate() {
        if (config != null) {
            // Iterating over a copy lets a listener add or remove listeners during its callback
            // without a ConcurrentModificationException.
            ArrayList<OnUpdateConfigListener> tempListeners = new ArrayList<>(listeners);
            for (OnUpdateConfigListener listener : tempListeners) {
                listener.onConfigUpdated(config);
            }
        }
    }

    @Override
    public void uploadFinished(String data, MRGSMap params) {
        // The data string is parsed as JSON. Replies without an "action" key are dropped without
        // logging.
        MRGSMap info = MRGSJson.mapWithString(data);
        if (info == null || info.valueForKey("action") == null) {
            return;
        }

        // A missing response key, a null or empty response map and a JSON parse error all end in
        // uploadFailed. That method only logs, so the previous config stays in place.
        if (!info.containsKey("response")) {
            uploadFailed(null, "response is null", params);
            return;
        }

        MRGSMap response = (MRGSMap) info.get("response");
        if (response == null  || response.isEmpty()) {
            uploadFailed(null, "response is null", params);
            return;
        }

        try {
            JSONObject json = new JSONObject(response.asJsonString());
            MRGSConfig config = MRGSConfig.from(json);
            setConfig(config);
            MRGSLog.vp(TAG + " update config, successful: " + config.getOriginalJson());
        } catch (JSONException e) {
            uploadFailed(null, e.getMessage(), params);
        }
    }

    @Override
    public void uploadFailed(MRGSMap udata, String error, MRGSMap params) {
        MRGSLog.vp(TAG + " update config, failed: " + error);
    }

}
