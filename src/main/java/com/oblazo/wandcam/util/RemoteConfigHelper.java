/*
 * Lazily sets up Firebase Remote Config with bundled XML defaults, starts a fetch, and answers
 * lookups from whatever values are active. The first getter call triggers the setup and fetch.
 * Because the fetch is asynchronous, that call and any others before activation return the
 * defaults. Fetched values take effect only when activateFetched runs in the success listener.
 */
package com.oblazo.wandcam.util;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.oblazo.wandcam.R;

public class RemoteConfigHelper {

	private static FirebaseRemoteConfig remoteConfig;

	public static void fetchRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();

        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // Developer mode is switched off just above, so the expiration is 3600 seconds and a fetch
        // within an hour of the last one reuses cached values.
        long cacheExp = remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0 : 3600;

        remoteConfig.fetch(cacheExp)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("RemoteConfig", "Fetch Succeeded");
                        remoteConfig.activateFetched();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.d("RemoteConfig", "Fetch failed");
                    }
                });
    }

    public static boolean getBooleanFlag(String key) {
        if (remoteConfig==null) {
            fetchRemoteConfig();
        }
	    return remoteConfig.getBoolean(key);
    }

	public static long getLongValue(String key) {
		if (remoteConfig==null) {
			fetchRemoteConfig();
		}
		return remoteConfig.getLong(key);
	}
}
