/*
 * Performs one HTTP request in the background and returns the response body as a string. The
 * caller passes the URL as the first execute argument and, for POST and PUT, a JSON body as the
 * second. The timeout comes from PrefsUtil, while the request method and the optional
 * Authorization token come from the constructor. Each method accepts its own status codes, and any
 * other status becomes an Exception whose message is taken from the error body when possible.
 * onPostExecute calls onSuccess with the body, or onError with the stored exception whenever the
 * result stayed null.
 */
package br.com.zenrebex.hipcontagem.tasks;

import android.content.Context;
import android.os.AsyncTask;

import br.com.zenrebex.hipcontagem.model.CapturaErro;
import br.com.zenrebex.hipcontagem.util.JsonParser;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;
import br.com.zenrebex.hipcontagem.util.ReadStreamUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class TaskRest extends AsyncTask<String, Void, String> {

    private final Context context;
    private RequestMethod method;
    private HandlerTask handlerTask;
    private Exception exception;

    /**
     * Sent unchanged as the Authorization header when non-null; the three-argument constructor
     * leaves it null, so no header is set.
     */
    private String token;

    public enum RequestMethod {
        GET, POST, PUT, DELETE
    }

    public TaskRest(RequestMethod method, HandlerTask handlerTask, Context context) {
        this.method = method;
        this.handlerTask = handlerTask;
        this.context = context;
    }

    public TaskRest(RequestMethod method, HandlerTask handlerTask, Context context, String token) {
        this.method = method;
        this.handlerTask = handlerTask;
        this.context = context;
        this.token = token;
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

            // no timeout configured in the preferences: use the default
            if (PrefsUtil.getNovoTimeout(context).trim().isEmpty()) {
                // 90000 ms, which is 90 seconds for connecting and again for each read.
                connection.setConnectTimeout(90000);
                connection.setReadTimeout(90000);
            } else {
                // The preference is read as milliseconds, so "30000" gives 30 seconds for both
                // limits; a non-numeric value makes parseInt throw, and the general catch below
                // stores that as the error.
                connection.setConnectTimeout(Integer.parseInt(PrefsUtil.getNovoTimeout(context).trim()));
                connection.setReadTimeout(Integer.parseInt(PrefsUtil.getNovoTimeout(context).trim()));
            }

            if (token != null) {
                connection.setRequestProperty("Authorization", token);
            }

            // The method must be set before getOutputStream and getResponseCode, because both of
            // those open the connection.
            connection.setRequestMethod(method.toString());

            if (method == RequestMethod.POST || method == RequestMethod.PUT) {
                // If the JSON body is missing, this throws ArrayIndexOutOfBoundsException, which
                // the catch below replaces with the missing-parameter message.
                String json = params[1];
                connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                // The body is written and the stream closed before the response code is read, so
                // the whole payload goes out with the request.
                connection.setDoOutput(true);
                byte[] outputBytes1 = json.getBytes(StandardCharsets.UTF_8);
                OutputStream os = connection.getOutputStream();
                os.write(outputBytes1);
                os.flush();
                os.close();
            }

            int responseCode = connection.getResponseCode();

            switch (method) {
                case GET: {
                    // GET treats both 200 and 201 as success; any other code reads the error
                    // stream and looks for the most specific message available.
                    if (responseCode == 201 || responseCode == 200) {
                        InputStream is = connection.getInputStream();
                        result = ReadStreamUtil.readStream(is);
                        is.close();
                    } else {
                        InputStream is = connection.getErrorStream();
                        String str = ReadStreamUtil.readStream(is);
                        is.close();
                        // These two known strings are checked before any JSON parsing, so such
                        // bodies surface as fixed messages; every other body is parsed as
                        // CapturaErro.
                        if (str.contains("invalid_grant_type")) {
                            throw new Exception("invalid_grant_type");
                        } else if (str.contains("Comanda fora do limite permitido")) {
                            throw new Exception("Comanda fora do limite permitido");
                        } else {
                            JsonParser<CapturaErro> jsonParser = new JsonParser<>(CapturaErro.class);
                            CapturaErro error = jsonParser.toObject(str);
                            // A null ExceptionMessage also passes this test, because
                            // "".equals(null) is false, and then the message is built from Message
                            // followed by MessageDetail.
                            if (!"".equals(error.getExceptionMessage()) || !error.getExceptionMessage().isEmpty()) {
                                if (error.getExceptionMessage() == null) {
                                    throw new Exception(error.getMessage() + error.getMessageDetail());
                                } else {
                                    throw new Exception(error.getExceptionMessage());
                                }
                            } else {
                                throw new Exception("Erro no " + method.toString() + ", código de resposta: " + responseCode);
                            }
                        }
                    }
                    break;
                }
                case POST: {
                    if (responseCode == 200 || responseCode == 201) {
                        InputStream is = connection.getInputStream();
                        result = ReadStreamUtil.readStream(is);
                        is.close();
                    } else if (responseCode == 400) {
                        InputStream is = connection.getErrorStream();
                        String str = ReadStreamUtil.readStream(is);
                        is.close();
                        throw new Exception(str);
                    } else {
                        InputStream is = connection.getErrorStream();
                        String str = ReadStreamUtil.readStream(is);
                        is.close();
                        // This catch also receives the Exception thrown just inside it. A parsed
                        // ExceptionMessage therefore survives only as the invalid_grant_type
                        // message, when the body contains that text; otherwise the generic status
                        // message below is thrown.
                        try {
                            JsonParser<CapturaErro> jsonParser = new JsonParser<>(CapturaErro.class);
                            CapturaErro error = jsonParser.toObject(str);
                            if (!"".equals(error.getExceptionMessage()) || !error.getExceptionMessage().isEmpty()) {
                                throw new Exception(error.getExceptionMessage());
                            }
                        } catch (Exception e) {
                            if (str.contains("invalid_grant_type")) {
                                throw new Exception("invalid_grant_type");
                            }
                        }
                        throw new Exception("Erro no " + method.toString() + ", código de resposta: " + responseCode);
                    }
                    break;
                }
                case PUT: {
                    if (responseCode == 200 || responseCode == 201) {
                        InputStream is = connection.getInputStream();
                        result = ReadStreamUtil.readStream(is);
                        is.close();
                    } else {
                        // Unlike GET and POST, PUT does not read the error body, so only the
                        // status code is reported.
                        throw new Exception("Erro no " + method.toString() + ", código de resposta: " + responseCode);
                    }
                    break;
                }
                case DELETE: {
                    if (responseCode == 204) {
                        // DELETE succeeds only on 204. An empty string rather than null is
                        // returned so that onPostExecute treats the call as a success.
                        result = "";
                    } else {
                        throw new Exception("Erro no " + method.toString() + ", código de resposta: " + responseCode);
                    }
                    break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            exception = new Exception("Está faltando um parâmetro para a execução do método");
        } catch (Exception e) {
            exception = e;
        } finally {
            // Runs on success and on failure alike, so the connection is released either way.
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
        // Null is the only failure signal, so a body and an exception are never reported together.
        if (result != null) {
            handlerTask.onSuccess(result);
        } else {
            handlerTask.onError(exception);
        }
    }
}
