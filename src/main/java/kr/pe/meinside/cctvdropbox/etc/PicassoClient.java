/*
 * Holds one shared Picasso instance that downloads over OkHttp and serves Dropbox thumbnails
 * through FileThumbnailRequestHandler with the given client.
 */
package kr.pe.meinside.cctvdropbox.etc;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

public class PicassoClient {
  private static Picasso sPicasso;

  public static void init(Context context, DbxClientV2 dbxClient) {
    Picasso.Builder builder = new Picasso.Builder(context);
    builder.downloader(new OkHttp3Downloader(context));
    // Dropbox thumbnails are loaded through a custom request handler
    builder.addRequestHandler(new FileThumbnailRequestHandler(dbxClient));
    sPicasso = builder.build();
  }

  public static Picasso getPicasso() {
    // Returns null until init has run; each init call replaces the instance.
    return sPicasso;
  }
}
