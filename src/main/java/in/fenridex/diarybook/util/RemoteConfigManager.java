/*
 * Wraps Firebase Remote Config for update prompts, ad switches, interstitial frequencies and
 * contact details. fetchRemoteConfig must run first. It creates the config instance, installs
 * in-app defaults, and starts an asynchronous fetch that activates the new values when it
 * succeeds. Every getter reads the instance created there, so calling one earlier fails on a null
 * field. Yes/no flags are stored as strings and count as on only when they equal "yes" exactly.
 */
package in.fenridex.diarybook.util;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.skydot.privatenotepad.withlock.R;

import java.util.HashMap;

public class RemoteConfigManager {
    /**
     * Null until fetchRemoteConfig runs.
     */
    private FirebaseRemoteConfig remoteConfig;
    private final Activity activity;

    public RemoteConfigManager(final Activity activity) {
        this.activity = activity;
    }

    private long getCurrentVersionCode() {
        return remoteConfig.getLong("current_version_code");
    }

    public void fetchRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        remoteConfig.setConfigSettings(configSettings);

        // These defaults answer every getter until a fetch is activated. All ad flags start at
        // "no", so ads stay off without remote values. The version default equals the hard-coded
        // installed version, so no update is reported.
        HashMap<String, Object> defaults = new HashMap<>();
        defaults.put("current_version_code", 105);
        defaults.put("interstitial_frequency_main", 13);
        defaults.put("interstitial_frequency_add", 12);
        defaults.put("whats_new", "");
        defaults.put("show_ads_in_home", "no");
        defaults.put("show_ads_in_add", "no");
        defaults.put("show_ads_in_view", "no");
        defaults.put("force_update", "no");
        defaults.put("show_smart_ads_home", "no");
        defaults.put("show_smart_ads_view", "no");
        defaults.put("show_ads_add_bottom", "no");
        defaults.put("email_id", LApplication.getAppContext().getString(R.string.feedback_mail_id));
        defaults.put("app_download_link", "http://notes-app.example/download/");
        defaults.put("min_entries_count_for_ads", 0);
        defaults.put("max_ad_content_rating", "G");
        defaults.put("ads_targeted_for_children", false);

        remoteConfig.setDefaults(defaults);

        // cache expiration in seconds
        final long cacheExpiration = 60 * 15; // 15 minutes in seconds

        // Values fetched within the last 900 seconds are reused instead of being fetched again.
        // The listener is scoped to the activity, so it is dropped if the activity stops before
        // the fetch completes.
        remoteConfig
                .fetch(cacheExpiration)
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                            AppLog.logInfo("ContentValues",
                                    "Fetch Succeeded " + remoteConfig.getLong("current_version_code") + ", "
                                            + remoteConfig.getString("whats_new")
                            );
                        }
                    }
                });

        // Runs right after the fetch starts, before it completes, so it logs the defaults or
        // values from an earlier activation.
        AppLog.logInfo("ContentValues", "checkForUpdate: " + remoteConfig.getString("current_version_code") + ", " + remoteConfig.getString("whats_new"));
    }

    public boolean getBoolean(final String key) {
        return remoteConfig.getBoolean(key);
    }

    public long getInterstitialFrequencyMain() {
        return remoteConfig.getLong("interstitial_frequency_main");
    }

    public String getString(final String key) {
        return remoteConfig.getString(key);
    }

    public long getInterstitialFrequencyAdd() {
        return remoteConfig.getLong("interstitial_frequency_add");
    }

    public String getWhatsNew() {
        return remoteConfig.getString("whats_new");
    }

    public void dismissVersion() {
        LApplication.saveLong("dismissed_version_code", getCurrentVersionCode());
    }

    /**
     * 105 is the installed version: remote 107 gives true, while the default 105 gives false.
     */
    public boolean isUpdateAvailable() {
        return 105L < getCurrentVersionCode();
    }

    /**
     * Exact match against the code saved by dismissVersion, so a newer remote code counts as not
     * dismissed and the prompt can return.
     */
    public boolean isVersionDismissed() {
        return LApplication.getPrefLong("dismissed_version_code", 0L) == getCurrentVersionCode();
    }

    /**
     * Case-sensitive, so a remote value of "Yes" counts as off; the same rule holds for every flag
     * below.
     */
    public boolean shouldShowAdsInHome() {
        return remoteConfig.getString("show_ads_in_home").equals("yes");
    }

    public boolean shouldShowSmartAdsHome() {
        return remoteConfig.getString("show_smart_ads_home").equals("yes");
    }

    public boolean shouldShowAdsInAdd() {
        return remoteConfig.getString("show_ads_in_add").equals("yes");
    }

    public boolean shouldShowAdsAddBottom() {
        return remoteConfig.getString("show_ads_add_bottom").equals("yes");
    }

    public boolean shouldShowAdsInView() {
        return remoteConfig.getString("show_ads_in_view").equals("yes");
    }

    public boolean shouldShowSmartAdsView() {
        return remoteConfig.getString("show_smart_ads_view").equals("yes");
    }

    public boolean isForceUpdate() {
        return remoteConfig.getString("force_update").equals("yes");
    }

    public String getEmailId() {
        return remoteConfig.getString("email_id");
    }

    public String getAppDownloadLink() {
        return remoteConfig.getString("app_download_link");
    }

    public long getMinEntriesCountForAds() {
        return remoteConfig.getLong("min_entries_count_for_ads");
    }
}
