package br.com.zenrebex.hipcontagem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.dao.LojaDAO;
import br.com.zenrebex.hipcontagem.model.AndroidInformation;
import br.com.zenrebex.hipcontagem.model.Usuario;
import br.com.zenrebex.hipcontagem.stubs.ApiServer;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapter;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * What the app's tests share: the replacement server on loopback, MainActivity opened as
 * LoadingActivity opens it after a token, waiting for the app's tasks, and reading its dialogs.
 */
public final class Apoio {

    private Apoio() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the replacement server and points the app's address setting at it.
     */
    public static ApiServer servidor() throws Exception {
        ApiServer api = new ApiServer();
        api.start(0);
        PrefsUtil.saveEndereco(app(), api.getBaseUrl());
        prepararAparelho();
        return api;
    }

    /**
     * Ends a test's use of the server: the app's requests still running are let finish and their
     * answers delivered, so none reaches the next test, then the server stops.
     */
    public static void parar(ApiServer api) {
        ThreadPoolExecutor tarefas = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long limite = System.currentTimeMillis() + 10000;
        int ociosas = 0;
        while (ociosas < 3 && System.currentTimeMillis() < limite) {
            idle();
            ociosas = tarefas.getActiveCount() == 0 && tarefas.getQueue().isEmpty() ? ociosas + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        api.stop();
    }

    /**
     * Taps count as touches, as the screens' buttons require, and the permissions the app asks
     * for are granted.
     */
    public static void prepararAparelho() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA);
        // FileProvider keeps the folders it found first, and each test has folders of its own.
        try {
            Field pastas = FileProvider.class.getDeclaredField("sCache");
            pastas.setAccessible(true);
            ((Map<?, ?>) pastas.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The settings as the settings screen saves them with its defaults, for the store given.
     */
    public static void configurar(int loja) {
        PrefsUtil.saveLoja(app(), loja, loja);
        PrefsUtil.saveDigitoBalanca(app(), 5);
        PrefsUtil.saveCodeBarBalanco(app(), true);
        PrefsUtil.saveCodBarBalancaDigito(app(), false);
        PrefsUtil.saveEnvioPreContagem(app(), false);
        PrefsUtil.savePesquisaPrecoFamilia(app(), 1);
        PrefsUtil.saveValidadeData(app(), true);
        PrefsUtil.saveExpeditionQtdDias(app(), "5");
    }

    /**
     * MainActivity with the extras LoadingActivity hands it once the server gave a token (the
     * licence check is passed by the test, as the replacement server never gives one).
     */
    public static MainActivity abrirMainLicenciada() {
        PrefsUtil.saveToken(app(), "bearer teste");
        AndroidInformation informacao = new AndroidInformation("AA:BB:CC:DD:EE:FF", "SERIE1", "HipContagem");
        Calendar expira = Calendar.getInstance();
        expira.add(Calendar.YEAR, 1);
        informacao.setDataExpira(expira.getTime());
        Intent intent = new Intent(app(), MainActivity.class)
                .putExtra("isOk", true)
                .putExtra("ipIncorreto", false)
                .putExtra("androidInformation", informacao);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    /**
     * Runs what the main looper has due, letting the screens' short delays (a keyboard shown 20 ms
     * later) run while their screen is still on.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Runs the main looper until the condition holds, while the app's background work goes on.
     */
    public static void esperar(BooleanSupplier condicao) {
        long limite = System.currentTimeMillis() + 30000;
        idle();
        while (!condicao.getAsBoolean()) {
            assertTrue("tempo esgotado", System.currentTimeMillis() < limite);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    /**
     * MainActivity behind the licence check, ADMIN logged in, with store 1's data downloaded as a
     * user does it from the drawer's "Atualizar dados" (stores, products, balanços, orders,
     * competitors and price researches); the device's store is left to choose.
     */
    public static MainActivity abrirComLoja1() {
        configurar(0);
        MainActivity main = abrirMainLicenciada();
        main.usuario = new Usuario("ADMIN", "0", true, true, true, true, true, true);
        main.onNavigationItemSelected(main.menu.findItem(R.id.nav_atualizar_dados));
        idle();
        View tela = tela(main).getView();
        Spinner lojas = tela.findViewById(R.id.spinner_lojas);
        esperar(() -> lojas.getCount() == 3);
        lojas.setSelection(1);
        idle();
        clicar(tela.findViewById(R.id.btn_atualizar_dados));
        clicar(dialogo().findViewById(R.id.btn_sim));
        clicar(esperarDialogo(app().getString(R.string.message_sucesso_atulizacao)).findViewById(R.id.btn_ok));
        return main;
    }

    /**
     * Types into a field of a screen and sends the keyboard's action (EditorInfo.IME_ACTION_*).
     */
    public static void digitar(View tela, int campo, String texto, int acao) {
        EditText edit = tela.findViewById(campo);
        edit.setText(texto);
        edit.onEditorAction(acao);
        idle();
    }

    /**
     * The view of an item of a screen's list (RecyclerView), once laid out.
     */
    public static View item(View tela, int lista, int posicao) {
        RecyclerView recyclerView = tela.findViewById(lista);
        idle();
        return recyclerView.findViewHolderForAdapterPosition(posicao).itemView;
    }

    /**
     * Runs an action and waits for the value read to be replaced (a list the app loads again).
     */
    public static void esperarNovo(Supplier<Object> valor, Runnable acao) {
        Object antes = valor.get();
        acao.run();
        esperar(() -> valor.get() != antes);
    }

    public static Fragment tela(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_conteudo);
    }

    public static void clicar(View view) {
        view.performClick();
        idle();
    }

    /**
     * Runs one request through the app's own TaskRest and hands back what reached its handler: the
     * body, or the error's message.
     */
    public static String[] executar(TaskRest.RequestMethod metodo, String token, String... params) throws Exception {
        String[] resultado = new String[2];
        new TaskRest(metodo, new HandlerTaskAdapter() {
            @Override
            public void onSuccess(String valueRead) {
                resultado[0] = valueRead;
            }

            @Override
            public void onError(Exception error) {
                resultado[1] = error.getMessage();
            }
        }, app(), token).execute(params).get();
        idle();
        return resultado;
    }

    /**
     * The body of a GET to the app's server, read through the app's own TaskRest.
     */
    public static String get(String caminho) throws Exception {
        String[] resultado = executar(TaskRest.RequestMethod.GET, null, PrefsUtil.getEndereco(app()) + caminho);
        if (resultado[1] != null) {
            throw new AssertionError(resultado[1]);
        }
        return resultado[0];
    }

    /**
     * MainActivity behind the licence check, for a user of every store, with what a module needs
     * of the store given on the device: the settings, the server's stores (saved as the settings
     * screen saves them) and the store's products (through the products update).
     */
    public static MainActivity abrirMainComLoja(int loja) {
        configurar(loja);
        MainActivity main = abrirMainLicenciada();
        main.usuario = new Usuario("ADMIN", "0", true, true, true, true, true, true);
        new TaskRest(TaskRest.RequestMethod.GET, main.handlerLoja, main).execute(PrefsUtil.getEndereco(app()) + "/api/Login/GetLojas");
        esperar(() -> new LojaDAO(app()).existesLoja());
        main.loja = new LojaDAO(app()).getLoja(loja);
        main.onNavigationItemSelected(main.menu.findItem(R.id.nav_atualizar_produtos));
        idle();
        clicar(tela(main).getView().findViewById(R.id.btn_default));
        clicar(dialogo().findViewById(R.id.btn_sim));
        ok(R.string.message_sucesso_atulizacao);
        return main;
    }

    /**
     * On a counting screen: the code of a product, ended by Next.
     */
    public static void codigo(View tela, String codigo) {
        digitar(tela, R.id.edit_codigo, codigo, EditorInfo.IME_ACTION_NEXT);
    }

    /**
     * On a counting screen: the quantity in units, ended by Done.
     */
    public static void quantidade(View tela, String quantidade) {
        digitar(tela, R.id.edit_quantidade_contagem, quantidade, EditorInfo.IME_ACTION_DONE);
    }

    public static void contar(View tela, String codigo, String quantidade) {
        codigo(tela, codigo);
        quantidade(tela, quantidade);
    }

    /**
     * On a counting screen in packs: the packs counted, then the pack size, ended by Done.
     */
    public static void embalagens(View tela, String embalagens, String tamanho) {
        ((EditText) tela.findViewById(R.id.edit_quantidade_contada_embalagem)).setText(embalagens);
        digitar(tela, R.id.edit_qtd_embalagem, tamanho, EditorInfo.IME_ACTION_DONE);
    }

    public static String texto(View tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /**
     * The screen that a drawer item opens.
     */
    public static View item(MainActivity main, int id) {
        main.onNavigationItemSelected(main.menu.findItem(id));
        idle();
        return tela(main).getView();
    }

    /**
     * A code read by the camera: the scanner the screen opened answers with it.
     */
    public static void ler(MainActivity main, String codigo) {
        ShadowActivity.IntentForResult leitura = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(leitura.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", codigo));
        idle();
    }

    /**
     * On the sending screen: waits for its button, then presses it.
     */
    public static void enviar(View tela) {
        esperar(() -> tela.findViewById(R.id.btn_comunicacao).getVisibility() == View.VISIBLE);
        clicar(tela.findViewById(R.id.btn_comunicacao));
    }

    /**
     * Waits for the dialog with that message and closes it with OK.
     */
    public static void ok(int mensagem) {
        clicar(esperarDialogo(app().getString(mensagem)).findViewById(R.id.btn_ok));
    }

    /**
     * The view of an item of a list the activity builds in a dialog (it gets no layout pass of its
     * own under Robolectric).
     */
    public static View itemDaLista(RecyclerView lista, int posicao) {
        lista.measure(0, 0);
        lista.layout(0, 0, 1080, 4000);
        return lista.findViewHolderForAdapterPosition(posicao).itemView;
    }

    /**
     * The list of the dialog on show, when its content is a list the activity built.
     */
    public static RecyclerView listaDoDialogo() {
        return (RecyclerView) ((ViewGroup) dialogo().findViewById(R.id.custom)).getChildAt(0);
    }

    /**
     * The dialog on show, or null.
     */
    public static Dialog dialogo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * The message of the dialog on show (an alert's or a question's), or null.
     */
    public static String mensagemDialogo() {
        Dialog dialog = dialogo();
        if (dialog == null) {
            return null;
        }
        TextView texto = dialog.findViewById(R.id.text_message_default_alert);
        if (texto == null) {
            texto = dialog.findViewById(R.id.text_message_default_question);
        }
        return texto == null ? null : texto.getText().toString();
    }

    /**
     * Waits for a dialog with that message, and returns the dialog.
     */
    public static Dialog esperarDialogo(String mensagem) {
        esperar(() -> mensagem.equals(mensagemDialogo()));
        return dialogo();
    }
}
