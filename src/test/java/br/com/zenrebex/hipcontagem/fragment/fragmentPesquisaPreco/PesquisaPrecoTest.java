/*
 * Drives the competitor price-research screens of MainActivity through their views, then checks
 * the outcome in the DAOs, in MainActivity's public fields or in what the loopback ApiServer
 * received. Each test gets its own server and an activity opened on store 1 in iniciar, and parar
 * stops that server afterwards. Most tests reach their screen through abrirConcorrente1 or
 * abrirPesquisa, which open menu 7, pick the first competitor, create a research named "SEMANA 1"
 * and open its product list. Other screens of the module are reached through drawer. Asynchronous
 * loads are awaited with esperar, recarregar and Apoio.idle before anything is asserted, so
 * assertions read settled lists.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentPesquisaPreco;

import static br.com.zenrebex.hipcontagem.Apoio.app;
import static br.com.zenrebex.hipcontagem.Apoio.clicar;
import static br.com.zenrebex.hipcontagem.Apoio.digitar;
import static br.com.zenrebex.hipcontagem.Apoio.esperar;
import static br.com.zenrebex.hipcontagem.Apoio.esperarDialogo;
import static br.com.zenrebex.hipcontagem.Apoio.tela;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.Apoio;
import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.dao.ConcorrenteDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoPesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.dao.PesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.NovoProduto;
import br.com.zenrebex.hipcontagem.model.ProdutoConcorrente;
import br.com.zenrebex.hipcontagem.model.ProdutoPesquisa;
import br.com.zenrebex.hipcontagem.stubs.ApiServer;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskInsertDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskInsertDAO;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/**
 * Price research at competitors (menu 7), behind the licence check, with store 1's data (its
 * competitors and the server's research of PLUs 1001, 1002 and 1003) downloaded from the
 * replacement server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PesquisaPrecoTest {

    /**
     * Loopback server started anew for every test and stopped in parar; its dados() record what
     * the app sent.
     */
    private ApiServer api;
    /**
     * Activity under test; assertions read its public fields (concorrentes,
     * concorrenteSelecionado, pesquisaPreco, pesquisaPrecos, pesquisaPrecosEnviados) directly.
     */
    private MainActivity main;

    @Before
    public void iniciar() throws Exception {
        api = Apoio.servidor();
        main = Apoio.abrirComLoja1();
        // Saves store 1 in the preferences once the activity is open, so the screens the tests
        // open afterwards read it.
        PrefsUtil.saveLoja(app(), 1, 1);
    }

    @After
    public void parar() {
        Apoio.parar(api);
    }

    private View item(int lista, int posicao) {
        // Looks the list up on the current fragment's view at each call, because every navigation
        // or reload replaces that view.
        return Apoio.item(tela(main).getView(), lista, posicao);
    }

    /** Runs an action that reloads the competitor's researches, and waits for the new lists. */
    private void recarregar(Runnable acao) {
        // Only main.pesquisaPrecosEnviados is handed to the wait, so the action passed in must be
        // one that makes the screen assign that field anew.
        Apoio.esperarNovo(() -> main.pesquisaPrecosEnviados, acao);
    }

    /** Opens the module from the menu on store 1 and chooses its first competitor. */
    private void abrirConcorrente1() {
        main.mudarFragmentLoing(7);
        // The competitor list arrives asynchronously from the server, and the click below needs
        // its rows.
        esperar(() -> main.concorrentes != null);
        // Choosing competitor 0 loads its researches, which is why the click runs inside
        // recarregar.
        recarregar(() -> clicar(item(R.id.recyclerview_concorrente, 0)));
    }

    /** A new research of competitor 1, opened on its list of products. */
    private View abrirPesquisa() {
        abrirConcorrente1();
        // The new-research button asks for a name in a dialog; confirming it with Sim creates the
        // research and reloads the lists.
        clicar(main.fab_novo_coleta_dado);
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_default_answer)).setText("SEMANA 1");
        recarregar(() -> clicar(Apoio.dialogo().findViewById(R.id.btn_sim)));
        // The newly created research is the only unsent one, so it sits at position 0; its card
        // opens the product list.
        clicar(item(R.id.recyclerview_concorrente_pesquisa, 0).findViewById(R.id.cardview_coleta_dado));
        // The returned view must belong to the product list, so the wait holds until that fragment
        // is current.
        esperar(() -> tela(main) instanceof ListaPesquisaPercoFragment);
        return tela(main).getView();
    }

    private View drawer(int item) {
        // Selects a drawer entry through Apoio.item and returns the view of the screen that entry
        // opens.
        return Apoio.item(main, item);
    }

    private double preco(int plu) {
        // Price saved on the device for plu in the open research; tests read 0.0 where nothing was
        // accepted or after clearing.
        return new PesquisaPrecoDAO(app()).existeProdutoPrecoPesquisado(main.pesquisaPreco, plu);
    }

    /** Competitor 1's research already sent, of which the server refused PLU 1002. */
    private static void pesquisaEnviada() {
        ProdutoConcorrente enviada = new ProdutoConcorrente(1, 1, 40, new Date());
        ProdutoPesquisa aceita = new ProdutoPesquisa(1001, 4.59, new Date(), false, null);
        // Only 1001 is marked sent, so 1002 is the item the history lists under its not-sent
        // filter.
        aceita.setEnviado(true);
        enviada.getPesquisas().add(aceita);
        enviada.getPesquisas().add(new ProdutoPesquisa(1002, 26.5, new Date(), false, null));
        // Written straight into the history table, so the research counts as already sent without
        // any request to the server.
        new HistoricoPesquisaPrecoDAO(app()).inserirHistorico(enviada);
    }

    /** Prices a product of the research list through its price dialog. */
    private void pesquisarNaLista(View lista, String codigo, String digitos) {
        // Typing the code with IME_ACTION_NEXT filters the list down, leaving the wanted product
        // at position 0.
        digitar(lista, R.id.edit_codigo, codigo, EditorInfo.IME_ACTION_NEXT);
        clicar(item(R.id.recyclerview_pesquisa_preco, 0).findViewById(R.id.layout_produto_pesquisa));
        EditText preco = Apoio.dialogo().findViewById(R.id.edit_preco_concorrente_novo_produto);
        // Digits only: the price mask places the cents, so "2690" is saved as 26.90.
        preco.setText(digitos);
        // IME_ACTION_DONE on the price field is what saves the price and closes the dialog.
        preco.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Lets the save finish before callers read the DAO.
        Apoio.idle();
    }

    @Test
    public void theStoresCompetitorsComeFromTheServerAndTheirResearchesAreListedAndChosen() {
        // Competitors stored for store 1 are deleted, so the list can only be filled from the
        // server.
        new ConcorrenteDAO(app()).excluirConcorrente(1);
        pesquisaEnviada();
        abrirConcorrente1();
        // Index 1 of the loaded list, while the chosen competitor below is the one at position 0.
        assertEquals("ATACADAO VALE", main.concorrentes.get(1).getNome());
        assertEquals("MERCADO BOM PRECO", main.concorrenteSelecionado.getNome());
        // Nothing has been researched on the device yet, so the unsent list is empty.
        assertEquals(0, main.pesquisaPrecos.size());
        View tela = tela(main).getView();
        // The sent filter shows the one research written by pesquisaEnviada.
        clicar(tela.findViewById(R.id.rb_enviados));
        assertEquals(1, ((RecyclerView) tela.findViewById(R.id.recyclerview_concorrente_pesquisa)).getAdapter().getItemCount());

        // Back to the unsent filter, so the research created next appears at position 0.
        clicar(tela.findViewById(R.id.rb_nao_enviados));
        View lista = abrirPesquisa();
        assertEquals("SEMANA 1", main.pesquisaPreco.getNome());
        // Three products: the server's research covers PLUs 1001, 1002 and 1003.
        assertEquals(3, ((RecyclerView) lista.findViewById(R.id.recyclerview_pesquisa_preco)).getAdapter().getItemCount());
    }

    @Test
    public void theResearchListSearchesByBarcodeOrPluKeepsTheResearchedApartAndOffersUnknownCodes() {
        View lista = abrirPesquisa();
        RecyclerView produtos = lista.findViewById(R.id.recyclerview_pesquisa_preco);
        // A barcode narrows the list to its one product, the milk checked below.
        digitar(lista, R.id.edit_codigo, "7891000100103", EditorInfo.IME_ACTION_NEXT);
        assertEquals(1, produtos.getAdapter().getItemCount());
        assertEquals("LEITE INTEGRAL SERRA AZUL 1L", ((TextView) item(R.id.recyclerview_pesquisa_preco, 0).findViewById(R.id.text_descricao_produto)).getText().toString());

        // Pricing 1002 at "2690" stores 26.9 and takes it out of the default list, which drops
        // from 3 to 2.
        pesquisarNaLista(lista, "1002", "2690");
        assertEquals(26.9, preco(1002), 0.001);
        assertEquals(2, produtos.getAdapter().getItemCount());
        // The filter panel's "researched" option shows only the product priced above.
        clicar(lista.findViewById(R.id.image_view_filtro));
        clicar(lista.findViewById(R.id.rb_produto_pesquisado));
        assertEquals(1, produtos.getAdapter().getItemCount());
        // Under the researched filter, 1001 has no price yet, so the screen shows the
        // not-researched message.
        digitar(lista, R.id.edit_codigo, "1001", EditorInfo.IME_ACTION_NEXT);
        assertEquals(app().getString(R.string.message_produto_nao_pesquisado), ((TextView) lista.findViewById(R.id.text_produto_pesquisa_preco)).getText().toString());

        // A barcode unknown to the device leads to an offer to register it.
        digitar(lista, R.id.edit_codigo, "7899999999999", EditorInfo.IME_ACTION_NEXT);
        esperarDialogo(app().getString(R.string.produtonaoencontrado_cadastralo));
    }

    @Test
    public void aPriceIsRecordedTheLastReadingShownAndAMissingPriceRefused() {
        // This setting hides the price area on the research screen, as the GONE check below shows.
        PrefsUtil.saveDesabilitaPrecoPesquisaPreco(app(), true);
        abrirPesquisa();
        View tela = drawer(R.id.nav_pesquisa_pesquisar);
        assertTrue(tela(main) instanceof PesquisaPercoFragment);
        digitar(tela, R.id.edit_codigo, "1002", EditorInfo.IME_ACTION_NEXT);
        assertEquals(View.GONE, tela.findViewById(R.id.layout_preco).getVisibility());

        // An empty price is refused with the price error and a zero price with the zero-price
        // message; each dialog is closed with OK, and 1002 stays at 0.0.
        digitar(tela, R.id.edit_preco_concorrente, "", EditorInfo.IME_ACTION_DONE);
        clicar(esperarDialogo(app().getString(R.string.message_erro_preco)).findViewById(R.id.btn_ok));
        digitar(tela, R.id.edit_preco_concorrente, "0", EditorInfo.IME_ACTION_DONE);
        clicar(esperarDialogo(app().getString(R.string.message_preco_zero)).findViewById(R.id.btn_ok));
        assertEquals(0.0, preco(1002), 0.001);

        // "2790" is saved as 27.90 and shown as the last reading, with its description.
        digitar(tela, R.id.edit_preco_concorrente, "2790", EditorInfo.IME_ACTION_DONE);
        assertEquals(27.9, preco(1002), 0.001);
        assertEquals("ARROZ TIPO 1 GRAO BOM 5KG", ((TextView) tela.findViewById(R.id.text_descricao)).getText().toString());
        // The pt-BR currency format can put a no-break space after R$; it is swapped for a plain
        // space, so the comparison holds either way.
        assertEquals("R$ 27,90", ((TextView) tela.findViewById(R.id.text_preco_digitado)).getText().toString().replace('\u00a0', ' '));
    }

    /** The products registered on the device, with an unknown barcode offered for registration. */
    private Dialog cadastrarNovoProduto() {
        // Registration dialog for the barcode 7899999999999, reached from the new-products screen
        // after its unknown-code offer is accepted with Sim.
        abrirPesquisa();
        digitar(drawer(R.id.nav_pesquisa_novos), R.id.edit_codigo, "7899999999999", EditorInfo.IME_ACTION_NEXT);
        clicar(esperarDialogo(app().getString(R.string.produtonaoencontrado_cadastralo)).findViewById(R.id.btn_sim));
        return Apoio.dialogo();
    }

    @Test
    public void aNewProductIsRegisteredByBarcodeChangedAndDeletedAfterConfirmation() {
        Dialog cadastro = cadastrarNovoProduto();
        ((EditText) cadastro.findViewById(R.id.edit_descricao_novo_produto)).setText("SUCO UVA 1L");
        ((EditText) cadastro.findViewById(R.id.edit_preco_concorrente_novo_produto)).setText("650");
        clicar(cadastro.findViewById(R.id.btn_cadastrar));
        clicar(esperarDialogo(app().getString(R.string.message_cadastro_produto_sucesso)).findViewById(R.id.btn_ok));
        assertEquals(6.5, new ProdutoDAO(app()).buscarNovoProduto(7899999999999L).getPreco(), 0.001);

        // The edit icon reopens the same registration dialog prefilled; saving it updates the
        // description.
        clicar(item(R.id.recyclerview_novo_produto, 0).findViewById(R.id.image_view_editar));
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_descricao_novo_produto)).setText("SUCO DE UVA 1L");
        clicar(Apoio.dialogo().findViewById(R.id.btn_cadastrar));
        clicar(esperarDialogo(app().getString(R.string.message_alterar_produto_sucesso)).findViewById(R.id.btn_ok));
        assertEquals("SUCO DE UVA 1L", new ProdutoDAO(app()).buscarNovoProduto(7899999999999L).getDescricao());

        // Deleting requires typing "sim" in the confirmation dialog before Sim is pressed.
        clicar(item(R.id.recyclerview_novo_produto, 0).findViewById(R.id.image_view_exculir));
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_default_answer)).setText("sim");
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));
        clicar(esperarDialogo(app().getString(R.string.message_excluir_produto_sucesso)).findViewById(R.id.btn_ok));
        assertNull(new ProdutoDAO(app()).buscarNovoProduto(7899999999999L));
    }

    @Test
    public void theHistoryShowsASentResearchAndSendsItAgain() {
        pesquisaEnviada();
        abrirConcorrente1();
        // The sent filter lists the research written by pesquisaEnviada; clicking its row opens
        // the history detail.
        clicar(tela(main).getView().findViewById(R.id.rb_enviados));
        clicar(item(R.id.recyclerview_concorrente_pesquisa, 0).findViewById(R.id.layout_historico_contagem));
        esperar(() -> tela(main) instanceof HistoricoPesquisaPrecoFragment);
        View tela = tela(main).getView();
        RecyclerView produtos = tela.findViewById(R.id.recyclerview_historico_pesquisa_preco_detalhe);
        // By default the detail lists the one sent item, 1001; switching to not-sent shows the
        // refused 1002, the rice.
        assertEquals(1, produtos.getAdapter().getItemCount());
        clicar(tela.findViewById(R.id.rb_nao_enviados));
        assertEquals("ARROZ TIPO 1 GRAO BOM 5KG", ((TextView) item(R.id.recyclerview_historico_pesquisa_preco_detalhe, 0).findViewById(R.id.text_descricao_produto)).getText().toString());

        assertEquals(View.VISIBLE, tela.findViewById(R.id.image_view_reenviar_pesquisa).getVisibility());
        // Resending posts the whole research, both items, as the count of "pesquisas" received
        // checks.
        clicar(tela.findViewById(R.id.image_view_reenviar_pesquisa));
        esperarDialogo(app().getString(R.string.sucesso_pesquisa_preco));
        JsonObject recebida = api.dados().pesquisasRecebidas().get(0).getAsJsonObject();
        assertEquals(2, recebida.getAsJsonArray("pesquisas").size());

        // With the success dialog dismissed, back leaves the history for the competitor screen.
        Apoio.dialogo().dismiss();
        main.onBackPressed();
        Apoio.idle();
        assertTrue(tela(main) instanceof LojaConcorrenteFragment);
    }

    @Test
    public void theResearchIsClearedAfterItsTypedConfirmation() {
        View lista = abrirPesquisa();
        // 1002 is priced at 26.9 first, so the clearing below has something to remove.
        pesquisarNaLista(lista, "1002", "2690");

        View tela = drawer(R.id.nav_pesquisa_zerar);
        // The clear button appears only once the screen has loaded, hence the wait.
        esperar(() -> tela.findViewById(R.id.btn_default).getVisibility() == View.VISIBLE);
        clicar(tela.findViewById(R.id.btn_default));
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_default_answer)).setText("nao");
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));
        assertEquals(26.9, preco(1002), 0.001);
        ((EditText) Apoio.dialogo().findViewById(R.id.edit_default_answer)).setText("sim");
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));
        clicar(esperarDialogo(app().getString(R.string.message_zerar_pesqusa_preco_sucesso)).findViewById(R.id.btn_ok));

        // After the success message the app returns to the product list, where all three products
        // are unpriced again.
        esperar(() -> tela(main) instanceof ListaPesquisaPercoFragment);
        assertEquals(0.0, preco(1002), 0.001);
        assertEquals(3, ((RecyclerView) tela(main).getView().findViewById(R.id.recyclerview_pesquisa_preco)).getAdapter().getItemCount());
    }

    @Test
    public void aSentResearchReachesTheServerAndIsKeptAsSent() {
        pesquisarNaLista(abrirPesquisa(), "1002", "2690");
        // Apoio.enviar triggers the send on the send screen opened from the drawer.
        Apoio.enviar(Apoio.item(main, R.id.nav_pesquisa_enviar));

        // Closing the success dialog reloads the lists, so that OK click runs inside recarregar.
        recarregar(() -> clicar(esperarDialogo(app().getString(R.string.sucesso_pesquisa_preco)).findViewById(R.id.btn_ok)));
        // First item of the first research the server received: the one priced product, PLU 1002
        // at 26.9.
        JsonObject item = api.dados().pesquisasRecebidas().get(0).getAsJsonObject().getAsJsonArray("pesquisas").get(0).getAsJsonObject();
        assertEquals(1002, item.get("PLU").getAsInt());
        assertEquals(26.9, item.get("Preco").getAsDouble(), 0.001);
        // The research moves from the unsent list to the sent one.
        assertEquals(0, main.pesquisaPrecos.size());
        assertEquals(1, main.pesquisaPrecosEnviados.size());
    }

    @Test
    public void withTheCsvSettingTheResearchIsExportedInsteadAndKeptAsSent() throws Exception {
        // With CSV export on, the send writes a file and shares it instead of calling the server.
        PrefsUtil.saveExportaCSVPesquisaPreco(app(), true);
        pesquisarNaLista(abrirPesquisa(), "1002", "2690");
        Apoio.enviar(Apoio.item(main, R.id.nav_pesquisa_enviar));

        // The share chooser is started for a result; the test waits until that start is recorded.
        esperar(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult envio = shadowOf(main).getNextStartedActivityForResult();
        // Intent.createChooser keeps the target intent under EXTRA_INTENT, whose EXTRA_STREAM URI
        // names the CSV.
        Intent compartilhar = envio.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The file is resolved in the app's external files directory by the URI's last path
        // segment.
        File csv = new File(main.getExternalFilesDir(null), ((android.net.Uri) compartilhar.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // One semicolon-separated line per item: PLU, barcode, description, then the price with a
        // dot, here 26.9.
        assertTrue(new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8).contains("1002;7896016711114;ARROZ TIPO 1 GRAO BOM 5KG;26.9;"));
        // Returning RESULT_OK from the share marks the research as sent and reloads the lists.
        recarregar(() -> shadowOf(main).receiveResult(envio.intent, Activity.RESULT_OK, null));
        assertEquals(0, api.dados().pesquisasRecebidas().size());
        assertEquals(1, main.pesquisaPrecosEnviados.size());
        // The exported file is deleted once the share has returned.
        assertFalse(csv.exists());
    }

    @Test
    public void pricesAreMaskedAsTypedAndSavedAsNumbers() {
        abrirPesquisa();
        View tela = drawer(R.id.nav_pesquisa_pesquisar);
        EditText preco = tela.findViewById(R.id.edit_preco_concorrente);
        digitar(tela, R.id.edit_codigo, "1002", EditorInfo.IME_ACTION_NEXT);
        // The mask fills from the right: "5" becomes "0,05", and "123456789" becomes
        // "1.234.567,89" with dot thousands separators.
        preco.setText("5");
        assertEquals("0,05", preco.getText().toString());
        preco.setText("123456789");
        assertEquals("1.234.567,89", preco.getText().toString());
        preco.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Apoio.idle();
        // The masked text is saved as the number 1234567.89.
        assertEquals(1234567.89, preco(1002), 0.001);
    }

    @Test
    public void familyPricesAreAskedOnlyWhenTheSettingAsks() {
        // With the family setting at 2, reading 1003 shows no dialog at all.
        PrefsUtil.savePesquisaPrecoFamilia(app(), 2);
        abrirPesquisa();
        digitar(drawer(R.id.nav_pesquisa_pesquisar), R.id.edit_codigo, "1003", EditorInfo.IME_ACTION_NEXT);
        assertNull(Apoio.dialogo());

        // With the setting at 1, the screen is opened again and the same reading asks the family
        // question; answering Sim flags the saved price to update the family.
        PrefsUtil.savePesquisaPrecoFamilia(app(), 1);
        View tela = drawer(R.id.nav_pesquisa_pesquisar);
        digitar(tela, R.id.edit_codigo, "1003", EditorInfo.IME_ACTION_NEXT);
        clicar(esperarDialogo(app().getString(R.string.message_pergunta_familia)).findViewById(R.id.btn_sim));
        digitar(tela, R.id.edit_preco_concorrente, "1799", EditorInfo.IME_ACTION_DONE);
        assertTrue(new PesquisaPrecoDAO(app()).listarProdutoPesquisado(main.pesquisaPreco).get(0).isAtualizaFamilia());
    }

    @Test
    public void aNewProductNeedsADescriptionAndAPrice() {
        Dialog cadastro = cadastrarNovoProduto();
        EditText descricao = cadastro.findViewById(R.id.edit_descricao_novo_produto);
        EditText preco = cadastro.findViewById(R.id.edit_preco_concorrente_novo_produto);
        Button cadastrar = cadastro.findViewById(R.id.btn_cadastrar);

        clicar(cadastrar);
        assertEquals(app().getString(R.string.message_descricao_vazio), descricao.getError());
        descricao.setText("SUCO UVA 1L");
        clicar(cadastrar);
        assertEquals(app().getString(R.string.message_erro_preco), preco.getError());
        preco.setText("0");
        clicar(cadastrar);
        assertEquals(app().getString(R.string.message_preco_zero), preco.getError());
        assertNull(new ProdutoDAO(app()).buscarNovoProduto(7899999999999L));
    }

    @Test
    public void theInsertTaskSavesAResearchedPriceAndANewProduct() {
        abrirPesquisa();
        // Single-element arrays let the anonymous handler update the counter and the error, which
        // it could not do with plain local variables.
        int[] salvos = new int[1];
        Exception[] erro = new Exception[1];
        HandlerTaskInsertDAO handler = new HandlerTaskInsertDAO() {
            public void onPreHandle() {
            }

            public void onSuccess(int opcao) {
                salvos[0]++;
            }

            public void onError(Exception e) {
                erro[0] = e;
            }
        };
        // Each TaskInsertDAO gets an option number together with the model it saves: a researched
        // price for 1003 and a new product.
        new TaskInsertDAO(handler, 17, new ProdutoPesquisa(1003, 3.49, new Date(), false, main.pesquisaPreco)).execute(app());
        new TaskInsertDAO(handler, 18, new NovoProduto(7899999999999L, "SUCO UVA 1L", 6.5, new Date())).execute(app());
        // Waits until either task reports an error or both report success.
        esperar(() -> erro[0] != null || salvos[0] == 2);
        assertNull(erro[0]);
        assertEquals(3.49, preco(1003), 0.001);
        assertEquals("SUCO UVA 1L", new ProdutoDAO(app()).buscarNovoProduto(7899999999999L).getDescricao());
    }
}
