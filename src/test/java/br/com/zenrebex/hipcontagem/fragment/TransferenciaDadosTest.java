/*
 * Tests the data-transfer screens of MainActivity under Robolectric: the full download of a store,
 * the product update and the sending of a count, each against a new ApiServer. iniciar starts the
 * server, calls Apoio.configurar(0), opens the licensed activity and assigns an admin with every
 * flag true, so drawer items are used without a login. Downloads are checked afterwards through
 * the DAOs, and a sent count through the server's own answer to Apoio.get. enviarContagem seeds a
 * balanço, its items and a product in the DAOs, then sets the activity fields before placing
 * ComunicacaoFragment.
 */
package br.com.zenrebex.hipcontagem.fragment;

import static br.com.zenrebex.hipcontagem.Apoio.app;
import static br.com.zenrebex.hipcontagem.Apoio.clicar;
import static br.com.zenrebex.hipcontagem.Apoio.esperar;
import static br.com.zenrebex.hipcontagem.Apoio.esperarDialogo;
import static br.com.zenrebex.hipcontagem.Apoio.tela;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;

import br.com.zenrebex.hipcontagem.Apoio;
import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.dao.BalancoDAO;
import br.com.zenrebex.hipcontagem.dao.ConcorrenteDAO;
import br.com.zenrebex.hipcontagem.dao.ContagemProdutoDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoDAO;
import br.com.zenrebex.hipcontagem.dao.PedidoDAO;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.Balanco;
import br.com.zenrebex.hipcontagem.model.Loja;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;
import br.com.zenrebex.hipcontagem.model.Usuario;
import br.com.zenrebex.hipcontagem.stubs.ApiServer;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Downloading data to the device and sending it back, behind the licence check, against the
 * replacement server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferenciaDadosTest {

    private ApiServer api;
    /**
     * Shared by the helpers and the tests, and built anew in each iniciar.
     */
    private MainActivity main;

    @Before
    public void iniciar() throws Exception {
        api = Apoio.servidor();
        Apoio.configurar(0);
        main = Apoio.abrirMainLicenciada();
        // An admin with every permission flag set, assigned directly instead of through a login.
        main.usuario = new Usuario("ADMIN", "0", true, true, true, true, true, true);
    }

    @After
    public void parar() {
        Apoio.parar(api);
    }

    /** Opens the download screen from the drawer with store 1 chosen. */
    private View abrirAtualizacaoLoja1() {
        main.onNavigationItemSelected(main.menu.findItem(R.id.nav_atualizar_dados));
        Apoio.idle();
        View tela = tela(main).getView();
        // The test waits for three entries before choosing one, and position 1 is store 1, the
        // store every DAO check below reads.
        Spinner lojas = tela.findViewById(R.id.spinner_lojas);
        esperar(() -> lojas.getCount() == 3);
        lojas.setSelection(1);
        Apoio.idle();
        return tela;
    }

    /** Starts a full update and confirms it. */
    private static void atualizar(View tela) {
        // A full update first asks for confirmation, and btn_sim in that dialog starts it.
        clicar(tela.findViewById(R.id.btn_atualizar_dados));
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));
    }

    @Test
    public void downloadSavesEachStepOfTheStoreOnTheDevice() {
        View tela = abrirAtualizacaoLoja1();
        atualizar(tela);

        esperarDialogo(app().getString(R.string.message_sucesso_atulizacao));
        // The competitor image shows after the download, and the DAO checks cover each part:
        // products with pack quantity 12 for the barcode, two balanços, items of balanço 10,
        // orders and two competitors.
        assertEquals(View.VISIBLE, tela.findViewById(R.id.image_view_concorrente).getVisibility());
        ProdutoDAO produtoDAO = new ProdutoDAO(app());
        assertTrue(produtoDAO.existesProduto(1));
        assertEquals(12, produtoDAO.buscarProdutoCodBarra(1, 7891000100127L).getQuantidadeEmbalagem());
        assertEquals(2, new BalancoDAO(app()).listaBalancoSemItens(1).size());
        assertTrue(new BalancoDAO(app()).existesItensBalanco(1, 10));
        assertTrue(new PedidoDAO(app()).existePedido(1));
        assertEquals(2, new ConcorrenteDAO(app()).listaConcorrente(1).size());
    }

    @Test
    public void aServerThatStopsAnsweringShowsTheMessageAndTheUpdateRunsAgain() throws Exception {
        View tela = abrirAtualizacaoLoja1();
        // The port is everything after the last colon of the saved address, because the regex is
        // greedy; an address ending in ":5000" gives 5000. It is kept so that the server can start
        // again at the same address.
        int porta = Integer.parseInt(PrefsUtil.getEndereco(app()).replaceAll(".*:", ""));
        api.stop();

        atualizar(tela);
        // With the server stopped, the dialog's message carries the connection-refused text, and
        // no product of store 1 is saved.
        esperar(() -> Apoio.dialogo() != null);
        assertTrue(Apoio.mensagemDialogo().contains("Connection refused"));
        clicar(Apoio.dialogo().findViewById(R.id.btn_ok));
        assertFalse(new ProdutoDAO(app()).existesProduto(1));

        // Restarted on the same port, the saved address reaches it again, so the screen is
        // reopened and a second update succeeds without touching the settings.
        api.start(porta);
        atualizar(abrirAtualizacaoLoja1());
        esperarDialogo(app().getString(R.string.message_sucesso_atulizacao));
        assertTrue(new ProdutoDAO(app()).existesProduto(1));
    }

    @Test
    public void productsUpdateReplacesTheStoresProducts() {
        // PLU 1001 is saved with an old description first, so the update can be seen replacing it
        // with the server's text and adding PLU 1002.
        main.loja = new Loja(1, "Matriz", false);
        Produto antigo = new Produto();
        antigo.setCodigoPlu(1001);
        antigo.setDescricao("DESCRICAO ANTIGA");
        antigo.setBloqueio("N");
        new ProdutoDAO(app()).inserirProduto(Collections.singletonList(antigo), 1);

        main.onNavigationItemSelected(main.menu.findItem(R.id.nav_atualizar_produtos));
        Apoio.idle();
        // btn_default on the products screen starts the update, again behind a confirmation.
        clicar(tela(main).getView().findViewById(R.id.btn_default));
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));

        esperarDialogo(app().getString(R.string.message_sucesso_atulizacao));
        ProdutoDAO produtoDAO = new ProdutoDAO(app());
        assertEquals("LEITE INTEGRAL SERRA AZUL 1L", produtoDAO.buscarProdutoPLU(1, 1001).getDescricao());
        assertNotNull(produtoDAO.buscarProdutoPLU(1, 1002));
    }

    /** Counts PLU 1002 of balanço 10 on the device and opens the sending of option 2. */
    private View enviarContagem(double quantidade) {
        // Balanço 10 of store 1 lists PLUs 1002 and 1003, but only 1002 is saved as a product, and
        // a count row is written only when quantidade is above zero.
        Balanco balanco = new Balanco(1, 10, "BALANCO MERCEARIA", new ArrayList<>());
        BalancoDAO balancoDAO = new BalancoDAO(app());
        balancoDAO.inserirBlanco(Collections.singletonList(balanco));
        balancoDAO.inserirItensBalanco(Arrays.asList(1002, 1003), balanco);
        Produto produto = new Produto();
        produto.setCodigoPlu(1002);
        produto.setDescricao("FEIJAO");
        produto.setBloqueio("N");
        new ProdutoDAO(app()).inserirProduto(Collections.singletonList(produto), 1);
        if (quantidade > 0) {
            new ContagemProdutoDAO(app()).inserirProdutoContado(new ProdutoContagem(1002, quantidade), 1, 10);
        }
        // loja, the selected balanço and option are set before commitNow places the fragment at
        // once, so they are already there when it starts.
        main.loja = new Loja(1, "Matriz", false);
        main.setBalancoSelecionado(balanco);
        main.option = 2;
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_conteudo, new ComunicacaoFragment()).commitNow();
        Apoio.idle();
        return tela(main).getView();
    }

    @Test
    public void sendingTheCountReachesTheServerAndIsKeptAsHistory() throws Exception {
        View tela = enviarContagem(7.5);
        // The send button becomes visible only after the fragment finds a count to send.
        esperar(() -> tela.findViewById(R.id.btn_comunicacao).getVisibility() == View.VISIBLE);

        clicar(tela.findViewById(R.id.btn_comunicacao));

        Dialog dialogo = esperarDialogo(app().getString(R.string.sucesso_contagem));
        assertNotNull(dialogo);
        // The server's record for store 1, PLU 1002 and balanço 10 must read 7.5, the balanço must
        // no longer count as started on the device, and history must keep 7.5.
        assertEquals("7.5", Apoio.get("/api/Contagem/GetContagem?loja=1&plu=1002&balanco=10&macaddress=M&serial=S"));
        assertFalse(new BalancoDAO(app()).verificarContagemIniciada(1, 10));
        assertEquals(7.5, new HistoricoDAO(app()).buscarQuantidadeProdutoEnviado(1, 10, 1002), 0.0001);
    }

    @Test
    public void nothingCountedHasNothingToSend() {
        View tela = enviarContagem(0);
        // With zero nothing is counted, so the message reads contagem_vazio and the send button is
        // GONE.
        esperar(() -> app().getString(R.string.contagem_vazio).equals(
                ((android.widget.TextView) tela.findViewById(R.id.text_message_comunicacao)).getText().toString()));
        assertEquals(View.GONE, tela.findViewById(R.id.btn_comunicacao).getVisibility());
    }
}
