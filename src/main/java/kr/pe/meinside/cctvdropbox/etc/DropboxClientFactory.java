package kr.pe.meinside.cctvdropbox.etc;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {
  private static DbxClientV2 sDbxClient;

  final static String clientIdenfier = "cctv-box";

  /**
   * Only the first call builds the client. Later calls keep the existing one and ignore the token
   * they pass.
   */
  public static void init(final String accessToken) {
    if (sDbxClient == null) {
      // Create Dropbox client
      DbxRequestConfig requestConfig = DbxRequestConfig
              .newBuilder(clientIdenfier)
              .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
              .build();
      sDbxClient = new DbxClientV2(requestConfig, accessToken);
    }
  }

  /**
   * Throws IllegalStateException until init has run once.
   */
  public static DbxClientV2 getClient() {
    if (sDbxClient == null) {
      throw new IllegalStateException("Client not initialized.");
    }
    return sDbxClient;
  }
}
