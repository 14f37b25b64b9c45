/*
 * Checks with the server whether the movie named by the intent's api_key may be played, then
 * either opens the point purchase layout or streams the movie. onCreate reads api_key and
 * check_type into fields, attaches a MediaController to the VideoView, and posts both values to
 * /app/api_movie_check.php. The response callback picks one of three outcomes: the error screen,
 * the purchase layout, or playback. On playback it rewrites movie_url and hands it to playVideo.
 * The VideoView is found before the request starts because the callback plays into it.
 */
package com.cytevik.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ProfileUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoviePointActivity extends BaseActivity {

    /**
     * The intent's api_key, sent to the server as the movie to check.
     */
    String movieKey;
    String checkType;
    VideoView videoView;

    /**
     * Shows a spinner until the media player is prepared, then starts playback; the dialog is
     * dismissed from onPrepared, or from onError when the movie cannot be played.
     */
    public void playVideo(String url) {

        videoView.setVideoURI(Uri.parse(url));
        // The dialog is a local that both listeners capture, so each call to playVideo shows and
        // closes its own spinner.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.show();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer arg0) {
                pd.dismiss();
                videoView.start();

            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                pd.dismiss();
                // Returning false leaves the error unhandled here, so VideoView's own error
                // handling still runs after the spinner is closed.
                return false;
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //ビュー
        setContentView(R.layout.layout_movie);
        //パラメータの取得
        loadParams();
        Intent _intent = getIntent();
        movieKey=_intent.getStringExtra("api_key");
        checkType=_intent.getStringExtra("check_type");

        videoView = (VideoView)findViewById(R.id.video);
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);

        ApiRequestTask apiRequestTask = new ApiRequestTask(getApplicationContext());
        apiRequestTask.setMethod("POST");
        // The two intent values are added to the map that newParams returns, alongside whatever it
        // already holds.
        Map<String, String> params =   newParams();
        params.put("api_key", movieKey);
        params.put("check_type",checkType);
        apiRequestTask.setParams(params);
        apiRequestTask.setApiPath("/app/api_movie_check.php");
        apiRequestTask.setListener(new Callback(){
            @Override
            public void onLoadStart() {
                showProgress();
            }
            @Override
            public void onProgress(Integer... progress) {

            }
            @Override
            public void onLoadEnd() {

            }

            @Override
            public void onResponse(String result) {
                hideProgress();
                JsonResponseParser parser = new JsonResponseParser();
                Map<String,Object> parseResult =  parser.parseResponse(result);
                // The error screen needs connection_result false and a request_responce other than
                // "700"; a false result with no request_responce (a reply that is not JSON) counts
                // as an error too.
                if(parseResult.get("connection_result") != null && false ==(Boolean)parseResult.get("connection_result") && !"700".equals(parseResult.get("request_responce")) ) {
                    showErrorScreen();
                    finish();
                    return;
                }

                // This is reached when connection_result is true or absent, or when
                // request_responce is "700". "700" opens the purchase layout instead of playing,
                // and any other value or none falls through to the movie data.
                if(parseResult.get("request_responce") != null && parseResult.get("request_responce").equals("700")){
                    showBuyPointLayout();

                }else{

                    Map<String,String>  data = ProfileUtils.getStringSubMap(parseResult,"data");

                    String uri = data.get("movie_url");

                    //IPアドレスをドメインに変換する
                    Pattern pattern = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
                    Matcher matcher = pattern.matcher(uri);
                    if (matcher.find()) {
                        uri = uri.replace(matcher.group(), "app-server.example");
                    }
                    String secureUrl = uri.replace("http://", "https://");
                    playVideo(secureUrl);

                }


            }

        });
        apiRequestTask.startRequest();
    }
}
