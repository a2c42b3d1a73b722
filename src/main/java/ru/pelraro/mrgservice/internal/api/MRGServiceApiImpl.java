/*
 * Builds the library's outgoing service requests for one app id and hands them to TransferManager
 * rather than sending them. The config request is a body-less POST passed to addRequestToBuffer.
 * Metric and tracker batches are serialized to a JSON array, marked persistent and queued through
 * addRequestFirst.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mrgservice.MRGSHost;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.TransferManager;
import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.tracker.MRGSTrackerEvent;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MRGServiceApiImpl implements MRGServiceApi {


    /**
     * appId and host together supply every endpoint URL used here.
     */
    final String appId;
    final MRGSHost host;

    public MRGServiceApiImpl(@NonNull String appId, @NonNull MRGSHost host) {
        this.appId = appId;
        this.host = host;
    }

    @Override
    public void config() {
        final HttpRequest request = new HttpRequest.Builder()
                .url(host.getConfig(appId))
                .post().build();
        TransferManager.addRequestToBuffer(request);
    }

	/**
	 * Events whose toJson throws are logged and left out, so a batch can carry fewer elements than
	 * given; if the list is empty or every event fails, nothing is queued.
	 */
	@Override
	public void metrics(@NonNull final List<MetricEvent> events) {
        final JSONArray jsonEvents = new JSONArray();
        for (MetricEvent event : events) {
			try {
			    jsonEvents.put(event.toJson());
            } catch (JSONException e) {
				MRGSLog.error("MRGServiceApi#metrics, " + "exception: " + e);
			}
		}
		if (jsonEvents.length() > 0) {
			final HttpRequest request = new HttpRequest.Builder()
					.url(host.getMetrics(appId))
					.post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, jsonEvents.toString()))
					.persistent(true)
					.build();
			TransferManager.addRequestFirst(request);
		} else {
            MRGSLog.error("MRGServiceApi#metrics, " + "wasn't sent, because events size is 0: ");
        }
	}

	/**
	 * Same flow as metrics, except that the endpoint URL is built from the app id and the channel
	 * name by host.makeEndpoint.
	 */
	@Override
	public void events(@NonNull final String channelName, @NonNull final List<MRGSTrackerEvent> events){
		final JSONArray jsonEvents = new JSONArray();
		for (MRGSTrackerEvent event : events) {
			try {
				jsonEvents.put(event.toJson());
			} catch (JSONException e) {
				MRGSLog.error("MRGServiceApi#cusomLogs, " + "exception: " + e);
			}
		}

        if (jsonEvents.length() > 0) {
            final HttpRequest request = new HttpRequest.Builder()
                    .url(host.makeEndpoint(appId, channelName))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, jsonEvents.toString()))
                    .persistent(true)
                    .build();
            TransferManager.addRequestFirst(request);
        } else {
            MRGSLog.error("MRGServiceApi#customLogs, " + "wasn't sent, because events size is 0: ");
        }
    }
}
