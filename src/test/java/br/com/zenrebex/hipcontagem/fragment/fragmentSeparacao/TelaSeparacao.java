package br.com.zenrebex.hipcontagem.fragment.fragmentSeparacao;

import static br.com.zenrebex.hipcontagem.Apoio.app;
import static br.com.zenrebex.hipcontagem.Apoio.clicar;
import static br.com.zenrebex.hipcontagem.Apoio.esperar;
import static br.com.zenrebex.hipcontagem.Apoio.tela;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.Apoio;
import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.model.Usuario;
import br.com.zenrebex.hipcontagem.stubs.ApiServer;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;

/**
 * What the tests of the separation and DAV separation share: MainActivity behind the licence
 * check with a user logged in, against the replacement server, and the screen on show, its lists
 * and fields, the scanner and the drawer, used the way a user does.
 */
public abstract class TelaSeparacao {

    protected ApiServer api;
    protected MainActivity main;

    @Before
    public void iniciar() throws Exception {
        api = Apoio.servidor();
        main = Apoio.abrirMainLicenciada();
        main.usuario = new Usuario("ADMIN", "0", true, true, true, true, true, true);
    }

    @After
    public void parar() {
        Apoio.parar(api);
    }

    public View conteudo() {
        return tela(main).getView();
    }

    public RecyclerView lista(int id) {
        return conteudo().findViewById(id);
    }

    public static String texto(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static void clicarItem(RecyclerView lista, int posicao) {
        esperar(() -> lista.getChildCount() > posicao);
        clicar(lista.getChildAt(posicao));
    }

    /** Types in a field of the screen and ends it with the keyboard's action. */
    public void digitar(int id, String texto, int acao) {
        EditText campo = conteudo().findViewById(id);
        campo.setText(texto);
        campo.onEditorAction(acao);
        Apoio.idle();
    }

    /** Reads a code with the screen's scan button, the scanner answering as zxing does. */
    public void ler(String codigo) {
        PrefsUtil.saveExibiMessageInformativo(app(), true);
        clicar(conteudo().findViewById(R.id.btn_scan_barcode));
        ShadowActivity.IntentForResult leitor = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(leitor.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, codigo));
        Apoio.idle();
    }

    /** A drawer item. */
    public void gaveta(int id) {
        main.onNavigationItemSelected(main.menu.findItem(id));
        Apoio.idle();
    }

    public static void ok() {
        clicar(Apoio.dialogo().findViewById(R.id.btn_ok));
    }

    public static void sim() {
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));
    }

    /** Downloads the store's data as the download screen does, then opens the module of the menu. */
    public void abrir(int loja, int modulo) {
        Apoio.configurar(0);
        gaveta(R.id.nav_atualizar_dados);
        Spinner lojas = conteudo().findViewById(R.id.spinner_lojas);
        esperar(() -> lojas.getCount() == 3);
        lojas.setSelection(loja);
        Apoio.idle();
        clicar(conteudo().findViewById(R.id.btn_atualizar_dados));
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));
        Apoio.esperarDialogo(app().getString(R.string.message_sucesso_atulizacao));
        ok();

        Apoio.configurar(loja);
        main.mudarFragmentLoing(modulo);
    }

    /** Sends from the drawer's item once the screen allows it, and waits for the server's answer. */
    public void enviar(int item, int sucesso) {
        gaveta(item);
        View envio = conteudo();
        esperar(() -> envio.findViewById(R.id.btn_comunicacao).getVisibility() == View.VISIBLE);
        clicar(envio.findViewById(R.id.btn_comunicacao));
        Apoio.esperarDialogo(app().getString(sucesso));
        ok();
    }
}
