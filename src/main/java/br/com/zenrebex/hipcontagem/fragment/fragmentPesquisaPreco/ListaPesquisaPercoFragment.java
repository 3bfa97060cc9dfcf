/*
 * Runs a price-survey screen over the activity's survey batch (produtoPesquisas). showProdutos
 * splits the batch into items with no survey yet and items with saved survey records for the
 * current pesquisaPreco, and a radio group picks which list the RecyclerView shows. A typed or
 * scanned code goes through procurarProduto, which looks the product up by barcode or PLU. It then
 * narrows the list to that product, shows a status message, or opens dialogs to add it to the
 * survey or register it as new. Price dialogs share one digit mask, write through the DAOs, and
 * then limparCampos rebuilds the lists; sort buttons reorder the not-surveyed list in place
 * through filtrar.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentPesquisaPreco;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.CustomScannerActivity;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.adapter.RVAdapterPesquisaPreco;
import br.com.zenrebex.hipcontagem.dao.PesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.dao.PesquisaPrecoHipcowDAO;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.NovoProduto;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoPesquisa;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.integration.android.IntentIntegrator;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import static android.view.View.GONE;

public class ListaPesquisaPercoFragment extends Fragment {

    /**
     * Decides whether the add dialog asks about the product family. It is set in onCreateView from
     * the stored preference: true for values 1 and 3, false for 2, and left false for any other
     * value.
     */
    private boolean isPerguntaFamilia;
    private ProdutoDAO produtoDAO;
    /**
     * Last product found by procurarProduto, or null after limparCampos.
     * inicializarDialogAdicionarProduto reads its description, price, PLU and family flag without
     * a null check; that dialog is only reached from branches of procurarProduto where the lookup
     * succeeded.
     */
    private Produto produtoSelecionando = null;
    /**
     * Batch items with no survey record yet, rebuilt by showProdutos. procurarProduto also reuses
     * it to hold just the entries that match a looked-up PLU. filtrar sorts this list in place, so
     * the sort buttons act on whatever it holds at that moment.
     */
    private List<ProdutoPesquisa> produtoNaoPesquisado = new ArrayList<>();
    /**
     * Only used by procurarProduto in surveyed mode, where it holds the saved records that match
     * the looked-up PLU.
     */
    private List<ProdutoPesquisa> produtoPesquisado = new ArrayList<>();
    /**
     * Saved survey records for the current pesquisaPreco, replaced on each showProdutos call and
     * null before the first one. procurarProduto calls contains on it, so a lookup needs
     * showProdutos to have run at least once.
     */
    private List<ProdutoPesquisa> produtoPesquisadoDB;
    /**
     * Family answer saved with a new survey record. It is null while the family question is shown
     * and unanswered, which blocks saving; otherwise it holds the chosen true or false.
     */
    private Boolean atualizaFamilia;
    /**
     * Public flag that onResume consumes once: when true, onResume hides the radio group, switches
     * to the not-surveyed list and resets the flag to false.
     */
    public boolean isListaZerada = false;
    /**
     * Public field, and its TextWatcher checks every change to its text, including the many
     * setText calls made throughout this class.
     */
    public EditText edit_codigo;
    private EditText edit_preco_concorrente;
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerview_pesquisa_preco;
    private TextView text_produto_pesquisa_preco;
    private ImageView image_view_limpar_codigo;
    private ImageView image_view_filtro;

    private RadioGroup rg_pesquisa_preco;
    private RadioButton rb_produto_nao_pesquisado;
    private RadioButton rb_produto_pesquisado;
    /**
     * True while the sort-button bar is shown in place of the radio group. showProdutos sets it
     * for each mode and the filter icon toggles it.
     */
    private boolean isFiltroOn = false;

    private LinearLayout layout_btn_filtros;
    private Button btn_codigo_interno;
    private Button btn_descricao;
    private Button btn_departamento;
    private LinearLayout layout_mostra_rg_filtro;

    /**
     * Sort direction per column, shared by the ordena methods and filtrar. Null means the column
     * is not the current sort; false means it was last sorted ascending, so the next click sorts
     * descending; true means descending, so the next click sorts ascending. Any sort sets the
     * other two back to null.
     */
    private Boolean isOrdenaPlu = null;
    private Boolean isOrdenaDescricao = null;
    private Boolean isOrdenaDepartamento = null;

    /**
     * Long.parseLong strips leading zeros for display, so "0012345" shows as "12345" and passes
     * the watcher's no-leading-zero rule. procurarProduto still receives the raw string, so its
     * length checks count those zeros. A non-numeric code throws NumberFormatException here.
     */
    public void setEdit_codigo(String codigo) {
        edit_codigo.setText(String.valueOf(Long.parseLong(codigo)));
        procurarProduto(codigo);
    }

    /**
     * Only wires views and listeners; the list is first filled later, by onResume through
     * limparCampos(true) when scan_usado is 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getMainActivity().mostraBotaoMenu(0);
        View view = inflater.inflate(R.layout.fragment_lista_pesquisa_perco, container, false);
        // One DAO serves every lookup made by procurarProduto for the life of this view.
        produtoDAO = new ProdutoDAO(getContext());

        recyclerview_pesquisa_preco = view.findViewById(R.id.recyclerview_pesquisa_preco);
        recyclerview_pesquisa_preco.setLayoutManager(new LinearLayoutManager(view.getContext()));

        text_produto_pesquisa_preco = view.findViewById(R.id.text_produto_pesquisa_preco);
        edit_codigo = view.findViewById(R.id.edit_codigo);
        ImageButton btn_scan_barcode = view.findViewById(R.id.btn_scan_barcode);
        image_view_limpar_codigo = view.findViewById(R.id.image_view_limpar_codigo);
        image_view_filtro = view.findViewById(R.id.image_view_filtro);
        layout_mostra_rg_filtro = view.findViewById(R.id.layout_mostra_rg_filtro);
        layout_btn_filtros = view.findViewById(R.id.layout_btn_filtros);

        btn_codigo_interno = view.findViewById(R.id.btn_codigo_interno);
        btn_descricao = view.findViewById(R.id.btn_descricao);
        btn_departamento = view.findViewById(R.id.btn_departamento);

        rg_pesquisa_preco = view.findViewById(R.id.rg_pesquisa_preco);
        rb_produto_nao_pesquisado = view.findViewById(R.id.rb_produto_nao_pesquisado);
        rb_produto_pesquisado = view.findViewById(R.id.rb_produto_pesquisado);

        // Switching lists keeps the typed code through limparCampos(false) and rebuilds for the
        // newly checked button via showProdutos. Moving to the surveyed list also turns the
        // sort-bar state off and hides the filter icon, because sorting works only on the
        // not-surveyed list.
        rg_pesquisa_preco.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_produto_nao_pesquisado:
                    limparCampos(false);
                    break;
                case R.id.rb_produto_pesquisado:
                    isFiltroOn = false;
                    limparCampos(false);
                    image_view_filtro.setVisibility(GONE);
                    break;
            }
        });


        // The keyboard request is posted with a 20 ms delay so it runs after requestFocus has
        // taken effect rather than in the same pass.
        image_view_limpar_codigo.setOnClickListener(v -> {
            edit_codigo.setText("");
            edit_codigo.requestFocus();
            edit_codigo.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_codigo, 0), 20);
        });

        btn_scan_barcode.setOnClickListener(view1 -> {
            montaScan();
        });

        // Searches on the keyboard's Next action or on a hardware Enter key. Returning false
        // leaves the event unconsumed, so the default handling of the action still runs.
        edit_codigo.setOnEditorActionListener((v, actionId, event) -> {
            if (EditorInfo.IME_ACTION_NEXT == actionId || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                procurarProduto(edit_codigo.getText().toString());

            }
            return false;
        });

        LinearLayout layout_scan_barcode = view.findViewById(R.id.layout_scan_barcode);

        // Devices flagged as having no camera get no scan button, so the code can only be typed.
        if (!getMainActivity().celularTemCamera) {
            layout_scan_barcode.setVisibility(GONE);
        }


        edit_codigo.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_codigo.setVisibility(GONE);
            }
        });

        // Any change, even one made by setText, makes the clear icon visible; afterTextChanged
        // hides it again once the field is empty.
        edit_codigo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The pattern allows empty text or 1 to 15 digits with no leading zero. A failing
                // edit loses its last character, and that delete fires this watcher again with the
                // shorter text. So a pasted "12a45" is trimmed step by step to "12", a leading "0"
                // is dropped, and a 16th digit is refused.
                int tamanhoTexto = s.length();
                if (tamanhoTexto > 0 && !Pattern.matches("^([1-9][0-9]{0,14})?$", s)) {
                    s.delete(tamanhoTexto - 1, tamanhoTexto);
                }
                // Emptying the field, whether by the user or by setText(""), restores the full
                // list for the current mode while keeping the radio choice.
                if (tamanhoTexto == 0) {
                    limparCampos(false);
                    image_view_limpar_codigo.setVisibility(GONE);
                }
            }
        });

        image_view_filtro.setOnClickListener(v -> {
            // Only clicks made in touch mode toggle the sort bar. Turning it on calls filtrar(0),
            // which clears every sort direction, rebuilds the lists and greys all three arrows.
            if (v.isInTouchMode()) {
                if (isFiltroOn) {
                    isFiltroOn = false;
                    rg_pesquisa_preco.setVisibility(View.VISIBLE);
                    layout_btn_filtros.setVisibility(GONE);
                } else {
                    isFiltroOn = true;
                    rg_pesquisa_preco.setVisibility(GONE);
                    layout_btn_filtros.setVisibility(View.VISIBLE);
                    filtrar(0);
                }
            }
        });

        btn_codigo_interno.setOnClickListener(view1 -> ordenaCodigoInterno());
        btn_descricao.setOnClickListener(view1 -> ordenaDescricao());
        btn_departamento.setOnClickListener(view1 -> ordenaDepartamento());

        // The preference is read twice, once for the emptiness check and once to parse; a
        // non-numeric value makes Integer.parseInt throw. Value 2 also presets atualizaFamilia to
        // false, though the add dialog sets it again every time it opens.
        if (!PrefsUtil.getPesquisaPrecoFamilia(getContext()).isEmpty()) {
            switch (Integer.parseInt(PrefsUtil.getPesquisaPrecoFamilia(getContext()))) {
                case 1:
                case 3:
                    isPerguntaFamilia = true;
                    break;
                case 2:
                    isPerguntaFamilia = false;
                    atualizaFamilia = false;
                    break;
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        getMainActivity().desabilitaLoading(true);
        if (isListaZerada) {
            rg_pesquisa_preco.setVisibility(GONE);
            // Checking this button fires the radio listener when the check actually changes, and
            // that rebuilds the list.
            rb_produto_nao_pesquisado.setChecked(true);
            isListaZerada = false;
        }
        // A scan_usado of 0 resets the screen and clears the code. montaScan sets it to 3 before
        // the scanner opens, so while the value stays non-zero the resume that follows a scan
        // skips this reset.
        if (getMainActivity().getScan_usado() == 0) {
            limparCampos(true);
        }
        getMainActivity().mostraBotaoMenu(0);
        super.onResume();
    }


    /**
     * Builds the item click handler handed to each adapter. It stores the currently typed code on
     * the clicked item and then opens the price dialog for that item.
     */
    private RVAdapterPesquisaPreco.PesquisaPrecoOnClickListener pesquisaPrecoOnClickListener() {
        return (pesquisa) -> {
            pesquisa.setCodigoDigitado(edit_codigo.getText().toString());
            inicializarDialogPrecoConcorrente(pesquisa);
        };
    }

    /**
     * Does nothing for an empty code. A code of 7 to 14 digits is treated as a barcode and parsed
     * as a long; a code of up to 6 digits is a PLU parsed as an int. For example, "123" looks up
     * PLU 123 and "1234567" looks up barcode 1234567, both in the current store.
     */
    private void procurarProduto(String codigo_digitado) {
        if (!codigo_digitado.isEmpty()) {
            getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            if (codigo_digitado.length() >= 7 && codigo_digitado.length() <= 14) {
                produtoSelecionando = produtoDAO.buscarProdutoCodBarra(getMainActivity().loja.getCod(), Long.parseLong(codigo_digitado));
            } else if (codigo_digitado.length() <= 6) {
                produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(codigo_digitado));
            }

            // The contains probes carry only the PLU, so these tests depend on ProdutoPesquisa
            // equality comparing what the probe sets. The checked radio button decides which
            // collection is tried first.
            if (produtoSelecionando != null) {
                if (rb_produto_nao_pesquisado.isChecked()) {
                    // Not-surveyed mode. A product still in the batch narrows the list to its
                    // entries; one already surveyed only gets a message; one in neither collection
                    // triggers an offer to add it to the survey.
                    if (getMainActivity().produtoPesquisas.contains(new ProdutoPesquisa(produtoSelecionando.getCodigoPlu()))) {
                        //seleciona o item caso ainda não tenha sido pesquisado neste lote de pesquisa.
                        text_produto_pesquisa_preco.setVisibility(GONE);
                        produtoNaoPesquisado.clear();
                        // Every batch entry with the same PLU is kept, so a product listed more
                        // than once shows all its entries. The adapter is recreated on each match,
                        // and the last one, which holds the full filtered list, is the one
                        // installed.
                        for (ProdutoPesquisa pesquisa : getMainActivity().produtoPesquisas) {
                            if (pesquisa.getCodigoPlu() == produtoSelecionando.getCodigoPlu()) {
                                produtoNaoPesquisado.add(pesquisa);
                                adapter = new RVAdapterPesquisaPreco(produtoNaoPesquisado, getContext(), pesquisaPrecoOnClickListener());
                            }
                        }
                        adapter.notifyDataSetChanged();
                        recyclerview_pesquisa_preco.setAdapter(adapter);
                        recyclerview_pesquisa_preco.setVisibility(View.VISIBLE);
                    } else if (produtoPesquisadoDB.contains(new ProdutoPesquisa(produtoSelecionando.getCodigoPlu()))){
                        //produto ja foi pesquisado durante do periodo de pesquisa
                        text_produto_pesquisa_preco.setText(getString(R.string.message_produto_pesquisado));
                        text_produto_pesquisa_preco.setVisibility(View.VISIBLE);

                    }else{
                        //produto não foi encontrado no lote de pesquisa nem nas pesquisa ja feitas
                        text_produto_pesquisa_preco.setText(getString(R.string.message_produto_consulta_historico_pesquisa_preco));
                        text_produto_pesquisa_preco.setVisibility(View.VISIBLE);
                        inicializarDialogPergunta(getString(R.string.produtonaoencontrado_adicionar),true);
                        recyclerview_pesquisa_preco.setVisibility(GONE);
                    }
                } else if (rb_produto_pesquisado.isChecked()) {
                    // Surveyed mode mirrors the branches above with the two collections swapped.
                    // Saved records narrow the list, a batch item not yet surveyed only gets a
                    // message, and an unknown product triggers an offer to add it.
                    if (produtoPesquisadoDB.contains(new ProdutoPesquisa(produtoSelecionando.getCodigoPlu()))) {
                        //seleciona o item caso ja tenha sido pesquisado neste lote de pesquisa.
                        text_produto_pesquisa_preco.setVisibility(GONE);
                        produtoPesquisado.clear();
                        for (ProdutoPesquisa pesquisa : produtoPesquisadoDB) {
                            if (pesquisa.getCodigoPlu() == produtoSelecionando.getCodigoPlu()) {
                                produtoPesquisado.add(
                                        pesquisa);
                                adapter = new RVAdapterPesquisaPreco(produtoPesquisado, getContext(),pesquisaPrecoOnClickListener());
                            }
                        }
                        adapter.notifyDataSetChanged();
                        recyclerview_pesquisa_preco.setAdapter(adapter);
                        recyclerview_pesquisa_preco.setVisibility(View.VISIBLE);

                    } else if (getMainActivity().produtoPesquisas.contains(new ProdutoPesquisa(produtoSelecionando.getCodigoPlu()))) {
                        //produto não foi pesquisado.
                        text_produto_pesquisa_preco.setText(getString(R.string.message_produto_nao_pesquisado));
                        text_produto_pesquisa_preco.setVisibility(View.VISIBLE);

                    } else{
                        //produto não foi encontrado no lote de pesquisa nem nas pesquisa ja feitas
                        text_produto_pesquisa_preco.setText(getString(R.string.message_produto_consulta_historico_pesquisa_preco));
                        text_produto_pesquisa_preco.setVisibility(View.VISIBLE);
                        inicializarDialogPergunta(getString(R.string.produtonaoencontrado_adicionar),true);
                        recyclerview_pesquisa_preco.setVisibility(GONE);
                    }
                }

                getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            } else {
                // The product is not in the product table, so the code is checked against locally
                // registered new products. If none is found, registration is offered
                // (isAdicionarProduto false); a match only shows a warning.
                NovoProduto novoProduto = produtoDAO.buscarNovoProduto(Long.parseLong(codigo_digitado));
                if (novoProduto == null) {
                    inicializarDialogPergunta(getString(R.string.produtonaoencontrado_cadastralo), false);
                } else {
                    inicializarDialogVerProduto(getString(R.string.message_cadastro_proouto_novo));
                }
            }
        }
    }

    /**
     * With true, it also empties the code field, and that setText("") fires the code watcher,
     * which calls limparCampos(false) first; in that case the list is rebuilt twice. Either way
     * produtoSelecionando is dropped, so a later add dialog needs a fresh lookup.
     */
    private void limparCampos(boolean limparEditCodigo) {
        if (limparEditCodigo) {
            edit_codigo.setText("");
            edit_codigo.requestFocus();
        }
        produtoSelecionando = null;
        showProdutos();
    }

    /**
     * Every step here reads MainActivity state (store, batch, keyboard manager, SDK level), so the
     * fragment must be attached to a MainActivity.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Does nothing while the batch is null. The previous record list is emptied before it is
     * replaced, which also empties it inside any adapter still showing it; then it is reloaded for
     * the current pesquisaPreco.
     */
    private void showProdutos() {
        if (getMainActivity().produtoPesquisas != null) {
            if (produtoPesquisadoDB != null) {
                if (produtoPesquisadoDB.size() > 0) {
                    produtoPesquisadoDB.clear();
                }
            }

            produtoPesquisadoDB = new PesquisaPrecoDAO(getContext()).listarProdutoPesquisado(getMainActivity().pesquisaPreco);
            produtoPesquisado.clear();
            produtoNaoPesquisado.clear();

            // Not-surveyed items are the batch minus the saved records, found with contains. With
            // batch PLUs 10, 20 and 30 and a record for 20, the list holds 10 and 30. The filter
            // icon appears only when at least one record exists.
            if (produtoPesquisadoDB.size() > 0) {
                for (ProdutoPesquisa produtoPesquisa : getMainActivity().produtoPesquisas) {
                    if (!produtoPesquisadoDB.contains(produtoPesquisa)) {
                        produtoNaoPesquisado.add(produtoPesquisa);
                    }
                }
                image_view_filtro.setVisibility(View.VISIBLE);
            } else {
                produtoNaoPesquisado.addAll(getMainActivity().produtoPesquisas);
                image_view_filtro.setVisibility(GONE);
            }

            // With every item surveyed, the list is replaced by a message and the radio group
            // comes back with the sort bar hidden. Otherwise the sort bar replaces the radio group
            // and isFiltroOn is set to match.
            if (rb_produto_nao_pesquisado.isChecked()) {
                adapter = new RVAdapterPesquisaPreco(produtoNaoPesquisado, getContext(), pesquisaPrecoOnClickListener());

                if (produtoNaoPesquisado.size() == 0) {
                    text_produto_pesquisa_preco.setText(getString(R.string.message_produto_todos_pesquisado));
                    text_produto_pesquisa_preco.setVisibility(View.VISIBLE);
                    recyclerview_pesquisa_preco.setVisibility(GONE);
                    layout_mostra_rg_filtro.setVisibility(View.VISIBLE);
                    layout_btn_filtros.setVisibility(GONE);
                    rg_pesquisa_preco.setVisibility(View.VISIBLE);
                    image_view_filtro.setVisibility(GONE);
                } else {
                    recyclerview_pesquisa_preco.setVisibility(View.VISIBLE);
                    text_produto_pesquisa_preco.setVisibility(GONE);
                    layout_mostra_rg_filtro.setVisibility(View.VISIBLE);
                    layout_btn_filtros.setVisibility(View.VISIBLE);
                    rg_pesquisa_preco.setVisibility(GONE);
                    isFiltroOn = true;
                }
            }

            // The surveyed list shows the DAO's list object directly, with the radio group visible
            // and sorting off.
            if (rb_produto_pesquisado.isChecked()) {
                adapter = new RVAdapterPesquisaPreco(produtoPesquisadoDB, getContext(), pesquisaPrecoOnClickListener());
                recyclerview_pesquisa_preco.setVisibility(View.VISIBLE);
                text_produto_pesquisa_preco.setVisibility(GONE);
                layout_btn_filtros.setVisibility(GONE);
                image_view_filtro.setVisibility(GONE);
                layout_mostra_rg_filtro.setVisibility(View.VISIBLE);
                layout_btn_filtros.setVisibility(GONE);
                rg_pesquisa_preco.setVisibility(View.VISIBLE);
                isFiltroOn = false;
            }

            // If neither button is checked, the adapter left from the previous call is set again.
            recyclerview_pesquisa_preco.setAdapter(adapter);
        }
    }

    /**
     * Blocking dialog that closes only through its button, which resets the whole screen with
     * limparCampos(true). The extra icon is shown only on API level 22 and below, a check repeated
     * in every dialog here.
     */
    private void inicializarDialogSucesso(String messagem) {
        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_sucess, null);
        AlertDialog alerta = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(view)
                .show();
        TextView text_message_default_alert = view.findViewById(R.id.text_message_default_alert);
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = view.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        text_message_default_alert.setText(messagem);
        Button btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(btn -> {
            limparCampos(true);
            alerta.dismiss();
        });
    }

    /**
     * Both buttons act only in touch mode. Yes closes this dialog before opening the next one,
     * chosen by isAdicionarProduto: the add-to-survey dialog or new-product registration. No
     * clears the code and returns focus to it.
     */
    private void inicializarDialogPergunta(String messagem, final boolean isAdicionarProduto) {
        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);
        AlertDialog alerta = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(view)
                .show();

        TextView text_message_default_question = view.findViewById(R.id.text_message_default_question);
        text_message_default_question.setText(messagem);
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = view.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        Button btn_sim = view.findViewById(R.id.btn_sim);
        Button btn_nao = view.findViewById(R.id.btn_nao);
        btn_sim.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                alerta.dismiss();
                if (isAdicionarProduto) {
                    inicializarDialogAdicionarProduto();
                } else {
                    inicializarDialogCadastroProduto();
                }
            }
        });

        btn_nao.setOnClickListener(v -> {
            if (v.isInTouchMode()){
                edit_codigo.setText("");
                edit_codigo.requestFocus();
                alerta.dismiss();
            }
        });
    }

    /**
     * Adds the looked-up product to the survey and needs produtoSelecionando to be set. Its price
     * field is stored in edit_preco_concorrente, so that field points at the most recently opened
     * add dialog.
     */
    private void inicializarDialogAdicionarProduto() {
        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_adiciona_produto_lista, null);

        AlertDialog alerta = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(view)
                .show();
        // Captured when the dialog opens, so the saved survey date is the opening time, not the
        // moment of saving.
        Calendar c = Calendar.getInstance();

        EditText edit_codigo_novo_produto = view.findViewById(R.id.edit_codigo_novo_produto);
        TextView text_descricao_produto = view.findViewById(R.id.text_descricao_produto);
        TextView text_perco_produto = view.findViewById(R.id.text_perco_produto);
        TextView text_erro_rg = view.findViewById(R.id.text_erro_rg);

        LinearLayout layout_item_familia = view.findViewById(R.id.layout_item_familia);
        LinearLayout layout_preco = view.findViewById(R.id.layout_preco);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = view.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        edit_preco_concorrente = view.findViewById(R.id.edit_preco_concorrente_novo_produto);

        edit_codigo_novo_produto.setText(edit_codigo.getText());
        text_descricao_produto.setText(produtoSelecionando.getDescricao());

        // Boolean.parseBoolean returns true only for "true" in any letter case; any other stored
        // value keeps the price row visible.
        if (Boolean.parseBoolean(PrefsUtil.getDesabilitaPrecoPesquisaPreco(getContext()))) {
            layout_preco.setVisibility(GONE);
        }

        // The product's own price is shown in Brazilian real format, so 12.5 appears as R$ 12,50.
        text_perco_produto.setText(NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(produtoSelecionando.getValorUn()));

        RadioGroup rg_item_familia = view.findViewById(R.id.rg_item_familia);
        // The family question appears only if the preference asks for it and the product has a
        // family. In that case atualizaFamilia starts as null and saving waits for an answer;
        // otherwise it is false and nothing is asked.
        if (isPerguntaFamilia && produtoSelecionando.isTemFamilia()) {
            atualizaFamilia = null;
            layout_item_familia.setVisibility(View.VISIBLE);
        } else {
            atualizaFamilia = false;
            layout_item_familia.setVisibility(GONE);
        }

        rg_item_familia.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_sim:
                    text_erro_rg.setVisibility(GONE);
                    atualizaFamilia = true;
                    break;

                case R.id.rb_nao:
                    text_erro_rg.setVisibility(GONE);
                    atualizaFamilia = false;
                    break;
            }
        });

        ImageView image_view_limpar_preco = view.findViewById(R.id.image_view_limpar_preco);

        image_view_limpar_preco.setOnClickListener(v -> {
            edit_preco_concorrente.setText("");
        });

        edit_preco_concorrente.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_preco.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_preco.setVisibility(GONE);
            }
        });

        // Masks the price as Brazilian currency built from its digits alone. Each edit strips
        // non-digits, drops leading zeros, puts a comma before the last two digits, then adds dots
        // every three digits. Typing 1 then 5 gives "0,01" then "0,15"; 1234567 gives "12.345,67";
        // backspace on "0,15" leaves "0,1", which becomes "0,01".
        edit_preco_concorrente.addTextChangedListener(new TextWatcher() {
            // Set just before the watcher's own setText, so the nested callback that setText
            // triggers returns at once instead of formatting again endlessly.
            private boolean ib_update;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String preco = s.toString();
                if (ib_update) {
                    ib_update = false;
                    return;
                }
                if (preco.length() >= 16 || preco.isEmpty()) return;
                StringBuffer preco_formatado = new StringBuffer();
                preco_formatado.append(preco.replaceAll("[^0-9]*", ""));

                Long numeroSemPonto = Long.valueOf(preco_formatado.toString());
                preco_formatado.replace(0, preco_formatado.length(), numeroSemPonto.toString());

                // One or two digits are padded to cents: "5" becomes "0,05" and "45" becomes
                // "0,45".
                if (preco_formatado.length() < 3) {
                    if (preco_formatado.length() == 1) {
                        preco_formatado.insert(0, "0").insert(0, ",").insert(0, "0");
                    } else if (preco_formatado.length() == 2) {
                        preco_formatado.insert(0, ",").insert(0, "0");
                    }
                } else {
                    preco_formatado.insert(preco_formatado.length() - 2, ",");
                }
                // Each dot position is counted from the end of the growing text. "1234567,89" (10
                // characters) gets a dot at index 4, giving "1234.567,89"; its 11 characters
                // exceed 10, so another dot goes at index 1, giving "1.234.567,89".
                if (preco_formatado.length() > 6) {
                    preco_formatado.insert(preco_formatado.length() - 6, '.');
                    if (preco_formatado.length() > 10) {
                        preco_formatado.insert(preco_formatado.length() - 10, '.');
                        if (preco_formatado.length() > 14) {
                            preco_formatado.insert(preco_formatado.length() - 14, '.');
                        }
                    }
                }
                ib_update = true;
                edit_preco_concorrente.setText(preco_formatado);
                // The cursor is moved to the end, so the next typed digit lands on the cents side.
                edit_preco_concorrente.setSelection(preco_formatado.length());
                image_view_limpar_preco.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals("0,0")) {
                    image_view_limpar_preco.setVisibility(GONE);
                }
            }
        });

        // scan code 28 corresponde à tecla Enter
        edit_preco_concorrente.setOnEditorActionListener((v, actionId, event) -> {
            // Enter or Done checks, in order, for an empty price, a zero price and an unanswered
            // family question; only when all pass are the two records written. Returning true
            // consumes the key in every one of these outcomes.
            if (EditorInfo.IME_ACTION_DONE == actionId || (event != null && event.getScanCode() == 28)) {
                if (!edit_preco_concorrente.getText().toString().trim().isEmpty()) {
                    if (!"0,00".equals(edit_preco_concorrente.getText().toString())) {
                        if (atualizaFamilia == null) {
                            text_erro_rg.setVisibility(View.VISIBLE);
                        } else {
                            getMainActivity().methodManager.hideSoftInputFromWindow(edit_preco_concorrente.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                            // The mask text becomes a double by dropping dots and turning the
                            // comma into a decimal point, so "1.234,56" is stored as 1234.56. A
                            // survey record with the PLU, date, family answer and batch is saved,
                            // and a second record for the same batch and PLU goes through
                            // PesquisaPrecoHipcowDAO.
                            new PesquisaPrecoDAO(getContext()).inserirPesquisa(
                                    new ProdutoPesquisa(produtoSelecionando.getCodigoPlu(),
                                            Double.parseDouble(edit_preco_concorrente.getText()
                                                    .toString()
                                                    .trim().replace(".", "")
                                                    .replace(",", ".")),
                                            c.getTime(),
                                            atualizaFamilia,
                                            getMainActivity().pesquisaPreco
                                    )
                            );
                            new PesquisaPrecoHipcowDAO(getContext()).inserirPesquisaHipcow(getMainActivity().pesquisaPreco,
                                    produtoSelecionando.getCodigoPlu());
                            alerta.dismiss();
                            // The success dialog's OK resets the screen and reloads both lists
                            // from the batch and the DAO.
                            inicializarDialogSucesso(getString(R.string.message_adicionar_produto_sucesso));
                        }
                    } else {
                        edit_preco_concorrente.setError(getString(R.string.message_preco_zero));
                        edit_preco_concorrente.requestFocus();
                    }
                } else {
                    edit_preco_concorrente.setError(getString(R.string.message_erro_preco));
                    edit_preco_concorrente.requestFocus();
                }
                return true;
            }
            return false;
        });

        Button btn_ok = view.findViewById(R.id.btn_ok);
        Button btn_cancelar = view.findViewById(R.id.btn_cancelar);
        // Same checks and writes as the Enter handler above, for a tap on OK.
        btn_ok.setOnClickListener(view1 -> {
            if (!edit_preco_concorrente.getText().toString().trim().isEmpty()) {
                if (!"0,00".equals(edit_preco_concorrente.getText().toString())) {
                    if (atualizaFamilia == null) {
                        text_erro_rg.setVisibility(View.VISIBLE);
                    } else {
                        getMainActivity().methodManager.hideSoftInputFromWindow(edit_preco_concorrente.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        new PesquisaPrecoDAO(getContext()).inserirPesquisa(
                                new ProdutoPesquisa(produtoSelecionando.getCodigoPlu(),
                                        Double.parseDouble(edit_preco_concorrente.getText()
                                                .toString()
                                                .trim().replace(".", "")
                                                .replace(",", ".")),
                                        c.getTime(),
                                        atualizaFamilia,
                                        getMainActivity().pesquisaPreco
                                )
                        );
                        new PesquisaPrecoHipcowDAO(getContext()).inserirPesquisaHipcow(getMainActivity().pesquisaPreco,
                                produtoSelecionando.getCodigoPlu());
                        alerta.dismiss();
                        inicializarDialogSucesso(getString(R.string.message_adicionar_produto_sucesso));
                    }
                } else {
                    edit_preco_concorrente.setError(getString(R.string.message_preco_zero));
                    edit_preco_concorrente.requestFocus();
                }
            } else {
                edit_preco_concorrente.setError(getString(R.string.message_erro_preco));
                edit_preco_concorrente.requestFocus();
            }
        });

        // Cancel writes nothing and clears the code for the next lookup.
        btn_cancelar.setOnClickListener(v -> {
            edit_codigo.setText("");
            edit_codigo.requestFocus();
            alerta.dismiss();
        });
    }

    /**
     * Registers a code that is in neither the product table nor the new-product table. The code is
     * copied from edit_codigo, whose watcher keeps it to digits, and the description field gets
     * focus and the keyboard first.
     */
    private void inicializarDialogCadastroProduto() {
        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_cadastro_produto, null);
        AlertDialog alerta = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(view)
                .show();

        EditText edit_codigo_novo_produto = view.findViewById(R.id.edit_codigo_novo_produto);
        EditText edit_descricao_novo_produto = view.findViewById(R.id.edit_descricao_novo_produto);
        EditText edit_preco_concorrente_novo_produto = view.findViewById(R.id.edit_preco_concorrente_novo_produto);
        edit_codigo_novo_produto.setText(edit_codigo.getText());
        ImageView image_view_limpar_descricao = view.findViewById(R.id.image_view_limpar_descricao);
        ImageView image_view_limpar_preco = view.findViewById(R.id.image_view_limpar_preco);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = view.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        image_view_limpar_descricao.setOnClickListener(v -> {
            edit_descricao_novo_produto.setText("");
        });

        image_view_limpar_preco.setOnClickListener(v -> {
            edit_preco_concorrente_novo_produto.setText("");
        });

        edit_descricao_novo_produto.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_descricao.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_descricao.setVisibility(GONE);
            }
        });

        edit_preco_concorrente_novo_produto.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_preco.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_preco.setVisibility(GONE);
            }
        });

        // Same price mask as in the add dialog, with its own update flag.
        edit_preco_concorrente_novo_produto.addTextChangedListener(new TextWatcher() {
            private boolean ib_update;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String preco = s.toString();
                if (ib_update) {
                    ib_update = false;
                    return;
                }
                if (preco.length() >= 16 || preco.isEmpty()) return;
                StringBuffer preco_formatado = new StringBuffer();
                preco_formatado.append(preco.replaceAll("[^0-9]*", ""));

                Long numeroSemPonto = Long.valueOf(preco_formatado.toString());
                preco_formatado.replace(0, preco_formatado.length(), numeroSemPonto.toString());

                if (preco_formatado.length() < 3) {
                    if (preco_formatado.length() == 1) {
                        preco_formatado.insert(0, "0").insert(0, ",").insert(0, "0");
                    } else if (preco_formatado.length() == 2) {
                        preco_formatado.insert(0, ",").insert(0, "0");
                    }
                } else {
                    preco_formatado.insert(preco_formatado.length() - 2, ",");
                }
                if (preco_formatado.length() > 6) {
                    preco_formatado.insert(preco_formatado.length() - 6, '.');
                    if (preco_formatado.length() > 10) {
                        preco_formatado.insert(preco_formatado.length() - 10, '.');
                        if (preco_formatado.length() > 14) {
                            preco_formatado.insert(preco_formatado.length() - 14, '.');
                        }
                    }
                }
                ib_update = true;
                edit_preco_concorrente_novo_produto.setText(preco_formatado);
                edit_preco_concorrente_novo_produto.setSelection(preco_formatado.length());
                image_view_limpar_preco.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals("0,0")) {
                    image_view_limpar_preco.setVisibility(GONE);
                }
            }
        });

        edit_descricao_novo_produto.requestFocus();
        edit_descricao_novo_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_descricao_novo_produto, 0), 20);

        // Checks the description, then an empty price, then a zero price, and stops at the first
        // failure with an error on that field.
        edit_preco_concorrente_novo_produto.setOnEditorActionListener((v, actionId, event) -> {
            if (EditorInfo.IME_ACTION_DONE == actionId || (event != null && event.getScanCode() == 28)) {
                if (edit_descricao_novo_produto.getText().toString().trim().isEmpty()) {
                    edit_descricao_novo_produto.setError(getString(R.string.message_descricao_vazio));
                    edit_descricao_novo_produto.requestFocus();
                } else if (edit_preco_concorrente_novo_produto.getText().toString().trim().isEmpty()) {
                    edit_preco_concorrente_novo_produto.setError(getString(R.string.message_erro_preco));
                    edit_preco_concorrente_novo_produto.requestFocus();
                } else if ("0,00".equals(edit_preco_concorrente_novo_produto.getText().toString())) {
                    edit_preco_concorrente_novo_produto.setError(getString(R.string.message_preco_zero));
                    edit_preco_concorrente_novo_produto.requestFocus();
                } else {
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_preco_concorrente_novo_produto.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Unlike in the survey dialogs, the date here is taken at the moment of
                    // saving.
                    Calendar c = Calendar.getInstance();
                    // The new product is saved with the typed code, the trimmed description, the
                    // price converted from the mask ("1.234,56" to 1234.56) and the date. The
                    // success dialog then resets the screen.
                    new ProdutoDAO(getContext()).inserirNovoProduto(
                            new NovoProduto(
                                    Long.valueOf(Long.parseLong(edit_codigo_novo_produto.getText().toString().trim())),
                                    edit_descricao_novo_produto.getText().toString().trim(),
                                    Double.valueOf(Double.parseDouble(edit_preco_concorrente_novo_produto.getText()
                                            .toString()
                                            .trim().replace(".", "")
                                            .replace(",", "."))),
                                    c.getTime()
                            )
                    );
                    alerta.dismiss();
                    inicializarDialogSucesso(getString(R.string.message_cadastro_produto_sucesso));
                }
                return true;
            }
            return false;
        });

        Button btn_cadastrar = view.findViewById(R.id.btn_cadastrar);
        Button btn_cancelar = view.findViewById(R.id.btn_cancelar);
        // Same checks and save as the Enter handler above.
        btn_cadastrar.setOnClickListener(v -> {
            if (edit_descricao_novo_produto.getText().toString().trim().isEmpty()) {
                edit_descricao_novo_produto.setError(getString(R.string.message_descricao_vazio));
                edit_descricao_novo_produto.requestFocus();
            } else if (edit_preco_concorrente_novo_produto.getText().toString().trim().isEmpty()) {
                edit_preco_concorrente_novo_produto.setError(getString(R.string.message_erro_preco));
                edit_preco_concorrente_novo_produto.requestFocus();
            } else if ("0,00".equals(edit_preco_concorrente_novo_produto.getText().toString())) {
                edit_preco_concorrente_novo_produto.setError(getString(R.string.message_preco_zero));
                edit_preco_concorrente_novo_produto.requestFocus();
            } else {
                getMainActivity().methodManager.hideSoftInputFromWindow(edit_preco_concorrente_novo_produto.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                Calendar c = Calendar.getInstance();
                new ProdutoDAO(getContext()).inserirNovoProduto(
                        new NovoProduto(
                                Long.valueOf(Long.parseLong(edit_codigo_novo_produto.getText().toString().trim())),
                                edit_descricao_novo_produto.getText().toString().trim(),
                                Double.valueOf(Double.parseDouble(edit_preco_concorrente_novo_produto.getText()
                                        .toString()
                                        .trim().replace(".", "")
                                        .replace(",", "."))),
                                c.getTime()
                        )
                );
                alerta.dismiss();
                inicializarDialogSucesso(getString(R.string.message_cadastro_produto_sucesso));
            }
        });

        btn_cancelar.setOnClickListener(v -> {
            edit_codigo.setText("");
            edit_codigo.requestFocus();
            alerta.dismiss();
        });
    }

    /**
     * Edits the price of a list item clicked in either mode. The family flag comes from the item
     * itself and no second record is written. Saving resets the screen directly with
     * limparCampos(true) rather than showing a success dialog.
     */
    private void inicializarDialogPrecoConcorrente(final ProdutoPesquisa pesquisa) {
        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_preco_concorrente, null);
        AlertDialog alerta = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(view)
                .show();

        TextView descricao = view.findViewById(R.id.text_descricao_produto);
        EditText edit_preco_concorrente_novo_produto = view.findViewById(R.id.edit_preco_concorrente_novo_produto);
        descricao.setText(pesquisa.getDescricao());

        ImageView image_view_limpar_preco = view.findViewById(R.id.image_view_limpar_preco);

        // Taken when the dialog opens; that time is saved as the survey date.
        Calendar c = Calendar.getInstance();

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = view.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }

        image_view_limpar_preco.setOnClickListener(v -> {
            edit_preco_concorrente_novo_produto.setText("");
        });

        edit_preco_concorrente_novo_produto.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_preco.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_preco.setVisibility(GONE);
            }
        });

        // Same price mask as in the other dialogs.
        edit_preco_concorrente_novo_produto.addTextChangedListener(new TextWatcher() {
            private boolean ib_update;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String preco = s.toString();
                if (ib_update) {
                    ib_update = false;
                    return;
                }
                if (preco.length() >= 16 || preco.isEmpty()) return;
                StringBuffer preco_formatado = new StringBuffer();
                preco_formatado.append(preco.replaceAll("[^0-9]*", ""));

                Long numeroSemPonto = Long.valueOf(preco_formatado.toString());
                preco_formatado.replace(0, preco_formatado.length(), numeroSemPonto.toString());

                if (preco_formatado.length() < 3) {
                    if (preco_formatado.length() == 1) {
                        preco_formatado.insert(0, "0").insert(0, ",").insert(0, "0");
                    } else if (preco_formatado.length() == 2) {
                        preco_formatado.insert(0, ",").insert(0, "0");
                    }
                } else {
                    preco_formatado.insert(preco_formatado.length() - 2, ",");
                }
                if (preco_formatado.length() > 6) {
                    preco_formatado.insert(preco_formatado.length() - 6, '.');
                    if (preco_formatado.length() > 10) {
                        preco_formatado.insert(preco_formatado.length() - 10, '.');
                        if (preco_formatado.length() > 14) {
                            preco_formatado.insert(preco_formatado.length() - 14, '.');
                        }
                    }
                }
                ib_update = true;
                edit_preco_concorrente_novo_produto.setText(preco_formatado);
                edit_preco_concorrente_novo_produto.setSelection(preco_formatado.length());
                image_view_limpar_preco.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals("0,0")) {
                    image_view_limpar_preco.setVisibility(GONE);
                }
            }
        });

        // In surveyed mode the field starts with the saved price. That setText goes through the
        // mask, which rebuilds the text from its digits.
        if (rb_produto_pesquisado.isChecked()) {
            edit_preco_concorrente_novo_produto.setText(getString(R.string.formatmoeda, pesquisa.getPreco()));
        }

        edit_preco_concorrente_novo_produto.requestFocus();
        edit_preco_concorrente_novo_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_preco_concorrente_novo_produto, 0), 20);

        edit_preco_concorrente_novo_produto.setOnEditorActionListener((v, actionId, event) -> {
            // Empty and zero prices are refused with an error on the field. A valid price is
            // converted as in the add dialog and saved with the item's PLU and the current batch.
            if (EditorInfo.IME_ACTION_DONE == actionId || (event != null && event.getScanCode() == 28)) {
                if (!edit_preco_concorrente_novo_produto.getText().toString().trim().isEmpty()) {
                    if (!"0,00".equals(edit_preco_concorrente_novo_produto.getText().toString())) {
                        getMainActivity().methodManager.hideSoftInputFromWindow(edit_preco_concorrente_novo_produto.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        new PesquisaPrecoDAO(getContext()).inserirPesquisa(
                                new ProdutoPesquisa(pesquisa.getCodigoPlu(),
                                        Double.parseDouble(edit_preco_concorrente_novo_produto.getText()
                                                .toString()
                                                .trim().replace(".", "")
                                                .replace(",", ".")),
                                        c.getTime(),
                                        pesquisa.isAtualizaFamilia(),
                                        getMainActivity().pesquisaPreco
                                )
                        );

                        limparCampos(true);
                        alerta.dismiss();
                    } else {
                        edit_preco_concorrente_novo_produto.setError(getString(R.string.message_preco_zero));
                        edit_preco_concorrente_novo_produto.requestFocus();
                    }
                } else {
                    edit_preco_concorrente_novo_produto.setError(getString(R.string.message_erro_preco));
                    edit_preco_concorrente_novo_produto.requestFocus();
                }
                return true;
            }
            return false;
        });

        Button btn_ok = view.findViewById(R.id.btn_ok);
        Button btn_cancelar = view.findViewById(R.id.btn_cancelar);
        // Same checks and save as the Enter handler above.
        btn_ok.setOnClickListener(view1 -> {
            if (!edit_preco_concorrente_novo_produto.getText().toString().trim().isEmpty()) {
                if (!"0,00".equals(edit_preco_concorrente_novo_produto.getText().toString())) {
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_preco_concorrente_novo_produto.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    new PesquisaPrecoDAO(getContext()).inserirPesquisa(
                            new ProdutoPesquisa(pesquisa.getCodigoPlu(),
                                    Double.parseDouble(edit_preco_concorrente_novo_produto.getText()
                                            .toString()
                                            .trim().replace(".", "")
                                            .replace(",", ".")),
                                    c.getTime(),
                                    pesquisa.isAtualizaFamilia(),
                                    getMainActivity().pesquisaPreco
                            )
                    );

                    limparCampos(true);
                    alerta.dismiss();
                } else {
                    edit_preco_concorrente_novo_produto.setError(getString(R.string.message_preco_zero));
                    edit_preco_concorrente_novo_produto.requestFocus();
                }
            } else {
                edit_preco_concorrente_novo_produto.setError(getString(R.string.message_erro_preco));
                edit_preco_concorrente_novo_produto.requestFocus();
            }
        });

        btn_cancelar.setOnClickListener(v -> {
            edit_codigo.setText("");
            edit_codigo.requestFocus();
            alerta.dismiss();
        });
    }

    /**
     * Warning shown for a code already registered as a new product; OK only clears the code.
     */
    private void inicializarDialogVerProduto(String messagem) {
        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);
        AlertDialog alerta = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(view)
                .show();

        TextView text_message_default_alert = view.findViewById(R.id.text_message_default_alert);
        text_message_default_alert.setText(messagem);
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = view.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        Button btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(v -> {
            edit_codigo.setText("");
            edit_codigo.requestFocus();
            alerta.dismiss();
        });

    }

    /**
     * The first click, or a click after another column was sorted, sorts ascending and shows an up
     * arrow; a click right after an ascending sort goes descending with a down arrow. The adapter
     * is replaced so the view shows the reordered list, and the other two arrows are greyed.
     */
    private void ordenaCodigoInterno() {
        if (isOrdenaPlu == null || isOrdenaPlu) {
            filtrar(1);
            recyclerview_pesquisa_preco.setAdapter(new RVAdapterPesquisaPreco(produtoNaoPesquisado, getContext(), pesquisaPrecoOnClickListener()));
            btn_codigo_interno.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_up), null);
            btn_descricao.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled), null);
            btn_departamento.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled), null);
        } else {
            filtrar(2);
            recyclerview_pesquisa_preco.setAdapter(new RVAdapterPesquisaPreco(produtoNaoPesquisado, getContext(), pesquisaPrecoOnClickListener()));
            btn_codigo_interno.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_down), null);
            btn_descricao.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled), null);
            btn_departamento.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled), null);
        }
    }

    /**
     * Same toggle as ordenaCodigoInterno, over descriptions compared without regard to letter
     * case.
     */
    private void ordenaDescricao() {
        if (isOrdenaDescricao == null || isOrdenaDescricao) {
            filtrar(3);
            recyclerview_pesquisa_preco.setAdapter(new RVAdapterPesquisaPreco(produtoNaoPesquisado, getContext(), pesquisaPrecoOnClickListener()));
            btn_codigo_interno.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled), null);
            btn_descricao.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_up), null);
            btn_departamento.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled), null);
        } else {
            filtrar(4);
            recyclerview_pesquisa_preco.setAdapter(new RVAdapterPesquisaPreco(produtoNaoPesquisado, getContext(), pesquisaPrecoOnClickListener()));
            btn_codigo_interno.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled), null);
            btn_descricao.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_down), null);
            btn_departamento.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled), null);
        }
    }

    /**
     * Same toggle as ordenaCodigoInterno, over department codes.
     */
    private void ordenaDepartamento() {
        if (isOrdenaDepartamento == null || isOrdenaDepartamento) {
            filtrar(5);
            recyclerview_pesquisa_preco.setAdapter(new RVAdapterPesquisaPreco(produtoNaoPesquisado, getContext(), pesquisaPrecoOnClickListener()));
            btn_codigo_interno.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled), null);
            btn_descricao.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled), null);
            btn_departamento.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_up), null);
        } else {
            filtrar(6);
            recyclerview_pesquisa_preco.setAdapter(new RVAdapterPesquisaPreco(produtoNaoPesquisado, getContext(), pesquisaPrecoOnClickListener()));
            btn_codigo_interno.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled), null);
            btn_descricao.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled), null);
            btn_departamento.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_down), null);
        }
    }

    /**
     * Code 0 resets all directions, rebuilds through showProdutos and greys every arrow. Codes 1
     * and 2 sort by PLU, 3 and 4 by description, 5 and 6 by department, each pair ascending then
     * descending. Any other value does nothing.
     */
    private void filtrar(int filtro) {
        switch (filtro) {
            case 0:
                isOrdenaPlu = null;
                isOrdenaDescricao = null;
                isOrdenaDepartamento = null;

                showProdutos();
                btn_codigo_interno.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled), null);
                btn_descricao.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled), null);
                btn_departamento.setCompoundDrawablesWithIntrinsicBounds(null, null, getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled), null);
                break;
            case 1:
                // Integer.compare avoids the overflow that subtracting large codes could cause.
                // Collections.sort is stable, so items with equal keys keep their previous order:
                // sorting by description and then by department leaves each department's items in
                // description order.
                Collections.sort(produtoNaoPesquisado, (o1, o2) -> Integer.compare(o1.getCodigoPlu(), o2.getCodigoPlu()));
                isOrdenaPlu = false;
                isOrdenaDescricao = null;
                isOrdenaDepartamento = null;

                break;
            case 2:
                Collections.sort(produtoNaoPesquisado, (o1, o2) -> Integer.compare(o2.getCodigoPlu(), o1.getCodigoPlu()));
                isOrdenaPlu = true;
                isOrdenaDescricao = null;
                isOrdenaDepartamento = null;
                break;
            case 3:
                Collections.sort(produtoNaoPesquisado, (o1, o2) -> o1.getDescricao().compareToIgnoreCase(o2.getDescricao()));
                isOrdenaPlu = null;
                isOrdenaDescricao = false;
                isOrdenaDepartamento = null;
                break;
            case 4:
                Collections.sort(produtoNaoPesquisado, (o1, o2) -> o2.getDescricao().compareToIgnoreCase(o1.getDescricao()));
                isOrdenaPlu = null;
                isOrdenaDescricao = true;
                isOrdenaDepartamento = null;
                break;
            case 5:
                Collections.sort(produtoNaoPesquisado, (o1, o2) -> Integer.compare(o1.getCodDepartamento(), o2.getCodDepartamento()));
                isOrdenaPlu = null;
                isOrdenaDescricao = null;
                isOrdenaDepartamento = false;
                break;
            case 6:
                Collections.sort(produtoNaoPesquisado, (o1, o2) -> Integer.compare(o2.getCodDepartamento(), o1.getCodDepartamento()));
                isOrdenaPlu = null;
                isOrdenaDescricao = null;
                isOrdenaDepartamento = true;
                break;

        }
    }

    /**
     * Opens the ZXing scanner for one-dimensional barcodes in CustomScannerActivity, on camera 0,
     * with no beep, rotation allowed and the barcode image kept. The result goes to the host
     * activity. Setting scan_usado to 3 makes the next onResume leave the screen as it is.
     */
    public void montaScan() {
        IntentIntegrator integrator = new IntentIntegrator(getMainActivity());
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.setOrientationLocked(false);
        integrator.setPrompt(getString(R.string.message_sacn));
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
        getMainActivity().setScan_usado(3);
    }
}
