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
import android.content.Intent;
import android.view.View;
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
import br.com.zenrebex.hipcontagem.dao.PedidoDAO;
import br.com.zenrebex.hipcontagem.model.ItemPedido;
import br.com.zenrebex.hipcontagem.model.Usuario;
import br.com.zenrebex.hipcontagem.stubs.ApiServer;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Goods receiving, behind the licence check, with store 1's data downloaded from the replacement
 * server on loopback: orders 4501 (PLU 1001, 120 units; PLU 2001, weighed, 6.5 kg) and 4502
 * (PLU 1002, 40 units; PLU 1003, 24 units).
 */
@RunWith(RobolectricTestRunner.class)
public class RecebimentoMercadoriaTest {

    private ApiServer api;
    private MainActivity main;

    private static void escolherLoja1(View tela) {
        Spinner lojas = tela.findViewById(R.id.spinner_lojas);
        esperar(() -> lojas.getCount() == 3);
        lojas.setSelection(1, false);
        Apoio.idle();
    }

    /** ADMIN logged in, with the settings of a device that picks its store, and store 1 downloaded. */
    @Before
    public void iniciar() throws Exception {
        api = Apoio.servidor();
        main = Apoio.abrirMainLicenciada();
        main.usuario = new Usuario("ADMIN", "0", true, true, true, true, true, true);
        Apoio.configurar(0);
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
        api.stop();
    }

    /** The module opened from the menu, store 1 chosen: its orders from the server. */
    private View pedidosDaLoja1() {
        main.mudarFragmentLoing(3);
        Apoio.idle();
        View tela = tela(main).getView();
        escolherLoja1(tela);
        esperar(() -> main.pedidos != null && tela.findViewById(R.id.layout_recebimento_mercadoria).getVisibility() == View.VISIBLE);
        return tela;
    }

    private static View cartao(RecyclerView lista, int posicao) {
        lista.measure(0, 0);
        lista.layout(0, 0, 1080, 4000);
        return lista.findViewHolderForAdapterPosition(posicao).itemView;
    }

    private String tituloSelecao() {
        return ((ActionBarContextView) main.findViewById(R.id.action_mode_bar)).getTitle().toString();
    }

    /** Both orders selected and released: the receiving starts on the counting screen. */
    private void receberPedidos(View tela) {
        RecyclerView lista = tela.findViewById(R.id.recyclerview_recebimento_mercadoria);
        cartao(lista, 0).performLongClick();
        Apoio.idle();
        cartao(lista, 1).performClick();
        Apoio.idle();
        clicar(tela.findViewById(R.id.btn_liberaRecebimento));
        esperar(() -> tela(main) instanceof ContagemRecebimentoMercadoriaFragment && tela(main).getView() != null);
    }

    private static String data(int dias) {
        Calendar dia = Calendar.getInstance();
        dia.add(Calendar.DATE, dias);
        return new SimpleDateFormat("ddMMyyyy").format(dia.getTime());
    }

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

    /** One item counted in units, with its expiry date and lot, on a counting screen. */
    private static void contar(View tela, String codigo, String validade, String lote, String quantidade) {
        confirmar(tela, R.id.edit_codigo, codigo, EditorInfo.IME_ACTION_NEXT);
        digitar(tela, R.id.edit_dt_validade_produto, validade);
        digitar(tela, R.id.edit_lote, lote);
        confirmar(tela, R.id.edit_quantidade_contada, quantidade, EditorInfo.IME_ACTION_DONE);
    }

    private static ItemPedido itemNoAparelho(int plu) {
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

        clicar(tela.findViewById(R.id.rb_pedido));
        ((EditText) tela.findViewById(R.id.edit_codigo)).setText("4502");
        Apoio.idle();
        assertEquals(1, lista.getAdapter().getItemCount());
        clicar(tela.findViewById(R.id.rb_pedido));
        assertEquals(2, lista.getAdapter().getItemCount());

        cartao(lista, 0).performLongClick();
        Apoio.idle();
        assertEquals("1 Pedido Selecionado", tituloSelecao());
        cartao(lista, 1).performClick();
        Apoio.idle();
        assertEquals("2 Pedidos Selecionados", tituloSelecao());
        clicar(tela.findViewById(R.id.btn_liberaRecebimento));
        esperar(() -> tela(main) instanceof ContagemRecebimentoMercadoriaFragment);
        assertEquals(4, main.itemPedidos.size());
        assertTrue(main.menu.findItem(R.id.nav_recebimento_enviar).isVisible());
        assertFalse(main.menu.findItem(R.id.btn_historico_recebimento).isEnabled());

        main.onNavigationItemSelected(main.menu.findItem(R.id.nav_recebimento_pedidos));
        Apoio.idle();
        View pedidos = tela(main).getView();
        escolherLoja1(pedidos);
        esperar(() -> pedidos.findViewById(R.id.layout_pedido_selecionado).getVisibility() == View.VISIBLE);
        ListView iniciados = pedidos.findViewById(R.id.list_recebimento_iniciado);
        assertEquals(2, iniciados.getAdapter().getCount());
        clicar(iniciados.getAdapter().getView(0, null, iniciados));
        esperar(() -> tela(main) instanceof ContagemRecebimentoMercadoriaFragment);
    }

    @Test
    public void itemsAreReceivedByPluBarcodeInPacksAndByScan() {
        PrefsUtil.saveHabilitaEmbalagem(app(), true);
        PrefsUtil.saveExibiMessageInformativo(app(), true);
        receberPedidos(pedidosDaLoja1());
        View tela = tela(main).getView();

        contar(tela, "1002", data(200), "L1", "40");
        ItemPedido arroz = itemNoAparelho(1002);
        assertEquals(40, arroz.getQuantidadeConferida(), 0.0001);
        assertEquals("L1", arroz.getValidades().get(0).getLote());

        clicar(tela.findViewById(R.id.rb_recebimento_mercadoria_embalagem));
        confirmar(tela, R.id.edit_codigo, "7891000100127", EditorInfo.IME_ACTION_NEXT);
        digitar(tela, R.id.edit_dt_validade_produto, data(100));
        digitar(tela, R.id.edit_lote, "L2");
        digitar(tela, R.id.edit_quantidade_contada_embalagem, "10");
        confirmar(tela, R.id.edit_qtd_embalagem, "12", EditorInfo.IME_ACTION_DONE);
        assertEquals(120, itemNoAparelho(1001).getQuantidadeConferida(), 0.0001);

        clicar(tela.findViewById(R.id.btn_scan_barcode));
        Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "7896016711114"));
        Apoio.idle();
        assertEquals("ARROZ TIPO 1 5KG", ((TextView) tela.findViewById(R.id.text_descricao_produto)).getText().toString());
        assertEquals("40,000", ((TextView) tela.findViewById(R.id.text_qtd_atual_app)).getText().toString());
    }
}
