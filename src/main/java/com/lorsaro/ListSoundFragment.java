/*
 * Shows one user's sounds in a paged list and opens a tapped sound in Recording. The username
 * comes from the fragment arguments. getSoundsAsyncTask fetches the first page when the fragment
 * becomes visible. The scroll listener fetches later pages keyed by minId, the id of the last
 * sound received. The tasks and the list share arr_sound, minId and loadingMore, and the task
 * callbacks that touch them run on the main thread. A remote sound is first downloaded into the
 * sounds folder under external storage by downloadAudioAsyncTask before Recording starts, while
 * local sounds and already-downloaded files open directly.
 */
package com.lorsaro;

import AsyncTask.SoundHistoryLogAsyncTask;

import adapter.ListSoundAdapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import model.Sound;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import utils.HttpConnection;
import utils.Utils;

public class ListSoundFragment extends Fragment implements ListSoundAdapter.SoundRowAdapterCallback {


    /**
     * Packs the username into the arguments bundle that onCreateView reads back with getArguments.
     */
    public ListSoundFragment newInstance(String username) {
        ListSoundFragment listSoundFragment = new ListSoundFragment();
        Bundle args = new Bundle();
        args.putString("username", username);
        listSoundFragment.setArguments(args);
        return listSoundFragment;
    }

