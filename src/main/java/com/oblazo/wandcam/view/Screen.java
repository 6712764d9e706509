/*
 * Base activity for the app's screens. It registers itself as AppState's context on create and
 * resume, loads preferences on create, and saves them on pause and when instance state is saved.
 * Back and the home button go to close(), which subclasses may override. It also starts the image
 * picker with request code 1, lets BillingManager see every activity result first, passes a picked
 * image to CameraActivity, and records premium purchases in the stored state.
 */
package com.oblazo.wandcam.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.oblazo.wandcam.CameraActivity;
import com.oblazo.wandcam.R;
import com.oblazo.wandcam.app.AppState;
import com.oblazo.wandcam.util.BillingManager;

//------------------------------------------------------------------------
public class Screen extends AppCompatActivity {
    /**
     * Set to this in onCreate and onResume and handed to AppState, so AppState holds whichever
     * screen was created or resumed last.
     */
    public Context context;
    /**
     * True when the activity is recreated from saved instance state, false on a fresh start.
     */
    protected boolean restored;
    /**
     * Receives every activity result before this class looks at it, in onActivityResult.
     */
    protected BillingManager resultHandler = new BillingManager();

    //--------------------------------------------------------------------
    public void close(){
        finish();
    }


    //--------------------------------------------------------------------
    public void showLongToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    //--------------------------------------------------------------------
    public void showShortToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


    //--------------------------------------------------------------------
    public void onSaveState(String key){

    }

    //--------------------------------------------------------------------
    //------------ Android Callbacks -------------------------------------
    //--------------------------------------------------------------------

    //------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restored = (savedInstanceState != null);

        context = this;
        AppState.setContext(context);
        // The context is registered with AppState before preferences are loaded through it.
        AppState.loadPrefs(context);

        // Logs "screen_" plus the running subclass's full class name, so each screen reports
        // itself.
        AppState.logAnalyticsEvent("screen_" + getClass().getName());
    }

    //--------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home){
            close();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //--------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        context = this;
        AppState.setContext(context);
    }

    //--------------------------------------------------------------------
    @Override
    public void onPause() {
        // Preferences are saved before super.onPause(), using the context stored for this screen.
        AppState.savePrefs(context);
        super.onPause();
    }

    //--------------------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    //--------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen only on its first press, not on key repeat. Back is always
        // consumed; other keys, such as volume, reach the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            close();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }


    //--------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Preferences are saved and the onSaveState hook receives the key "saveState" after the
        // framework has written its own state.
        AppState.savePrefs(context);
        onSaveState("saveState");
    }


    //********************************************************************
    //-------------------------- Purchase Handling -----------------------
    //********************************************************************

    public void onPurchaseSucceeded() {
        AppState.logAnalyticsEvent("buy_finished_ok");
        showLongToast(getString(R.string.premium_buy_thank_you));
        // The purchase is recorded through setPremium, which also hides the buy panel on this
        // screen.
        setPremium(true);
    }


    //-----------------------------------------------------------
    protected void pickImage() {
        Intent intent;
        // On KitKat and later, the document picker for openable items is used; older versions fall
        // back to GET_CONTENT. Either way the pick is limited to images and returns with request
        // code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }


    //-----------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If BillingManager reports that it handled the result, nothing else runs.
        if (resultHandler!= null && resultHandler.handleActivityResult(requestCode, resultCode, data)) return;

        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results stop here, so deliverPickedImage only sees RESULT_OK data.
        if (resultCode != RESULT_OK) return; // Nothing selected

        deliverPickedImage(requestCode, data);

    }


    //-----------------------------------------------------------
    void deliverPickedImage(int requestCode, Intent data){
        // Only request code 1, the code pickImage uses, is handled. The cast requires the
        // receiving screen to be a CameraActivity, and other codes are ignored.
        if (requestCode == 1) {
            CameraActivity screen = (CameraActivity)this;
            screen.onImagePicked(data.getData());
            return;
        }
        return ;
    }


    //-----------------------------------------------------------
    public void setPremium(boolean onOff) {
        AppState.isPremium();
        // The flag is stored and saved at once, then read back through AppState.isPremium() to
        // decide whether to hide the buy panel.
        AppState.state.putBoolean("is_premium", onOff);
        AppState.savePrefs(this);
        try {
            if (AppState.isPremium()) {
                LinearLayout llBuyPremium = (LinearLayout) findViewById(R.id.llBuyPremium);
                // On a screen whose layout lacks llBuyPremium the lookup gives null and hiding is
                // skipped; any exception here is ignored.
                if (llBuyPremium != null) llBuyPremium.setVisibility(View.GONE);
            }
        } catch (Exception err){

        }
    }
}
