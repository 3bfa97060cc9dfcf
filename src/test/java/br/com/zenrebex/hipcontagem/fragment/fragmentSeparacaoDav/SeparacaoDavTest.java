/*
 * Runs the DAV picking module end to end under Robolectric, driving the screens as a user would.
 * Each test downloads store 1 through the drawer and opens menu 9, then types codes, scans,
 * answers dialogs and sends. It then checks the DAV held on main, the local PedidoDavDAO or the
 * ApiServer's lists. The private helpers chain in this order: abrir loads the DAV list, separarDav
 * opens the first DAV's picking, contar searches a code and confirms a quantity, and item reads
 * the picked state back from the DAV on main. Each test starts from the server and activity that
 * TelaSeparacao's @Before creates anew.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentSeparacaoDav;

import static br.com.zenrebex.hipcontagem.Apoio.app;
import static br.com.zenrebex.hipcontagem.Apoio.clicar;
import static br.com.zenrebex.hipcontagem.Apoio.esperar;
import static br.com.zenrebex.hipcontagem.Apoio.esperarDialogo;
import static br.com.zenrebex.hipcontagem.Apoio.mensagemDialogo;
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
import br.com.zenrebex.hipcontagem.dao.PedidoDavDAO;
import br.com.zenrebex.hipcontagem.fragment.fragmentSeparacao.TelaSeparacao;
import br.com.zenrebex.hipcontagem.model.ItemPedidoDav;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DAV picking (menu 9), behind the licence check, against the replacement server on loopback.
 * Store 1's DAV 3001 (web order 88001, ANA PAULA SOUZA) waits for its picking: PLU 1001 x 6, the
 * weighed 2001 x 0,800 kg and 1003 x 2; its DAV 3002 is already separated.
 */
@RunWith(RobolectricTestRunner.class)
public class SeparacaoDavTest extends TelaSeparacao {

    /** Downloads store 1 and opens the module from the menu, on the store's DAV orders. */
    private RecyclerView abrir() {
        // Position 1 of the store spinner, and module 9 of the menu; the inherited abrir waits for
        // the spinner's three entries before it selects.
        abrir(1, 9);
        // Polls until main holds the store's DAV list, so the RecyclerView returned next has rows
        // to show.
        esperar(() -> main.pedidoDavs != null);
        return lista(R.id.recyclerview_separacao_dav);
    }

    /** DAV 3001 chosen, on its picking. */
    private void separarDav() {
        // Row 0 is DAV 3001, because the list holds only the DAV still waiting; the first test
        // shows a single row.
        clicarItem(abrir(), 0);
        esperar(() -> tela(main) instanceof ListaProdutoSeparacaoDavFragment);
    }

    /**
     * Searches the items of the DAV selected on main, so it reads the objects the picking screen
     * changes.
     */
    private ItemPedidoDav item(int plu) {
        for (ItemPedidoDav item : main.pedidoDavSelecionado.getItemPedidoDavs()) {
            if (item.getCodigoPlu() == plu) {
                return item;
            }
        }
        // Carries the PLU, so a failing test names the code that is missing from the DAV.
        throw new AssertionError(plu);
    }

    /** The code searched, and the quantity typed in the dialog it opens; the dialog is returned. */
    private Dialog contar(String codigo, String quantidade) {
        // IME_ACTION_NEXT is what triggers the code search; a known code opens the quantity dialog
        // read on the next line.
        digitar(R.id.edit_codigo, codigo, EditorInfo.IME_ACTION_NEXT);
        Dialog produto = Apoio.dialogo();
        ((EditText) produto.findViewById(R.id.edit_quantidade_contada)).setText(quantidade);
        clicar(produto.findViewById(R.id.btn_ok));
        // Returns the dialog because a refused quantity keeps it open, and the caller can then
        // read the field's error or type again.
        return produto;
    }

