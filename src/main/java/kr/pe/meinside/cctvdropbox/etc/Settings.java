package kr.pe.meinside.cctvdropbox.etc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 세팅
 *
 */
public class Settings {
    /**
     * Every setting lives in this one file, opened with mode 0 (private). Renaming the file or any
     * key below makes stored values read back as their defaults.
     */
    private static final String ACCOUNT_PREFS_NAME = "cctv.prefs";
    private static final String KEY_ACCOUNT_NAME = "cctv.account.name";
    private static final String KEY_AUTH_TOKEN = "cctv.auth.token";
    private static final String KEY_UPLOAD_GAP_SECONDS = "cctv.upload.gap_seconds";
    private static final String KEY_EULA_AGREED = "cctv.eula.agreed";
    private static final String KEY_RECORD_GAP_INDEX = "cctv.record.gap.index";
    private static final String KEY_KEEP_SCREEN_ON = "cctv.screen.on";
    private static final String KEY_KEEP_WIFI_ON = "cctv.wifi.on";
    private static final String KEY_USE_FRONT_CAMERA = "cctv.frontcamera.on";
    private static final String KEY_FORCE_ROTATE_CAMERA = "cctv.camera.force_rotate.camera";
    private static final String KEY_FORCE_ROTATE_IMAGE = "cctv.camera.force_rotate.image";
    private static final String KEY_HIDE_IMAGES = "cctv.images.hide";

    /**
     * Returned when nothing has been saved yet. The seconds value and the index below are stored
     * separately, and nothing here keeps them consistent.
     */
    private static final int DEFAULT_UPLOAD_GAP_SECONDS = 10;
    private static final int DEFAULT_UPLOAD_GAP_SECONDS_INDEX = 1;

    private Context appContext;

    /**
     * The context is kept and the preferences file is reopened on every call. Nothing is cached,
     * so each getter sees the latest commit.
     */
    public Settings(Context context) {
        appContext = context;
    }

    /**
     * 계정 정보를 반환한다.
     *
     * @return (string) account name
     */
    public String getAccountName() {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        // Returns null if no account name has been saved.
        return prefs.getString(KEY_ACCOUNT_NAME, null);
    }

    /**
     * 계정 이름을 저장한다.
     *
     * @param accountName
     */
    public void saveAccountName(String accountName) {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(KEY_ACCOUNT_NAME, accountName);
        // commit writes synchronously and returns a success flag that is ignored. The same applies
        // to every save method here.
        edit.commit();
    }

    /**
     * 인증 토큰을 반환한다.
     *
     * @return (string) auth token
     */
    public String getAuthToken() {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        // Returns null until a token has been saved. Callers must handle that before building a
        // client from it.
        return prefs.getString(KEY_AUTH_TOKEN, null);
    }

    /**
     * 인증 토큰을 저장한다.
     *
     * @param authToken
     */
    public void saveAuthToken(String authToken) {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(KEY_AUTH_TOKEN, authToken);
        edit.commit();
    }

    /**
     * 업로드 간격 설정을 반환한다.
     *
     * @return (int) upload gap seconds
     */
    public int getUploadGapSeconds() {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        // Defaults to 10 seconds when unset. No range check is made on read or write.
        return prefs.getInt(KEY_UPLOAD_GAP_SECONDS, DEFAULT_UPLOAD_GAP_SECONDS);
    }

    /**
     * 업로드 간격 설정을 저장한다.
     *
     * @param uploadGapSeconds
     */
    public void saveUploadGapSeconds(int uploadGapSeconds) {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(KEY_UPLOAD_GAP_SECONDS, uploadGapSeconds);
        edit.commit();
    }

    /**
     * EULA 에 동의했음을 저장한다.
     */
    public void setEulaAgreed() {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        // Only ever writes true. No method here clears the flag.
        edit.putBoolean(KEY_EULA_AGREED, true);
        edit.commit();
    }

    /**
     * EULA 에 동의했는지 여부를 반환한다.
     *
     * @return boolean
     */
    public boolean getEulaAgreedOrNot() {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        // Defaults to false, so a fresh install reads as not agreed.
        return prefs.getBoolean(KEY_EULA_AGREED, false);
    }

