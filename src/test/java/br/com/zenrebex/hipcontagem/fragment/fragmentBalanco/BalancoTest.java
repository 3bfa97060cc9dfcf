/*
 * Runs the balanço screens of MainActivity under Robolectric, with a stub ApiServer started before
 * each test and stopped after it, and checks the results on screen, in the device database through
 * BalancoDAO and HistoricoDAO, and on the server. Most tests follow the same path: abrirBalancos
 * opens menu entry 2 and waits for the list, escolher picks a row and waits for ContagemFragment,
 * then Apoio helpers type codes and quantities or open drawer items. The assertions read list
 * position 0 as balanço 10 and position 1 as balanço 11 of store 1.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentBalanco;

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.zenrebex.hipcontagem.Apoio;
import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.dao.BalancoDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoDAO;
import br.com.zenrebex.hipcontagem.stubs.ApiServer;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The balanço module (menu 2) as a user runs it, behind the licence check, against the
 * replacement server on loopback; store 1 is the device's store, with its products on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class BalancoTest {

    /**
     * Started fresh for each test and stopped in parar, so no server state carries over from one
     * test to the next.
     */
    private ApiServer api;
    private MainActivity main;

    @Before
    public void iniciar() throws Exception {
        api = Apoio.servidor();
        main = Apoio.abrirMainComLoja(1);
    }

    @After
    public void parar() {
        Apoio.parar(api);
    }

    /** Opens the module from the menu and waits for the store's balanços. */
    private RecyclerView abrirBalancos() {
        main.mudarFragmentLoing(2);
        Apoio.idle();
        RecyclerView lista = tela(main).getView().findViewById(R.id.recyclerview_balancos);
        // Waiting until the child count equals the item count makes sure every row is laid out,
        // because escolher and the tests reach rows through getChildAt.
        esperar(() -> lista.getAdapter() != null && lista.getChildCount() == lista.getAdapter().getItemCount());
        return lista;
    }

    /** Chooses the balanço at that position of the list and waits for its counting screen. */
    private View escolher(RecyclerView lista, int posicao) {
        // The click goes to the row's inner layout_balanco view, which is where the list's click
        // handling is attached.
        clicar(lista.getChildAt(posicao).findViewById(R.id.layout_balanco));
        esperar(() -> tela(main) instanceof ContagemFragment);
        return tela(main).getView();
    }

    /** Sends the count from the drawer and closes the success message. */
    private void enviar() {
        // Every test that calls this has counted first; it then expects the success dialog, so a
        // failed send fails the test at ok.
        Apoio.enviar(item(main, R.id.nav_balanco_enviar_contagem));
        ok(R.string.sucesso_contagem);
    }

    @Test
    public void theServersBalancosAreListedCachedRefreshedAndOneIsChosen() throws Exception {
        RecyclerView lista = abrirBalancos();
        assertEquals(2, lista.getAdapter().getItemCount());
        BalancoDAO balancoDAO = new BalancoDAO(app());
        // Opening the list also stores both balanços on the device, without their items.
        assertEquals(2, balancoDAO.listaBalancoSemItens(1).size());

        // The balanços are deleted from the device, and refreshing must write both back from the
        // server.
        balancoDAO.excluirBalanco(1);
        // SwipeRefreshLayout keeps its listener in a private field, so it is read by reflection
        // and onRefresh is called directly instead of simulating a swipe.
        Field ouvinte = SwipeRefreshLayout.class.getDeclaredField("mListener");
        ouvinte.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) ouvinte.get(main.swipeView)).onRefresh();
        // The wait also needs the progress bar to be hidden again, which shows that the refresh
        // has finished and not only that rows exist.
        esperar(() -> balancoDAO.listaBalancoSemItens(1).size() == 2 && main.progressbar_geral.getVisibility() == View.GONE);

        escolher(lista, 0);
        assertEquals(10, main.getBalancoSelecionado().getCodigo());
        // Choosing a balanço downloads its two PLUs to the device.
        assertEquals(2, balancoDAO.getListPLU(main.getBalancoSelecionado()).size());
        assertTrue(main.menu.findItem(R.id.nav_balanco_contagem).isVisible());
    }

    @Test
    public void offlineTheBalancosAndTheirPlusComeFromTheDevice() {
        escolher(abrirBalancos(), 0);
        // Choosing balanço 0 while online has stored its PLUs; the flag then makes the activity
        // work from the device only.
        main.isIpIncorreto = true;

        RecyclerView lista = abrirBalancos();
        assertEquals(2, lista.getAdapter().getItemCount());
        // Balanço 11 was never chosen while online, so it has no items on the device and the app
        // refuses it with a message.
        clicar(lista.getChildAt(1).findViewById(R.id.layout_balanco));
        ok(R.string.main_balanco_sem_itens);
        View tela = escolher(lista, 0);
        contar(tela, "1002", "1");
        assertEquals(1, new BalancoDAO(app()).verificarPluBalanco(1, 10, 1002), 0.0001);
    }

    @Test
    public void countingAddsToTheTotalOfAProductFoundByPluBarcodeScaleOrScan() {
        // These settings make the scale barcode below give a weight, and not a price, in the
        // quantity field.
        PrefsUtil.saveDigitoBalanca(app(), 6);
        PrefsUtil.saveCodeBarBalanco(app(), false);
        PrefsUtil.saveExibiMessageInformativo(app(), true);
        View tela = escolher(abrirBalancos(), 1);
        clicar(main.float_produto_sem_barra);
        RecyclerView semBarra = Apoio.listaDoDialogo();
        assertEquals(2, semBarra.getAdapter().getItemCount());
        // Picking a product from the list of products without barcode only fills the code field;
        // the count below still types the code again.
        clicar(Apoio.itemDaLista(semBarra, 0).findViewById(R.id.layout_recebimento_produto_pesado));
        assertEquals("1001", texto(tela, R.id.edit_codigo));

        contar(tela, "1001", "2");
        // This barcode belongs to PLU 1001, so the totals add up to 2 + 1.5 + 1 = 4.5 once the
        // scan below is counted.
        contar(tela, "7891000100103", "1.5");
        codigo(tela, "2020010004506");
        assertEquals("0.450", texto(tela, R.id.edit_quantidade_contagem));
        quantidade(tela, "0.450");
        clicar(tela.findViewById(R.id.btn_scan_barcode));
        ler(main, "7891000100103");
        quantidade(tela, "1");

        BalancoDAO balancoDAO = new BalancoDAO(app());
        assertEquals(4.5, balancoDAO.verificarPluBalanco(1, 11, 1001), 0.0001);
        assertEquals(0.45, balancoDAO.verificarPluBalanco(1, 11, 2001), 0.0001);
        // The screen shows the running total of the last product counted, with a decimal comma and
        // three decimals.
        assertEquals("4,500", texto(tela, R.id.text_qtd_digitada));
    }

    @Test
    public void changingReplacesTheCountAndShowsWhatTheServerHas() {
        contar(escolher(abrirBalancos(), 0), "1002", "3");
        enviar();

        View tela = item(main, R.id.nav_balanco_alterar_contagem);
        codigo(tela, "1002");
        // The server's quantity arrives asynchronously, so the test waits for it before reading
        // the sent quantity.
        esperar(() -> "3,000".equals(texto(tela, R.id.text_qtd_hipcow)));
        assertEquals("3,000", texto(tela, R.id.text_qtd_enviada));
        // In the change screen the typed 2 replaces the total of 3 and is not added to it.
        quantidade(tela, "2");
        assertEquals(2, new BalancoDAO(app()).verificarPluBalanco(1, 10, 1002), 0.0001);
        assertEquals("2,000", texto(tela, R.id.text_qtd_digitada));
    }

    @Test
    public void theHistoryListsTheSentCountsFindsAProductInThemAndSendsThemAgain() throws Exception {
        // With this setting, re-sending adds the count to what the server already holds: 3 sent
        // before plus 3 again gives 6.0 below.
        PrefsUtil.saveReenvaPreContagem(app(), true);
        contar(escolher(abrirBalancos(), 0), "1002", "3");
        enviar();

        View tela = item(main, R.id.nav_balanco_historico);
        RecyclerView envios = tela.findViewById(R.id.recyclerview_historico_contagem);
        // A single send is listed as one history row, and that send held one product.
        esperar(() -> envios.getChildCount() == 1);
        assertEquals("1", texto(envios.getChildAt(0), R.id.text_qtd_produto_enviado));
        clicar(envios.getChildAt(0).findViewById(R.id.layout_historico_contagem));
        RecyclerView produtos = tela.findViewById(R.id.recyclerview_historico_contagem_detalhe);
        esperar(() -> produtos.getChildCount() == 1);

        // A code that is not in the send shows the not-found text; a barcode from the send hides
        // it again and leaves the detail list at one product.
        digitar(tela, R.id.edit_codigo_consulta, "1003", EditorInfo.IME_ACTION_NEXT);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.text_produto_consulta_historico).getVisibility());
        digitar(tela, R.id.edit_codigo_consulta, "7896016711114", EditorInfo.IME_ACTION_NEXT);
        assertEquals(View.GONE, tela.findViewById(R.id.text_produto_consulta_historico).getVisibility());
        assertEquals(1, produtos.getChildCount());

        clicar(main.image_view_reenviar_contagem);
        ok(R.string.sucesso_contagem);
        assertEquals("6.0", Apoio.get("/api/Contagem/GetContagem?loja=1&plu=1002&balanco=10&macaddress=M&serial=S"));

        // With this setting as well, the re-send replaces the server's total, which drops back
        // from 6.0 to 3.0.
        PrefsUtil.saveEnvioPreContagem(app(), true);
        clicar(main.image_view_reenviar_contagem);
        ok(R.string.sucesso_contagem);
        assertEquals("3.0", Apoio.get("/api/Contagem/GetContagem?loja=1&plu=1002&balanco=10&macaddress=M&serial=S"));
    }

    @Test
    public void clearingEmptiesTheCountOnlyAfterItsConfirmation() {
        escolher(abrirBalancos(), 0);
        View tela = item(main, R.id.nav_balanco_zerar_contagem);
        // With nothing counted, the screen only shows the empty-count message and has no clear
        // button.
        esperar(() -> app().getString(R.string.contagem_vazio_zerar).equals(texto(tela, R.id.text_message_default)));
        assertEquals(View.GONE, tela.findViewById(R.id.btn_default).getVisibility());

        contar(item(main, R.id.nav_balanco_contagem), "1002", "3");
        View zerar = item(main, R.id.nav_balanco_zerar_contagem);
        esperar(() -> zerar.findViewById(R.id.btn_default).getVisibility() == View.VISIBLE);
        clicar(zerar.findViewById(R.id.btn_default));
        EditText resposta = Apoio.dialogo().findViewById(R.id.edit_default_answer);
        // Any answer other than SIM, here "nao", leaves the count in place.
        resposta.setText("nao");
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));
        assertTrue(new BalancoDAO(app()).verificarContagemIniciada(1, 10));
        resposta.setText("SIM");
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));
        ok(R.string.message_zerar_contagem_sucesso);

        // After a confirmed clear the app returns to the counting screen, and the balanço's PLUs
        // are still on the device while the count is gone.
        esperar(() -> tela(main) instanceof ContagemFragment);
        assertFalse(new BalancoDAO(app()).verificarContagemIniciada(1, 10));
        assertEquals(2, new BalancoDAO(app()).getListPLU(main.getBalancoSelecionado()).size());
    }

    @Test
    public void sendingDeliversTheCountToTheServerAndKeepsItAsHistory() throws Exception {
        contar(escolher(abrirBalancos(), 0), "1002", "7.5");
        enviar();

        assertEquals("7.5", Apoio.get("/api/Contagem/GetContagem?loja=1&plu=1002&balanco=10&macaddress=M&serial=S"));
        // After a successful send the local count is no longer marked as started, but the quantity
        // stays in the history.
        assertFalse(new BalancoDAO(app()).verificarContagemIniciada(1, 10));
        assertEquals(7.5, new HistoricoDAO(app()).buscarQuantidadeProdutoEnviado(1, 10, 1002), 0.0001);
        assertTrue(tela(main) instanceof ContagemFragment);
    }

    @Test
    public void packsAreCountedAsPacksTimesThePackSize() {
        PrefsUtil.saveHabilitaEmbalagem(app(), true);
        View tela = escolher(abrirBalancos(), 0);
        contar(tela, "1002", "2");

        ((RadioGroup) tela.findViewById(R.id.rg_contagem)).check(R.id.rb_contagem_embalagem);
        codigo(tela, "1002");
        embalagens(tela, "3", "12");
        assertEquals(38, new BalancoDAO(app()).verificarPluBalanco(1, 10, 1002), 0.0001);
    }

    @Test
    public void aScaleBarcodeGivesTheWeightOrThePriceOverTheUnitPrice() {
        PrefsUtil.saveDigitoBalanca(app(), 6);
        PrefsUtil.saveCodeBarBalanco(app(), false);
        View tela = escolher(abrirBalancos(), 1);
        codigo(tela, "2020010004506");
        assertEquals("0.450", texto(tela, R.id.edit_quantidade_contagem));

        // With this setting on, the same barcode gives 0.100 instead of the weight 0.450.
        PrefsUtil.saveCodeBarBalanco(app(), true);
        codigo(tela, "2020010004506");
        assertEquals("0.100", texto(tela, R.id.edit_quantidade_contagem));
    }

    @Test
    public void theMaximumQuantityLocksTheProductAndCannotBePassed() {
        View tela = escolher(abrirBalancos(), 0);
        contar(tela, "1002", "9999999.999");
        // Calling up the product again after it reaches 9999999.999 locks the quantity field.
        codigo(tela, "1002");
        assertFalse(tela.findViewById(R.id.edit_quantidade_contagem).isEnabled());

        contar(tela, "1003", "9999999.5");
        // Adding 1 to 9999999.5 would pass the maximum, so the app shows limite_ultrapassado and
        // leaves both the stored total and the last reading unchanged.
        contar(tela, "1003", "1");
        ok(R.string.limite_ultrapassado);
        assertEquals(9999999.5, new BalancoDAO(app()).verificarPluBalanco(1, 10, 1003), 0.0001);
        assertEquals(9999999.5, main.ultimaLeituraContagem.getQuantidade(), 0.0001);
    }

    @Test
    public void aPluOutsideTheBalancoJoinsItOnlyWhenTheUserAgrees() {
        View tela = escolher(abrirBalancos(), 0);
        BalancoDAO balancoDAO = new BalancoDAO(app());
        // PLU 1001 belongs to balanço 11, not 10, so the app asks whether it should join this
        // balanço.
        codigo(tela, "1001");
        assertEquals(app().getString(R.string.message_balanco_produto), mensagemDialogo());
        // Answering no keeps the PLU out of the balanço and clears the product description.
        clicar(Apoio.dialogo().findViewById(R.id.btn_nao));
        assertTrue(balancoDAO.naoExistePluBalanco(1, 10, 1001));
        assertEquals("", texto(tela, R.id.text_descricao_produto));

        codigo(tela, "1001");
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));
        quantidade(tela, "2");
        assertFalse(balancoDAO.naoExistePluBalanco(1, 10, 1001));
        assertEquals(2, balancoDAO.verificarPluBalanco(1, 10, 1001), 0.0001);
    }

    @Test
    public void anUnknownCodeOrAnEmptyOrInvalidQuantityGivesTheAppsMessage() {
        View tela = escolher(abrirBalancos(), 0);
        // The three errors are an unknown code, an empty quantity and a quantity of only a decimal
        // point; none of them starts a count.
        codigo(tela, "999999");
        ok(R.string.produtonaoencontrado);
        contar(tela, "1002", "");
        ok(R.string.message_erro_quantidade);
        quantidade(tela, ".");
        ok(R.string.message_invalida_quantidade);
        assertFalse(new BalancoDAO(app()).verificarContagemIniciada(1, 10));
    }
}
