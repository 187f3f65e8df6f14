package kr.pe.meinside.cctvdropbox.etc;

import androidx.core.content.FileProvider;

/**
 * 범용 파일 프로바이더
 */
public class GenericFileProvider extends FileProvider {
}
