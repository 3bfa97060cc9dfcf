/*
 * Runs the startup check shown while the app opens, then forwards to MainActivity with extras that
 * describe the outcome. onResume starts a background thread that advances a progress bar every 400
 * ms. When the network is up and a server address is saved, that thread fires a chain of requests:
 * ping, version comparison, device identification, token POST and license lookup. Each HandlerTask
 * callback pushes progressStatus forward and sets the shared flags isOk, isIntent, isErro and
 * checkServe, which the thread reads to decide whether to open MainActivity or stop at a dialog.
 * Token errors can lead to a CNPJ entry dialog that looks the store up and registers the phone.
 */
package br.com.zenrebex.hipcontagem.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.zenrebex.hipcontagem.BuildConfig;
import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.model.AndroidInformation;
import br.com.zenrebex.hipcontagem.model.CapturaErro;
import br.com.zenrebex.hipcontagem.model.Token;
import br.com.zenrebex.hipcontagem.tasks.HandlerTask;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapter;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.tasks.TaskRestChecked;
import br.com.zenrebex.hipcontagem.util.JsonParser;
import br.com.zenrebex.hipcontagem.util.PermissionUtil;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.fingerprintjs.android.fingerprint.Configuration;
import com.fingerprintjs.android.fingerprint.DeviceIdResult;
import com.fingerprintjs.android.fingerprint.FingerprinterFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Collections;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class LoadingActivity extends AppCompatActivity {

    /**
     * Holds the dialog currently open; every button handler dismisses dialogMessage and nulls both
     * fields before the next inicializar method replaces them.
     */
    private AlertDialog.Builder builder;
    private AlertDialog dialogMessage;
    /**
     * Used by the CNPJ dialog to show and hide the soft keyboard.
     */
    private InputMethodManager methodManager;
    /**
     * Shared progress value, written by the polling thread and by every task callback, hence
     * volatile; it can pass 100 because callbacks add fixed steps (20, 5, 10, 30) on top of the
     * loop's +1.
     */
    private volatile int progressStatus = 0;
    /**
     * 0 while the startup checks are pending, set to 1 by whichever path ends them; the polling
     * thread leaves its outer loop only after progressStatus reaches 100 and this is non-zero.
     */
    private volatile int checkServe = 0;
    /**
     * Cached SDK level; dialogs make the icon view visible only on API 22 or lower.
     */
    private int versaoSDK;
    /**
     * Created while the activity is constructed on the main thread, so its posts update the
     * progress bar from the UI thread.
     */
    private final Handler handler = new Handler();
    private ProgressBar progressbar_loading;
    private TextView text_message_loading;
    /**
     * Built in onCreate and filled with result extras by the polling thread before MainActivity is
     * started.
     */
    private Intent intent;
    /**
     * Null until a check decides; true means go on to MainActivity, false means no network and no
     * local database, which ends in the message_sem_db dialog.
     */
    private Boolean isOk;
    /**
     * Three-state: true selects the error dialog layout, false the success layout and null the
     * warning layout; for MainActivity it also feeds the ipIncorreto extra.
     */
    private Boolean isErro;
    /**
     * Set by each task's onPreHandle so later loop iterations stop launching the ping again.
     */
    private boolean isTaskOn = false;
    /**
     * Keeps onResume from starting a second polling thread when the activity resumes again.
     */
    private boolean isProgressIniciado = false;
    /**
     * When isOk is true, chooses the extras: true sends isOk=true, false (no network but a local
     * database) sends isOk=false and ipIncorreto=true.
     */
    private boolean isIntent;
    /**
     * Device data filled by pegandoInformacoesCellPhone, later extended with CNPJ, idMobile and
     * expiry, and passed to MainActivity.
     */
    private AndroidInformation androidInformation;
    /**
     * Chooses what OK on the information dialog does: true closes the activity, false clears the
     * CNPJ and asks for it again.
     */
    private boolean isEstabelecimento = true;
    /**
     * Set by the CNPJ text watcher when the masked input passes PrefsUtil.validaCNPJ; both submit
     * actions refuse to send while it is false.
     */
    private boolean cpnjValido = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);


        progressbar_loading = findViewById(R.id.progressbar_loading);
        text_message_loading = findViewById(R.id.text_message_loading);
        intent = new Intent(this, MainActivity.class);
        versaoSDK = Build.VERSION.SDK_INT;
        // Resets the informative-message flag once 28 or more days have passed since the saved
        // day-of-year; the saved value must parse as an integer.
        if (!PrefsUtil.getDataMessageInformativo(getBaseContext()).isEmpty()) {
            int diasDesde = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - java.lang.Integer.parseInt(PrefsUtil.getDataMessageInformativo(getBaseContext()));
            // Wraps across a year change: saved 360 and today 10 give -350, and adding last year's
            // 365 days yields 15, so the flag is kept.
            if (diasDesde < 0) {
                Calendar anoAnterior = Calendar.getInstance();
                anoAnterior.add(Calendar.YEAR, -1);
                diasDesde += anoAnterior.getActualMaximum(Calendar.DAY_OF_YEAR);
            }
            if (diasDesde >= 28) {
                PrefsUtil.saveExibiMessageInformativo(getBaseContext(), false);
            }
        }
    }

    @Override
    protected void onResume() {
        // Criando tread para barra de progresso.
        if (isProgressIniciado) {
            super.onResume();
            return;
        }
        isProgressIniciado = true;

        // Each pass adds 1, sleeps 400 ms and posts the value, so without callbacks the bar needs
        // about 40 seconds to reach 100. Callbacks add larger steps and set checkServe; after the
        // inner loop ends, the outer loop repeats until checkServe is non-zero.
        new Thread(() -> {
            while (checkServe == 0) {
                while (progressStatus < 100) {
                    progressStatus += 1;
                    // se estiver uma tarefa não acessa novamente a API
                    if (!isTaskOn) {
                        //objeto que vai verificar se há conexão com a internet
                        if (PrefsUtil.isNetworkAvailable(getBaseContext())) {

                            if (!PrefsUtil.getEndereco(getBaseContext()).trim().replace("http://", "").isEmpty()) {
                                // Starts the request chain; handlerVerificaConnection moves on to
                                // the version check or, on error, sets the same flags as the
                                // unset-address case.
                                new TaskRestChecked(TaskRestChecked.RequestMethod.GET, handlerVerificaConnection).execute(PrefsUtil.getEndereco(getBaseContext()).trim() + "/api/Ping/Test");
                            } else {
                                isOk = true;
                                isIntent = true;
                                isErro = true;
                                checkServe = 1;
                                progressStatus = 100;
                            }
                        } else if (checkDataBase()) {
                            isOk = true;
                            isIntent = false;
                            checkServe = 1;
                            progressStatus = 100;


                        } else {
                            isOk = false;
                            checkServe = 1;
                            progressStatus = 100;
                        }

                    }

                    try {
                        // Sleep de 400 milliseconds entre cada passo do progresso.
                        Thread.sleep(400);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    // atualizar o progresso da barra
                    handler.post(() -> progressbar_loading.setProgress(progressStatus));

                }

            }

            // Outcome handling runs once on this thread, with UI work pushed through handler or
            // runOnUiThread; if isOk is still null no branch runs and the thread just ends.
            if (isOk != null) {
                if (!isOk) {
                    // Forces the bar full before the bar and text are hidden and the dialog
                    // appears.
                    progressStatus += 100;
                    handler.post(() -> {
                        // Atualiza o progresso do processo
                        progressbar_loading.setProgress(progressStatus);
                    });
                    // True so the dialog uses the error layout.
                    isErro = true;
                    runOnUiThread(() -> {
                        progressbar_loading.setVisibility(View.GONE);
                        text_message_loading.setVisibility(View.GONE);
                        inicializarDialogInformacao(getString(R.string.message_sem_db));
                    });

                } else {

                    if (isIntent) {

                        intent.putExtra("isOk", true);
                        // isErro may be null after a warning, which is sent as false here.
                        intent.putExtra("ipIncorreto", isErro != null && isErro);

                    } else {
                        intent.putExtra("isOk", false);
                        intent.putExtra("ipIncorreto", true);
                    }

                    if (progressStatus >= 100) {
                        intent.putExtra("androidInformation", androidInformation);
                        startActivity(intent);
                        finish();
                    }
                }
            }

        }).start();

        super.onResume();

    }


    /**
     * Verificar se o banco de dados existe
     *
     * @return
     */
    private boolean checkDataBase() {
        // Looks for the app's SQLite file by name and adds 20 to progressStatus as a side effect
        // of each call.
        File dbFile = getApplicationContext().getDatabasePath("hipcontagem.db");
        progressStatus += 20;
        return dbFile.exists();
    }

    /**
     * Informar os motivos dos Erros do servico
     *
     * @param e
     */
    void motivosErros(Exception e) {
        String message;
        // Exact, case-insensitive match of the exception message; anything else, a null message
        // included since equalsIgnoreCase(null) is false, falls to message_erro_table_not_create.
        if ("connect timed out".equalsIgnoreCase(e.getMessage()) || "timeout".equalsIgnoreCase(e.getMessage())) {
            message = "Tempo de conexão excedido";
        } else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(e.getMessage())) {
            message = "Refaça o login no aplicativo";
        } else if ("Erro no POST, código de resposta: 500".equalsIgnoreCase(e.getMessage())) {
            message = "Problema no servidor";
        } else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(e.getMessage())) {
            message = "Perda de conexão com o servidor";
        } else if ("invalid_grant_type".equalsIgnoreCase(e.getMessage())) {
            message = getString(R.string.message_erro_invalid_grant_type);
            // Clearing the address makes the next start take the unset-address path in onResume.
            PrefsUtil.saveEndereco(getBaseContext(), "");
        } else {
            message = getString(R.string.message_erro_table_not_create);
        }
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        // Logs the full stack trace under the label handlerToken before the error dialog is shown.
        PrefsUtil.geradorLogs(getBaseContext(), getClass().getName(), "handlerToken", e.getMessage(), sw.toString());

        isErro = true;
        inicializarDialogInformacao(message);
    }

    /**
     * Task executada para verificar se serviço local está ativo
     */
    private HandlerTask handlerVerificaConnection = new HandlerTaskAdapter() {
        @Override
        public void onPreHandle() {
            // Setting isTaskOn here stops the polling loop from pinging again while the chain
            // runs.
            progressStatus += 20;
            isTaskOn = true;
        }

        @Override

        public void onSuccess(String valueRead) {

            // atualizar o progresso da barra
            progressStatus += 5;
            handler.post(() -> progressbar_loading.setProgress(progressStatus));
            // Asks the server for the version registered under this app name;
            // handlerVerificaVersao compares it.
            new TaskRest(TaskRest.RequestMethod.GET, handlerVerificaVersao, getBaseContext()).execute(String.format("%s/api/Ping/GetVersion?nameApp=%s", PrefsUtil.getEndereco(getBaseContext()), getString(R.string.app_name)));

        }

        @Override
        public void onError(Exception e) {
            if (getBaseContext() != null) {
                // Only while getBaseContext() still returns a context; sets the same flags as an
                // unset address, and checkServe lets the polling loop end.
                progressStatus = 100;
                isErro = true;
                isOk = true;
                isIntent = true;
                // Atualiza o progresso do processo
                handler.post(() -> progressbar_loading.setProgress(progressStatus));
                checkServe = 1;
            }
        }
    };

    /**
     * preencher informações do aparelho
     */
    private void pegandoInformacoesCellPhone() {
        String serial;
        String permissoes[] = {
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        // Requires the phone-state and storage permissions; if the check fails or anything below
        // throws, an error dialog is shown and androidInformation is left as it was.
        if (PermissionUtil.checkPermission(LoadingActivity.this, 1, permissoes)) {
            try {

                // One-element array so the anonymous fingerprint callback can write the
                // identifier.
                final String[] mac = {null};
                // Reads ro.serialno through the hidden SystemProperties class by reflection; an
                // empty result falls back to Build.getSerial() on API 26–27 and to Build.SERIAL
                // otherwise.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                serial = get.invoke(c, "ro.serialno").toString();
                if (serial.isEmpty()) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.O_MR1) {
                        serial = android.os.Build.getSerial();
                    } else {
                        serial = android.os.Build.SERIAL;
                    }
                }

                // API 30 and up: the identifier arrives asynchronously from the fingerprint
                // library, so androidInformation is set inside the callback rather than after this
                // block.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {

                    Configuration configuration = new Configuration(3);
                    Context contex = getApplicationContext();
                    final String finalSerial = serial;
                    FingerprinterFactory.getInstance(contex, configuration)
                            .getDeviceId(new Function1<DeviceIdResult, Unit>() {
                                @Override
                                public Unit invoke(DeviceIdResult deviceIdResult) {
                                    String deviceid_result = deviceIdResult.getDeviceId();
                                    // Keeps at most the first 10 characters; a shorter or null id
                                    // is stored as it is.
                                    if (deviceid_result != null && deviceid_result.length() > 10) {
                                        mac[0] = deviceid_result.substring(0, 10);
                                    } else {
                                        mac[0] = deviceid_result;
                                    }


                                    androidInformation = new AndroidInformation(mac[0], finalSerial, getString(R.string.app_name));

                                    return null;
                                }
                            });

                } else {
                    // Older versions use the hardware address of the interface named wlan0; if
                    // there is none, or it has no address, mac[0] stays null.
                    for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                        if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                        byte[] macBytes = nif.getHardwareAddress();
                        if (macBytes != null) {
                            StringBuilder res1 = new StringBuilder();
                            for (byte b : macBytes) {
                                res1.append(String.format("%02X:", b));
                            }

                            // Each byte was written as two hex digits and a colon, e.g. 0x0A,0x1B
                            // gives "0A:1B:", and dropping the trailing colon leaves "0A:1B".
                            if (res1.length() > 0) {
                                res1.deleteCharAt(res1.length() - 1);
                            }
                            mac[0] = res1.toString();
                        }
                    }
                    androidInformation = new AndroidInformation(mac[0], serial, getString(R.string.app_name));
                }


            } catch (Exception e) {
                e.printStackTrace();

                // True so the dialog uses the error layout.
                isErro = true;
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                inicializarDialogInformacao(getString(R.string.message_erro_get_informacoes));
            }
        } else {
            isErro = true;
            inicializarDialogInformacao(getString(R.string.message_erro_premissao));
        }


    }

    /**
     * Task executada para verificar a versao do app com a do servidor
     */
    private HandlerTask handlerVerificaVersao = new HandlerTaskAdapter() {
        @Override
        public void onPreHandle() {
            progressStatus += 20;
            isTaskOn = true;
        }

        @Override
        public void onSuccess(String valueRead) {

            // Compares major and minor only: server text "2.3.1" (quotes stripped) against app
            // version "2.4" gives equal majors and an app minor of 4 > 3, so the service-update
            // message appears. Both strings need at least two numeric parts, or parsing throws.
            String[] bancoSplit = valueRead.replace("\"", "").split("\\.");
            String[] appSplit = BuildConfig.VERSION_NAME.split("\\."); // "." is a regex


            int mBanco = Integer.parseInt(bancoSplit[0]);
            int SBanco = Integer.parseInt(bancoSplit[1]);

            int mApp = Integer.parseInt(appSplit[0]);
            int SApp = Integer.parseInt(appSplit[1]);


            // Matching versions: collect the device data, wait, then request the token.
            if ((mBanco == mApp) && (SBanco == SApp)) {
                progressStatus += 5;

                pegandoInformacoesCellPhone();

                // On API 30 and up, androidInformation is filled by an asynchronous callback; the
                // pause gives it time before the token body is built from it.
                try {
                    // Aguarda 3 segundos para as informações do aparelho serem obtidas.
                    Thread.sleep(3000);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                // The token body is the JSON of androidInformation turned into form encoding by
                // stripping braces and quotes and swapping ':' for '=' and ',' for '&', e.g.
                // {"a":"x","b":"y"} becomes a=x&b=y.
                new TaskRest(TaskRest.RequestMethod.POST, handlerToken, getBaseContext()).execute(PrefsUtil.getEndereco(getBaseContext()).trim() + "/token", new JsonParser<AndroidInformation>(AndroidInformation.class).fromObject(androidInformation).replace("{", "").replaceAll("\"", "").replace(":", "=").replace(",", "&").replace("}", ""));

                // atualizar o progresso da barra
                handler.post(() -> progressbar_loading.setProgress(progressStatus));
                // Marks the checks as finished for the polling thread, which acts on isOk once
                // progressStatus has also reached 100.
                checkServe = 1;

            } else {
                // Mismatch: isErro null selects the warning layout and isEstabelecimento true
                // makes OK close the activity. A higher app major or minor asks to update the
                // service, a lower one asks to update the app.
                isEstabelecimento = true;
                if (mApp > mBanco) {
                    isErro = null;
                    inicializarDialogInformacao(getString(R.string.message_erro_atualizar_servico));
                } else if (mApp < mBanco) {
                    isErro = null;
                    inicializarDialogInformacao(getString(R.string.message_erro_atualizar_app));
                } else if (SApp > SBanco) {
                    isErro = null;
                    inicializarDialogInformacao(getString(R.string.message_erro_atualizar_servico));
                } else if (SApp < SBanco) {
                    isErro = null;
                    inicializarDialogInformacao(getString(R.string.message_erro_atualizar_app));
                }
            }
        }

        @Override
        public void onError(Exception e) {
            String message;
            // Same mapping as motivosErros, plus a missing-route message that is read as an
            // outdated service; a null or empty message becomes a generic server problem.
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                if (e.getMessage().contains("No HTTP resource was found that matches the request URI")) {
                    message = getString(R.string.message_erro_atualizar_servico);
                } else if ("connect timed out".equalsIgnoreCase(e.getMessage()) || "timeout".equalsIgnoreCase(e.getMessage())) {
                    message = "Tempo de conexão excedido";
                } else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(e.getMessage())) {
                    message = "Refaça o login no aplicativo";
                } else if ("Erro no POST, código de resposta: 500".equalsIgnoreCase(e.getMessage())) {
                    message = "Problema no servidor";
                } else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(e.getMessage())) {
                    message = "Perda de conexão com o servidor";
                } else if ("invalid_grant_type".equalsIgnoreCase(e.getMessage())) {
                    message = getString(R.string.message_erro_invalid_grant_type);
                    PrefsUtil.saveEndereco(getBaseContext(), "");
                } else {
                    message = getString(R.string.message_erro_table_not_create);
                }
            } else {
                message = "" + "Problema no servidor";
            }

            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            PrefsUtil.geradorLogs(getBaseContext(), getClass().getName(), "handlerVerificaVersao", e.getMessage(), sw.toString());
            isErro = true;
            inicializarDialogInformacao(message);
        }
    };


    /**
     * Task executada para obter o token de acesso do aparelho
     */
    private HandlerTask handlerToken = new HandlerTaskAdapter() {
        @Override
        public void onPreHandle() {

            // atualizar o progresso da barra
            progressStatus += 10;

            isTaskOn = true;

            handler.post(() -> progressbar_loading.setProgress(progressStatus));

        }

        @Override
        public void onSuccess(String valueRead) {

            if (getBaseContext() != null) {


                // Token received: isOk and isIntent true mean MainActivity opens with isOk=true
                // once the loop ends.
                isOk = true;
                isIntent = true;
                Token token = new JsonParser<Token>(Token.class).toObject(valueRead);
                PrefsUtil.saveToken(getBaseContext(), token.getToken());
                // The saved token authorizes the license lookup by mac, serial and app name.
                new TaskRest(TaskRest.RequestMethod.GET, handlerBuscarDataLicenca, getBaseContext(), PrefsUtil.getToken(getBaseContext())).execute(String.format("%s/api/Login/GetExpiration?macaddress=%s&serial=%s&nameApp=%s", PrefsUtil.getEndereco(getBaseContext()), androidInformation.getMacAddress(), androidInformation.getSerial(), getString(R.string.app_name)));
                progressStatus += 10;
                // atualizar o progresso da barra
                handler.post(() -> progressbar_loading.setProgress(progressStatus));
            }

        }

        @Override
        public void onError(Exception e) {
            if (getBaseContext() != null) {

                // An error text containing "error" is parsed as a JSON CapturaErro and handled by
                // its code; any other failure goes to motivosErros.
                if (e.getMessage() != null && e.getMessage().contains("error")) {
                    CapturaErro erro = new JsonParser<>(CapturaErro.class).toObject(e.getMessage());
                    tratarERRO(erro);

                } else {
                    motivosErros(e);
                }
            }

        }
    };

    /**
     * verificar qual erro que deu na comunicacao CELULAR X SERVIDOR
     *
     * @param erro
     */
    private void tratarERRO(CapturaErro erro) {
        isEstabelecimento = true;
        // Code "1" asks for the store CNPJ so the phone can be registered; "2" and "3" show
        // warnings with the server's description; any other code shows an error. With
        // isEstabelecimento true, OK on these information dialogs closes the activity.
        switch (erro.getError()) {
            case "1":
                inicializarDialogPergunta(getString(R.string.message_erro_celular_sem_cadastro));
                break;
            case "2":
                isErro = null;
                inicializarDialogInformacao(getString(R.string.message_erro_celular_sem_autorizacao, erro.getError_description()));
                break;
            case "3":
                isErro = null;
                inicializarDialogInformacao(getString(R.string.message_erro_celular_autorizacao_expirada, erro.getError_description()));
                break;
            default:
                isErro = true;
                inicializarDialogInformacao("Problema no servidor");
                break;
        }

    }

    /**
     * Mostrando tela de mensagem
     *
     * @param messagem
     */

    private void inicializarDialogInformacao(String messagem) {
        builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        // Not cancelable, so OK is the only way out.
        builder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        // Layout chosen from isErro: true is error, false is success and null is warning, so
        // callers set isErro before calling.
        View dialogLayout = inflater.inflate(isErro != null ? isErro ? R.layout.dialog_default_alert_error : R.layout.dialog_default_alert_sucess : R.layout.dialog_default_alert_warning, null);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        if (this.versaoSDK <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView imageIcone = dialogLayout.findViewById(R.id.image_view_icone);
            imageIcone.setVisibility(View.VISIBLE);
        }


        TextView textTitulo = dialogLayout.findViewById(R.id.text_title_mesage);
        TextView textMensagem = dialogLayout.findViewById(R.id.text_message_default_alert);
        Button ok = dialogLayout.findViewById(R.id.btn_ok);

        textMensagem.setText(messagem);

        if (isEstabelecimento) {
            // Replaces the title only for the two version-mismatch warnings.
            if (isErro == null && (getString(R.string.message_erro_atualizar_servico).equalsIgnoreCase(messagem) || getString(R.string.message_erro_atualizar_app).equalsIgnoreCase(messagem))) {
                textTitulo.setText(getString(R.string.lbl_title_mesage));
            }
        }

        ok.setOnClickListener(v -> {

            // Clicks that are not in touch mode are ignored.
            if (v.isInTouchMode()) {
                dialogMessage.dismiss();
                dialogMessage = null;
                builder = null;
                // True closes the activity; false (store not found) clears the CNPJ and reopens
                // the CNPJ question.
                if (isEstabelecimento) {
                    finish();
                } else {
                    androidInformation.setCnpjLoja("");
                    inicializarDialogPergunta(getString(R.string.message_erro_celular_sem_cadastro));
                }


            }


        });
        builder.setView(dialogLayout);
        dialogMessage = builder.create();
        dialogMessage.show();
    }

    /**
     * Confirmation dialog showing the store text returned by the CNPJ lookup: yes registers the
     * phone, no goes back to the CNPJ question.
     */
    private void inicializarDialogInformacaoLoja(String messagem) {

        builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_default_question, null);
        TextView textView = dialogLayout.findViewById(R.id.text_message_default_question);
        TextView textTitulo = dialogLayout.findViewById(R.id.text_title_mesage);

        textTitulo.setText(getString(R.string.lbl_confirmacao));
        textView.setText(messagem);

        if (this.versaoSDK <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView imageIcone = dialogLayout.findViewById(R.id.image_view_icone);
            imageIcone.setVisibility(View.VISIBLE);

        }


        Button sim = dialogLayout.findViewById(R.id.btn_sim);
        Button nao = dialogLayout.findViewById(R.id.btn_nao);


        sim.setOnClickListener(v -> {

            if (v.isInTouchMode()) {
                // Registers only with a non-empty CNPJ, otherwise the dialog stays open; the full
                // androidInformation JSON is posted and handlerCadastraCelular shows the result.
                if (!androidInformation.getCnpjLoja().trim().isEmpty()) {
                    new TaskRest(TaskRest.RequestMethod.POST, handlerCadastraCelular, getBaseContext()).execute(PrefsUtil.getEndereco(getBaseContext()).trim() + "/api/Register/Register", new JsonParser<AndroidInformation>(AndroidInformation.class).fromObject(androidInformation));

                    dialogMessage.dismiss();
                    dialogMessage = null;
                    builder = null;

                }
            }


        });

        nao.setOnClickListener(v -> {

            if (v.isInTouchMode()) {
                androidInformation.setCnpjLoja("");
                dialogMessage.dismiss();
                dialogMessage = null;
                builder = null;
                inicializarDialogPergunta(getString(R.string.message_erro_celular_sem_cadastro));
            }


        });
        builder.setView(dialogLayout);
        dialogMessage = builder.create();
        dialogMessage.show();


    }

    /**
     * Mostrando tela de pergunta
     *
     * @param messagem -> Mensagem
     */
    private void inicializarDialogPergunta(String messagem) {

        // Question dialog with a CNPJ field, a clear icon and yes/no buttons; yes or the
        // keyboard's done/enter submits the digits for lookup, and no closes the activity.
        builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_default_question, null);
        TextView textView = dialogLayout.findViewById(R.id.text_message_default_question);
        TextView textTitulo = dialogLayout.findViewById(R.id.text_default_answer_token);
        textTitulo.setVisibility(View.VISIBLE);

        textView.setText(messagem);

        EditText editText = dialogLayout.findViewById(R.id.edit_default_answer_token);
        if (this.versaoSDK <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView imageIcone = dialogLayout.findViewById(R.id.image_view_icone);
            imageIcone.setVisibility(View.VISIBLE);
        }

        LinearLayout layout = dialogLayout.findViewById(R.id.layout_edit_default_answer_token);
        layout.setVisibility(View.VISIBLE);
        Button sim = dialogLayout.findViewById(R.id.btn_sim);
        Button nao = dialogLayout.findViewById(R.id.btn_nao);
        ImageView image_view_limpar = dialogLayout.findViewById(R.id.image_view_limpar_token);


        // The clear icon shows while the field has focus or is being edited and hides when focus
        // leaves or the text is emptied.
        image_view_limpar.setOnClickListener(v -> editText.setText(""));

        editText.setOnFocusChangeListener((v, isOnFocus) -> {


            if (isOnFocus) {
                image_view_limpar.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar.setVisibility(View.GONE);
            }

        });


        // Posting defers the keyboard request until show() below has run.
        editText.postDelayed(() -> methodManager.showSoftInput(editText, 0), 20);
        editText.setOnKeyListener((v, keyCode, event) -> keyCode == 1009);


        editText.addTextChangedListener(new TextWatcher() {
            // isUpdating marks the change caused by this watcher's own setText, so the nested call
            // only records oldValue and returns; oldValue tells typing from deleting.
            boolean isUpdating;
            String oldValue = "";
            InputFilter[] FilterArray = new InputFilter[1];

            @Override
            public void beforeTextChanged(CharSequence seqquen, int start, int before, int count) {
                image_view_limpar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                image_view_limpar.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(final Editable editable) {

                final String valor = editable.toString();
                // Digits only; the mask characters are dropped before each decision.
                String dado = valor.replaceAll("[^0-9]*", "");
                int consumed = 0;
                StringBuilder newValue = new StringBuilder();
                if (isUpdating) {
                    oldValue = dado;
                    isUpdating = false;
                    return;
                }
                // With 14 digits and oldValue shorter, every literal is inserted: 12345678901234
                // becomes 12.345.678/9012-34, 18 characters.
                if (dado.length() == 14) {
                    // aplica a mascara de CNPJ sobre os digitos informados
                    for (char c : "##.###.###/####-##".toCharArray()) {
                        // A literal is added when the digits grew, or when they shrank and not all
                        // digits are used yet; otherwise the next digit is taken, and running out
                        // of digits stops the loop.
                        if (c != '#' && dado.length() > oldValue.length() || c != '#' && dado.length() < oldValue.length() && !(dado.length() == consumed)) {
                            newValue.append(c);
                        } else {
                            try {
                                newValue.append(dado.charAt(consumed++));
                            } catch (Exception e) {
                                break;
                            }
                        }
                    }

                    // Set before setText so the watcher's nested call only records oldValue.
                    isUpdating = true;
                    if (newValue.length() == 18) {
                        String cnpj = newValue.toString().replaceAll("[^0-9]*", "");
                        if (PrefsUtil.validaCNPJ(cnpj)) {
                            // The 18-character filter must be in place before setText, or the
                            // earlier 14-character limit would cut the masked text.
                            FilterArray[0] = new InputFilter.LengthFilter(18);
                            editText.setFilters(FilterArray);
                            editText.setText(newValue.toString());
                            editText.setSelection(newValue.length());
                            cpnjValido = true;
                        } else {
                            editText.setError(getString(R.string.message_cnpj_invalido));
                            cpnjValido = false;
                            editText.requestFocus();
                        }
                    } else {
                        // A masked result that is not 18 characters falls back to bare digits with
                        // a 14-character limit.
                        FilterArray[0] = new InputFilter.LengthFilter(14);
                        editText.setFilters(FilterArray);
                        oldValue = "";
                        cpnjValido = false;
                        editText.setText(dado);
                        editText.setSelection(editText.getText().length());

                    }

                } else if (editable.length() >= 14 && editable.length() <= 18) {
                    FilterArray[0] = new InputFilter.LengthFilter(14);
                    editText.setFilters(FilterArray);
                    oldValue = "";
                    cpnjValido = false;
                    editText.setText(dado);
                    editText.setSelection(editText.getText().length());

                }
                if (editable.toString().length() == 0) {
                    image_view_limpar.setVisibility(View.GONE);
                    oldValue = "";
                }


            }
        });

        editText.setOnEditorActionListener((v, actionId, event) -> {
            // DONE short-circuits, so the key event is read only for other actions.
            if (EditorInfo.IME_ACTION_DONE == actionId || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // Same rules as the yes button: only a non-empty, validated CNPJ is sent, and
                // returning true consumes the action.
                if (!editText.getText().toString().trim().isEmpty() && cpnjValido) {
                    androidInformation.setCnpjLoja(editText.getText().toString().trim().replaceAll("[^0-9]*", ""));
                    // Stores the digits-only CNPJ and looks it up; handlerConsultaCNPJ chooses
                    // between the confirmation and the not-found warning.
                    new TaskRest(TaskRest.RequestMethod.GET, handlerConsultaCNPJ, getBaseContext()).execute(String.format("%s/api/Register/VerificaCNPJ?cnpj=%s", PrefsUtil.getEndereco(getBaseContext()).trim(), androidInformation.getCnpjLoja()));
                    methodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    dialogMessage.dismiss();
                    dialogMessage = null;
                    builder = null;
                    return true;
                } else if (editText.getText().toString().trim().isEmpty()) {
                    editText.setError(getString(R.string.lbl_informe_nome_loja));
                    editText.requestFocus();
                } else if (!cpnjValido) {
                    editText.setError(getString(R.string.message_cnpj_invalido));
                    editText.requestFocus();
                }
            }
            return false;
        });

        sim.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                if (!editText.getText().toString().trim().isEmpty() && cpnjValido) {
                    androidInformation.setCnpjLoja(editText.getText().toString().trim().replaceAll("[^0-9]*", ""));
                    new TaskRest(TaskRest.RequestMethod.GET, handlerConsultaCNPJ, getBaseContext()).execute(String.format("%s/api/Register/VerificaCNPJ?cnpj=%s", PrefsUtil.getEndereco(getBaseContext()).trim(), androidInformation.getCnpjLoja()));
                    methodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    dialogMessage.dismiss();
                    dialogMessage = null;
                    builder = null;
                } else if (editText.getText().toString().trim().isEmpty()) {
                    editText.setError(getString(R.string.lbl_informe_nome_loja));
                    editText.requestFocus();
                } else if (!cpnjValido) {
                    editText.setError(getString(R.string.message_cnpj_invalido));
                    editText.requestFocus();
                }
            }

        });

        nao.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                // No closes the activity without registering.
                methodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                dialogMessage.dismiss();
                dialogMessage = null;
                builder = null;
                finish();
            }

        });

        builder.setView(dialogLayout);
        dialogMessage = builder.create();
        dialogMessage.show();


    }

    /**
     * Task executada para buscar data de expiração da licenca
     */
    private HandlerTask handlerBuscarDataLicenca = new HandlerTaskAdapter() {
        @Override
        public void onPreHandle() {

        }

        @Override
        public void onSuccess(String valueRead) {
            if (getBaseContext() != null) {

                // Copies idMobile and dataExpira into the existing device data, or adopts the
                // whole response if none was built.
                AndroidInformation androidInformationGet = new JsonParser<>(AndroidInformation.class).toObject(valueRead);


                if (androidInformation == null) {
                    androidInformation = androidInformationGet;
                } else {
                    androidInformation.setIdMobile(androidInformationGet.getIdMobile());
                    androidInformation.setDataExpira(androidInformationGet.getDataExpira());

                }

            }
            // Success and failure both add 30 and set checkServe, so a failed license lookup does
            // not block startup.
            progressStatus += 30;
            handler.post(() -> progressbar_loading.setProgress(progressStatus));

            checkServe = 1;
        }

        @Override
        public void onError(Exception e) {

            progressStatus += 30;
            handler.post(() -> progressbar_loading.setProgress(progressStatus));

            checkServe = 1;
        }
    };


    /**
     * Result of posting the device for registration: success shows the insert code in the success
     * layout, and a false success flag shows a warning.
     */
    private HandlerTask handlerCadastraCelular = new HandlerTaskAdapter() {
        @Override
        public void onPreHandle() {

        }

        @Override
        public void onSuccess(String valueRead) {
            if (getBaseContext() != null) {

                AndroidInformation androidInformationGet = new JsonParser<>(AndroidInformation.class).toObject(valueRead);
                if (androidInformationGet.isSuccess()) {
                    isErro = false;
                    inicializarDialogInformacao(getString(R.string.message_cadastro_sucesso, String.valueOf(androidInformationGet.getInsertCode())));
                } else {
                    isErro = null;
                    inicializarDialogInformacao(getString(R.string.message_cadastro_erro));
                }

            }


        }

        @Override
        public void onError(Exception e) {

            if (getBaseContext() != null) {
                String message;
                // Known network messages are mapped to user text, unmatched ones are shown as they
                // are; every failure is logged and reported only as a toast.
                if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                    if (e.getMessage().contains("failed to connect to")) {
                        message = "" + "Não foi possível conectar-se ao servidor";
                    } else if ("connect timed out".equalsIgnoreCase(e.getMessage()) || "timeout".equalsIgnoreCase(e.getMessage())) {
                        message = "" + "Tempo de conexão excedido";
                    } else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(e.getMessage())) {
                        message = "" + "Refaça o login no aplicativo";

                    } else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(e.getMessage())) {
                        message = "" + "Problema no servidor";

                    } else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(e.getMessage())) {
                        message = "" + "Perda de conexão com o servidor";

                    } else {
                        message = "" + e.getMessage();
                    }
                } else {
                    message = "" + "Problema no servidor";
                }
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                PrefsUtil.geradorLogs(getBaseContext(), getClass().getName(), "handlerCadastraCelular", e.getMessage(), sw.toString());
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();


            }
        }
    };
    public HandlerTask handlerConsultaCNPJ = new HandlerTaskAdapter() {
        @Override
        public void onPreHandle() {

        }

        @Override
        public void onSuccess(String valueRead) {

            // The response is a JSON string: non-empty text names the store and opens the
            // confirmation, empty means not found.
            String cnpjLoja = new JsonParser<>(String.class).toObject(valueRead);
            if (!cnpjLoja.trim().isEmpty()) {
                isEstabelecimento = true;
                inicializarDialogInformacaoLoja(cnpjLoja);
            } else {
                isErro = null;
                // False makes OK on the warning reopen the CNPJ question instead of closing the
                // activity.
                isEstabelecimento = false;
                inicializarDialogInformacao(getString(R.string.message_erro_cnpj));
            }

        }

        @Override
        public void onError(Exception e) {
            // Same toast mapping as handlerCadastraCelular, logged under handlerConsultaCNPJ.
            if (getBaseContext() != null) {
                String message;
                if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                    if (e.getMessage().contains("failed to connect to")) {
                        message = "" + "Não foi possível conectar-se ao servidor";
                    } else if ("connect timed out".equalsIgnoreCase(e.getMessage()) || "timeout".equalsIgnoreCase(e.getMessage())) {
                        message = "" + "Tempo de conexão excedido";
                    } else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(e.getMessage())) {
                        message = "" + "Refaça o login no aplicativo";

                    } else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(e.getMessage())) {
                        message = "" + "Problema no servidor";

                    } else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(e.getMessage())) {
                        message = "" + "Perda de conexão com o servidor";

                    } else {
                        message = "" + e.getMessage();
                    }
                } else {
                    message = "" + "Problema no servidor";
                }
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                PrefsUtil.geradorLogs(getBaseContext(), getClass().getName(), "handlerConsultaCNPJ", e.getMessage(), sw.toString());
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
            }
        }
    };


}
