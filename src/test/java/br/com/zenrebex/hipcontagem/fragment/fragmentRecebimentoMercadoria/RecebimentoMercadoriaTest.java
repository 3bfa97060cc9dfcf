/*
 * Tests goods receiving by driving the receiving screens with ADMIN logged in and store 1's data
 * downloaded in iniciar through the update-data screen. pedidosDaLoja1 opens menu 3 and picks
 * store 1; receberPedidos selects orders and releases them, which leads to the counting screen.
 * The local digitar, confirmar, validade and contar helpers fill the code, expiry date, lot and
 * quantity fields. abrirMultiData and devolver run the MultiDataActivity round trip for several
 * dates per item. Outcomes are read through itemNoAparelho from PedidoDAO, from the history screen
 * or from the server's pending orders.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentRecebimentoMercadoria;

import static br.com.zenrebex.hipcontagem.Apoio.app;
import static br.com.zenrebex.hipcontagem.Apoio.clicar;
import static br.com.zenrebex.hipcontagem.Apoio.esperar;
import static br.com.zenrebex.hipcontagem.Apoio.esperarDialogo;
import static br.com.zenrebex.hipcontagem.Apoio.tela;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.Apoio;
import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.activity.MultiDataActivity;
import br.com.zenrebex.hipcontagem.dao.HistoricoRecibementoMercadoriaDAO;
import br.com.zenrebex.hipcontagem.dao.PedidoDAO;
import br.com.zenrebex.hipcontagem.model.ItemPedido;
import br.com.zenrebex.hipcontagem.model.Pedido;
import br.com.zenrebex.hipcontagem.model.ProdutoRecebido;
import br.com.zenrebex.hipcontagem.model.Usuario;
import br.com.zenrebex.hipcontagem.model.Validade;
import br.com.zenrebex.hipcontagem.stubs.ApiServer;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Goods receiving, behind the licence check, with store 1's data downloaded from the replacement
 * server on loopback: orders 4501 (PLU 1001, 120 units; PLU 2001, weighed, 6.5 kg) and 4502
 * (PLU 1002, 40 units; PLU 1003, 24 units).
 */
@RunWith(RobolectricTestRunner.class)
public class RecebimentoMercadoriaTest {

    private ApiServer api;
    private MainActivity main;
    /**
     * Intent that started the last MultiDataActivity, kept so devolver can return the result
     * against that request.
     */
    private Intent multiData;

    private static void escolherLoja1(View tela) {
        Spinner lojas = tela.findViewById(R.id.spinner_lojas);
        // The spinner is filled asynchronously; position 1 is the one taken as store 1.
        esperar(() -> lojas.getCount() == 3);
        // Passing false for animate selects the entry directly; idle then lets the selection
        // listener load the store.
        lojas.setSelection(1, false);
        Apoio.idle();
    }

