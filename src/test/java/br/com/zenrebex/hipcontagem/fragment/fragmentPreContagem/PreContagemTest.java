/*
 * Tests the pre-count module on store 1 by driving its screens and then checking the device's
 * pre-count tables and what the loopback server returns for a balanço. iniciar opens store 1 and
 * menu 1, so every test starts on the list of the store's balanços. vincular links a listed
 * balanço by clicking it and answering Sim; preContagem links the first one (code 10) and waits
 * for the counting screen; enviar sends from the drawer and closes the success message. Counts
 * typed through Apoio.contar are read back with contado on the device and with servidor on the
 * server.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentPreContagem;

import static br.com.zenrebex.hipcontagem.Apoio.app;
import static br.com.zenrebex.hipcontagem.Apoio.clicar;
import static br.com.zenrebex.hipcontagem.Apoio.codigo;
import static br.com.zenrebex.hipcontagem.Apoio.contar;
import static br.com.zenrebex.hipcontagem.Apoio.digitar;
import static br.com.zenrebex.hipcontagem.Apoio.embalagens;
import static br.com.zenrebex.hipcontagem.Apoio.esperar;
import static br.com.zenrebex.hipcontagem.Apoio.item;
import static br.com.zenrebex.hipcontagem.Apoio.ler;
import static br.com.zenrebex.hipcontagem.Apoio.mensagemDialogo;
import static br.com.zenrebex.hipcontagem.Apoio.ok;
import static br.com.zenrebex.hipcontagem.Apoio.quantidade;
import static br.com.zenrebex.hipcontagem.Apoio.tela;
import static br.com.zenrebex.hipcontagem.Apoio.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.Apoio;
import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.dao.BalancoDAO;
import br.com.zenrebex.hipcontagem.dao.PreContagemDAO;
import br.com.zenrebex.hipcontagem.dao.PreContagemProdutoDAO;
import br.com.zenrebex.hipcontagem.fragment.ComunicacaoFragment;
import br.com.zenrebex.hipcontagem.model.Balanco;
import br.com.zenrebex.hipcontagem.stubs.ApiServer;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The pre-count module (menu 1) as a user runs it, behind the licence check, against the
 * replacement server on loopback; store 1 is the device's store, with its products on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PreContagemTest {

    private ApiServer api;
    private MainActivity main;

    @Before
    public void iniciar() throws Exception {
        api = Apoio.servidor();
        main = Apoio.abrirMainComLoja(1);
        main.mudarFragmentLoing(1);
        // Lets the balanço list load before the test starts.
        Apoio.idle();
    }

    @After
    public void parar() {
        Apoio.parar(api);
    }

    /** The store's balanços on the screen that links one to the pre-count. */
    private RecyclerView balancos() {
        RecyclerView lista = tela(main).getView().findViewById(R.id.recyclerview_balancos);
        // getChildAt is used on this list, so the wait holds until every adapter row has a child
        // view.
        esperar(() -> lista.getAdapter() != null && lista.getChildCount() == lista.getAdapter().getItemCount());
        return lista;
    }

    /** Links the balanço at that position of the list, as its question's Sim does. */
    private void vincular(int posicao) {
        clicar(balancos().getChildAt(posicao).findViewById(R.id.layout_balanco));
        // The click only asks a question; the link is made by its Sim.
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));
    }

    /** Links balanço 10 and waits for the pre-count screen. */
    private View preContagem() {
        vincular(0);
        esperar(() -> tela(main) instanceof PreContagemFragment);
        return tela(main).getView();
    }

    /** Sends the pre-count from the drawer and closes the success message. */
    private void enviar() {
        Apoio.enviar(item(main, R.id.nav_pre_contagem_enviar));
        // Apoio.ok waits for the success message and closes it.
        ok(R.string.sucesso_pre_contagem);
    }

    /** Opens the only pre-count sent, from the history, and returns the history screen. */
    private View abrirEnvio() {
        View tela = item(main, R.id.nav_pre_contagem_historico);
        RecyclerView envios = tela.findViewById(R.id.recyclerview_historico_contagem);
        // Each test using this has sent exactly once, so the history has one row.
        esperar(() -> envios.getChildCount() == 1);
        clicar(envios.getChildAt(0));
        return tela;
    }

    private static double contado(int plu) {
        // Quantity pre-counted on the device for plu; 0 when nothing was accepted, as the
        // invalid-quantity test expects.
        return new PreContagemProdutoDAO(app()).verificarPluBalanco(1, plu);
    }

    private static String servidor(int balanco, int plu) throws Exception {
        // Asks the server's count endpoint for store 1, the balanço and the PLU, with fixed
        // macaddress and serial values; tests compare the body text, e.g. "2.0".
        return Apoio.get("/api/Contagem/GetContagem?loja=1&plu=" + plu + "&balanco=" + balanco + "&macaddress=M&serial=S");
    }

    @Test
    public void aBalancoOfTheStoreIsLinkedToWhatWasPreCountedForIt() {
        assertEquals(2, balancos().getAdapter().getItemCount());
        // 1002 is pre-counted before any balanço is linked, and that count is what linking
        // attaches.
        contar(item(main, R.id.nav_pre_contagem_contagem), "1002", "2");

        item(main, R.id.nav_pre_contagem_balancos);
        clicar(balancos().getChildAt(0).findViewById(R.id.layout_balanco));
        // Clicking a balanço asks for confirmation, naming it in the message.
        assertEquals(app().getString(R.string.message_vincular_balanco, "BALANCO MERCEARIA"), mensagemDialogo());
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));

        // After linking, balanço 10 is selected, its code shows in the toolbar text, and the one
        // PLU pre-counted is listed under it.
        assertEquals(10, main.getBalancoSelecionado().getCodigo());
        assertEquals("10", main.text_informacao_2.getText().toString());
        assertEquals(1, new PreContagemDAO(app()).listaPlus(1, 10).size());
        assertTrue(tela(main) instanceof LojaBalancoPreContagemFragment);
    }

    @Test
    public void preCountingAddsTheQuantityOfAProductFoundByPluBarcodeScaleOrScan() {
        // The scale settings make the scale barcode below fill the quantity with 0.450 and count
        // it for PLU 2001.
        PrefsUtil.saveDigitoBalanca(app(), 6);
        PrefsUtil.saveCodeBarBalanco(app(), false);
        PrefsUtil.saveExibiMessageInformativo(app(), true);
        View tela = preContagem();

        contar(tela, "1002", "2");
        // 7896016711114 is the barcode of 1002, so its 1.5 adds to the 2 counted by PLU: 3.5.
        contar(tela, "7896016711114", "1.5");
        codigo(tela, "2020010004506");
        assertEquals("0.450", texto(tela, R.id.edit_quantidade_contagem));
        quantidade(tela, "0.450");
        // The scan button starts the reader, and Apoio.ler feeds it the milk's barcode.
        clicar(tela.findViewById(R.id.btn_scan_barcode));
        ler(main, "7891000100103");
        quantidade(tela, "1");

        assertEquals(3.5, contado(1002), 0.0001);
        assertEquals(0.45, contado(2001), 0.0001);
        // Three products in the pre-count of balanço 10: 1002, 2001 and the scanned milk.
        assertEquals(3, new PreContagemProdutoDAO(app()).buscarConaContagemProduto(1, 10).getProdutoContagens().size());
    }

    @Test
    public void anUnknownCodeOrAnInvalidQuantityGivesTheAppsMessage() {
        View tela = preContagem();
        codigo(tela, "999999");
        ok(R.string.produtonaoencontrado);
        // "." is not a number, so the quantity is refused and 1002 stays at 0.
        contar(tela, "1002", ".");
        ok(R.string.message_invalida_quantidade);
        assertEquals(0, contado(1002), 0.0001);
    }

    @Test
    public void packsArePreCountedAsPacksTimesThePackSize() {
        PrefsUtil.saveHabilitaEmbalagem(app(), true);
        View tela = preContagem();
        // Packs add to what was already counted: 2 + 3 packs × 12 = 38.
        contar(tela, "1002", "2");
        ((RadioGroup) tela.findViewById(R.id.rg_pre_contagem)).check(R.id.rb_pre_contagem_embalagem);
        codigo(tela, "1002");
        embalagens(tela, "3", "12");
        assertEquals(38, contado(1002), 0.0001);

        codigo(tela, "1002");
        // 1000 packs of 1000 are refused with a message naming the typed amount, and the count
        // stays at 38.
        embalagens(tela, "1000", "1000");
        assertEquals(app().getString(R.string.message_quantidade_embalagem_digitada, "1000"), mensagemDialogo());
        assertEquals(38, contado(1002), 0.0001);
    }

    @Test
    public void changingReplacesThePreCountedQuantity() {
        contar(preContagem(), "1002", "2");
        View tela = item(main, R.id.nav_pre_contagem_alterar);
        // The change screen replaces the amount instead of adding: 2 becomes 5, shown as "5,000".
        contar(tela, "1002", "5");
        assertEquals(5, contado(1002), 0.0001);
        assertEquals("5,000", texto(tela, R.id.text_qtd_digitada));
    }

    @Test
    public void theHistoryListsTheSentBalancosAndSplitsTheirItems() {
        contar(preContagem(), "1002", "2");
        enviar();

        View tela = abrirEnvio();
        RecyclerView produtos = tela.findViewById(R.id.recyclerview_historico_contagem_detalhe);
        esperar(() -> produtos.getChildCount() == 1);
        // Everything in the send was delivered, so the not-sent filter is empty.
        clicar(tela.findViewById(R.id.rb_nao_enviados));
        assertEquals(0, produtos.getAdapter().getItemCount());

        // Looking up 1003, a product that was never counted, shows the consultation text.
        digitar(tela, R.id.edit_codigo_consulta, "1003", EditorInfo.IME_ACTION_NEXT);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.text_produto_consulta_historico).getVisibility());
    }

    @Test
    public void clearingEmptiesThePreCountAfterItsConfirmation() {
        contar(preContagem(), "1002", "2");
        View tela = item(main, R.id.nav_pre_contagem_zerar);
        esperar(() -> tela.findViewById(R.id.btn_default).getVisibility() == View.VISIBLE);
        clicar(tela.findViewById(R.id.btn_default));
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_default_answer)).setText("sim");
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));
        ok(R.string.message_zerar_pre_contagem_sucesso);

        assertTrue(tela(main) instanceof PreContagemFragment);
        // After clearing, the device no longer has a pre-count started.
        assertFalse(new PreContagemDAO(app()).verificarContagemIniciada(1));
    }

    @Test
    public void sendingDeliversThePreCountToTheLinkedBalanco() throws Exception {
        contar(preContagem(), "1002", "2");
        enviar();

        assertEquals("2.0", servidor(10, 1002));
        assertFalse(new PreContagemDAO(app()).verificarContagemIniciada(1));
        // A successful send empties the device's pre-count and returns to the balanço list.
        assertTrue(tela(main) instanceof LojaBalancoPreContagemFragment);
    }

    @Test
    public void aNewSendAddsToTheServersCountOrReplacesItAsTheSettingSays() throws Exception {
        contar(preContagem(), "1002", "2");
        enviar();
        // A send unlinks the balanço, so it is linked again before each new count.
        vincular(0);
        contar(item(main, R.id.nav_pre_contagem_contagem), "1002", "3");
        enviar();
        // By default a new send adds to the server's count: 2 + 3 = 5.
        assertEquals("5.0", servidor(10, 1002));

        // With this setting a send replaces the server's count instead: 4, not 9.
        PrefsUtil.saveEnvioPreContagem(app(), true);
        vincular(0);
        contar(item(main, R.id.nav_pre_contagem_contagem), "1002", "4");
        enviar();
        assertEquals("4.0", servidor(10, 1002));
    }

    @Test
    public void withTheSettingTheNewButtonSendsThePreCountToABalancoTheServerCreates() throws Exception {
        // The list is awaited first, so the module reloads from a settled screen after the setting
        // changes.
        balancos();
        PrefsUtil.saveCriaBalancoPreContagem(app(), true);
        // The module is opened again so the screen reads the setting just saved and shows the new
        // button.
        main.mudarFragmentLoing(1);
        Apoio.idle();
        balancos();
        assertEquals(View.VISIBLE, main.fab_novo_coleta_dado.getVisibility());
        clicar(main.fab_novo_coleta_dado);
        // The new button selects a balanço with code 0 and hides itself; the send then makes the
        // server create a balanço named by the app's string.
        assertEquals(0, main.getBalancoSelecionado().getCodigo());
        assertEquals(View.GONE, main.fab_novo_coleta_dado.getVisibility());
        contar(tela(main).getView(), "1002", "2");
        enviar();

        assertTrue(Apoio.get("/api/Balanco/GetBalancos?loja=1&macaddress=M&serial=S").contains(app().getString(R.string.main_balanco_pre_contagem_novo)));
        assertFalse(new PreContagemDAO(app()).verificarContagemIniciada(1));
    }

    @Test
    public void theHistoryResendsAPreCountToTheBalancoChosenWhenTheSettingAllows() throws Exception {
        // Resending from the history is allowed only with this setting.
        PrefsUtil.saveReenvaPreContagem(app(), true);
        contar(preContagem(), "1002", "2");
        enviar();

        clicar(abrirEnvio().findViewById(R.id.image_view_reenviar_pre_contagem));
        // The resend goes to the balanço at position 1, code 11, through the communication screen,
        // after its question about including the items is answered Sim.
        vincular(1);
        esperar(() -> tela(main) instanceof ComunicacaoFragment);
        Apoio.enviar(tela(main).getView());
        clicar(Apoio.esperarDialogo(app().getString(R.string.message_incluir_itens)).findViewById(R.id.btn_sim));
        ok(R.string.sucesso_pre_contagem);

        assertEquals("2.0", servidor(11, 1002));
    }

    @Test
    public void offlineTheBalancosComeFromTheDeviceAndOneClosedSinceIsDroppedWhenSending() {
        balancos();
        // A third balanço, 12, exists only in the device's table.
        new BalancoDAO(app()).inserirBlanco(Collections.singletonList(new Balanco(1, 12, "BALANCO LIMPEZA", new ArrayList<>())));
        // With these flags the screen works offline and lists the device's balanços: the two
        // downloaded and 12.
        main.isIpIncorreto = true;
        main.isConnected = false;
        main.mudarFragmentLoing(1);
        Apoio.idle();
        assertEquals(3, balancos().getAdapter().getItemCount());
        vincular(2);
        esperar(() -> tela(main) instanceof PreContagemFragment);
        contar(tela(main).getView(), "1002", "2");

        // The server can be reached again for the send, and it reports balanço 12 as closed.
        main.isIpIncorreto = false;
        Apoio.enviar(item(main, R.id.nav_pre_contagem_enviar));
        ok(R.string.balanco_fechado);
        assertTrue(main.isBalancoFechado);
        // Reopening the list drops balanço 12 and resets isBalancoFechado.
        item(main, R.id.nav_pre_contagem_balancos);
        assertEquals(2, balancos().getAdapter().getItemCount());
        assertFalse(main.isBalancoFechado);
    }
}
