/*
 * Shows the files of one Dropbox folder as a list of names with thumbnails, and opens a picked
 * file in another app. The folder is named by the InitActivity.KEY_FOLDER_NAME extra. onCreate
 * sets up PicassoClient with the Dropbox client before the adapter asks it for thumbnails, then
 * starts ListFilesTask, whose result fills the adapter on the main thread. A tap starts
 * FetchFileTask, which downloads the file into FileUtil.FILES_DIRPATH and sends an ACTION_VIEW
 * intent carrying a content uri from GenericFileProvider. Both tasks show an uncancellable
 * progress dialog while they run and toast on failure.
 */
package kr.pe.meinside.cctvdropbox;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import kr.pe.meinside.cctvdropbox.etc.DropboxClientFactory;
import kr.pe.meinside.cctvdropbox.etc.FileThumbnailRequestHandler;
import kr.pe.meinside.cctvdropbox.etc.FileUtil;
import kr.pe.meinside.cctvdropbox.etc.GenericFileProvider;
import kr.pe.meinside.cctvdropbox.etc.PicassoClient;

import org.andlib.helpers.Logger;

/**
 * Lists the recorded images of a Dropbox folder, and opens the one picked in a viewer
 */
public class RecordedListActivity extends AppCompatActivity {
    /**
     * Authority under which FetchFileTask asks GenericFileProvider for the fetched file's content
     * uri.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "kr.pe.meinside.cctvdropbox.provider";

    /**
     * Folder name under the Dropbox root, taken from the starting intent; ListFilesTask lists "/"
     * + this value.
     */
    private String folderName = null;
    /**
     * Holds the listed files and is filled once by ListFilesTask. Taps read it by position, so a
     * tap's position indexes the same list the rows show.
     */
    private ArrayAdapter<FileMetadata> adapter = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.recorded_list);

        // log
        Logger.doNotLogUnlessDebuggable(getApplicationContext());

        folderName = getIntent().getStringExtra(InitActivity.KEY_FOLDER_NAME);
        setTitle(folderName);

        // Must run before the adapter's first getView, which loads thumbnails through
        // PicassoClient.getPicasso().
        PicassoClient.init(this, DropboxClientFactory.getClient());

        adapter = new ArrayAdapter<FileMetadata>(this, R.layout.recorded_list_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when there is one, so only new rows are inflated. Name and
                // thumbnail are set on every call because a reused row still shows its previous
                // file.
                View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.recorded_list_item, parent, false);
                FileMetadata file = getItem(position);
                ((TextView) view.findViewById(R.id.text_file_name)).setText(file.getName());
                // The uri carries the file's display path, and FileThumbnailRequestHandler turns
                // it back into a Dropbox thumbnail request.
                PicassoClient.getPicasso()
                        .load(FileThumbnailRequestHandler.buildPicassoUri(file))
                        .into((ImageView) view.findViewById(R.id.image_thumbnail));
                return view;
            }
        };

        ListView listFiles = (ListView) findViewById(R.id.list_files);
        listFiles.setAdapter(adapter);
        listFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap starts its own download. The progress dialog shown meanwhile can't be
                // cancelled, so it covers the list until the download ends.
                new FetchFileTask().execute(adapter.getItem(position));
            }
        });

        // Lists on a background thread; until it finishes the list stays empty.
        new ListFilesTask().execute();
    }

    /**
     * Lists the files of the folder, following the cursor over every page.
     */
    private class ListFilesTask extends AsyncTask<Void, Void, ArrayList<FileMetadata>> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both of which run on the main
         * thread.
         */
        private ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {
            dialog = showProgress();
        }

        @Override
        protected ArrayList<FileMetadata> doInBackground(Void... voids) {
            ArrayList<FileMetadata> files = new ArrayList<>();
            try {
                // listFolder returns only the first page. The loop keeps calling
                // listFolderContinue with the last cursor while getHasMore is true, so a folder
                // served in three pages takes one listFolder call and two listFolderContinue
                // calls.
                ListFolderResult result = DropboxClientFactory.getClient().files().listFolder("/" + folderName);
                while (true) {
                    for (Metadata md : result.getEntries()) {
                        // Only FileMetadata entries are kept, since that is the adapter's element
                        // type; subfolders are left out.
                        if (md instanceof FileMetadata) {
                            files.add((FileMetadata) md);
                        }
                    }
                    if (!result.getHasMore()) {
                        break;
                    }
                    result = DropboxClientFactory.getClient().files().listFolderContinue(result.getCursor());
                }
            } catch (DbxException e) {
                Logger.e("failed to list files: " + e);
                // Null tells onPostExecute that the listing failed. An empty folder instead
                // returns an empty list, which adds nothing and shows no toast.
                return null;
            }
            return files;
        }

        @Override
        protected void onPostExecute(ArrayList<FileMetadata> files) {
            dialog.dismiss();

            if (files != null) {
                // addAll also notifies the list view, so the rows appear at once.
                adapter.addAll(files);
            } else {
                toastMessage(getString(R.string.str_folder_list_failed));
            }
        }
    }

    /**
     * Fetches a file into the local folder, then opens it in a viewer.
     */
    private class FetchFileTask extends AsyncTask<FileMetadata, Void, File> {
        private ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {
            dialog = showProgress();
        }

        @Override
        protected File doInBackground(FileMetadata... files) {
            // Makes the folder and its parents if needed; an existing folder is left as it is.
            new File(FileUtil.FILES_DIRPATH).mkdirs();
            // Named after the Dropbox file, so fetching a file with the same name again overwrites
            // the earlier copy.
            File file = new File(FileUtil.FILES_DIRPATH, files[0].getName());
            // try-with-resources closes the stream on success and on failure alike. Catching every
            // Exception makes local I/O errors count as failures just like Dropbox errors.
            try (OutputStream out = new FileOutputStream(file)) {
                // Downloads by the lower-cased path, which Dropbox matches without regard to case.
                DropboxClientFactory.getClient().files().download(files[0].getPathLower()).download(out);
            } catch (Exception e) {
                Logger.e("failed to fetch file: " + e);
                // Null makes onPostExecute toast the error instead of opening the file.
                return null;
            }
            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            dialog.dismiss();

            if (file != null) {
                // The content uri lets the viewer app read a file in this app's folder;
                // FLAG_GRANT_READ_URI_PERMISSION below grants that read for this intent only.
                Uri uri = GenericFileProvider.getUriForFile(RecordedListActivity.this, FILE_PROVIDER_AUTHORITY, file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The type comes from the content resolver for this uri, so the system picks the
                // viewer by the file's kind.
                intent.setDataAndType(uri, getContentResolver().getType(uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } else {
                toastMessage(getString(R.string.str_error));
            }
        }
    }

    /**
     * Show a progress dialog that can't be cancelled
     */
    private ProgressDialog showProgress() {
        // setCancelable(false) keeps a back press from closing the dialog, so it stays until the
        // owning task dismisses it.
        ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.str_progress_loading));
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Show toast message
     *
     * @param message message to show
     */
    private void toastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
