/*
 * Stores the app's settings as typed getters and setters over a private SharedPreferences file
 * named ShakeLock, one pair per key. Getters return a fixed default when a key was never written,
 * so callers never see a missing value. Each setter opens a fresh editor and calls commit(), which
 * writes on the calling thread and whose success result is ignored. The shake detector builds a
 * new instance on every accelerometer event to read the sensitivity, so a stored change applies on
 * the next event without a restart.
 */
package com.zennebex.shakelock;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPrefs {
    /**
     * Renaming this file or any key string below leaves previously saved values unreachable, and
     * the defaults come back.
     */
    private final String DB_NAME = "ShakeLock";

    private final String VIBRATOR_ACTIVATOR = "vibratorActive";
    private final String SENSITIVITY = "sensitivityValue";
    private final String DISABLE_LOCK_DURING_CALL="lockDisableDuringCall";
    private final String POLICY_READ="policyRead";
    private final String ADMOB_FULLPAGE_ID="admobFullpageId";
    private final String ADMOB_BANNER_ID="admobBannerId";
    private final String ADBUDDIZ_ID="adbuddizId";

    private final String PROMOTEDAPPIMAGE="promotedappimage";
    private final String PROMOTEDAPPURL="promotedappurl";
    private final String SHOWBACKADS="showbackads";
    private final String BACKCAMPAIGNAPPID="backCampaignAppId";
    private SharedPreferences sharedPreferences;
    /**
     * Every setter reassigns this field; no edits wait in it between calls, because each setter
     * commits at once.
     */
    private SharedPreferences.Editor editor;

    public MyPrefs(Context context){
        sharedPreferences=context.getSharedPreferences(DB_NAME,Context.MODE_PRIVATE);
    }

    /**
     * Vibration after a lock is on by default. The during-call and policy flags default to false.
     */
    public boolean isVibratorActive() {
        return  sharedPreferences.getBoolean(VIBRATOR_ACTIVATOR,true);
    }

    public void setVibratorActive(boolean vibratorActive) {

        editor=sharedPreferences.edit();editor.putBoolean(VIBRATOR_ACTIVATOR,vibratorActive);editor.commit();

    }

    public int getSensitivityValue() {
        // The default 4 yields a 2.4 g shake threshold in ZennebexShakeDetector. Values are not
        // range-checked, so large values make shakes harder to trigger.
        return sharedPreferences.getInt(SENSITIVITY,4);
    }

    /**
     * The detector's threshold is 1.8 + 0.15 × value g, so 0 gives 1.8 g, 8 gives 3.0 g, and
     * negative values push it below 1.8 g.
     */
    public void setSensitivityValue(int sensitivityValue) {
        editor=sharedPreferences.edit();editor.putInt(SENSITIVITY,sensitivityValue);editor.commit();
    }

    public boolean isPolicyRead() {
        return sharedPreferences.getBoolean(POLICY_READ,false);
    }

    public void setPolicyRead(boolean  isPolicyRead) {
        editor=sharedPreferences.edit();editor.putBoolean(POLICY_READ,isPolicyRead);editor.commit();
    }

    public boolean isLockDisableDuringCall() {

        return sharedPreferences.getBoolean(DISABLE_LOCK_DURING_CALL,false);
    }

    public void setLockDisableDuringCall(boolean isLockDisableDuringCall) {
        editor=sharedPreferences.edit();editor.putBoolean(DISABLE_LOCK_DURING_CALL,isLockDisableDuringCall);editor.commit();
    }

    public String getAdmobFullpageId() {
        // The ad IDs return these literal strings until a setter stores other values; nothing
        // checks their format.
        return sharedPreferences.getString(ADMOB_FULLPAGE_ID,"YOUR_ADMOB_FULLPAGE_AD_UNIT_ID");
    }

    public void setAdmobFullpageId(String admobFullpageId) {
        editor=sharedPreferences.edit();editor.putString(ADMOB_FULLPAGE_ID,admobFullpageId);editor.commit();
    }

    public String getAdmobBannerId() {
        return sharedPreferences.getString(ADMOB_BANNER_ID,"YOUR_ADMOB_BANNER_AD_UNIT_ID");
    }

    public void setAdmobBannerId(String admobBannerId) {
        editor=sharedPreferences.edit();editor.putString(ADMOB_BANNER_ID,admobBannerId);editor.commit();
    }

    public String getAdbuddizId() {
        return sharedPreferences.getString(ADBUDDIZ_ID,"YOUR_ADBUDDIZ_PUBLISHER_KEY");
    }

    public void setAdbuddizId(String adbuddizId) {
        editor=sharedPreferences.edit();editor.putString(ADBUDDIZ_ID,adbuddizId);editor.commit();
    }

    public String getShowbackads() {
        // The default is an empty string, so callers cannot tell an unset value from a stored
        // empty one.
        return sharedPreferences.getString(SHOWBACKADS,"");
    }

    public void setShowbackads(String showbackads) {
        editor=sharedPreferences.edit();editor.putString(SHOWBACKADS,showbackads);editor.commit();
    }

    public String getPromotedappimage() {
        return sharedPreferences.getString(PROMOTEDAPPIMAGE,"http://promo.example/images/bannercallrecorder.png");
    }

    public void setPromotedappimage(String promotedappimage) {
        editor=sharedPreferences.edit();editor.putString(PROMOTEDAPPIMAGE,promotedappimage);editor.commit();
    }

    public String getPromotedappurl() {
        return sharedPreferences.getString(PROMOTEDAPPURL,"https://play.google.com/store/apps/details?id=com.example.callrecorder&hl=en");
    }

    public void setPromotedappurl(String promotedappurl) {
        editor=sharedPreferences.edit();editor.putString(PROMOTEDAPPURL,promotedappurl);editor.commit();
    }

    public String getBackCampaignAppId() {
        // The campaign ID is stored as a string that defaults to "0"; any numeric parsing is left
        // to callers.
        return sharedPreferences.getString(BACKCAMPAIGNAPPID,"0");
    }

    public void setBackCampaignAppId(String backCampaignAppId) {
        editor=sharedPreferences.edit();editor.putString(BACKCAMPAIGNAPPID,backCampaignAppId);editor.commit();
    }
}
