/*
 * Runs the data collection module of MainActivity (menu 6) under Robolectric against a stub
 * ApiServer, creating, renaming, deleting, filling, clearing and sending collections of store 1,
 * and reading the results back through ColetaDadoProdutoDAO, the server's received collections and
 * the activity's coletaDados and coletaEnviados lists. coletar gives most tests a fresh collection
 * opened for collecting, lancar types a code and a quantity, and coletado reads a PLU's stored
 * quantity in the open collection. Actions that reload the lists go through recarregar so that the
 * assertions see the new lists. coletaEnviada writes a sent collection straight into the history
 * for the tests of sent collections.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentColetaDado;

import static br.com.zenrebex.hipcontagem.Apoio.app;
import static br.com.zenrebex.hipcontagem.Apoio.clicar;
import static br.com.zenrebex.hipcontagem.Apoio.digitar;
import static br.com.zenrebex.hipcontagem.Apoio.esperar;
import static br.com.zenrebex.hipcontagem.Apoio.esperarDialogo;
import static br.com.zenrebex.hipcontagem.Apoio.tela;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.Apoio;
import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.dao.ColetaDadoProdutoDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoColetaDAO;
import br.com.zenrebex.hipcontagem.model.Coleta;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;
import br.com.zenrebex.hipcontagem.stubs.ApiServer;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Data collection (menu 6), behind the licence check, with store 1's data downloaded from the
 * replacement server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ColetaDadoTest {

    private ApiServer api;
    private MainActivity main;

    @Before
    public void iniciar() throws Exception {
        api = Apoio.servidor();
        main = Apoio.abrirComLoja1();
        // The confirmation and success dialogs the tests wait for and dismiss depend on this
        // setting being on.
        PrefsUtil.saveExibiMessageInformativo(app(), true);
    }

    @After
    public void parar() {
        // System properties belong to the whole JVM, so the spinner setting from the first test is
        // removed here to keep it out of the other tests.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        Apoio.parar(api);
    }

    /** Opens the module from the menu, on the device's store 1. */
    private void abrirLoja1() {
        PrefsUtil.saveLoja(app(), 1, 1);
        main.mudarFragmentLoing(6);
        // coletaEnviados stays null until the module has loaded the store's collections.
        esperar(() -> main.coletaEnviados != null);
    }

    /** Runs an action that reloads the store's collections, and waits for the new lists. */
    private void recarregar(Runnable acao) {
        // The current coletaEnviados list is passed as a supplier, so Apoio can wait until the
        // action has produced a new list and not return on the old one.
        Apoio.esperarNovo(() -> main.coletaEnviados, acao);
    }

    private void novaColeta(String nome) {
        clicar(main.fab_novo_coleta_dado);
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_default_answer)).setText(nome);
        recarregar(() -> clicar(Apoio.dialogo().findViewById(R.id.btn_sim)));
    }

    private View card(int posicao) {
        // The collections list shows newly created collections at position 0, which the tests use
        // as the card under test.
        return Apoio.item(tela(main).getView(), R.id.recyclerview_coleta_cado, posicao);
    }

    /** Store 1 with a new collection, opened for collecting. */
    private View coletar() {
        abrirLoja1();
        novaColeta("GONDOLA 1");
        clicar(card(0).findViewById(R.id.cardview_coleta_dado));
        return tela(main).getView();
    }

    /** A product looked up by its code and its quantity saved, as typed on the screen. */
    private static void lancar(View tela, String codigo, String quantidade) {
        digitar(tela, R.id.edit_codigo, codigo, EditorInfo.IME_ACTION_NEXT);
        digitar(tela, R.id.edit_quantidade, quantidade, EditorInfo.IME_ACTION_DONE);
    }

    private double coletado(int plu) {
        // The lookup is by store 1, the PLU and the id of the collection currently open in the
        // activity.
        return new ColetaDadoProdutoDAO(app()).verificarPluColetaDado(1, plu, main.coletaDado.getIdColetaDado()).getQuantidade();
    }

    /** A collection already sent, as the sending keeps it in the history. */
    private static void coletaEnviada() {
        // The first product carries true and the second false; the history test finds the first
        // under sent and the second under not sent.
        Coleta coleta = new Coleta(1, new Date(), 1, "GONDOLA ENVIADA");
        coleta.getContagens().add(new ProdutoContagem(1001, 1, 6.0, null, true, "LEITE"));
        coleta.getContagens().add(new ProdutoContagem(1002, 1, 2.0, null, false, "ARROZ"));
        // Writing straight into the history gives the module a sent collection without going
        // through the server.
        new HistoricoColetaDAO(app()).inserirHistorico(coleta, 90);
    }

    @Test
    public void collectionsOfTheChosenStoreAreCreatedRenamedDeletedAndSentAgain() throws Exception {
        coletaEnviada();
        main.mudarFragmentLoing(6);
        Apoio.idle();
        Spinner lojas = tela(main).getView().findViewById(R.id.spinner_lojas);
        // The test only goes on once the spinner holds its three entries, so that position 1
        // exists.
        esperar(() -> lojas.getCount() == 3);
        // The pick reported once, on layout, as a device reports it.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        lojas.setSelection(1);
        esperar(() -> main.coletaEnviados != null);
        novaColeta("FRIOS");
        assertEquals("FRIOS", main.coletaDados.get(0).getNomeColetaDado());
        assertEquals("FRIOS", ((TextView) card(0).findViewById(R.id.text_nome_coleta_dado)).getText().toString());

        clicar(card(0).findViewById(R.id.image_view_editar));
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_default_answer)).setText(" FRIOS E LATICINIOS ");
        recarregar(() -> clicar(Apoio.dialogo().findViewById(R.id.btn_sim)));
        assertEquals("FRIOS E LATICINIOS", main.coletaDados.get(0).getNomeColetaDado());

        clicar(card(0).findViewById(R.id.image_view_exculir));
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_default_answer)).setText("sim");
        recarregar(() -> clicar(Apoio.dialogo().findViewById(R.id.btn_sim)));
        assertEquals(0, main.coletaDados.size());

        clicar(tela(main).getView().findViewById(R.id.rb_enviados));
        assertEquals("GONDOLA ENVIADA", ((TextView) card(0).findViewById(R.id.text_nome_coleta_dado)).getText().toString());
        clicar(card(0).findViewById(R.id.image_view_gerar_arquivo));
        esperarDialogo(app().getString(R.string.sucesso_coleta_dado));
        // Generating the file from a sent collection also sends the collection to the server
        // again.
        assertEquals("GONDOLA ENVIADA", api.dados().coletasRecebidas().get(0).getAsJsonObject().get("Nome").getAsString());
        ShadowActivity.IntentForResult envio = shadowOf(main).getNextStartedActivityForResult();
        // The share intent wraps the real intent in EXTRA_INTENT, and the file's Uri is in
        // EXTRA_STREAM; the file is found again by the Uri's last path segment in the app's
        // external files directory.
        Uri arquivo = ((Intent) envio.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        File csv = new File(main.getExternalFilesDir(null), arquivo.getLastPathSegment());
        // The CSV holds the product's full description from the store data, not the short name
        // stored in the history.
        assertTrue(new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8).contains("1001;LEITE INTEGRAL SERRA AZUL 1L;6.0"));
        // Returning RESULT_OK from the share deletes the generated file.
        shadowOf(main).receiveResult(envio.intent, Activity.RESULT_OK, null);
        assertTrue(!csv.exists());
    }

    @Test
    public void productsAreFoundByPluBarcodeScaleBarcodeAndScan() {
        PrefsUtil.saveDigitoBalanca(app(), 6);
        PrefsUtil.saveCodeBarBalanco(app(), false);
        View tela = coletar();

        lancar(tela, "1001", "3");
        assertEquals("3,000", ((TextView) tela.findViewById(R.id.text_qtd_digitada)).getText().toString());
        // This barcode belongs to PLU 1001, so its 2 is added to the 3 already typed, giving the
        // 5.0 checked below.
        lancar(tela, "7891000100103", "2");
        digitar(tela, R.id.edit_codigo, "2020010004506", EditorInfo.IME_ACTION_NEXT);
        // With the settings above, the scale barcode fills the quantity with a weight for PLU
        // 2001, which must still be confirmed with DONE.
        assertEquals("0.450", ((EditText) tela.findViewById(R.id.edit_quantidade)).getText().toString());
        digitar(tela, R.id.edit_quantidade, "0.450", EditorInfo.IME_ACTION_DONE);

        clicar(tela.findViewById(R.id.btn_scan_barcode));
        // A scan is simulated by returning the scanner activity's result with the code in
        // Intents.Scan.RESULT, as the ZXing scanner returns it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "7896016711114"));
        assertEquals("ARROZ TIPO 1 5KG", ((TextView) tela.findViewById(R.id.text_descricao_produto)).getText().toString());
        digitar(tela, R.id.edit_quantidade, "4", EditorInfo.IME_ACTION_DONE);

        assertEquals(5.0, coletado(1001), 0.0001);
        assertEquals(0.45, coletado(2001), 0.0001);
        assertEquals(4.0, coletado(1002), 0.0001);

        // The store's product without barcode is picked from the floating button's list.
        clicar(main.float_produto_sem_barra);
        esperar(() -> Apoio.dialogo() != null);
        clicar(Apoio.itemDaLista(Apoio.listaDoDialogo(), 0).findViewById(R.id.layout_recebimento_produto_pesado));
        assertEquals("2001", ((EditText) tela.findViewById(R.id.edit_codigo)).getText().toString());
        // The product picked from the list is PLU 2001, and produtosSemBarra holds it; the check
        // relies on Produto equality by PLU.
        assertTrue(main.produtosSemBarra.contains(new Produto(2001)));
    }

    @Test
    public void aCollectedProductIsChangedWithItsExpiryDate() throws Exception {
        PrefsUtil.saveValidadeDataColeta(app(), true);
        View tela = coletar();
        digitar(tela, R.id.edit_codigo, "1001", EditorInfo.IME_ACTION_NEXT);
        ((EditText) tela.findViewById(R.id.edit_dt_validade_produto)).setText("31122098");
        digitar(tela, R.id.edit_quantidade, "3", EditorInfo.IME_ACTION_DONE);

        View alterar = Apoio.item(main, R.id.nav_coleta_alterar);
        assertTrue(tela(main) instanceof AlterarColetaDadoFragment);
        digitar(alterar, R.id.edit_codigo, "1001", EditorInfo.IME_ACTION_NEXT);
        assertEquals("31/12/2098", ((EditText) alterar.findViewById(R.id.edit_dt_validade_produto)).getText().toString());
        ((EditText) alterar.findViewById(R.id.edit_dt_validade_produto)).setText("");
        ((EditText) alterar.findViewById(R.id.edit_dt_validade_produto)).setText("30062099");
        digitar(alterar, R.id.edit_quantidade, "8", EditorInfo.IME_ACTION_DONE);

        ProdutoContagem alterado = new ColetaDadoProdutoDAO(app()).verificarPluColetaDado(1, 1001, main.coletaDado.getIdColetaDado());
        assertEquals(8.0, alterado.getQuantidade(), 0.0001);
        // Saving in the change screen replaces both the quantity and the expiry date.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").parse("30/06/2099"), alterado.getDataValidade());
    }

    @Test
    public void theHistoryShowsTheSentAndNotSentProductsAndSearchesByCode() {
        coletaEnviada();
        abrirLoja1();
        clicar(tela(main).getView().findViewById(R.id.rb_enviados));
        clicar(card(0).findViewById(R.id.cardview_coleta_dado));
        esperar(() -> tela(main) instanceof HistoricoColetaDadoFragment);
        View tela = tela(main).getView();
        RecyclerView produtos = tela.findViewById(R.id.recyclerview_historico_coleta_dado_detalhe);
        // Under sent, the detail shows only the product marked sent in coletaEnviada.
        assertEquals(1, produtos.getAdapter().getItemCount());
        clicar(tela.findViewById(R.id.rb_nao_enviados));
        // The not-sent tab shows the product's full description from the store data.
        assertEquals("ARROZ TIPO 1 GRAO BOM 5KG", ((TextView) Apoio.item(tela, R.id.recyclerview_historico_coleta_dado_detalhe, 0).findViewById(R.id.text_descricao_produto)).getText().toString());

        clicar(tela.findViewById(R.id.rb_enviados));
        // A code not in the collection shows the not-found text; the barcode below finds PLU 1001
        // in the sent list.
        digitar(tela, R.id.edit_codigo_consulta, "1003", EditorInfo.IME_ACTION_NEXT);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.text_produto_consulta_historico).getVisibility());
        digitar(tela, R.id.edit_codigo_consulta, "7891000100103", EditorInfo.IME_ACTION_NEXT);
        assertEquals("LEITE INTEGRAL SERRA AZUL 1L", ((TextView) Apoio.item(tela, R.id.recyclerview_historico_coleta_dado_detalhe, 0).findViewById(R.id.text_descricao_produto)).getText().toString());

        // Back from the history returns to the store's list of collections.
        main.onBackPressed();
        Apoio.idle();
        assertTrue(tela(main) instanceof LojaColetaDadoFragment);
    }

    @Test
    public void aCollectionIsClearedAfterItsConfirmation() {
        View tela = coletar();
        lancar(tela, "1001", "3");

        View zerar = Apoio.item(main, R.id.nav_coleta_zerar);
        esperar(() -> zerar.findViewById(R.id.btn_default).getVisibility() == View.VISIBLE);
        clicar(zerar.findViewById(R.id.btn_default));
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_default_answer)).setText("nao");
        // Any answer other than SIM, here "nao", leaves the collected quantity in place.
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));
        assertEquals(3.0, coletado(1001), 0.0001);
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_default_answer)).setText("SIM");
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));

        clicar(esperarDialogo(app().getString(R.string.message_zerar_coleta_dado_sucesso)).findViewById(R.id.btn_ok));
        // After the confirmed clear, the collection has no quantity left and the app returns to
        // the collecting screen.
        assertEquals(0.0, new ColetaDadoProdutoDAO(app()).verificarColetaIniciada(main.coletaDado), 0.0001);
        assertTrue(tela(main) instanceof ColetaDadoFragment);
    }

    @Test
    public void aSentCollectionReachesTheServerAndIsMarkedSent() {
        View tela = coletar();
        lancar(tela, "1001", "3");

        Apoio.enviar(Apoio.item(main, R.id.nav_coleta_enviar));

        // Dismissing the success dialog reloads the lists, which the assertions below need.
        recarregar(() -> clicar(esperarDialogo(app().getString(R.string.sucesso_coleta_dado)).findViewById(R.id.btn_ok)));
        assertEquals("GONDOLA 1", api.dados().coletasRecebidas().get(0).getAsJsonObject().get("Nome").getAsString());
        // Once sent, the collection leaves the open list and appears as the first sent card.
        assertEquals(0, main.coletaDados.size());
        assertEquals("GONDOLA 1", main.coletaEnviados.get(0).getNome());
        assertEquals("GONDOLA 1", ((TextView) card(0).findViewById(R.id.text_nome_coleta_dado)).getText().toString());
    }

    @Test
    public void expiryDateMaskAndValidation() throws Exception {
        PrefsUtil.saveValidadeDataColeta(app(), true);
        View tela = coletar();
        EditText data = tela.findViewById(R.id.edit_dt_validade_produto);
        digitar(tela, R.id.edit_codigo, "1001", EditorInfo.IME_ACTION_NEXT);

        // The field is checked as soon as it is complete: this date is refused and the field is
        // emptied, and a date with month 13 is refused too.
        data.setText("01012020");
        clicar(esperarDialogo(app().getString(R.string.message_data_incorreta)).findViewById(R.id.btn_ok));
        assertEquals("", data.getText().toString());
        data.setText("31132099");
        clicar(esperarDialogo(app().getString(R.string.message_data_incorreta)).findViewById(R.id.btn_ok));
        data.setText("");
        digitar(tela, R.id.edit_quantidade, "3", EditorInfo.IME_ACTION_DONE);
        // Saving a quantity with no expiry date is refused while dates are enabled.
        clicar(esperarDialogo(app().getString(R.string.message_erro_data)).findViewById(R.id.btn_ok));

        data.setText("15082099");
        assertEquals("15/08/2099", data.getText().toString());
        // Ticking the undetermined box stores the fixed date expected below in place of the typed
        // one.
        clicar(tela.findViewById(R.id.cb_data_inderminada));
        digitar(tela, R.id.edit_quantidade, "3", EditorInfo.IME_ACTION_DONE);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").parse("31/12/2100"),
                new ColetaDadoProdutoDAO(app()).verificarPluColetaDado(1, 1001, main.coletaDado.getIdColetaDado()).getDataValidade());
    }

    @Test
    public void packsCountTheirSizeAndUnitsCountThemselves() {
        PrefsUtil.saveHabilitaEmbalagem(app(), true);
        View tela = coletar();
        clicar(tela.findViewById(R.id.rb_embalagem));
        digitar(tela, R.id.edit_codigo, "1001", EditorInfo.IME_ACTION_NEXT);
        ((EditText) tela.findViewById(R.id.edit_quantidade_contada_embalagem)).setText("2");
        digitar(tela, R.id.edit_qtd_embalagem, "12", EditorInfo.IME_ACTION_DONE);
        assertEquals("24,000", ((TextView) tela.findViewById(R.id.text_qtd_digitada)).getText().toString());

        clicar(tela.findViewById(R.id.rb_unitario));
        lancar(tela, "1001", "3");
        assertEquals(27.0, coletado(1001), 0.0001);
    }

    @Test
    public void aNameAlreadyUsedByAnotherCollectionIsRefused() {
        abrirLoja1();
        novaColeta("FRIOS");
        clicar(main.fab_novo_coleta_dado);
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_default_answer)).setText("frios ");
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));
        esperarDialogo(app().getString(R.string.main_coleta_nome_existente));
        // The refused name creates nothing, so the store still has one collection.
        assertEquals(1, main.coletaDados.size());
    }
}
