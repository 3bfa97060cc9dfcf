/*
 * Starts LoadingActivity as Android would and follows where it leads. It can end in a dialog from
 * the replacement server's refusals, in MainActivity on the server settings or the offline login,
 * or in a dialog raised by a small HttpServer that answers the ping, version and token calls with
 * fixed values. abrirAteMain and main turn the intent LoadingActivity started into a running
 * MainActivity. mensagemAoIniciar starts a fresh server on each call and stops it before
 * returning, so one test can check several answers in a row; @After stops whichever server is
 * still up.
 */
package br.com.zenrebex.hipcontagem.activity;

import static br.com.zenrebex.hipcontagem.Apoio.app;
import static br.com.zenrebex.hipcontagem.Apoio.clicar;
import static br.com.zenrebex.hipcontagem.Apoio.dialogo;
import static br.com.zenrebex.hipcontagem.Apoio.esperar;
import static br.com.zenrebex.hipcontagem.Apoio.esperarDialogo;
import static br.com.zenrebex.hipcontagem.Apoio.mensagemDialogo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import br.com.zenrebex.hipcontagem.Apoio;
import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.dao.DBHelper;
import br.com.zenrebex.hipcontagem.fragment.ConfigServerFragment;
import br.com.zenrebex.hipcontagem.fragment.LoginFragment;
import br.com.zenrebex.hipcontagem.stubs.ApiServer;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The app's start, as Android starts it: LoadingActivity and what it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    private ApiServer api;
    private HttpServer servidorProprio;

    @After
    public void parar() {
        if (api != null) {
            // Apoio.parar first lets the app's pending requests finish, so that their answers do
            // not reach the next test.
            Apoio.parar(api);
        }
        if (servidorProprio != null) {
            servidorProprio.stop(0);
        }
    }

    /** Starts LoadingActivity and waits until it opens MainActivity; returns that intent. */
    private static Intent abrirAteMain(ActivityController<LoadingActivity> loading) {
        // A one-slot array lets the lambda keep the intent: getNextStartedActivity takes it off
        // the queue, so a second call would return null.
        Intent[] proxima = new Intent[1];
        esperar(() -> (proxima[0] = shadowOf(loading.get()).getNextStartedActivity()) != null);
        return proxima[0];
    }

    private static MainActivity main(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Apoio.idle();
        return main;
    }

    @Test
    public void refusedTokenAsksToRegisterTheDevice() throws Exception {
        api = Apoio.servidor();
        Robolectric.buildActivity(LoadingActivity.class).setup();

        // The replacement server never gives a token, so the start ends in the question that asks
        // to register the device.
        esperarDialogo(app().getString(R.string.message_erro_celular_sem_cadastro));
        // The licence stays in force: no token, and MainActivity is not opened.
        assertTrue(PrefsUtil.getToken(app()).isEmpty());
    }

    @Test
    public void registeringMasksTheCnpjAndShowsTheInsertCode() throws Exception {
        api = Apoio.servidor();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        Dialog pergunta = esperarDialogo(app().getString(R.string.message_erro_celular_sem_cadastro));
        EditText cnpj = pergunta.findViewById(R.id.edit_default_answer_token);

        // With these fourteen digits the field shows the invalid-CNPJ error, and pressing Sim
        // leaves the question open.
        cnpj.setText("11222333000182");
        assertEquals(app().getString(R.string.message_cnpj_invalido), cnpj.getError());
        clicar(pergunta.findViewById(R.id.btn_sim));
        assertTrue(pergunta.isShowing());

        // The user corrects the last digit.
        cnpj.getText().delete(13, 14);
        cnpj.getText().append("1");
        // After the edit, the field holds the digits formatted by the mask with dots, slash and
        // dash.
        assertEquals("11.222.333/0001-81", cnpj.getText().toString());
        clicar(pergunta.findViewById(R.id.btn_sim));

        // The next question names the store that the replacement server gave for the CNPJ;
        // confirming it leads to the success message.
        Dialog confirmacao = esperarDialogo("Supermercado Zenrebex Matriz");
        clicar(confirmacao.findViewById(R.id.btn_sim));

        // The test waits until the message carries the code 1001, then compares it whole with the
        // string resource filled with that code.
        esperar(() -> mensagemDialogo() != null && mensagemDialogo().contains("1001"));
        assertEquals(app().getString(R.string.message_cadastro_sucesso, "1001"), mensagemDialogo());
    }

    @Test
    public void emptyAddressOpensTheSettings() {
        // There is no server and no saved address, yet LoadingActivity still opens MainActivity,
        // flagged ipIncorreto and showing the server settings.
        Apoio.prepararAparelho();
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();

        MainActivity main = main(abrirAteMain(loading));

        assertTrue(main.isIpIncorreto);
        assertTrue(Apoio.tela(main) instanceof ConfigServerFragment);
    }

    @Test
    public void offlineWithADatabaseOpensTheLoginOffline() {
        Apoio.prepararAparelho();
        // Opening and closing DBHelper creates the database file, so the offline start finds a
        // database.
        new DBHelper(app()).getWritableDatabase().close();
        ConnectivityManager conectividade = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(conectividade).setActiveNetworkInfo(null);
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();

        Intent intent = abrirAteMain(loading);
        // The default of true means this passes only if LoadingActivity put isOk in the intent and
        // set it to false.
        assertFalse(intent.getBooleanExtra("isOk", true));
        MainActivity main = main(intent);

        assertFalse(main.isConnected);
        assertTrue(Apoio.tela(main) instanceof LoginFragment);
    }

    /** A server of the test's own, answering the version and /token as given. */
    private void servidorProprio(String versao, String erroToken) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to save the app's
        // address.
        servidorProprio = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidorProprio.createContext("/api/Ping/Test", e -> responder(e, 200, "true"));
        servidorProprio.createContext("/api/Ping/GetVersion", e -> responder(e, 200, "\"" + versao + "\""));
        // /token always answers 400 with the given body, so a start that passes the version check
        // ends in that token error.
        servidorProprio.createContext("/token", e -> responder(e, 400, erroToken));
        servidorProprio.start();
        Apoio.prepararAparelho();
        PrefsUtil.saveEndereco(app(), "http://127.0.0.1:" + servidorProprio.getAddress().getPort());
    }

    private static void responder(com.sun.net.httpserver.HttpExchange exchange, int codigo, String corpo) throws java.io.IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        // The exact length is declared before the body is written, and closing the stream ends the
        // exchange.
        exchange.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String mensagemAoIniciar(String versao, String erroToken) throws Exception {
        servidorProprio(versao, erroToken);
        Robolectric.buildActivity(LoadingActivity.class).setup();
        esperar(() -> dialogo() != null);
        String mensagem = mensagemDialogo();
        // Dismissing the dialog lets the next call's dialogo() see only its own dialog. The server
        // is stopped and cleared so that @After does not stop it a second time.
        dialogo().dismiss();
        servidorProprio.stop(0);
        servidorProprio = null;
        return mensagem;
    }

    @Test
    public void versionsMustAgreeInMajorAndMinor() throws Exception {
        assertEquals(app().getString(R.string.message_erro_atualizar_app), mensagemAoIniciar("3.6.0.0", "{}"));
        assertEquals(app().getString(R.string.message_erro_atualizar_servico), mensagemAoIniciar("3.4.9.9", "{}"));
        assertEquals(app().getString(R.string.message_erro_atualizar_app), mensagemAoIniciar("4.0.0.0", "{}"));
    }

    @Test
    public void tokenErrorCodesTwoAndThreeShowTheServersDescription() throws Exception {
        // Error codes 2 and 3 from /token put the server's error_description into the messages for
        // a device awaiting authorisation and for an expired one.
        assertEquals(app().getString(R.string.message_erro_celular_sem_autorizacao, "aguardando"),
                mensagemAoIniciar("3.5.0.9", "{\"error\":\"2\",\"error_description\":\"aguardando\"}"));
        assertEquals(app().getString(R.string.message_erro_celular_autorizacao_expirada, "vencida"),
                mensagemAoIniciar("3.5.0.9", "{\"error\":\"3\",\"error_description\":\"vencida\"}"));
    }
}
