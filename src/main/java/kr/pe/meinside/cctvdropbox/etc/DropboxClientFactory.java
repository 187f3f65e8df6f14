package kr.pe.meinside.cctvdropbox.etc;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DropboxClientFactory {
  private static DbxClientV2 sDbxClient;
  private static String sAccessToken;

  final static String clientIdenfier = "cctv-box";

  /**
   * Builds the client on the first call and again when the token changes, as after a new sign-in.
   * Later calls with the same token keep the existing one.
   */
  public static void init(final String accessToken) {
    if (sDbxClient == null || !accessToken.equals(sAccessToken)) {
      OkHttpClient.Builder httpClientBuilder = OkHttp3Requestor.defaultOkHttpClientBuilder();
      // Setting dropbox.host (host:port) sends every request to http://<dropbox.host> with the same
      // path, for a stand-in of Dropbox's servers; unset, Dropbox's own hosts are used.
      final String host = System.getProperty("dropbox.host");
      if (host != null) {
        final HttpUrl target = HttpUrl.get("http://" + host);
        httpClientBuilder.addInterceptor(new Interceptor() {
          @Override
          public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl url = request.url().newBuilder().scheme("http").host(target.host()).port(target.port()).build();
            return chain.proceed(request.newBuilder().url(url).build());
          }
        });
      }

      // Create Dropbox client
      DbxRequestConfig requestConfig = DbxRequestConfig
              .newBuilder(clientIdenfier)
              .withHttpRequestor(new OkHttp3Requestor(httpClientBuilder.build()))
              .build();
      sDbxClient = new DbxClientV2(requestConfig, accessToken);
      sAccessToken = accessToken;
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
