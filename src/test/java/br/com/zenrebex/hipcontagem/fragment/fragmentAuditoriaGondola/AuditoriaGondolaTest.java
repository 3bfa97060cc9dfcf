/*
 * Tests MainActivity's shelf audit and changed-prices screens under Robolectric against a new
 * ApiServer, with store 1 and products 1002 and 1003 saved on the device before the activity
 * opens. Each test drives widgets directly: it types codes and fires editor actions, feeds back a
 * camera result, clicks dialogs and drags across a list. It then reads texts back from the views,
 * or the labels the server recorded for each printer. esperarAuditoria, esperarDescricao, buscar
 * and plus are the points where tests wait before reading, and lista with procurar finds the
 * RecyclerView inside the dialog on show.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentAuditoriaGondola;

import static br.com.zenrebex.hipcontagem.Apoio.app;
import static br.com.zenrebex.hipcontagem.Apoio.clicar;
import static br.com.zenrebex.hipcontagem.Apoio.esperar;
import static br.com.zenrebex.hipcontagem.Apoio.tela;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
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
import br.com.zenrebex.hipcontagem.util.IndeterminateCheckBox;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Shelf audit and changed prices, behind the licence check, against the replacement server on
 * loopback. The device holds store 1 and two of its products.
 */
@RunWith(RobolectricTestRunner.class)
public class AuditoriaGondolaTest {

    /**
     * Replaced in each iniciar and given to Apoio.parar after each test.
     */
    private ApiServer api;
    /**
     * Opened in iniciar after every preference and DAO row is saved, then given an admin with
     * every permission flag set.
     */
    private MainActivity main;

    @Before
    public void iniciar() throws Exception {
        api = Apoio.servidor();
        Apoio.configurar(1);
        // The preferences and the device's store and products are all saved before
        // abrirMainLicenciada, because the activity opens last.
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
        Apoio.parar(api);
    }

    private static Produto produto(int plu, String descricao) {
        // Bloqueio "N" is set on each product the device holds, and these are the products the
        // all-products list shows for store 1.
        Produto produto = new Produto(plu, descricao);
        produto.setBloqueio("N");
        return produto;
    }

    /** Waits for the audit screen. */
    private View esperarAuditoria() {
        // tela, its view and the scroll area are each checked for null in turn, so the wait does
        // not throw while the fragment is still being set up.
        esperar(() -> tela(main) != null && tela(main).getView() != null
                && tela(main).getView().findViewById(R.id.scroll_auditoria_gondula_contagem).getVisibility() == View.VISIBLE);
        return tela(main).getView();
    }

