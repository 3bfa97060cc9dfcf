/*
 * Issues a request with a fixed 60-second timeout and no body or headers, and returns the response
 * body only for GET. A GET status other than 200 or 201 becomes an Exception. onPostExecute calls
 * onSuccess for a non-null body and onError with the stored exception otherwise. For POST, PUT and
 * DELETE the request is still sent and its status read, but the result stays null, so onError runs
 * with a null exception.
 */
package br.com.zenrebex.hipcontagem.tasks;

import android.os.AsyncTask;

import br.com.zenrebex.hipcontagem.model.CapturaErro;
import br.com.zenrebex.hipcontagem.util.JsonParser;
import br.com.zenrebex.hipcontagem.util.ReadStreamUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TaskRestChecked extends AsyncTask<String, Void, String> {

    private RequestMethod method;
    private HandlerTask handlerTask;
    private Exception exception;

    public enum RequestMethod {
        GET, POST, PUT, DELETE
    }

    public TaskRestChecked(RequestMethod method, HandlerTask handlerTask) {
        this.method = method;
        this.handlerTask = handlerTask;
    }

    @Override
    protected void onPreExecute() {
        handlerTask.onPreHandle();
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();

            // Both limits are 60000 ms, which is 60 seconds each; no preference is consulted here.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);

            connection.setRequestMethod(method.toString());

            int responseCode = connection.getResponseCode();

            if (method == RequestMethod.GET) {
                // Only 200 and 201 pass; any other code ends in an exception even when the error
                // body parses.
                if (!(responseCode == 201 || responseCode == 200)) {
                    InputStream is = connection.getErrorStream();
                    String str = ReadStreamUtil.readStream(is);
                    is.close();
                    // The catch below also receives the Exception thrown from a parsed
                    // ExceptionMessage. The only specific message that survives is therefore the
                    // MySQL connection text; every other failure falls through to the generic
                    // status-code message.
                    try {
                        JsonParser<CapturaErro> jsonParser = new JsonParser<>(CapturaErro.class);
                        CapturaErro error = jsonParser.toObject(str); //se der erro no parsing, deixar erro do 400, 500 ou pode ser qual um for
                        if (!"".equals(error.getExceptionMessage()) || !error.getExceptionMessage().isEmpty()) {
                            throw new Exception(error.getExceptionMessage());
                        }
                    } catch (Exception e) {
                        if (str.contains("Unable to connect to any of the specified MySQL hosts.")) {
                            throw new Exception("Unable to connect to any of the specified MySQL hosts.");
                        }
                    }

                    throw new Exception("Erro no " + method.toString() + ", código de resposta: " + responseCode);

                }

                InputStream is = connection.getInputStream();
                result = ReadStreamUtil.readStream(is);
                is.close();
            }
        } catch (IndexOutOfBoundsException e) {
            exception = new Exception("Está faltando um parâmetro para a execução do método");
        } catch (Exception e) {
            exception = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Void[] values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            handlerTask.onSuccess(result);
        } else {
            handlerTask.onError(exception);
        }
    }
}