    private ListSoundAdapter adapter;
    private ListView lvSounds;
    private RelativeLayout rlnosounds;
    /**
     * Starts true so the scroll listener cannot ask for a next page before the first fetch
     * finishes. getSoundsAsyncTask sets it true on start and false once its result is handled.
     */
    private boolean loadingMore = true;
    /**
     * Backing list shared with the adapter. Items are only appended, so positions from taps and
     * adapter callbacks keep pointing at the same sounds across page loads.
     */
    private ArrayList<Sound> arr_sound = new ArrayList<>();
    private String username;
    /**
     * Paging cursor. "-1" means no page has been fetched yet or there is nothing more to load;
     * otherwise it holds the id of the last sound received and is sent as sound_id.
     */
    String minId = "-1";
    ProgressBar progressBar1;
    /**
     * Index of the row currently marked PLAY, or -1 when no row is playing.
     */
    int posRow = -1;
    /**
     * Makes setUserVisibleHint fetch the first page only once per fragment instance.
     */
    boolean _hasLoadedOnce = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.sound_user_list, container, false);
        lvSounds = (ListView) view.findViewById(R.id.sound_list);
        rlnosounds = (RelativeLayout) view.findViewById(R.id.rlnosounds);
        progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
        // getArguments returns null when no arguments were set, so the fragment must be built with
        // a username bundle, as newInstance does.
        username = getArguments().getString("username");

        adapter = new ListSoundAdapter(getActivity(), arr_sound);
        // PLAY and STOP presses come back through itemPressed. The adapter is attached to the list
        // only when a page arrives in onPostExecute.
        adapter.setCallback(this);
        lvSounds.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A local sound already has its file, so it opens at once: the sound is serialized
                // with Gson and passed along with the sounds folder path.
                if (arr_sound.get(position).getIslocal()) {
                    Gson gson = new Gson();
                    String soundObject = gson.toJson(arr_sound.get(position));
                    Intent i = new Intent();
                    i.putExtra("soundObject", soundObject);
                    i.putExtra("folderpath", Environment.getExternalStorageDirectory().toString() + "/" + "Lorsaro" + "/sounds/");
                    i.setClass(getActivity(), Recording.class);
                    startActivity(i);
                } else {
                    // The local path is the sounds folder plus the file name Utils derives from
                    // the sound's URL, which is the same path downloadAudioAsyncTask writes to.
                    String audioFile = Environment.getExternalStorageDirectory().toString() + "/" + "Lorsaro" + "/sounds/" + Utils.getFileNameFromUrl(arr_sound.get(position).getPath());
                    //check if file already downloaded.
                    File myFile = new File(audioFile);
                    File soundsDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + "Lorsaro" + "/sounds/");
                    // The download runs when the file is missing or when its canonical path
                    // resolves outside the sounds folder, for example a name containing "../". The
                    // task checks containment again before writing.
                    if (!myFile.exists() || !isInFolder(myFile, soundsDir)) {
                        downloadAudioAsyncTask audioDownloadAsyncTask = new downloadAudioAsyncTask(arr_sound.get(position).getPath(), position);
                        audioDownloadAsyncTask.execute();
                    } else {
                        Gson gson = new Gson();
                        String soundObject = gson.toJson(arr_sound.get(position));
                        Intent i = new Intent();
                        i.putExtra("soundObject", soundObject);
                        i.putExtra("folderpath", Environment.getExternalStorageDirectory().toString() + "/" + "Lorsaro" + "/sounds/");
                        i.setClass(getActivity(), Recording.class);
                        startActivity(i);
                    }
                }

            }
        });
        // If the fragment was already visible before its view existed, setUserVisibleHint ran
        // while lvSounds was null and skipped loading. It is called again here now that the view
        // is ready.
        if (getUserVisibleHint())
            setUserVisibleHint(true);
        return view;
    }

    /**
     * Compares canonical paths, which resolve ".." segments. The appended separator stops a
     * sibling folder such as "sounds2" from matching "sounds". Any IOException while resolving
     * counts as outside.
     */
    private static boolean isInFolder(File file, File folder) {
        try {
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void itemPressed(ListSoundAdapter.Action action, int position) {
        // Only one row plays at a time: the previous PLAY row, if any, is set to STOP before the
        // new position is marked.
        if (action == ListSoundAdapter.Action.PLAY) {
            if (posRow != -1) {
                arr_sound.get(posRow).setStatus(ListSoundAdapter.Action.STOP);
            }
            posRow = position;
            arr_sound.get(position).setStatus(ListSoundAdapter.Action.PLAY);
            if (!arr_sound.get(position).getIslocal())
                new SoundHistoryLogAsyncTask(getActivity(), arr_sound.get(position).getSoundId());
        } else if (action == ListSoundAdapter.Action.STOP) {
            // Clears the tracker whatever row was stopped, so the next PLAY does not reset a stale
            // row.
            posRow = -1;
            arr_sound.get(position).setStatus(ListSoundAdapter.Action.STOP);
        }

        // Redraws the rows so each one shows its new PLAY or STOP status.
        adapter.notifyDataSetChanged();

    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);
        // before its view is made, the list loads from onCreateView
        if (isFragmentVisible && !_hasLoadedOnce && lvSounds != null) {
            // Replaces the adapter built in onCreateView with one over the same arr_sound and the
            // same callback; onPostExecute attaches it to the list.
            adapter = new ListSoundAdapter(getActivity(), arr_sound);
            adapter.setCallback(this);
            // runOnUiThread runs the block at once when already on the main thread, where
            // AsyncTask.execute must be called.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    new getSoundsAsyncTask(username, false).execute();
                }
            });
            // The scroll listener is attached only once the first fetch is launched; loadingMore,
            // still true, holds it back until that fetch completes.
            lvSounds.setOnScrollListener(listScrollListener);
            _hasLoadedOnce = true;
        }
    }

    /**
     * Asks for a further page when the last row is on screen, no fetch is running and minId holds
     * a cursor. For example, first 3 plus 8 visible gives 11, equal to 11 total, so it loads more.
     */
    private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            view.requestLayout();
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            final int lastInScreen = firstVisibleItem + visibleItemCount;
            //is the bottom item visible & not loading more already ? Load more !
            if (lastInScreen == totalItemCount && !loadingMore) {
                //if there is new search to load
                if (!minId.equals("-1")) {
                    new getSoundsAsyncTask(username, true).execute();
                }
            }
        }
    };

    /**
     * Fetches one page of the user's sounds. isMore is false for the first page, which shows the
     * spinner, and true for scroll-driven pages.
     */
    private class getSoundsAsyncTask extends AsyncTask<Void, String, String> {
        String username;
        boolean isMore;

        public getSoundsAsyncTask(String username, boolean isMore) {
            super();
            this.username = username;
            this.isMore = isMore;
        }

        @Override
        protected void onPreExecute() {
            // Set before the request so the scroll listener does not start a parallel fetch.
            loadingMore = true;
            if (!isMore)
                progressBar1.setVisibility(View.VISIBLE);
        }


        @Override
        protected String doInBackground(Void... params) {
            String responseString = "";
            if (!Utils.isOnline()) {
                // Offline and failed requests both return a fixed body with response false.
                // onPostExecute passes it to Utils.handleObjectData the same way as a server
                // reply.
                return "{\"response\":\"false\"}";
            } else {
                try {
                    HttpConnection httpCnx = new HttpConnection(getActivity());
                    ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                    // The first page is requested without sound_id; later pages carry the last id
                    // received as the cursor.
                    if (!minId.equals("-1"))
                        postParameters.add(new BasicNameValuePair("sound_id", minId));

                    postParameters.add(new BasicNameValuePair("discover_username", username));
                    responseString = httpCnx.doPost("https://api.app.example/api/v1/" + "user/getUserSounds", postParameters);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    return "{\"response\":\"false\"}";
                }
                return responseString;
            }
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONTokener jsonTokener = new JSONTokener(result);
                final JSONObject jsonObject = new JSONObject(jsonTokener);
                boolean isOk = Utils.handleObjectData(getActivity(), jsonObject);
                if (isOk) {
                    final JSONArray jArray = jsonObject.getJSONObject("data").getJSONArray("sounds");
                    // An empty first page shows the no-sounds view. An empty later page resets
                    // minId to "-1", which stops further paging.
                    if (jArray.length() == 0 && minId.equals("-1")) {
                        rlnosounds.setVisibility(View.VISIBLE);
                    } else if (jArray.length() != 0) {
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject json_data = jArray.getJSONObject(i);
                            Sound sound = new Sound(json_data.getString("id"), json_data.getString("path"), json_data.getString("title"), json_data.getString("username"), false, ListSoundAdapter.Action.STOP);
                            arr_sound.add(sound);
                            // The id of the page's last item becomes the cursor for the next
                            // request.
                            if (i == jArray.length() - 1)
                                minId = json_data.getString("id");
                        }
                        // setAdapter resets the scroll position, so the first visible row and its
                        // pixel offset are saved here and restored by setSelectionFromTop after
                        // the rows are appended.
                        int index = lvSounds.getFirstVisiblePosition();
                        View v = lvSounds.getChildAt(0);
                        int top = (v == null) ? 0 : v.getTop();
                        lvSounds.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        lvSounds.setSelectionFromTop(index, top);

                    } else {
                        minId = "-1";
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Malformed JSON or a missing key ends up here with a toast. The spinner and list
                // visibility are still reset below.
                Toast.makeText(getActivity(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            }
            progressBar1.setVisibility(View.GONE);
            lvSounds.setVisibility(View.VISIBLE);
            // Cleared in every outcome, so paging can resume even after an error.
            loadingMore = false;

        }
    }

    /**
     * Downloads a remote sound into the sounds folder and then opens it in Recording. lvPosition
     * indexes arr_sound, which only grows, so it still points at the tapped sound.
     */
    private class downloadAudioAsyncTask extends AsyncTask<Void, String, Boolean> {

        File audioFile;
        ProgressDialog progressDialog;
        String soundsFolder = Environment.getExternalStorageDirectory() + "/" + "Lorsaro" + "/" + "sounds" + "/";
        String urlPath;
        int lvPosition;

        public downloadAudioAsyncTask(String urlPath, int position) {
            super();
            this.urlPath = urlPath;
            this.lvPosition = position;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate dialog that stays up until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.Downloading_sound_wait), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String audioName = Utils.getFileNameFromUrl(urlPath);
            audioFile = new File(soundsFolder + audioName);
            File sounds = new File(Environment.getExternalStorageDirectory() + "/" + "Lorsaro", "sounds");
            // Creates the folder on first use; mkdirs also creates any missing parent folders.
            if (!sounds.exists())
                sounds.mkdirs();

            // Refuses to write when the URL-derived name resolves outside the sounds folder;
            // returning false leads to the error toast.
            if (!isInFolder(audioFile, sounds))
                return false;

            boolean finished = false;
            try {
                // create a file
                if (!audioFile.exists())
                    audioFile.createNewFile();

                URL installURL = new URL(urlPath);

                InputStream stream = installURL.openStream();
                FileOutputStream int_stream = new FileOutputStream(audioFile);

                // copy the whole stream, whether or not the server sent its length
                Utils.copy(stream, int_stream);
                // Set only after the whole stream has been copied, so an exception partway through
                // leaves it false.
                finished = true;
            } catch (FileNotFoundException e) {
                // download failed, finished stays false
            } catch (IOException e) {
                // download failed, finished stays false
            }
            // a failed download leaves no file that a later tap would take for the sound
            if (!finished)
                audioFile.delete();

            return finished;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Dismissed only while it is still showing, because it may already be gone by the time
            // the download ends.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (result) {
                Gson gson = new Gson();
                String soundObject = gson.toJson(arr_sound.get(lvPosition));
                Intent i = new Intent();
                i.putExtra("soundObject", soundObject);
                i.putExtra("folderpath", Environment.getExternalStorageDirectory().toString() + "/" + "Lorsaro" + "/sounds/");
                i.setClass(getActivity(), Recording.class);
                startActivity(i);
            } else
                Utils.showToast(getActivity(), getString(R.string.error_occurred));
        }

    }
}
