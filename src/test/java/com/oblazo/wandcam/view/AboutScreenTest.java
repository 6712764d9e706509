/*
 * Drives the About screen as built activities. It checks the screen's texts, the agree and
 * disagree buttons with their effect on stored consent and on analytics logging, and the cookie
 * notice that depends on the device's country and zone. The refusal test also runs the camera
 * screen, pausing and resuming it around About in the order the drawer causes.
 */
package com.oblazo.wandcam.view;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.oblazo.wandcam.CameraActivity;
import com.oblazo.wandcam.R;
import com.oblazo.wandcam.app.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.TimeZone;

import static com.oblazo.wandcam.Launch.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Before
    public void setUp() {
        freshProcess();
    }

    /**
     * An analytics event counts as sent when its name appears in a log line under the
     * FirebaseAnalytics tag, as captured by Robolectric's ShadowLog.
     */
    static boolean analyticsLogged(String event) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains(event));
    }

    @Test
    public void showsNameVersionHistoryAndEulaAndAgreeingStoresConsent() {
        AboutScreen about = Robolectric.buildActivity(AboutScreen.class).setup().get();
        assertEquals("WandCam 1.0", ((TextView) about.findViewById(R.id.tvAppNameAndVersion)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.tvVersionHistory)).getText().toString().contains("1.0"));
        assertTrue(((TextView) about.findViewById(R.id.tvEULA)).getText().toString().contains("licensed to you"));

        about.findViewById(R.id.iAgreeBtn).performClick();
        // Agreeing stores consent and closes the screen, and an event logged afterwards must reach
        // the log.
        assertTrue(AppState.state.getBoolean("consent_given"));
        assertTrue(about.isFinishing());
        AppState.logAnalyticsEvent("after_agree");
        assertTrue(analyticsLogged("after_agree"));
    }

    @Test
    public void eulaShowsTheLastPictureAndDisagreeingStoresRefusalStopsAnalyticsAndClosesTheApp() throws Exception {
        CameraActivity camera = startApp();
        String path = takePicture(camera);
        // Opened from the drawer: the camera screen pauses, then About starts.
        camera.findViewById(R.id.llAbout).performClick();
        // The camera's own started intent is handed to AboutScreen, so the screen sees what the
        // camera put in it, including the path the EULA text shows.
        Intent opened = shadowOf(camera).getNextStartedActivity();
        // Pausing first keeps the order a device follows: the camera pauses before About comes up.
        controller.pause();
        AboutScreen about = Robolectric.buildActivity(AboutScreen.class, opened).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.tvEULA)).getText().toString().contains("Last saved picture: " + path));
        about.findViewById(R.id.iDoNotAgreeBtn).performClick();
        assertFalse(AppState.state.getBoolean("consent_given"));
        assertTrue(about.isFinishing());
        AppState.logAnalyticsEvent("after_refusal");
        // After refusal the same logging call must leave no trace.
        assertFalse(analyticsLogged("after_refusal"));
        // Back on the camera screen, it closes the app.
        controller.resume();
        // Resuming alone is not checked; run(200) gives queued work its time before the camera is
        // expected to finish.
        run(200);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void cookieNoticeShowsForEuropeanUsersWithItsPrivacyLinkOnly() {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // A German SIM country makes the notice visible. Its banner button opens the privacy page
        // in the default locale's language.
        shadowOf(telephony).setSimCountryIso("de");
        AboutScreen about = Robolectric.buildActivity(AboutScreen.class).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.llCookieInfo).getVisibility());
        about.findViewById(R.id.tvBannerBtn).performClick();
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals("http://www.google.com/intl/" + java.util.Locale.getDefault().getLanguage()
                + "/policies/privacy/partners/", privacy.getDataString());

        // The default time zone is JVM-wide, so it is restored in finally to keep it from leaking
        // into later tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // Both country codes and the zone are set to US values before the notice is expected
            // to be hidden.
            shadowOf(telephony).setSimCountryIso("us");
            shadowOf(telephony).setNetworkCountryIso("us");
            AboutScreen elsewhere = Robolectric.buildActivity(AboutScreen.class).setup().get();
            assertEquals(View.GONE, elsewhere.findViewById(R.id.llCookieInfo).getVisibility());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