    private static String texto(View tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private static void esperarDescricao(View tela, String descricao) {
        // The wait is on the description text itself, so each lookup result is read only once it
        // has reached the screen.
        esperar(() -> descricao.equals(texto(tela, R.id.text_descricao_produto)));
    }

    @Test
    public void shelfAuditLooksUpShowsAndSendsLabelsToTheChosenPrinter() {
        // The saved store is cleared so that a store is chosen on the screen. With only store 1 on
        // the device the spinner holds two entries, and position 1 is that store.
        PrefsUtil.saveLoja(app(), 0, 0);
        main.mudarFragmentLoing(5);
        Apoio.idle();
        Spinner lojas = tela(main).getView().findViewById(R.id.spinner_lojas);
        esperar(() -> lojas.getCount() == 2);
        lojas.setSelection(1);
        View tela = esperarAuditoria();
        EditText codigo = tela.findViewById(R.id.edit_codigo);

        // typed pack barcode: prices, wholesale, pack prices and general data
        codigo.setText("7891000100127");
        // IME_ACTION_NEXT on the code field runs the lookup, as the soft keyboard's next key
        // would.
        codigo.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        esperarDescricao(tela, "LEITE INT S.AZUL 1L");
        assertEquals("4,99", texto(tela, R.id.text_perco_produto));
        // The price text holds a no-break space after R$, so it is replaced here for a plain
        // comparison.
        assertEquals("A partir de 12 un.: R$ 4,59", texto(tela, R.id.text_preco_atacarejo).replace('\u00a0', ' '));
        assertEquals(View.VISIBLE, main.float_menu_auditoria.getVisibility());
        clicar(main.float_preco_especiais);
        RecyclerView precos = lista();
        assertEquals(1, precos.getAdapter().getItemCount());
        assertEquals("R$ 56,90", texto(precos.getChildAt(0), R.id.text_preco).replace('\u00a0', ' '));
        Apoio.dialogo().dismiss();
        clicar(main.float_mais_informacoes);
        // The general-data dialog's message must include the stock figure from the lookup.
        assertTrue(((TextView) Apoio.dialogo().findViewById(android.R.id.message)).getText().toString().contains("Estoque: 240.0"));
        Apoio.dialogo().dismiss();

        // scale barcode from the camera: the PLU is cut from it
        clicar(tela.findViewById(R.id.btn_scan_barcode));
        // The scan button starts an activity for result, and that activity's own intent is handed
        // back with RESULT_OK and a SCAN_RESULT extra.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "2020010004506"));
        esperarDescricao(tela, "QJO MUSSARELA KG");

        // picked from the store's products on the device
        clicar(main.float_auditoria_produto_all);
        // The two items are the two products saved for store 1. Picking the second runs a lookup,
        // and the description shown is the shorter text from the lookup, not the one saved on the
        // device.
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
        // IME_ACTION_DONE on the quantity sends the request, and the server's one record must hold
        // PLU 1003 with 3 labels.
        quantidade.onEditorAction(EditorInfo.IME_ACTION_DONE);
        esperar(() -> api.dados().etiquetasEmitidas(2).size() == 1);
        JsonObject emitida = api.dados().etiquetasEmitidas(2).get(0).getAsJsonObject();
        assertEquals(1003, emitida.get("PLU").getAsInt());
        assertEquals(3, emitida.get("QtdEtiqueta").getAsInt());

        // a code the store doesn't sell
        codigo.setText("999999");
        codigo.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // The unknown code brings up the audit message dialog and not product data.
        Apoio.esperarDialogo(app().getString(R.string.message_produto_auditoria));
    }

    @Test
    public void aStoreWhoseProductsAreNotOnTheDeviceListsNoneAndSaysSo() {
        // Store 2 is on the device but none of its products are, so choosing it gives the
        // no-products message, and the all-products list then has no items.
        new LojaDAO(app()).inserirLoja(Collections.singletonList(new Loja(2, "Filial", false)));
        PrefsUtil.saveLoja(app(), 0, 0);
        main.mudarFragmentLoing(5);
        Apoio.idle();
        Spinner lojas = tela(main).getView().findViewById(R.id.spinner_lojas);
        esperar(() -> lojas.getCount() == 3);
        lojas.setSelection(1);
        esperarAuditoria();

        // The drawer's store-change item is used on the open screen, and position 2 on the spinner
        // is store 2.
        main.onNavigationItemSelected(main.menu.findItem(R.id.auditoria_trocar_loja));
        Apoio.idle();
        lojas.setSelection(2);
        Apoio.ok(R.string.message_sem_db_produtos);

        clicar(main.float_auditoria_produto_all);
        assertEquals(0, lista().getAdapter().getItemCount());
    }

    /** A product blocked for entrada, saída or both, as the server answers it for the code. */
    private String bloqueio(View tela, String bloqueio, boolean emiteEtiqueta) {
        // The success handler is called directly with hand-written JSON, so each Bloqueio value
        // can be shown without a server product. The method returns the disabled-label text when
        // its layout is visible and null when it is hidden.
        main.handlerConsultaProduto.onSuccess("{\"CodigoPlu\": 1, \"Descricao\": \"X\", \"PrecoEmbalagem\": [], \"Bloqueio\": \""
                + bloqueio + "\", \"EmiteEtiqueta\": " + emiteEtiqueta + "}");
        // The label checkbox is enabled, and the disabled-product note is GONE, exactly when
        // EmiteEtiqueta is true.
        assertEquals(emiteEtiqueta, tela.findViewById(R.id.checkbox_emitir_etiqueta).isEnabled());
        assertEquals(emiteEtiqueta ? View.GONE : View.VISIBLE, tela.findViewById(R.id.text_produto_disabled).getVisibility());
        return tela.findViewById(R.id.layout_etiqueta_disabled).getVisibility() == View.VISIBLE ? texto(tela, R.id.text_etiqueta_disabled) : null;
    }

    @Test
    public void blockStatesShowWhatTheProductIsBlockedFor() {
        main.mudarFragmentLoing(5);
        View tela = esperarAuditoria();
        assertEquals("Produto bloqueado para saída", bloqueio(tela, "S", false));
        assertEquals("Produto bloqueado para entrada e saída", bloqueio(tela, "A", false));
        // E and N are sent with EmiteEtiqueta true, so for them the label checkbox stays enabled,
        // while E still shows its block text.
        assertEquals("Produto bloqueado para entrada", bloqueio(tela, "E", true));
        assertNull(bloqueio(tela, "N", true));
    }

    /** Opens the changed prices from the drawer, with store 1 of the settings. */
    private View abrirPrecosAlterados() {
        main.mudarFragmentLoing(5);
        esperarAuditoria();
        // The changed-prices item must be visible in the drawer once the audit screen is up.
        assertTrue(main.menu.findItem(R.id.auditoria_preco_alterado).isVisible());
        main.onNavigationItemSelected(main.menu.findItem(R.id.auditoria_preco_alterado));
        Apoio.idle();
        return tela(main).getView();
    }

    /**
     * Searches the prices changed on the day (or since it, with aPartir) some days ago, and gives
     * the PLUs listed.
     */
    private List<String> buscar(View tela, boolean aPartir, int diasAtras, boolean semEstoque) {
        clicar(tela.findViewById(aPartir ? R.id.rb_apartir : R.id.rb_somente));
        ((CheckBox) tela.findViewById(R.id.chk_produto_sem_estoque)).setChecked(semEstoque);
        clicar(tela.findViewById(R.id.btn_data));
        // Today's date moved back diasAtras days is set on the picker that btn_data opened; with
        // 3, the 10th becomes the 7th, and Calendar carries month and year when the start of a
        // month is crossed.
        Calendar dia = Calendar.getInstance();
        dia.add(Calendar.DAY_OF_MONTH, -diasAtras);
        DatePickerDialog calendario = (DatePickerDialog) Apoio.dialogo();
        calendario.updateDate(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
        clicar(calendario.getButton(DialogInterface.BUTTON_POSITIVE));
        clicar(tela.findViewById(R.id.btn_mostrar));
        // The list layout becoming visible marks that the search has answered, and only then are
        // the PLUs read.
        esperar(() -> tela.findViewById(R.id.layout_lista_produto_alterado).getVisibility() == View.VISIBLE);
        return plus(tela);
    }

    private static List<String> plus(View tela) {
        // The test idles first so that the rows are laid out. Only children attached to the
        // RecyclerView are read, so rows off screen are left out, and a hidden list gives an empty
        // result.
        Apoio.idle();
        RecyclerView lista = tela.findViewById(R.id.recyclerview_produto);
        List<String> plus = new ArrayList<>();
        for (int i = 0; lista.getVisibility() == View.VISIBLE && i < lista.getChildCount(); i++) {
            plus.add(texto(lista.getChildAt(i), R.id.text_plu));
        }
        return plus;
    }

    @Test
    public void changedPricesAreListedAndASwipeSendsTheLabels() {
        View tela = abrirPrecosAlterados();
        assertEquals(Arrays.asList("1001", "1003"), buscar(tela, false, 0, false));
        RecyclerView lista = tela.findViewById(R.id.recyclerview_produto);

        // A swipe to the right on the first row sends its labels for printer 1, as PLU 1001 with 2
        // labels, and that row leaves the list.
        deslizar(lista.getChildAt(0), lista);
        esperar(() -> api.dados().etiquetasEmitidas(1).size() == 1);
        JsonObject emitida = api.dados().etiquetasEmitidas(1).get(0).getAsJsonObject();
        assertEquals(1001, emitida.get("PLU").getAsInt());
        assertEquals(2, emitida.get("QtdEtiqueta").getAsInt());
        esperar(() -> lista.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.rg_produto).getVisibility());
    }

    @Test
    public void theDateIsTheDayOrTheStartAndStocklessProductsOnlyWhenAsked() {
        View tela = abrirPrecosAlterados();
        // Three days ago alone gives 2001, and from that day on adds today's 1001 and 1003. Asking
        // for stockless products too adds 1004. The drawer item is selected again between
        // searches, and each search runs on the same view.
        assertEquals(Collections.singletonList("2001"), buscar(tela, false, 3, false));
        main.onNavigationItemSelected(main.menu.findItem(R.id.auditoria_preco_alterado));
        assertEquals(Arrays.asList("1001", "1003", "2001"), buscar(tela, true, 3, false));
        main.onNavigationItemSelected(main.menu.findItem(R.id.auditoria_preco_alterado));
        assertEquals(Arrays.asList("1001", "1003", "1004", "2001"), buscar(tela, true, 3, true));
    }

    @Test
    public void filtersByDescriptionAndByDepartmentOrSection() {
        View tela = abrirPrecosAlterados();
        // This is the widest search, from three days back including stockless products, and it is
        // made before filtering.
        buscar(tela, true, 3, true);
        EditText descricao = tela.findViewById(R.id.edit_descricao);
        // The filter applies as the text changes, with no button pressed, and "caf" matches
        // "CAFE", so case is ignored.
        descricao.setText("caf");
        assertEquals(Collections.singletonList("1003"), plus(tela));
        descricao.setText("");

        // the whole MERCEARIA department
        clicar(tela.findViewById(R.id.image_view_filter));
        ExpandableListView filtro = tela.findViewById(R.id.expanded_listview);
        Apoio.idle();
        clicar(filtro.getChildAt(0).findViewById(R.id.checkbox_group));
        clicar(tela.findViewById(R.id.btn_confirmar));
        assertEquals(Collections.singletonList("1003"), plus(tela));

        // instead, one section of LATICINIOS E FRIOS: that department is left half checked
        clicar(tela.findViewById(R.id.image_view_filter));
        // The second click on group 0 unchecks it. With group 0 collapsed and group 1 expanded,
        // list child 2 is the first section of group 1, because children 0 and 1 are the two group
        // rows.
        clicar(filtro.getChildAt(0).findViewById(R.id.checkbox_group));
        filtro.expandGroup(1);
        Apoio.idle();
        clicar(filtro.getChildAt(2).findViewById(R.id.checkbox_item));
        Apoio.idle();
        // With only some of its sections checked, the group's IndeterminateCheckBox reports null
        // from getState.
        assertNull(((IndeterminateCheckBox) filtro.getChildAt(1).findViewById(R.id.checkbox_group)).getState());
        clicar(tela.findViewById(R.id.btn_confirmar));
        assertEquals(Collections.singletonList("1001"), plus(tela));
    }

    /** Drags the item to the right across the list, as a finger does. */
    private static void deslizar(View item, RecyclerView lista) {
        // All events share the down time. Ten moves 10 ms apart each advance a tenth of the width
        // from x 5; on a list 480 pixels wide x goes 53, 101 and on to 485, and the up event at
        // 110 ms ends at the width.
        long inicio = SystemClock.uptimeMillis();
        // y is the row's vertical centre in the list's coordinates, so every event lands on that
        // row.
        float y = item.getTop() + item.getHeight() / 2f;
        lista.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int passo = 1; passo <= 10; passo++) {
            lista.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio + passo * 10, MotionEvent.ACTION_MOVE, 5 + passo * lista.getWidth() / 10f, y, 0));
        }
        lista.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio + 110, MotionEvent.ACTION_UP, lista.getWidth(), y, 0));
        Apoio.idle();
    }

    /** The list of the dialog on show. */
    private static RecyclerView lista() {
        // The search starts from the decor view of the dialog on show, so it throws if no dialog
        // is up.
        return procurar(Apoio.dialogo().getWindow().getDecorView());
    }

    /**
     * Depth first, returning the first RecyclerView met, or null if the tree holds none.
     */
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
