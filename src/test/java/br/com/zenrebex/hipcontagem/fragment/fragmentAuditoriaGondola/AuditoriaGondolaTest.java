package br.com.zenrebex.hipcontagem.fragment.fragmentAuditoriaGondola;

import static br.com.zenrebex.hipcontagem.Apoio.app;
import static br.com.zenrebex.hipcontagem.Apoio.clicar;
import static br.com.zenrebex.hipcontagem.Apoio.esperar;
import static br.com.zenrebex.hipcontagem.Apoio.tela;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.Apoio;
import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.dao.LojaDAO;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.Loja;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.Usuario;
import br.com.zenrebex.hipcontagem.stubs.ApiServer;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * Shelf audit and changed prices, behind the licence check, against the replacement server on
 * loopback. The device holds store 1 and two of its products.
 */
@RunWith(RobolectricTestRunner.class)
public class AuditoriaGondolaTest {

    private ApiServer api;
    private MainActivity main;

    @Before
    public void iniciar() throws Exception {
        api = Apoio.servidor();
        Apoio.configurar(1);
        PrefsUtil.saveDigitoBalanca(app(), 6);
        PrefsUtil.saveAuditoriaAllProduto(app(), true);
        PrefsUtil.saveCodigoEtiqueta(app(), true);
        PrefsUtil.saveExibiDadosGerais(app(), true);
        PrefsUtil.saveExibiMessageInformativo(app(), true);
        new LojaDAO(app()).inserirLoja(Collections.singletonList(new Loja(1, "Matriz", false)));
        new ProdutoDAO(app()).inserirProduto(Arrays.asList(produto(1002, "ARROZ TIPO 1 GRAO BOM 5KG"), produto(1003, "CAFE TORRADO MOIDO AROMA 500G")), 1);
        main = Apoio.abrirMainLicenciada();
        main.usuario = new Usuario("ADMIN", "0", true, true, true, true, true, true);
    }

    @After
    public void parar() {
        api.stop();
    }

    private static Produto produto(int plu, String descricao) {
        Produto produto = new Produto(plu, descricao);
        produto.setBloqueio("N");
        return produto;
    }

    /** Waits for the audit screen. */
    private View abrirAuditoria() {
        esperar(() -> tela(main) != null && tela(main).getView() != null
                && tela(main).getView().findViewById(R.id.scroll_auditoria_gondula_contagem).getVisibility() == View.VISIBLE);
        return tela(main).getView();
    }

    private static String texto(View tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private static void esperarDescricao(View tela, String descricao) {
        esperar(() -> descricao.equals(texto(tela, R.id.text_descricao_produto)));
    }

    @Test
    public void shelfAuditLooksUpShowsAndSendsLabelsToTheChosenPrinter() {
        PrefsUtil.saveLoja(app(), 0, 0);
        main.mudarFragmentLoing(5);
        Apoio.idle();
        Spinner lojas = tela(main).getView().findViewById(R.id.spinner_lojas);
        esperar(() -> lojas.getCount() == 2);
        lojas.setSelection(1);
        View tela = abrirAuditoria();
        EditText codigo = tela.findViewById(R.id.edit_codigo);

        // typed pack barcode: prices, wholesale, pack prices and general data
        codigo.setText("7891000100127");
        codigo.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        esperarDescricao(tela, "LEITE INT S.AZUL 1L");
        assertEquals("4,99", texto(tela, R.id.text_perco_produto));
        assertEquals("A partir de 12 un.: R$ 4,59", texto(tela, R.id.text_preco_atacarejo).replace('\u00a0', ' '));
        assertEquals(View.VISIBLE, main.float_menu_auditoria.getVisibility());
        clicar(main.float_preco_especiais);
        RecyclerView precos = lista();
        assertEquals(1, precos.getAdapter().getItemCount());
        assertEquals("R$ 56,90", texto(precos.getChildAt(0), R.id.text_preco).replace('\u00a0', ' '));
        Apoio.dialogo().dismiss();
        clicar(main.float_mais_informacoes);
        assertTrue(((TextView) Apoio.dialogo().findViewById(android.R.id.message)).getText().toString().contains("Estoque: 240.0"));
        Apoio.dialogo().dismiss();

        // scale barcode from the camera: the PLU is cut from it
        clicar(tela.findViewById(R.id.btn_scan_barcode));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "2020010004506"));
        esperarDescricao(tela, "QJO MUSSARELA KG");

        // picked from the store's products on the device
        clicar(main.float_auditoria_produto_all);
        RecyclerView produtos = lista();
        assertEquals(2, produtos.getAdapter().getItemCount());
        clicar(produtos.getChildAt(1).findViewById(R.id.layout_recebimento_produto_pesado));
        esperarDescricao(tela, "CAFE AROMA 500G");

        // 3 labels to the printer chosen, recorded by the server under it
        ((CheckBox) tela.findViewById(R.id.checkbox_emitir_etiqueta)).setChecked(true);
        Apoio.idle();
        Spinner impressoras = tela.findViewById(R.id.spinner_impressora);
        assertEquals(3, impressoras.getCount());
        impressoras.setSelection(2);
        Apoio.idle();
        EditText quantidade = tela.findViewById(R.id.edit_quantidade);
        quantidade.setText("3");
        quantidade.onEditorAction(EditorInfo.IME_ACTION_DONE);
        esperar(() -> api.dados().etiquetasEmitidas(2).size() == 1);
        JsonObject emitida = api.dados().etiquetasEmitidas(2).get(0).getAsJsonObject();
        assertEquals(1003, emitida.get("PLU").getAsInt());
        assertEquals(3, emitida.get("QtdEtiqueta").getAsInt());

        // a code the store doesn't sell
        codigo.setText("999999");
        codigo.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        Apoio.esperarDialogo(app().getString(R.string.message_produto_auditoria));
    }

    /** The list of the dialog on show. */
    private static RecyclerView lista() {
        return procurar(Apoio.dialogo().getWindow().getDecorView());
    }

    private static RecyclerView procurar(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup grupo = (android.view.ViewGroup) view;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                RecyclerView achada = procurar(grupo.getChildAt(i));
                if (achada != null) {
                    return achada;
                }
            }
        }
        return null;
    }
}