    /** ADMIN logged in, with the settings of a device that picks its store, and store 1 downloaded. */
    @Before
    public void iniciar() throws Exception {
        api = Apoio.servidor();
        main = Apoio.abrirMainLicenciada();
        // ADMIN with every boolean permission of the constructor set to true.
        main.usuario = new Usuario("ADMIN", "0", true, true, true, true, true, true);
        Apoio.configurar(0);
        // Downloads store 1 through the update screen: pick the store, confirm with Sim, then
        // close the success message.
        main.onNavigationItemSelected(main.menu.findItem(R.id.nav_atualizar_dados));
        Apoio.idle();
        View tela = tela(main).getView();
        escolherLoja1(tela);
        clicar(tela.findViewById(R.id.btn_atualizar_dados));
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));
        clicar(esperarDialogo(app().getString(R.string.message_sucesso_atulizacao)).findViewById(R.id.btn_ok));
    }

    @After
    public void parar() {
        Apoio.parar(api);
    }

    /** The module opened from the menu, store 1 chosen: its orders from the server. */
    private View pedidosDaLoja1() {
        main.mudarFragmentLoing(3);
        Apoio.idle();
        View tela = tela(main).getView();
        escolherLoja1(tela);
        // Waits until the orders have loaded and the receiving layout is visible.
        esperar(() -> main.pedidos != null && tela.findViewById(R.id.layout_recebimento_mercadoria).getVisibility() == View.VISIBLE);
        return tela;
    }

    private String tituloSelecao() {
        // The action-mode bar's title carries the selection count, e.g. "2 Pedidos Selecionados".
        return ((ActionBarContextView) main.findViewById(R.id.action_mode_bar)).getTitle().toString();
    }

    /** Orders selected (4501 first, 4502 second) and released: the receiving starts on the counting screen. */
    private void receberPedidos(View tela, int... posicoes) {
        RecyclerView lista = tela.findViewById(R.id.recyclerview_recebimento_mercadoria);
        // A long click starts selection mode with the first order; plain clicks then add the
        // others.
        Apoio.itemDaLista(lista, posicoes[0]).performLongClick();
        Apoio.idle();
        for (int i = 1; i < posicoes.length; i++) {
            Apoio.itemDaLista(lista, posicoes[i]).performClick();
            Apoio.idle();
        }
        clicar(tela.findViewById(R.id.btn_liberaRecebimento));
        // The counting screen is replaced asynchronously, so the wait also needs its view to
        // exist.
        esperar(() -> tela(main) instanceof ContagemRecebimentoMercadoriaFragment && tela(main).getView() != null);
    }

    private static String data(int dias) {
        Calendar dia = Calendar.getInstance();
        dia.add(Calendar.DATE, dias);
        // Date n days from today as ddMMyyyy digits without separators; e.g. data(200) is 200 days
        // ahead, far enough not to trigger the near-expiry warning.
        return new SimpleDateFormat("ddMMyyyy").format(dia.getTime());
    }

    /**
     * Sets the text without any editor action, unlike Apoio.digitar.
     */
    private static void digitar(View tela, int campo, String texto) {
        EditText edit = tela.findViewById(campo);
        edit.setText(texto);
        Apoio.idle();
    }

    private static void confirmar(View tela, int campo, String texto, int acao) {
        digitar(tela, campo, texto);
        ((EditText) tela.findViewById(campo)).onEditorAction(acao);
        Apoio.idle();
    }

    /** An expiry date, its lot and the units received of it, on a counting screen or MultiDataActivity. */
    private static void validade(View tela, String validade, String lote, String quantidade) {
        digitar(tela, R.id.edit_dt_validade_produto, validade);
        digitar(tela, R.id.edit_lote, lote);
        // DONE on the quantity saves the date, lot and quantity for the item on screen.
        confirmar(tela, R.id.edit_quantidade_contada, quantidade, EditorInfo.IME_ACTION_DONE);
    }

    /** One item counted in units, with its expiry date and lot, on a counting screen. */
    private static void contar(View tela, String codigo, String validade, String lote, String quantidade) {
        confirmar(tela, R.id.edit_codigo, codigo, EditorInfo.IME_ACTION_NEXT);
        validade(tela, validade, lote, quantidade);
    }

    /** MultiDataActivity opened by the counting screen's button for the item on it. */
    private MultiDataActivity abrirMultiData(View tela) {
        clicar(tela.findViewById(R.id.image_view_incluir_data));
        // Robolectric only records the start, so the intent is taken from the shadow and the
        // activity is built from it.
        multiData = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MultiDataActivity.class, multiData).setup().get();
    }

    /** MultiDataActivity's answer handed back to the screen that opened it. */
    private void devolver(MultiDataActivity multi) {
        // Hands MultiDataActivity's result code and data to the activity as the answer to
        // multiData.
        shadowOf(main).receiveResult(multiData, shadowOf(multi).getResultCode(), shadowOf(multi).getResultIntent());
        Apoio.idle();
    }

    /** Both orders received, PLU 1002 counted: 40 units, lot L1. */
    private void arrozRecebido() {
        receberPedidos(pedidosDaLoja1(), 0, 1);
        // 40 units is exactly what order 4502 asks for PLU 1002.
        contar(tela(main).getView(), "1002", data(200), "L1", "40");
    }

    private void abrirPeloMenuLateral(int item) {
        main.onNavigationItemSelected(main.menu.findItem(item));
        Apoio.idle();
    }

    /** Order 4502 received as ordered (and PLU 1002 as given), then sent. */
    private void enviar4502(String arroz) {
        receberPedidos(pedidosDaLoja1(), 1);
        contar(tela(main).getView(), "1002", data(200), "L1", arroz);
        contar(tela(main).getView(), "1003", data(200), "L2", "24");
        abrirPeloMenuLateral(R.id.nav_recebimento_enviar);
        View envio = tela(main).getView();
        esperar(() -> envio.findViewById(R.id.btn_comunicacao).getVisibility() == View.VISIBLE);
        clicar(envio.findViewById(R.id.btn_comunicacao));
    }

    private static ItemPedido itemNoAparelho(int plu) {
        // Looks plu up among the items PedidoDAO lists for store 1 under the keys "45011" and
        // "45021"; null when not found.
        for (ItemPedido item : new PedidoDAO(app()).listaItemPedidos(1, Arrays.asList("45011", "45021"))) {
            if (item.getCodigoPlu() == plu) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void ordersSearchedAndSelectedStartAReceivingThatIsListedAndResumed() {
        View tela = pedidosDaLoja1();
        RecyclerView lista = tela.findViewById(R.id.recyclerview_recebimento_mercadoria);
        assertEquals(2, lista.getAdapter().getItemCount());

        // Searching by order number "4502" leaves one order; clicking the same option again shows
        // both.
        clicar(tela.findViewById(R.id.rb_pedido));
        ((EditText) tela.findViewById(R.id.edit_codigo)).setText("4502");
        Apoio.idle();
        assertEquals(1, lista.getAdapter().getItemCount());
        clicar(tela.findViewById(R.id.rb_pedido));
        assertEquals(2, lista.getAdapter().getItemCount());

        Apoio.itemDaLista(lista, 0).performLongClick();
        Apoio.idle();
        assertEquals("1 Pedido Selecionado", tituloSelecao());
        Apoio.itemDaLista(lista, 1).performClick();
        Apoio.idle();
        assertEquals("2 Pedidos Selecionados", tituloSelecao());
        clicar(tela.findViewById(R.id.btn_liberaRecebimento));
        esperar(() -> tela(main) instanceof ContagemRecebimentoMercadoriaFragment);
        // Both orders released together give four items: two from each.
        assertEquals(4, main.itemPedidos.size());
        assertTrue(main.menu.findItem(R.id.nav_recebimento_enviar).isVisible());
        // While a receiving is open, the send entry is shown and the history entry is disabled.
        assertFalse(main.menu.findItem(R.id.btn_historico_recebimento).isEnabled());

        abrirPeloMenuLateral(R.id.nav_recebimento_pedidos);
        View pedidos = tela(main).getView();
        escolherLoja1(pedidos);
        esperar(() -> pedidos.findViewById(R.id.layout_pedido_selecionado).getVisibility() == View.VISIBLE);
        ListView iniciados = pedidos.findViewById(R.id.list_recebimento_iniciado);
        // The list of started receivings shows two entries, and clicking the first goes back to
        // counting.
        assertEquals(2, iniciados.getAdapter().getCount());
        clicar(iniciados.getAdapter().getView(0, null, iniciados));
        esperar(() -> tela(main) instanceof ContagemRecebimentoMercadoriaFragment);
    }

    @Test
    public void itemsAreReceivedByPluBarcodeInPacksAndByScan() {
        PrefsUtil.saveHabilitaEmbalagem(app(), true);
        PrefsUtil.saveExibiMessageInformativo(app(), true);
        arrozRecebido();
        View tela = tela(main).getView();
        ItemPedido arroz = itemNoAparelho(1002);
        assertEquals(40, arroz.getQuantidadeConferida(), 0.0001);
        assertEquals("L1", arroz.getValidades().get(0).getLote());

        // In pack mode the count is packs × pack size: 10 × 12 = 120 for 1001, read by its
        // barcode.
        clicar(tela.findViewById(R.id.rb_recebimento_mercadoria_embalagem));
        confirmar(tela, R.id.edit_codigo, "7891000100127", EditorInfo.IME_ACTION_NEXT);
        digitar(tela, R.id.edit_dt_validade_produto, data(100));
        digitar(tela, R.id.edit_lote, "L2");
        digitar(tela, R.id.edit_quantidade_contada_embalagem, "10");
        confirmar(tela, R.id.edit_qtd_embalagem, "12", EditorInfo.IME_ACTION_DONE);
        assertEquals(120, itemNoAparelho(1001).getQuantidadeConferida(), 0.0001);

        clicar(tela.findViewById(R.id.btn_scan_barcode));
        Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
        // The scanner's answer is returned with Intents.Scan.RESULT holding the rice's barcode,
        // which shows the rice and the 40 already counted.
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "7896016711114"));
        Apoio.idle();
        assertEquals("ARROZ TIPO 1 5KG", ((TextView) tela.findViewById(R.id.text_descricao_produto)).getText().toString());
        assertEquals("40,000", ((TextView) tela.findViewById(R.id.text_qtd_atual_app)).getText().toString());
    }

    @Test
    public void severalExpiryDatesEnteredInMultiDataReturnToTheItem() {
        receberPedidos(pedidosDaLoja1(), 0, 1);
        View tela = tela(main).getView();
        confirmar(tela, R.id.edit_codigo, "1003", EditorInfo.IME_ACTION_NEXT);

        MultiDataActivity multi = abrirMultiData(tela);
        View datas = multi.getWindow().getDecorView();
        // Two dates in MultiDataActivity: 10 units of lot A and 14 of lot B.
        validade(datas, data(200), "A", "10");
        validade(datas, data(300), "B", "14");
        assertEquals(2, ((ListView) datas.findViewById(R.id.list_data_validade)).getAdapter().getCount());
        clicar(datas.findViewById(R.id.btn_ok));
        devolver(multi);

        ItemPedido cafe = itemNoAparelho(1003);
        // OK returns both dates; the item gets 10 + 14 = 24 and two expiry entries, and the last
        // reading shows 24.
        assertEquals(24, cafe.getQuantidadeConferida(), 0.0001);
        assertEquals(2, cafe.getValidades().size());
        assertEquals(24.0, main.ultimaLeituraRecebimentoMercadoriaContagem.getQuantidade(), 0.0001);
    }

    @Test
    public void aReceivedItemIsChangedWithItsLot() {
        arrozRecebido();

        abrirPeloMenuLateral(R.id.nav_recebimento_alterar);
        View tela = tela(main).getView();
        confirmar(tela, R.id.edit_codigo, "1002", EditorInfo.IME_ACTION_NEXT);
        // The change screen shows the 40 counted, then replaces it with 35 and lot L9, leaving one
        // expiry entry.
        assertEquals("40,000", ((TextView) tela.findViewById(R.id.text_qtd_atual_app)).getText().toString());
        digitar(tela, R.id.edit_lote, "L9");
        confirmar(tela, R.id.edit_quantidade_contada, "35", EditorInfo.IME_ACTION_DONE);

        ItemPedido arroz = itemNoAparelho(1002);
        assertEquals(35, arroz.getQuantidadeConferida(), 0.0001);
        assertEquals(1, arroz.getValidades().size());
        assertEquals("L9", arroz.getValidades().get(0).getLote());
    }

    @Test
    public void aReceivingIsClearedOnlyAfterItsConfirmation() {
        arrozRecebido();

        abrirPeloMenuLateral(R.id.nav_recebimento_zerar);
        View tela = tela(main).getView();
        esperar(() -> tela.findViewById(R.id.btn_default).getVisibility() == View.VISIBLE);
        clicar(tela.findViewById(R.id.btn_default));
        Dialog pergunta = Apoio.dialogo();
        ((EditText) pergunta.findViewById(R.id.edit_default_answer)).setText("nao");
        clicar(pergunta.findViewById(R.id.btn_sim));
        assertEquals(40, itemNoAparelho(1002).getQuantidadeConferida(), 0.0001);
        ((EditText) pergunta.findViewById(R.id.edit_default_answer)).setText("sim");
        clicar(pergunta.findViewById(R.id.btn_sim));

        clicar(esperarDialogo(app().getString(R.string.message_zerar_recebimento_sucesso)).findViewById(R.id.btn_ok));
        esperar(() -> tela(main) instanceof ContagemRecebimentoMercadoriaFragment);
        // After clearing, PLU 1002 has no quantity and no expiry entries.
        assertEquals(0, itemNoAparelho(1002).getQuantidadeConferida(), 0.0001);
        assertEquals(0, itemNoAparelho(1002).getValidades().size());
    }

    @Test
    public void theSentReceivingReachesTheServerAndItsOrderIsNoLongerPending() throws Exception {
        enviar4502("40");

        clicar(esperarDialogo(app().getString(R.string.sucesso_recbimento_mercadoria)).findViewById(R.id.btn_ok));
        esperar(() -> tela(main) instanceof HistoricoRecebimentoMercaddoriaFragment);
        // The server's pending orders still list 4501 but no longer 4502, the order sent.
        String pendentes = Apoio.get("/api/Pedido/GetPedidos?loja=1&macaddress=M&serial=S");
        assertTrue(pendentes.contains("4501"));
        assertFalse(pendentes.contains("4502"));
        RecyclerView itens = tela(main).getView().findViewById(R.id.recyclerview_historico_recebimento_mercadoria_detalhe);
        // The history detail opened after the send lists the two items of 4502.
        esperar(() -> itens.getAdapter() != null && itens.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aQuantityOverTheOrderedOneIsSentAsADivergence() {
        // Receiving 50 when 40 were ordered gets the divergence message instead of the plain
        // success.
        enviar4502("50");
        esperarDialogo(app().getString(R.string.sucesso_recbimento_mercadoria_divergente));
    }

    @Test
    public void theHistoryListsTheSentReceivingsAndTheItemsOfOne() {
        ProdutoRecebido enviado = new ProdutoRecebido(1, Calendar.getInstance(), "4502-1");
        // Two items, one constructed with true and one with false, so the default filter and the
        // not-sent filter each list one.
        enviado.setItemPedidos(Arrays.asList(new ItemPedido(40, Collections.emptyList(), 1002, true, "ARROZ"), new ItemPedido(20, Collections.emptyList(), 1003, false, "CAFE")));
        new HistoricoRecibementoMercadoriaDAO(app()).inserirHistoricoRecibementoMercadoria(enviado);
        pedidosDaLoja1();

        abrirPeloMenuLateral(R.id.btn_historico_recebimento);
        View tela = tela(main).getView();
        RecyclerView historicos = tela.findViewById(R.id.recyclerview_historicos);
        esperar(() -> historicos.getAdapter() != null && historicos.getAdapter().getItemCount() == 1);
        clicar(Apoio.itemDaLista(historicos, 0).findViewById(R.id.layout_historico_recebimento_mercadoria));

        esperar(() -> tela.findViewById(R.id.layout_historico_recebimento_mercadoria_detalhe).getVisibility() == View.VISIBLE);
        RecyclerView itens = tela.findViewById(R.id.recyclerview_historico_recebimento_mercadoria_detalhe);
        assertEquals(1, itens.getAdapter().getItemCount());
        clicar(tela.findViewById(R.id.rb_nao_enviados));
        assertEquals(1, itens.getAdapter().getItemCount());
        // The receiving stored as "4502-1" is shown with order number 45021.
        assertEquals("45021", ((TextView) tela.findViewById(R.id.text_numero_pedido)).getText().toString());

        main.onBackPressed();
        // Back closes the detail; clearing the history from the options menu leaves the empty
        // layout.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.limpar_historico));
        esperar(() -> tela.findViewById(R.id.layout_recycler_vazio).getVisibility() == View.VISIBLE);

        main.onBackPressed();
        Apoio.idle();
        assertTrue(tela(main) instanceof LojaRecebimentoMercadoriaFragment);
    }

    @Test
    public void expiryDateAndLotChecks() {
        receberPedidos(pedidosDaLoja1(), 0, 1);
        View tela = tela(main).getView();
        EditText codigo = tela.findViewById(R.id.edit_codigo);
        EditText validade = tela.findViewById(R.id.edit_dt_validade_produto);

        confirmar(tela, R.id.edit_codigo, "1002", EditorInfo.IME_ACTION_NEXT);
        // Yesterday's date is refused and the date field is emptied.
        digitar(tela, R.id.edit_dt_validade_produto, data(-1));
        clicar(esperarDialogo(app().getString(R.string.message_data_incorreta)).findViewById(R.id.btn_ok));
        assertEquals("", validade.getText().toString());
        // A date only 10 days ahead gets the near-expiry message, which also empties the code
        // field.
        digitar(tela, R.id.edit_dt_validade_produto, data(10));
        clicar(esperarDialogo(app().getString(R.string.message_data_proxima_validade_hipco)).findViewById(R.id.btn_ok));
        assertEquals("", codigo.getText().toString());
        confirmar(tela, R.id.edit_codigo, "1002", EditorInfo.IME_ACTION_NEXT);
        digitar(tela, R.id.edit_dt_validade_produto, data(200));
        String ontem = data(-1);
        // A slashed date is checked the same way as bare digits: yesterday is still refused.
        digitar(tela, R.id.edit_dt_validade_produto, ontem.substring(0, 2) + "/" + ontem.substring(2, 4) + "/" + ontem.substring(4));
        clicar(esperarDialogo(app().getString(R.string.message_data_incorreta)).findViewById(R.id.btn_ok));

        confirmar(tela, R.id.edit_codigo, "1003", EditorInfo.IME_ACTION_NEXT);
        MultiDataActivity multi = abrirMultiData(tela);
        View datas = multi.getWindow().getDecorView();
        validade(datas, data(200), "A", "5");
        // The same date with lots "A" and "a" merges into one row, 5 + 5 = 10, so lots differing
        // only in case are treated as one.
        validade(datas, data(200), "a", "5");
        ListView lista = datas.findViewById(R.id.list_data_validade);
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals(10, ((Validade) lista.getAdapter().getItem(0)).getQtdEntrada(), 0.0001);
        // A date typed without its quantity makes OK show the multiple-dates message.
        digitar(datas, R.id.edit_dt_validade_produto, data(300));
        clicar(datas.findViewById(R.id.btn_ok));
        assertEquals(app().getString(R.string.message_multidade_validade), Apoio.mensagemDialogo());
        clicar(Apoio.dialogo().findViewById(R.id.btn_ok));
        // Clearing the dates, once confirmed, hides the list of dates.
        clicar(datas.findViewById(R.id.btn_limpar_data));
        clicar(esperarDialogo(app().getString(R.string.message_limpar_data_validade)).findViewById(R.id.btn_sim));
        assertEquals(View.GONE, datas.findViewById(R.id.layout_validedas).getVisibility());

        validade(datas, data(200), "C", "7");
        clicar(datas.findViewById(R.id.btn_ok));
        devolver(multi);
        abrirPeloMenuLateral(R.id.nav_recebimento_alterar);
        confirmar(tela(main).getView(), R.id.edit_codigo, "1003", EditorInfo.IME_ACTION_NEXT);
        // Opening MultiDataActivity again from the change screen shows no list of dates.
        View alteracao = abrirMultiData(tela(main).getView()).getWindow().getDecorView();
        assertEquals(View.GONE, alteracao.findViewById(R.id.layout_validedas).getVisibility());
    }

    @Test
    public void weighedItemsAreListedAndReadFromTheScaleBarcode() {
        // The scale settings make "2020010004506" fill the quantity with 0.450 and count it for
        // PLU 2001.
        PrefsUtil.saveDigitoBalanca(app(), 6);
        PrefsUtil.saveCodeBarBalanco(app(), false);
        receberPedidos(pedidosDaLoja1(), 0, 1);
        View tela = tela(main).getView();

        // The floating button lists the items without a barcode, only the cheese here; picking one
        // puts it on screen.
        clicar(main.float_produto_sem_barra);
        RecyclerView pesados = Apoio.listaDoDialogo();
        assertEquals(1, pesados.getAdapter().getItemCount());
        clicar(Apoio.itemDaLista(pesados, 0).findViewById(R.id.layout_recebimento_produto_pesado));
        assertEquals("QUEIJO MUSSARELA FATIADO KG", ((TextView) tela.findViewById(R.id.text_descricao_produto)).getText().toString());

        confirmar(tela, R.id.edit_codigo, "2020010004506", EditorInfo.IME_ACTION_NEXT);
        assertEquals("0.450", ((EditText) tela.findViewById(R.id.edit_quantidade_contada)).getText().toString());
        digitar(tela, R.id.edit_dt_validade_produto, data(40));
        digitar(tela, R.id.edit_lote, "P1");
        ((EditText) tela.findViewById(R.id.edit_quantidade_contada)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Apoio.idle();
        assertEquals(0.45, itemNoAparelho(2001).getQuantidadeConferida(), 0.0001);
        // Once the only weighed item is received, the button is hidden.
        assertEquals(View.GONE, main.float_produto_sem_barra.getVisibility());
    }

    @Test
    public void groupedOrdersAreReceivedTogetherAndTheReceivingUndone() {
        PedidoDAO pedidoDAO = new PedidoDAO(app());
        List<Pedido> pedidos = pedidoDAO.listaPedido(1);
        for (Pedido pedido : pedidos) {
            // Both orders get group number 7 and are rewritten to the device, so they are listed
            // as one group.
            pedido.setNumeroAgrupador(7);
        }
        pedidoDAO.excluirPedido(1);
        pedidoDAO.inserirPedido(pedidos, 1);
        // Set so the screen does not take its orders from the server, which would replace the
        // grouped ones just written.
        main.isIpIncorreto = true;

        View tela = pedidosDaLoja1();
        clicar(tela.findViewById(R.id.rb_pedidos_agrupados));
        RecyclerView lista = tela.findViewById(R.id.recyclerview_recebimento_mercadoria);
        assertEquals(1, lista.getAdapter().getItemCount());
        Apoio.itemDaLista(lista, 0).performClick();
        // A plain click on the group starts receiving both orders: four items.
        esperar(() -> tela(main) instanceof ContagemRecebimentoMercadoriaFragment);
        assertEquals(4, main.itemPedidos.size());

        abrirPeloMenuLateral(R.id.nav_recebimento_pedidos);
        View pedidosIniciados = tela(main).getView();
        escolherLoja1(pedidosIniciados);
        esperar(() -> pedidosIniciados.findViewById(R.id.layout_pedido_selecionado).getVisibility() == View.VISIBLE);
        ListView iniciados = pedidosIniciados.findViewById(R.id.list_recebimento_iniciado);
        iniciados.measure(0, 0);
        // Measuring and laying out the ListView makes it create its child views, which getChildAt
        // needs.
        iniciados.layout(0, 0, 1080, 1000);
        iniciados.getChildAt(0).performLongClick();
        // The long click opens a popup menu whose edit entry is hidden for a group; undoing the
        // receiving is confirmed with Sim.
        Menu opcoes = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertFalse(opcoes.findItem(R.id.editar_selecao).isVisible());
        opcoes.performIdentifierAction(R.id.desfazer_selecao, 0);
        clicar(Apoio.dialogo().findViewById(R.id.btn_sim));

        assertEquals(View.VISIBLE, pedidosIniciados.findViewById(R.id.layout_recebimento_mercadoria).getVisibility());
        // The receiving is undone: the order list shows again, nothing is started for store 1, and
        // the counting entry is hidden.
        assertEquals(null, pedidoDAO.verificaRecebimentoIniciado(1));
        assertFalse(main.menu.findItem(R.id.nav_recebimento_contagem).isVisible());
    }
}
