package kr.pe.meinside.cctvdropbox.etc;

import android.net.Uri;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

import okio.Okio;

/**
 * Picasso request handler that loads the thumbnail of a Dropbox file through the Dropbox client
 */
public class FileThumbnailRequestHandler extends RequestHandler {
    private static final String SCHEME = "dropbox";
    private static final String HOST = "dropbox";

    private final DbxClientV2 dbxClient;

    public FileThumbnailRequestHandler(DbxClientV2 dbxClient) {
        this.dbxClient = dbxClient;
    }

    /**
     * @param file a file on Dropbox
     * @return uri of its thumbnail, for Picasso
     */
    public static Uri buildPicassoUri(FileMetadata file) {
        return new Uri.Builder().scheme(SCHEME).authority(HOST).path(file.getPathDisplay()).build();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // Both scheme and host must match, so other uris are left to Picasso's other handlers.
        return SCHEME.equals(data.uri.getScheme()) && HOST.equals(data.uri.getHost());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        try {
            DbxDownloader<FileMetadata> downloader = dbxClient.files().getThumbnailBuilder(request.uri.getPath())
                    .withFormat(ThumbnailFormat.JPEG)
                    .withSize(ThumbnailSize.W128H128)
                    .start();
            // The source streams straight from the downloader's input stream. It is marked NETWORK
            // because the bytes come from Dropbox.
            return new Result(Okio.source(downloader.getInputStream()), Picasso.LoadedFrom.NETWORK);
        } catch (DbxException e) {
            // Dropbox errors are wrapped in IOException, the only checked exception load may
            // throw, so Picasso sees the load as failed.
            throw new IOException(e);
        }
    }
}
