/*
 * Performs one blocking HTTPS request at a time and keeps its outcome on the instance for the
 * caller to read afterwards. The caller sets the URL and header map, calls one of delete, get,
 * post, put or fetchFirmware, then reads getResponse, getBody or getBytes. Each request method
 * opens a connection through openConnection, sets its method and body, and passes the connection
 * to handleResponse or handleFirmwareResponse, which record the status and read the reply. Any
 * exception along this path is caught and stored as an HttpResponse with code -1 and the exception
 * text. A 401 reply additionally calls ValteNorSDK.stopPurring.
 */
package com.valtenor.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class RestClient {

    private String url;
    private Map<String, String> headers;

    /**
     * Set only by a successful reply, a 400 or 422 error reply, or a firmware download, so a
     * reused instance keeps an earlier body when a later request sets none.
     */
    private String body;
    /**
     * Filled only by fetchFirmware and null after a failed or short download.
     */
    private byte[] firmwareBytes;
    /**
     * Starts at code -1 with a null message, so reading it before any request reports a failure;
     * each request method replaces it.
     */
    private HttpResponse response = new HttpResponse(-1, null);

    public RestClient() {
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public void setHeaders(final Map<String, String> headers) {
        this.headers = headers;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public String getBody() {
        return body;
    }

    public byte[] getBytes() {
        return firmwareBytes;
    }

    /**
     * All four verb methods share this shape: open, set the method, read the reply in
     * handleResponse, and turn any exception into code -1 in the catch.
     */
    public void delete() {
        HttpsURLConnection connection = null;
        try {
            Logger.Printer.info("BCClientResource", "DELETE %s", url);
            connection = openConnection();
            connection.setRequestMethod("DELETE");
            connection.setUseCaches(false);
            handleResponse(connection);
        } catch (Exception e) {
            Logger.Printer.error("BCClientResource", "failed 1 for %s %s", url, e);
            // Any failure, including a bad URL or a null header map in openConnection, is
            // reported as code -1 with the exception text as message.
            response = new HttpResponse(-1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void get() {
        HttpsURLConnection connection = null;
        try {
            Logger.Printer.info("BCClientResource", "GET %s", url);
            connection = openConnection();
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            handleResponse(connection);
        } catch (Exception e) {
            Logger.Printer.error("BCClientResource", "failed 2 for %s %s", url, e);
            response = new HttpResponse(-1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @param isEncrypted true - encryption; false - not encryption
     */
    public void fetchFirmware(boolean isEncrypted) {
        HttpsURLConnection connection = null;
        try {
            connection = openConnection();
            // Set after openConnection, this replaces the application/json Content-Type that
            // openConnection applies.
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            handleFirmwareResponse(connection, isEncrypted);
        } catch (Exception e) {
            Logger.Printer.error("BCClientResource", "failed getting hex bytes: %s, err: %s",
                    url, e.toString());
            response = new HttpResponse(-1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void post(final JSONObject data) {
        HttpsURLConnection connection = null;
        try {
            Logger.Printer.info("BCClientResource", "POST: %s", url);
            connection = openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            // A null data object throws here, and the catch reports it as code -1.
            final String postStr = data.toString();
            // The fixed length must be set before getOutputStream and counts UTF-8 bytes, not
            // characters: {"a":"é"} is 9 characters but 10 bytes.
            connection.setFixedLengthStreamingMode(postStr.getBytes("UTF-8").length);
            final DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
            stream.write(postStr.getBytes("UTF-8"));
            stream.flush();
            stream.close();
            handleResponse(connection);
        } catch (Exception e) {
            Logger.Printer.error("BCClientResource", "failed 3 for %s %s", url, e);
            response = new HttpResponse(-1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Same steps as post, including the UTF-8 byte length, but sent with the PUT method.
     */
    public void put(final JSONObject data) {
        HttpsURLConnection connection = null;
        try {
            Logger.Printer.info("BCClientResource", "PUT %s", url);
            connection = openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);

            final String postStr = data.toString();
            connection.setFixedLengthStreamingMode(postStr.getBytes("UTF-8").length);
            final DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
            stream.write(postStr.getBytes("UTF-8"));
            stream.flush();
            stream.close();
            handleResponse(connection);
        } catch (Exception e) {
            Logger.Printer.error("BCClientResource", "failed 4 for %s %s", url, e);
            response = new HttpResponse(-1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpsURLConnection openConnection() throws IOException {
        final URL requestUrl = new URL(url);
        // The cast means only https URLs work; a plain http URL yields a connection of another
        // type, the cast throws ClassCastException, and the caller's catch reports code -1.
        final HttpsURLConnection connection = (HttpsURLConnection) requestUrl.openConnection();

        // Connect and read each time out after 60 000 ms; a timeout surfaces as an exception and
        // becomes code -1.
        connection.setConnectTimeout(60 * 1000);
        connection.setReadTimeout(60 * 1000);
        connection.setRequestProperty("Content-Type", "application/json");

        // set the headers if there are any
        for(Map.Entry<String, String> entry: headers.entrySet()) {
            // Applied after the JSON default, so a Content-Type entry in the map replaces it.
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        return connection;
    }

    private void handleResponse(final HttpsURLConnection connection) {
        try {
            // getResponseCode sends the request if it has not gone yet; a network failure here is
            // caught below and replaces the status with -1.
            response = new HttpResponse(connection.getResponseCode(), connection.getResponseMessage());
            Logger.Printer.debug("BCClientResource", "reponse code: %d, %s: %s", response.getStatusCode(), response.getMessage(), url);

            // the call succeeded!
            if (response.isSuccessful()) {
                body = readString(connection.getInputStream());
            }

            // the call failed, load the error message
            else {
                // A 401 calls ValteNorSDK.stopPurring and leaves body unchanged; status codes
                // other than 401, 400 and 422 leave it unchanged too.
                if (response.getStatusCode() == 401) {
                    Log.e("BCClientResource", "Error: Unauthorized request causes SDK stopped: " + url);
                    ValteNorSDK.stopPurring();
                } else if (response.getStatusCode() == 400 || response.getStatusCode() == 422) {
                    // getErrorStream can return null, in which case readString returns an empty
                    // string.
                    body = readString(connection.getErrorStream());
                }

                Logger.Printer.verbose("BCClientResource", "%d %s: %s", response.getStatusCode(), response.getMessage(), url);
            }
        } catch (Exception e) {
            Logger.Printer.error("BCClientResource", "failed 5 for %s %s", url, e.toString());
            response = new HttpResponse(-1, e.toString());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @param connection The connection.
     * @param isEncrypted True for Encryption file, False for not Encryption file.
     */
    private void handleFirmwareResponse(final HttpsURLConnection connection, final boolean isEncrypted) {
        try {
            response = new HttpResponse(connection.getResponseCode(), connection.getResponseMessage());
            Logger.Printer.debug("BCClientResource", "reponse code: %d, %s: %s", response.getStatusCode(), response.getMessage(), url);

            // the call succeeded!
            if (response.isSuccessful()) {

                if (isEncrypted) {
                    // A missing Firmware-Header-Length header makes getHeaderField return null and
                    // parseInt throw NumberFormatException, so the reply becomes code -1 and no
                    // bytes are read.
                    final int headerLength = Integer.parseInt(connection.getHeaderField("Firmware-Header-Length"));
                    if(headerLength > 0) {
                        // readFirmware throws when the length is missing or the stream ends early,
                        // turning an otherwise successful status into code -1 through the catch
                        // below.
                        readFirmware(connection.getInputStream(), connection.getContentLength());

                        final JSONObject body = new JSONObject();
                        body.put("status", true);
                        body.put("header-length", headerLength);
                        // e.g. a header length of 128 gives a body holding status true and
                        // header-length 128.
                        this.body = body.toString();
                        Logger.Printer.verbose("BCClientResource", "encrypted hex-ver-dl command:%s", this.body);
                    } else {
                        // A zero or negative header length is reported as a locally built 403, and
                        // the payload is not read.
                        response = new HttpResponse(403, "firmware header length is invalid " + headerLength);
                        Logger.Printer.verbose("BCClientResource", "%d %s: %s", response.getStatusCode(), response.getMessage(), url);
                    }
                } else {
                    readFirmware(connection.getInputStream(), connection.getContentLength());

                    final JSONObject body = new JSONObject();
                    body.put("status", true);
                    // Unencrypted downloads always report a header length of 0.
                    body.put("header-length", 0);
                    this.body = body.toString();
                    Logger.Printer.verbose("BCClientResource", "unencrypted hex-ver-dl command: %s", this.body);
                }
            }

            // the call failed, load the error message
            else {
                if (response.getStatusCode() == 401) {
                    Log.e("BCClientResource", "Error: Unauthorized request causes SDK stopped: " + url);
                    ValteNorSDK.stopPurring();
                } else if (response.getStatusCode() == 400 || response.getStatusCode() == 422) {
                    body = readString(connection.getErrorStream());
                }

                Logger.Printer.verbose("BCClientResource", "%d %s: %s", response.getStatusCode(), response.getMessage(), url);
            }
        } catch (Exception e) {
            Logger.Printer.error("BCClientResource", "failed 5 for %s %s", url, e);
            response = new HttpResponse(-1, e.toString());
        } finally {
            connection.disconnect();
        }
    }

    private void readFirmware(final InputStream inputStream, final int contentLength) {
        // Also rejects a null stream and a zero length, and clears any array left from an earlier
        // download on this instance.
        if (inputStream == null || contentLength <= 0) {
            firmwareBytes = null;
            throw new IllegalStateException("firmware content length missing");
        }

        // The buffer is sized from Content-Length, so a reply without that header (length -1)
        // is rejected above and firmwareBytes is cleared.
        firmwareBytes = new byte[contentLength];
        int readBytesLen = 0;

        // read the body in chunks of at most 4 KB
        while (null != inputStream && readBytesLen < contentLength) {
            // e.g. a contentLength of 10000 requests 4096, 4096, then 1808 bytes when each read
            // fills its request; shorter reads just add more passes, since the limit is recomputed
            // from readBytesLen.
            final int bufferLength = Math.min(1024 * 4, contentLength - readBytesLen);

            try {
                final int count = inputStream.read(firmwareBytes, readBytesLen, bufferLength);
                // A -1 from read means the stream closed before contentLength bytes arrived.
                if (count < 0) {
                    throw new EOFException("firmware stream ended at " + readBytesLen + "/" + contentLength);
                }
                readBytesLen += count;
                Logger.Printer.verbose("BCClientResource", "command download firmware:%d/%d", readBytesLen, contentLength);

            } catch (Exception e) {
                Logger.Printer.error("BCClientResource", e.toString());
                // Clearing the array is the signal checked after the loop; the exception itself is
                // only logged.
                firmwareBytes = null;

                break;
            }
        }

        if (firmwareBytes == null) {
            throw new IllegalStateException("firmware download incomplete");
        }
    }

    private String readString(final InputStream inputStream) {
        final StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferedReader = null;

        try {
            // A null stream fails in the InputStreamReader constructor; the catch logs it, and an
            // empty string is returned.
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String inputLine;
            while (null != (inputLine = bufferedReader.readLine())) {
                // Line breaks are dropped, so a reply of "a\nb" comes back as "ab".
                stringBuffer.append(inputLine);
            }
        } catch (Exception e) {
            // On a read error the text collected so far is still returned.
            Logger.Printer.error("BCClientResource", e.toString());
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                Logger.Printer.error("BCClientResource", e.toString());
            }
        }

        return stringBuffer.toString();
    }
}
