/*
 * Saves and loads the latest remote configuration as one file in the app's writable directory.
 * Both methods lock on this storage object, so a read through the same instance never runs in the
 * middle of a write.
 */
package ru.pelraro.mrgservice.config;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDefine;
import ru.pelraro.mrgservice.MRGSFileManager;
import ru.pelraro.mrgservice.MRGSLog;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class RemoteConfigStorage {

    private static final String FILE_NAME = "mrgs.remote_config.ini";

    /**
     * Stores the original JSON run through MRGS.encode and then Base64. read() must undo these
     * steps in reverse order with the same key.
     */
    public void write(@NonNull MRGSConfig config) {
        synchronized (this) {
            MRGSFileManager.writeFile(
                    Base64.encodeToString(
                            MRGS.encode(
                                    config.getOriginalJson().getBytes(),
                                    MRGSDefine.show_encript_string(
                                            MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS
                                    ).getBytes()
                            ),
                            Base64.DEFAULT
                    ).getBytes(),
                    MRGSFileManager.getWritableAppPath() + FILE_NAME
            );
        }
    }

    @Nullable
    public MRGSConfig read() {
        synchronized (this) {
            // A missing file returns null without logging.
            byte [] b = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + FILE_NAME);
            if (b == null) {
                return null;
            }
            try {
                // Any failure in Base64 decoding, MRGS.decode or JSON parsing is caught below,
                // logged and turned into null, so a corrupt file behaves like no file.
                byte[] bytes = MRGS.decode(Base64.decode(b, Base64.DEFAULT),
                        MRGSDefine.show_encript_string(
                                MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS
                        ).getBytes()
                );
                // new String uses the platform default charset, matching the getBytes() call in
                // write().
                JSONObject json = new JSONObject(new String(bytes));
                return MRGSConfig.from(json);
            } catch (Exception e) {
                MRGSLog.error("MRGSRemoveConfigStorage failed: " + e);
                return null;
            }
        }
    }

}