    @Test
    public void theStoresDavsAreListedAndTheChosenOnesItemsFetchedWithItsCustomer() {
        RecyclerView davs = abrir();
        // DAV 3002 is already separated, so only one row is expected.
        esperar(() -> davs.getChildCount() == 1);
        // The row shows the web order number, 88001, not the DAV number 3001.
        assertEquals("88001", texto(davs.getChildAt(0), R.id.text_pedido));

        clicarItem(davs, 0);

        esperar(() -> tela(main) instanceof ListaProdutoSeparacaoDavFragment);
        // The three items are PLU 1001, 2001 and 1003.
        assertEquals(3, main.pedidoDavSelecionado.getItemPedidoDavs().size());
        // The DAV's customer name is shown in the destination field of the header.
        assertEquals("ANA PAULA SOUZA", main.text_nome_loja_destino.getText().toString());
        assertEquals(app().getString(R.string.lbl_title_dav, "3001"), main.text_nome_separacao.getText().toString());
    }

    @Test
    public void pickingADavFindsItsItemsByCodeAndScanAndRemovesOneAfterConfirmation() {
        separarDav();
        // An empty quantity is refused, and the dialog stays open with an error set on its field.
        Dialog produto = contar("1001", "");
        assertEquals(app().getString(R.string.message_erro_quantidade),
                ((EditText) produto.findViewById(R.id.edit_quantidade_contada)).getError().toString());
        ((EditText) produto.findViewById(R.id.edit_quantidade_contada)).setText("6");
        // Six matches the DAV's quantity for PLU 1001, so no question follows and the item counts
        // as separated.
        clicar(produto.findViewById(R.id.btn_ok));
        assertTrue(item(1001).isItemSeprado());

        ler("7891910000197");
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_quantidade_contada)).setText("2");
        clicar(Apoio.dialogo().findViewById(R.id.btn_ok));
        // The scanned code opens the dialog for PLU 1003, and the 2 typed there is stored on that
        // item.
        assertEquals(2, item(1003).getQuantiadeDigitada(), 0);

        // 9999 is in no item of the DAV.
        digitar(R.id.edit_codigo, "9999", EditorInfo.IME_ACTION_NEXT);
        assertEquals(app().getString(R.string.produtonaoencontrado), mensagemDialogo());
        ok();
        RecyclerView restantes = lista(R.id.recyclerview_produto_separado);
        // With PLUs 1001 and 1003 picked, only the weighed 2001 is left in the remaining list.
        esperar(() -> restantes.getChildCount() == 1);
        clicar(restantes.getChildAt(0).findViewById(R.id.image_view_exculir));
        assertEquals(app().getString(R.string.message_produto_separacao_dav_del, "QUEIJO MUSSARELA FATIADO KG"), mensagemDialogo());
        sim();
        // Removing the item marks it for exclusion; it is not counted as separated.
        assertTrue(item(2001).isExcluirItem());
        assertEquals(app().getString(R.string.message_produto_todos_separado), texto(conteudo(), R.id.text_produto_separado));
        // A removed item can no longer be found by its code.
        digitar(R.id.edit_codigo, "2001", EditorInfo.IME_ACTION_NEXT);
        assertEquals(app().getString(R.string.produtonaoencontrado), mensagemDialogo());
    }

    @Test
    public void clearingTheDavPickingNeedsItsConfirmation() {
        separarDav();
        contar("1001", "6");
        gaveta(R.id.nav_separacao_dav_zerar);
        // Clearing first needs the typed answer to be accepted: "nao" followed by Sim changes
        // nothing.
        clicar(conteudo().findViewById(R.id.btn_default));

        ((EditText) Apoio.dialogo().findViewById(R.id.edit_default_answer)).setText("nao");
        sim();
        // The DAO still returns 6, as it did after PLU 1001 was picked, so the picking was kept.
        assertEquals(6, new PedidoDavDAO(app()).verificarSeparacaoIniciada(main.pedidoDavSelecionado), 0);
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_default_answer)).setText("sim");
        sim();
        esperarDialogo(app().getString(R.string.message_zerar_separacao_sucesso));
        ok();

        // After a confirmed clear the DAO returns 0, and reopening the picking shows 1001 as not
        // separated.
        assertEquals(0, new PedidoDavDAO(app()).verificarSeparacaoIniciada(main.pedidoDavSelecionado), 0);
        gaveta(R.id.nav_separacao_dav_separar);
        esperar(() -> tela(main) instanceof ListaProdutoSeparacaoDavFragment);
        assertFalse(item(1001).isItemSeprado());
    }

    @Test
    public void theDavSentReachesTheServerAndCountsAsSeparated() throws Exception {
        separarDav();
        contar("1001", "6");
        contar("1003", "2");
        // The weighed PLU 2001 is typed as 800 for its 0,800 kg; with all three items exact, no
        // divergence question blocks the send.
        contar("2001", "800");

        enviar(R.id.nav_separacao_dav_enviar, R.string.sucesso_dav_enviado);

        // After sending, the screen returns to the store's DAV list, which is now empty.
        esperar(() -> tela(main) instanceof LojaSeparacaoDavFragment && main.pedidoDavs.isEmpty());
        // The server now lists web order 88001 among the separated DAVs.
        assertTrue(Apoio.get("/api/SeparacaoDav/GetPedidosSeparacaoDav?loja=1&macaddress=M&serial=S&isSeparado=true").contains("88001"));
    }

    @Test
    public void aQuantityOtherThanTheDavsAsksBeforeItIsKeptAndAWeighedOneMustBePositive() {
        separarDav();
        // Seven exceeds the DAV's 6, so the app asks whether to keep the larger quantity.
        contar("1001", "7");
        assertEquals(app().getString(R.string.message_produto_quantidade_maior), mensagemDialogo());
        // Answering no leaves the item unseparated and brings the quantity dialog back.
        clicar(Apoio.dialogo().findViewById(R.id.btn_nao));
        assertFalse(item(1001).isItemSeprado());
        Dialog produto = Apoio.dialogo();
        ((EditText) produto.findViewById(R.id.edit_quantidade_contada)).setText("5");
        clicar(produto.findViewById(R.id.btn_ok));
        // Five is below 6, and answering yes keeps 5 as the typed quantity.
        assertEquals(app().getString(R.string.message_produto_quantidade_menor), mensagemDialogo());
        sim();
        assertEquals(5, item(1001).getQuantiadeDigitada(), 0);

        // Zero is refused for the weighed item, which stays unseparated.
        contar("2001", "0");
        assertEquals(app().getString(R.string.message_quantidade_invalida), mensagemDialogo());
        assertFalse(item(2001).isItemSeprado());
    }

    @Test
    public void aDavWithItemsNotPickedIsSentOnlyWhenConfirmed() throws Exception {
        separarDav();
        contar("1001", "6");
        gaveta(R.id.nav_separacao_dav_enviar);
        View envio = conteudo();
        esperar(() -> envio.findViewById(R.id.btn_comunicacao).getVisibility() == View.VISIBLE);

        clicar(envio.findViewById(R.id.btn_comunicacao));
        // With only PLU 1001 picked, sending asks about the divergence first.
        assertEquals(app().getString(R.string.message_separacao_dav_divergente), mensagemDialogo());
        // Answering no cancels the send; the second press on the button is confirmed with yes, and
        // the DAV reaches the server.
        clicar(Apoio.dialogo().findViewById(R.id.btn_nao));
        clicar(envio.findViewById(R.id.btn_comunicacao));
        sim();

        esperarDialogo(app().getString(R.string.sucesso_dav_enviado));
        assertTrue(Apoio.get("/api/SeparacaoDav/GetPedidosSeparacaoDav?loja=1&macaddress=M&serial=S&isSeparado=true").contains("88001"));
    }
}
