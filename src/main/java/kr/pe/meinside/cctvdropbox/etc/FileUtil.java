/*
 * Keeps the app's folder path under the shared Downloads directory and adds or removes an empty
 * .nomedia marker there. Both helpers swallow every exception, so a missing folder just leaves
 * things unchanged.
 */
package kr.pe.meinside.cctvdropbox.etc;

import android.os.Environment;

import java.io.File;

public class FileUtil {

    private static final String APP_DIR_NAME = "cctv";

    public static final String FILES_DIRPATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + APP_DIR_NAME;

    /**
     * 갤러리 탐색기에서 사진이 보여지지 않도록 .nomedia 파일을 만든다.
     */
    public static void createNoMediaFile() {
        try {
            File noMedia = new File(FileUtil.FILES_DIRPATH + File.separator + ".nomedia");
            // createNewFile returns false and changes nothing when the marker already exists, so
            // repeated calls still leave one file.
            noMedia.createNewFile();
        } catch (Exception ex) {
        }
    }

    /**
     * .nomedia 파일을 삭제한다.
     */
    public static void deleteNoMediaFile() {
        try {
            File noMedia = new File(FileUtil.FILES_DIRPATH + File.separator + ".nomedia");
            noMedia.delete();
        } catch (Exception ex) {
        }
    }
}