    /**
     * 녹화 간격 설정을 저장한다.
     *
     * @param index
     */
    public void saveUploadGapIndex(int index) {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(KEY_RECORD_GAP_INDEX, index);
        edit.commit();
    }

    /**
     * 녹화 간격 설정을 반환한다.
     *
     * @return
     */
    public int getUploadGapIndex() {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        // Defaults to index 1 when unset.
        return prefs.getInt(KEY_RECORD_GAP_INDEX, DEFAULT_UPLOAD_GAP_SECONDS_INDEX);
    }

    /**
     * 스크린이 계속 켜져 있는지 여부 설정을 저장한다.
     *
     * @param checked
     */
    public void saveKeepScreen(boolean checked) {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_KEEP_SCREEN_ON, checked);
        edit.commit();
    }

    /**
     * 스크린이 계속 켜져 있는지 여부 설정을 반환한다.
     *
     * @return
     */
    public boolean getKeepScreen() {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        // All boolean settings below default to false when unset.
        return prefs.getBoolean(KEY_KEEP_SCREEN_ON, false);
    }

    /**
     * Wi-Fi 가 계속 켜져 있는지 여부 설정을 저장한다.
     *
     * @param checked
     */
    public void saveKeepWifi(boolean checked) {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_KEEP_WIFI_ON, checked);
        edit.commit();
    }

    /**
     * Wi-Fi 가 계속 켜있는지 여부 설정을 반환한다.
     *
     * @return
     */
    public boolean getKeepWifi() {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        return prefs.getBoolean(KEY_KEEP_WIFI_ON, false);
    }

    /**
     * 전면 카메라 사용 여부를 저장한다.
     *
     * @param checked
     */
    public void saveUseFrontCamera(boolean checked) {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_USE_FRONT_CAMERA, checked);
        edit.commit();
    }

    /**
     * 전면 카메라 사용 여부를 반환한다.
     *
     * @return
     */
    public boolean getUseFrontCamera() {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        return prefs.getBoolean(KEY_USE_FRONT_CAMERA, false);
    }

    /**
     * 테스트 결과 카메라 프리뷰가 회전되어 표시되는 모델들을 위한 강제 회전 여부를 저장한다.
     *
     * @param checked
     */
    public void saveForceRotateCamera(boolean checked) {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_FORCE_ROTATE_CAMERA, checked);
        edit.commit();
    }

    /**
     * 테스트 결과 카메라 프리뷰가 회전되어 표시되는 모델들을 위한 강제 회전 여부를 반환한다.
     *
     * @return boolean flag
     */
    public boolean getForceRotateCamera() {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        // Read by RecorderView: true changes its preview rotation from 270 to 90.
        return prefs.getBoolean(KEY_FORCE_ROTATE_CAMERA, false);
    }

    /**
     * 테스트 결과 녹화된 이미지가 회전되는 모델들을 위한 이미지 강제 회전 여부를 저장한다.
     *
     * @param checked
     */
    public void saveForceRotateImage(boolean checked) {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_FORCE_ROTATE_IMAGE, checked);
        edit.commit();
    }

    /**
     * 테스트 결과 녹화된 이미지가 회전되는 모델에서 이미지를 강제로 회전할 것인가의 여부를 반환한다.
     *
     * @return boolean flag
     */
    public boolean getForceRotateImage() {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        return prefs.getBoolean(KEY_FORCE_ROTATE_IMAGE, false);
    }

    /**
     * 갤러리에서 사진들이 보이지 않도록 할 것인지 여부를 저장한다.
     *
     * @param checked
     */
    public void saveHideImages(boolean checked) {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_HIDE_IMAGES, checked);
        edit.commit();
    }

    /**
     * 갤러리에서 사진들이 보이지 않도록 할 것인지 여부를 반환한다.
     *
     * @return boolean flag
     */
    public boolean getHideImages() {
        SharedPreferences prefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        // Only stores the flag. Creating or deleting the .nomedia file is done through FileUtil.
        return prefs.getBoolean(KEY_HIDE_IMAGES, false);
    }
}
