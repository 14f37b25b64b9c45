/*
 * Sends one HTTP request to a fixed HTTPS host on a background thread and hands the response text
 * to a Callback. Callers set the path, method, params, an optional file path and the listener,
 * then call startRequest. doInBackground then builds a GET query, a URL-encoded POST body or a
 * multipart upload, depending on the method string. It returns either the body or a canned error
 * JSON string. The lifecycle hooks forward events to the listener on the main thread, so
 * setListener must be called before startRequest.
 */
package com.cytevik.app.data;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.cytevik.app.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class ApiRequestTask extends AsyncTask<Object, Integer, String> {
    /**
     * Used when setApiPath is never called; the GET branch leaves out the path entirely if it is
     * set to null.
     */
    private String apiPath = "/api/api_error.php";
    private String method = "GET";
    private Map<String, String> params = null;
    private Callback listener = null;
    private String filePath = null;

    /**
     * Passed to both the connect and read timeouts; HttpURLConnection treats 0 as waiting
     * indefinitely.
     */
    int timeout = 0; // 0 means no timeout
    /**
     * Collects the body across readLine calls and is never cleared, which fits AsyncTask's rule of
     * one execution per instance.
     */
    StringBuffer response = new StringBuffer();
    HttpURLConnection connection = null;
    BufferedReader reader = null;
    InputStream inputStream = null;
    InputStreamReader streamReader = null;

    String lineEnd = "\r\n";

    private Context context;

    public ApiRequestTask(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        return true;
    }

    @Override
    protected String doInBackground(Object... objects) {
        // Returned when an IOException occurs anywhere in the request, from connecting through
        // reading the body.
        String errorResponce = "{'responce':'200','message':'error','data':{},'error_code':'','R_string':'error_default'}";
        String records = "";

        try {
            if (method.equals("POST")) {
                connection = (HttpURLConnection) new URL(String.format("%s://%s%s", "https", "backend.example", this.apiPath)).openConnection();
                connection.setConnectTimeout(this.timeout);
                connection.setReadTimeout(this.timeout);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.connect();

                if (params != null) {
                    StringBuilder requestParams = new StringBuilder();

                    for (String key : params.keySet()) {
                        // Keys are appended as they are, while values have newlines stripped and
                        // are URL-encoded; for example {"name": "a b\n"} gives "name=a+b&".
                        requestParams.append(key).append("=").append(URLEncoder.encode(params.get(key).replace("\n", ""), "UTF-8")).append("&");
                    }

                    // Drop the trailing "&"
                    String requestBody = requestParams.substring(0, Math.max(0, requestParams.length() - 1));

                    // This block is skipped when params is null, so the POST is then sent with no
                    // body.
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(requestBody.getBytes(StandardCharsets.UTF_8));
                    outputStream.flush();
                    outputStream.close();
                }
            } else if (method.equals("FILE_POST")) {
                connection = (HttpURLConnection) new URL(String.format("%s://%s%s", "https", "backend.example", this.apiPath)).openConnection();
                connection.setConnectTimeout(this.timeout);
                connection.setReadTimeout(this.timeout);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                // A random UUID serves as the multipart boundary, which makes it unlikely to
                // appear inside a field value or the file bytes.
                final String boundary = UUID.randomUUID().toString();
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                connection.connect();
                OutputStream outputStream = connection.getOutputStream();

                if (params != null) {
                    StringBuilder parameters = new StringBuilder();

                    for (String key : params.keySet()) {
                        // Each parameter becomes its own form-data part carrying the raw value,
                        // newlines kept, unlike the POST branch.
                        outputStream.write(("--" + boundary + lineEnd
                                + "Content-Disposition: form-data; name=" + key + lineEnd
                                + lineEnd
                                + params.get(key) + lineEnd).getBytes(StandardCharsets.UTF_8)
                        );

                        parameters.append(key).append("=").append(params.get(key).replace("\n", "")).append("&");
                    }
                }

                if (filePath != null) {
                    final FileInputStream inputStream = new FileInputStream(filePath);
                    final String fileName = new java.io.File(filePath).getName();

                    // The extension is taken after the last dot in the whole path, and dotIndex >
                    // 0 excludes a leading dot; for example "/x/photo.JPG" gives "JPG", which is
                    // lowercased before the MIME lookup.
                    final int dotIndex = filePath.lastIndexOf(".");
                    String extension = dotIndex > 0 ? filePath.substring(dotIndex + 1) : "";
                    final String mimeType =
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

                    outputStream.write(("--" + boundary + lineEnd
                            + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + lineEnd
                            + "Content-Type: " + mimeType + lineEnd + lineEnd).getBytes(StandardCharsets.UTF_8));

                    // Copy stream.
                    byte[] buffer = new byte[2 << 6];
                    int bytesRead;
                    // Streams the file in chunks of 2 << 6 = 128 bytes until read returns -1,
                    // writing only bytesRead so a short last chunk is not padded.
                    while (-1 != (bytesRead = inputStream.read(buffer))) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                    // The closing "--boundary--" delimiter ends the multipart body after the file
                    // part.
                    outputStream.write((lineEnd + "--" + boundary + "--" + lineEnd).getBytes(StandardCharsets.UTF_8));
                }

                outputStream.flush();
                outputStream.close();
            } else {
                // The GET URL is assembled with Uri.Builder, whose appendQueryParameter encodes
                // keys and values; for example {"q": "a b"} gives "?q=a%20b".
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("https");
                builder.authority("backend.example");

                if (this.apiPath != null) {
                    builder.path(apiPath);
                }

                if (params != null) {
                    // URL encode parameter keys and values
                    for (String key : params.keySet()) {
                        builder.appendQueryParameter(key, params.get(key));
                    }
                }

                connection = (HttpURLConnection) new URL(builder.toString()).openConnection();
                connection.setConnectTimeout(this.timeout);
                connection.setReadTimeout(this.timeout);
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.connect();
            }

            // Only status 200 is read; any other code, including other 2xx codes, becomes a
            // RuntimeException and is reported as the 404 error JSON.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                reader = new BufferedReader(streamReader);

                String line;
                // readLine strips line terminators, so a multi-line body comes back joined with no
                // separators.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                records = response.toString();
            } else {
                throw new RuntimeException("Not found.");
            }
        } catch (IOException e) {
            // IOException and RuntimeException are both turned into strings, so callers tell
            // failure apart by inspecting the returned text.
            return errorResponce;
        } catch (RuntimeException e) {
            // Response error 404
            errorResponce = "{'responce':'404','message':'error','data':{},'error_code':'','R_string':'error_api_404'}";
            // Any RuntimeException raised in the try block lands here too and yields the same 404
            // payload.
            return errorResponce;
        } finally {
            // Runs on success and on both error paths, releasing the connection after the body has
            // been read.
            if (connection != null) connection.disconnect();
        }

        return records;
    }

    /**
     * AsyncTask must be started from the main thread; THREAD_POOL_EXECUTOR lets several requests
     * run in parallel instead of queuing one after another.
     */
    public void startRequest() {
        // check net condition
        if (!this.isOnline()) {
            ToastHelper toastHelper = new ToastHelper(context);
            toastHelper.showMessage(R.string.error_net_condition);
            return;
        }
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Receives either the body or one of the error JSON strings produced by doInBackground.
        listener.onResponse(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        listener.onProgress(values[0]);
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Values other than the three listed are ignored, leaving the previous method in place, which
     * is "GET" by default.
     */
    public void setMethod(String method) {
        switch (method) {
            case "GET":
                this.method = "GET";
                break;

            case "POST":
                this.method = "POST";
                break;

            case "FILE_POST":
                this.method = "FILE_POST";
                break;
        }
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setApiPath(String apiPath) {
        this.apiPath = apiPath;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // After cancel, AsyncTask calls this instead of onPostExecute, so the listener gets
        // onLoadEnd and no onResponse.
        listener.onLoadEnd();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground starts.
        listener.onLoadStart();
    }
}
