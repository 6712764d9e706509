/*
 * Shows the about screen: the app name with its version, the version history and the EULA rendered
 * as HTML from raw resources, two consent buttons that store the user's choice and finish the
 * screen, and a cookie notice shown only when isEuropeanUser returns true. isEuropeanUser tries
 * the SIM country, then the network country, then the default time zone, and returns true on the
 * first European match. The screen can be left only through the consent buttons, because close()
 * is overridden to do nothing while the base class routes Back and the home button to close().
 */
package com.oblazo.wandcam.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblazo.wandcam.R;
import com.oblazo.wandcam.app.AppState;
import com.oblazo.wandcam.app.LaunchTracker;
import com.oblazo.wandcam.util.FileUtils;
import com.oblazo.wandcam.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AboutScreen extends Screen {

    //-----------------------------------------------------------
    public static boolean isEuropeanUser() {
        // The codes are compared case-insensitively with the two-letter country codes from the
        // telephony service, so an entry must be two letters to ever match.
        List<String> euCountries = new ArrayList<>();
        euCountries.add("AT");
        euCountries.add("BE");
        euCountries.add("BG");
        euCountries.add("HR");
        euCountries.add("CY");
        euCountries.add("CZ");
        euCountries.add("DK");
        euCountries.add("EE");
        euCountries.add("FI");
        euCountries.add("FR");
        euCountries.add("GF");
        euCountries.add("PF");
        euCountries.add("TF");
        euCountries.add("DE");
        euCountries.add("GR");
        euCountries.add("HU");
        euCountries.add("IE");
        euCountries.add("IT");
        euCountries.add("LV");
        euCountries.add("LT");
        euCountries.add("LU");
        euCountries.add("MT");
        euCountries.add("NL");
        euCountries.add("PL");
        euCountries.add("PT");
        euCountries.add("RO");
        euCountries.add("SK");
        euCountries.add("SI");
        euCountries.add("ES");
        euCountries.add("SE");
        euCountries.add("ES");
        euCountries.add("GB");


        // The result starts as true, and each check can only return true early or change this
        // fallback. A failed SIM lookup leaves it true, and a readable SIM with no match sets it
        // false. A later network or time zone error, or a short time zone ID, sets it back to
        // true.
        boolean returnVal = true;
        try {
            //Try getting SIM card country
            TelephonyManager tm = (TelephonyManager) AppState.getScreen().getSystemService(Context.TELEPHONY_SERVICE);
            String code = tm.getSimCountryIso();
            // Only a two-letter code is looked up in the list; an empty or odd-length code skips
            // the list and falls through to the line that sets the fallback to false.
            if (code != null && code.length() == 2) {
                code = code.toUpperCase();
                for (int i = 0; i < euCountries.size(); i++) {
                    if (euCountries.get(i).equalsIgnoreCase(code)) {
                        return true;
                    }
                }

            }
            // Reached when the SIM read worked but gave no European match, so the fallback now
            // counts against Europe unless a later check says otherwise.
            returnVal = false;
        } catch (Exception err) {
        }


        try{
            // Check to see if the mobile network's country is European.
            TelephonyManager tm = (TelephonyManager) AppState.getScreen().getSystemService(Context.TELEPHONY_SERVICE);
            // The network country is read only on non-CDMA phones; on CDMA this check is skipped
            // and the fallback is left as it was.
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String code = tm.getNetworkCountryIso();
                if (code != null && code.length() == 2) {
                    code = code.toUpperCase();
                    for (int i = 0; i < euCountries.size(); i++) {
                        if (euCountries.get(i).equalsIgnoreCase(code)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception err) {
            returnVal = true;
        }


        // See if the time zone is in Europe.
        try{
            // Time zone IDs are lowercased, and only those of ten or more characters are tested.
            // For example, "Europe/Paris" becomes "europe/paris" (12 characters), contains "euro"
            // and returns true, while a short ID such as "UTC" sets the fallback to true.
            String code = java.util.TimeZone.getDefault().getID().toLowerCase();
            if (code.length() >= 10){
                if (code.toLowerCase().contains("euro")){
                    return true;
                }
            } else {
                returnVal = true;
            }

        } catch (Exception err){
            returnVal = true;
        }


        try{
            String code = java.util.TimeZone.getDefault().getID().toLowerCase();
            if (code.length() >= 10){
                if (code.toLowerCase().contains("europe")){
                    return true;
                }
            } else {
                returnVal = true;
            }
        } catch (Exception err){
            returnVal = true;
        }


        // Reached when nothing matched. For example, SIM "us", a non-CDMA network "us" and time
        // zone "America/New_York" (16 characters, no "euro") give false.
        return returnVal;
    }


    //-----------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        String appName = getString(R.string.app_name);
        // The title joins the app name and the version name with one space, so an app name "A" and
        // version "2.1" show as "A 2.1".
        String fullAppName = appName + " " + LaunchTracker.getVersionName(this);
        ((TextView) findViewById(R.id.tvAppNameAndVersion)).setText(fullAppName);

        String versionHistory = FileUtils.readRawResource(this, R.raw.version_history);
        // The raw text is wrapped by HtmlUtils before being rendered as HTML in the TextView; the
        // EULA below goes through the same two steps.
        versionHistory = HtmlUtils.wrapInDivs(versionHistory);
        TextView tvVersionHistory = findViewById(R.id.tvVersionHistory);
        HtmlUtils.setHtmlText(tvVersionHistory, versionHistory);

        String eulaHtml = FileUtils.readRawResource(this, R.raw.eula);
        // The last saved picture's path; "" before the first picture.
        eulaHtml = eulaHtml.replace("<<<WATERMARK>>>",
                AppState.state.getString("last_picture_taken"));
        // The placeholder is replaced before wrapping, so the inserted value ends up inside the
        // wrapped HTML.
        eulaHtml = HtmlUtils.wrapInDivs(eulaHtml);
        TextView tvEula = findViewById(R.id.tvEULA);
        HtmlUtils.setHtmlText(tvEula, eulaHtml);

        TextView iAgreeBtn = findViewById(R.id.iAgreeBtn);
        iAgreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consent_given and AppState.enabled are both set before applyConsent runs, so
                // applyConsent sees the new pair. finish() then closes the screen, which is the
                // only way out because close() does nothing.
                AppState.state.putBoolean("consent_given", true);
                AppState.enabled = false;
                AppState.applyConsent();
                finish();
            }
        });

        TextView iDoNotAgreeBtn = findViewById(R.id.iDoNotAgreeBtn);
        iDoNotAgreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining stores the opposite pair, consent_given false with AppState.enabled
                // true, then applies it and finishes in the same order.
                AppState.state.putBoolean("consent_given", false);
                AppState.enabled = true;
                AppState.applyConsent();
                finish();
            }
        });

        // Only show the cookie notice if the user is in the EU.
        LinearLayout llCookieInfo = findViewById(R.id.llCookieInfo);
        // The country checks run synchronously during onCreate. When they fail, the whole cookie
        // block is set to GONE, so it takes no space in the layout.
        if (isEuropeanUser()){
            TextView btn = llCookieInfo.findViewById(R.id.tvBannerBtn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "http://www.google.com/intl/__LOCALE_2_CHARS__/policies/privacy/partners/";
                    // The placeholder is replaced with the default locale's language code, so a
                    // German locale gives the path /intl/de/policies/privacy/partners/. The link
                    // then opens in whatever app handles ACTION_VIEW for web URLs.
                    url = url.replaceFirst("__LOCALE_2_CHARS__", Locale.getDefault().getLanguage());
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
            });
        } else {
            llCookieInfo.setVisibility(View.GONE);
        }

    }

    /**
     * Overrides the base close(), which finishes the activity. Because Screen sends Back and the
     * home button here, neither one leaves this screen.
     */
    @Override
    public void close(){

    }

}
