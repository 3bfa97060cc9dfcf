/*
 * Drives the order separation module end to end under Robolectric. Each test opens a store's
 * separations from the menu, then creates or picks a separation and works its screens by clicks,
 * typed codes and scans. It then checks the screen shown, the activity's selected order and
 * separation list, the quantities the device's DAO has stored and, in some tests, what the server
 * returns. The private helpers chain in a fixed order: abrir waits for the list, separarNaLoja
 * goes on through the order screen to the products to pick, and conferirNaLoja2 goes through the
 * check radio to the check screen. Shared state is the activity in main, whose selected order item
 * reads.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentSeparacao;

import static br.com.zenrebex.hipcontagem.Apoio.app;
import static br.com.zenrebex.hipcontagem.Apoio.clicar;
import static br.com.zenrebex.hipcontagem.Apoio.esperar;
import static br.com.zenrebex.hipcontagem.Apoio.esperarDialogo;
import static br.com.zenrebex.hipcontagem.Apoio.tela;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.Apoio;
import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.dao.PedidoSeparacaoDAO;
import br.com.zenrebex.hipcontagem.model.ProdutoSeparacao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Order picking (menu 8), behind the licence check, against the replacement server on loopback.
 * Store 1 separates in one step (order 5001: PLU 1001 x 24, 1002 x 10); store 2 in two, and its
 * separation 7001 (order 5003: PLU 1004 x 6, 1001 x 12) waits for its check.
 */
@RunWith(RobolectricTestRunner.class)
public class SeparacaoTest extends TelaSeparacao {

    /**
     * Looks up the selected order's item by PLU with a linear scan. If the order lacks that PLU,
     * the AssertionError carrying it fails the test, so callers always get an item back.
     */
    private ProdutoSeparacao item(int plu) {
        for (ProdutoSeparacao item : main.pedidoSelecionadaSeparacao.getItens()) {
            if (item.getCodigoPlu() == plu) {
                return item;
            }
        }
        throw new AssertionError(plu);
    }

    /** Downloads the store's data and opens the module from the menu, on the store's separations. */
    private RecyclerView abrir(int loja) {
        abrir(loja, 8);
        // Waiting until main.separacoes is set means callers get the recycler view only once the
        // separations are loaded.
        esperar(() -> main.separacoes != null);
        return lista(R.id.recyclerview_separacao_mercadoria);
    }

    /** A new separation, by the list's floating button. */
    private void novaSeparacao(String nome) {
        // The button opens a name prompt; filling its answer field and confirming with sim creates
        // the separation under that name.
        clicar(main.fab_novo_coleta_dado);
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_default_answer)).setText(nome);
        sim();
    }

    /** A new separation of the store, its first order chosen and released, on the products to pick. */
    private void separarNaLoja(int loja) {
        RecyclerView separacoes = abrir(loja);
        novaSeparacao("SEPARACAO " + loja);
        // Row 0 is the separation just created. Opening it leads to the order screen, where the
        // first order is selected so that the release button, disabled until then, moves on to the
        // products.
        clicarItem(separacoes, 0);
        esperar(() -> tela(main) instanceof PedidoSeparacaoFragment);
        clicarItem(lista(R.id.recyclerview_pedido), 0);
        clicar(conteudo().findViewById(R.id.btn_liberaSeparacao));
        esperar(() -> tela(main) instanceof ListaProdutoSeparationFragment);
    }

    /** In the products dialog of the pick, the quantity and OK. */
    private void separar(String codigo, String quantidade) {
        // IME_ACTION_NEXT on the code field looks the product up and opens its quantity dialog,
        // which the next two lines fill and confirm.
        digitar(R.id.edit_codigo, codigo, EditorInfo.IME_ACTION_NEXT);
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_quantidade_contada)).setText(quantidade);
        ok();
    }

    /** Store 2: its separation 7001, waiting for its check, opened on the check screen. */
    private void conferirNaLoja2() {
        abrir(2);
        abrirConferencia();
    }

    /** The first separation waiting for its check (or recount), opened on the check screen. */
    private void abrirConferencia() {
        // The radio switches the list to the separations waiting for a check, so row 0 is the
        // first one awaiting check or recount.
        clicar(conteudo().findViewById(R.id.rb_conferir_separacao));
        clicarItem(lista(R.id.recyclerview_separacao_mercadoria), 0);
        esperar(() -> tela(main) instanceof ContagemSeparacaoFragment);
    }

    /**
     * Sends from the drawer item and expects its success message, then waits for the store's
     * separation screen, where later steps resume.
     */
    private void enviar() {
        enviar(R.id.nav_separacao_enviar, R.string.sucesso_separacao_enviado);
        esperar(() -> tela(main) instanceof LojaSeparacaoFragment);
    }

    /**
     * Unlike separar, the check screen takes the quantity in its own field and records it on
     * IME_ACTION_DONE, with no dialog to confirm.
     */
    private void conferir(String codigo, String quantidade) {
        digitar(R.id.edit_codigo, codigo, EditorInfo.IME_ACTION_NEXT);
        digitar(R.id.edit_quantidade_contada, quantidade, EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Reads what the device's database holds for the item in the selected order, using the
     * arguments 2 and 1 as passed, so it shows the stored count rather than the in-memory item.
     */
    private double conferidoNoAparelho(int plu) {
        return new PedidoSeparacaoDAO(app()).quantidadeProdutoPedido(2, 1, item(plu));
    }

    @Test
    public void theStoresSeparationsAreListedToSeparateAndToCheckAndOneIsOpened() {
        // Store 2 has nothing to separate yet, so the empty message shows before a separation is
        // created.
        RecyclerView separacoes = abrir(2);
        assertEquals(app().getString(R.string.message_separacao_vazio), texto(conteudo(), R.id.texte_recycler_vazio));

        novaSeparacao("SEPARACAO NOVA");
        esperar(() -> separacoes.getChildCount() == 1);
        assertEquals("SEPARACAO NOVA", texto(separacoes.getChildAt(0), R.id.text_nome_coleta_dado));

        clicar(conteudo().findViewById(R.id.rb_conferir_separacao));
        // The list reloads after the switch, so the test waits for the name of the separation
        // awaiting check instead of reading it at once.
        esperar(() -> "SEPARACAO FILIAL 5003".equals(texto(separacoes.getChildAt(0), R.id.text_nome_coleta_dado)));
        clicarItem(separacoes, 0);

        esperar(() -> tela(main) instanceof ContagemSeparacaoFragment);
        // Opening it loads the separation's order, with both its items, into
        // main.pedidoSelecionadaSeparacao.
        assertEquals(2, main.pedidoSelecionadaSeparacao.getItens().size());
    }

    @Test
    public void aCheckThatDiffersComesBackToRecountOnlyTheItemsThatDiffer() {
        conferirNaLoja2();
        conferir("1001", "12");
        // Counting 5 of PLU 1004 against the 6 separated makes the check differ, while 1001
        // matches at 12.
        conferir("1004", "5");
        enviar();
        assertTrue(main.pedidoSelecionadaSeparacao.getSeparacao().isDiverge());

        // After sending, the differing separation comes back marked for recount. Reopened, it
        // holds only item 1004, whose separated quantity is now the 5 that was counted.
        esperar(() -> main.separacoes.size() == 1 && main.separacoes.get(0).isRecontar());
        abrirConferencia();

        assertEquals(1, main.pedidoSelecionadaSeparacao.getItens().size());
        assertEquals(5, item(1004).getQuantidadeSeparada(), 0);
    }

    @Test
    public void aClearedCheckCountsFromZero() {
        conferirNaLoja2();
        conferir("1001", "12");
        // Clearing needs the word sim typed into a prompt, then shows a success message, dismissed
        // by ok, before the check screen returns.
        gaveta(R.id.nav_separacao_zerar);
        View zerar = conteudo();
        esperar(() -> zerar.findViewById(R.id.btn_default).getVisibility() == View.VISIBLE);
        clicar(zerar.findViewById(R.id.btn_default));
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_default_answer)).setText("sim");
        sim();
        ok();
        esperar(() -> tela(main) instanceof ContagemSeparacaoFragment);

        // Counting 12 after the clear leaves 12 both stored and on the item, not 24, which shows
        // the earlier 12 was wiped.
        conferir("1001", "12");

        assertEquals(12, conferidoNoAparelho(1001), 0);
        assertEquals(12, item(1001).getQuantidadeConferida(), 0);
    }

    @Test
    public void theOrdersOfTheSeparationAreListedAndTheChosenOnesReleased() {
        RecyclerView separacoes = abrir(1);
        novaSeparacao("SEPARACAO 1");
        clicarItem(separacoes, 0);
        esperar(() -> tela(main) instanceof PedidoSeparacaoFragment);
        RecyclerView pedidos = lista(R.id.recyclerview_pedido);
        // With no order selected the release button is disabled. Selecting row 0 enables it and
        // puts the selection count in the action bar title.
        assertFalse(conteudo().findViewById(R.id.btn_liberaSeparacao).isEnabled());

        clicarItem(pedidos, 0);
        assertEquals("5001", texto(pedidos.getChildAt(0), R.id.text_pedido));
        assertEquals("1  Pedido Selecionado", main.getSupportActionBar().getTitle());
        clicar(conteudo().findViewById(R.id.btn_liberaSeparacao));

        esperar(() -> tela(main) instanceof ListaProdutoSeparationFragment);
        // Releasing restores the app name as the title and shows the destination store and the
        // order's two products.
        assertEquals(app().getString(R.string.app_name), main.getSupportActionBar().getTitle());
        assertEquals("Supermercado Zenrebex Filial Centro", main.text_nome_loja_destino.getText().toString());
        assertEquals(2, lista(R.id.recyclerview_produto_separado).getAdapter().getItemCount());
    }

    @Test
    public void productsToPickAreFoundByCodeAndByScanAndOneIsPicked() {
        separarNaLoja(1);
        // A scanned barcode opens the same product dialog as a typed code; the dialog is cancelled
        // here before the typed pick.
        ler("7896016711114");
        assertEquals("ARROZ TIPO 1 GRAO BOM 5KG", texto(Apoio.dialogo().findViewById(android.R.id.content), R.id.text_descricao_produto));
        clicar(Apoio.dialogo().findViewById(R.id.btn_cancelar));

        separar("1001", "10");

        assertEquals(10, item(1001).getQuantidadeSeparada(), 0);
        // After 1001 is picked, the searched-products radio shows a single row with that PLU.
        clicar(conteudo().findViewById(R.id.rb_produto_pesquisado));
        RecyclerView produtos = lista(R.id.recyclerview_produto_separado);
        esperar(() -> produtos.getChildCount() == 1);
        assertEquals("1001", texto(produtos.getChildAt(0), R.id.text_plu));
    }

    @Test
    public void theCheckAddsWhatIsCountedByCodeByScanAndFromTheList() {
        conferirNaLoja2();
        conferir("1001", "5");
        assertEquals("1001", texto(conteudo(), R.id.text_codigo_digitado));
        // The last count shows under the code with three decimals and a comma as separator.
        assertEquals("5,000", texto(conteudo(), R.id.text_qtd_digitada));

        // After the scan the test calls onResume by hand and expects the list button to be
        // visible. The 2.5 typed next adds to the earlier 5, giving the 7.5 stored.
        ler("7891000100103");
        tela(main).onResume();
        assertEquals(View.VISIBLE, main.fab_list_Separacao.getVisibility());
        digitar(R.id.edit_quantidade_contada, "2.5", EditorInfo.IME_ACTION_DONE);
        assertEquals(7.5, conferidoNoAparelho(1001), 0);

        clicar(main.fab_list_Separacao);
        // The dialog's recycler view is reached as the parent of a row layout inside it. Picking
        // row 0 loads that product onto the check screen.
        RecyclerView produtos = (RecyclerView) Apoio.dialogo().findViewById(android.R.id.content).findViewById(R.id.layout_recebimento_produto_pesado).getParent();
        clicarItem(produtos, 0);
        assertEquals("DETERGENTE LIQUIDO BRILHO 500ML", texto(conteudo(), R.id.text_descricao_produto));

        // PLU 1002 is not in this order, so a message naming the product appears. Then a lone "."
        // is refused as a quantity, and nothing is stored for 1004.
        digitar(R.id.edit_codigo, "1002", EditorInfo.IME_ACTION_NEXT);
        assertEquals(app().getString(R.string.produto_nao_encontrado_pedido, "ARROZ TIPO 1 GRAO BOM 5KG"), Apoio.mensagemDialogo());
        ok();
        conferir("1004", ".");
        assertEquals(app().getString(R.string.message_invalida_quantidade), Apoio.mensagemDialogo());
        assertEquals(0, conferidoNoAparelho(1004), 0);
    }

    @Test
    public void changingACheckReplacesTheQuantityCounted() {
        conferirNaLoja2();
        conferir("1001", "5");

        // In change mode a count replaces the stored one, so 5 and then 2 leave 2, not 7.
        gaveta(R.id.nav_separacao_alterar);
        conferir("1001", "2");

        assertTrue(tela(main) instanceof AlterarContagemSeparacaoFragment);
        assertEquals(2, conferidoNoAparelho(1001), 0);
        assertEquals("2,000", texto(conteudo(), R.id.text_qtd_digitada));
    }

    @Test
    public void clearingTheSeparationNeedsItsConfirmation() {
        separarNaLoja(1);
        separar("1001", "10");
        gaveta(R.id.nav_separacao_zerar);
        View zerar = conteudo();
        esperar(() -> zerar.findViewById(R.id.btn_default).getVisibility() == View.VISIBLE);

        // The answer nao keeps the 10 picked and the prompt stays up, so sim is typed next into
        // the same dialog.
        clicar(zerar.findViewById(R.id.btn_default));
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_default_answer)).setText("nao");
        sim();
        assertEquals(10, new PedidoSeparacaoDAO(app()).verificaSeparacaoIniciada(main.pedidoSelecionadaSeparacao), 0);
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_default_answer)).setText("sim");
        sim();

        esperarDialogo(app().getString(R.string.message_zerar_separacao_sucesso));
        ok();
        assertTrue(tela(main) instanceof ListaProdutoSeparationFragment);
        assertEquals(0, new PedidoSeparacaoDAO(app()).verificaSeparacaoIniciada(main.pedidoSelecionadaSeparacao), 0);
    }

    @Test
    public void theSeparationSentReachesTheServerAndIsNoLongerPending() throws Exception {
        separarNaLoja(1);
        // Picking the full 24 and 10 of order 5001 and sending empties the device list. The server
        // then has nothing pending for store 1.
        separar("1001", "24");
        separar("1002", "10");
        enviar();

        assertTrue(main.separacoes.isEmpty());
        assertEquals("[]", Apoio.get("/api/Separacao/GetPedidosSeparacaoFull?loja=1&data=2000-01-01&macaddress=M&serial=S"));
    }

    @Test
    public void aPickOverTheQuantityOrderedIsRefused() {
        separarNaLoja(1);
        // The dialog and its field are kept so one quantity can be tried by both OK and
        // IME_ACTION_DONE. Each refuses 25 against the 24 ordered and leaves the item at 0, while
        // 24 is then accepted.
        digitar(R.id.edit_codigo, "1001", EditorInfo.IME_ACTION_NEXT);
        Dialog produto = Apoio.dialogo();
        EditText quantidade = produto.findViewById(R.id.edit_quantidade_contada);
        quantidade.setText("25");
        clicar(produto.findViewById(R.id.btn_ok));
        assertEquals("Quantidade digitada excede o solicitado", Apoio.mensagemDialogo());
        ok();
        quantidade.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Apoio.idle lets the editor action's work finish before the message is read, since no
        // clicar runs here to do it.
        Apoio.idle();
        assertEquals("Quantidade digitada excede o solicitado", Apoio.mensagemDialogo());
        ok();
        assertEquals(0, item(1001).getQuantidadeSeparada(), 0);

        quantidade.setText("24");
        clicar(produto.findViewById(R.id.btn_ok));
        assertEquals(24, item(1001).getQuantidadeSeparada(), 0);
    }

    @Test
    public void aScaleCodeGivesTheQuantityFromItsPriceAndOneWithAWrongDigitIsNotFound() {
        conferirNaLoja2();
        // The scale code resolves to the product and fills its quantity field. Changing only its
        // last digit makes the code unknown.
        digitar(R.id.edit_codigo, "2100100009984", EditorInfo.IME_ACTION_NEXT);
        assertEquals("LEITE INTEGRAL SERRA AZUL 1L", texto(conteudo(), R.id.text_descricao_produto));
        assertEquals("2.000", texto(conteudo(), R.id.edit_quantidade_contada));

        digitar(R.id.edit_codigo, "2100100009985", EditorInfo.IME_ACTION_NEXT);
        assertEquals(app().getString(R.string.produtonaoencontrado), Apoio.mensagemDialogo());
    }

    @Test
    public void inATwoStepStoreTheSentSeparationWaitsForItsCheckAndACheckAlikeFinishesIt() throws Exception {
        separarNaLoja(2);
        // Store 2's first order to separate is 5002, apart from 5003, which is already waiting for
        // its check.
        assertEquals("[5002]", main.pedidoSelecionadaSeparacao.getNumerosPedidos().toString());
        separar("1005", "36");
        enviar();

        // Once sent, the separation waits for its check next to 7001, both on the device list and
        // in the server's conferir=1 query.
        esperar(() -> main.separacoes.size() == 2);
        assertTrue(Apoio.get("/api/Separacao/GetSeparacao?loja=2&data=2000-01-01&conferir=1&macaddress=M&serial=S").contains("SEPARACAO 2"));
        clicar(conteudo().findViewById(R.id.rb_conferir_separacao));
        RecyclerView conferir = lista(R.id.recyclerview_separacao_mercadoria);
        esperar(() -> conferir.getChildCount() == 2);
        assertEquals("SEPARACAO 2", texto(conferir.getChildAt(0), R.id.text_nome_coleta_dado));
        clicarItem(conferir, 0);
        esperar(() -> tela(main) instanceof ContagemSeparacaoFragment);
        assertEquals(36, item(1005).getQuantidadeSeparada(), 0);
        // Sending with nothing counted shows the empty-check message instead of sending.
        gaveta(R.id.nav_separacao_enviar);
        View conferencia = conteudo();
        esperar(() -> app().getString(R.string.produto_conferido_separacao_vazio).equals(texto(conferencia, R.id.text_message_comunicacao)));

        // Counting the 36 of 1005 that were separated makes the check agree. The separation is
        // then not marked as differing and no longer appears in the server's conferir=0 query.
        gaveta(R.id.nav_separacao_conferir);
        conferir("1005", "36");
        enviar();

        assertFalse(main.pedidoSelecionadaSeparacao.getSeparacao().isDiverge());
        assertFalse(Apoio.get("/api/Separacao/GetSeparacao?loja=2&data=2000-01-01&conferir=0&macaddress=M&serial=S").contains("SEPARACAO 2"));
    }
}
