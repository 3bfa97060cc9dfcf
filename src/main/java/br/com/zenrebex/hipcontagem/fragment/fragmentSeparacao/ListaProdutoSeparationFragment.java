/*
 * Lets the user find a product of the currently selected separation order by a typed, read or
 * scanned code, record how much of it was picked, and browse the order's items split into picked
 * and not-yet-picked lists. A code goes through procurarProduto, which looks the product up
 * through ProdutoDAO and, if it belongs to the order held by MainActivity, opens the counting
 * dialog built by inicializarDialogContaProduto; tapping a list row can open the same dialog. The
 * dialog checks the count against the requested amount, writes it to the order item in memory and
 * through PedidoSeparacaoDAO, then calls limparCampos, which rebuilds the lists through
 * mostrarLista. State is shared with MainActivity (selected order, store, input method manager,
 * scan flag), and the flags isSelected and isAlteracaoLista tie the dialog's lifetime to list
 * refreshes.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentSeparacao;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import br.com.zenrebex.hipcontagem.adapter.RVAdapterProdutoSeparation;
import br.com.zenrebex.hipcontagem.dao.PedidoSeparacaoDAO;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoSeparacao;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lifecycle order matters: onCreateView binds every view field, and onResume, which runs after it,
 * reads preferences and calls mostrarLista, which uses those fields.
 */
public class ListaProdutoSeparationFragment extends Fragment {

    /**
     * Product found by the last procurarProduto call; it is reset to null before each lookup, so
     * it stays null when neither lookup branch runs or the DAO finds nothing.
     */
    private Produto produtoSelecionando = null;
    /**
     * Clear button of the code field; the counting dialog's focus and text listeners also hide it
     * while a quantity field is active.
     */
    private ImageView image_view_limpar_codigo;

    private RecyclerView recyclerview_produto_separado;
    /**
     * Both lists are cleared and refilled in place by mostrarLista, and the adapters created there
     * or in the tab listener receive these same list objects.
     */
    private List<ProdutoSeparacao> produtoSeparadoList = new ArrayList<>();
    private List<ProdutoSeparacao> produtoNaoSepadoList = new ArrayList<>();
    private TextView text_produto_separado;
    private RadioGroup rg_produto_separado;
    private RadioButton rb_produto_nao_pesquisado, rb_produto_pesquisado;

    /**
     * isUnitario tracks which layout of the counting dialog is active and decides which fields
     * btn_ok reads; isSelected is true while no counting dialog is open and blocks a second one;
     * isProdutoSeparacaoOnClickListener, read from preferences in onResume, decides whether list
     * rows open the dialog.
     */
    private boolean isUnitario = true, isSelected = true, isProdutoSeparacaoOnClickListener;
    /**
     * Used only by the box-size editor action of the counting dialog; btn_ok declares its own
     * field of the same name that shadows this one.
     */
    private int ok = 0;

    /**
     * Set to true by every successful save and not set back to false anywhere in this class, so
     * from the first save on every limparCampos call rebuilds the lists.
     */
    private boolean isAlteracaoLista = false;
    /**
     * Public flag read by mostrarLista: when true, the not-separated tab is checked before the
     * adapter is chosen.
     */
    public boolean isContagemZerada = false;

    /**
     * Assigned in onCreateView; before that setEdit_codigo has no view to write into.
     */
    public EditText edit_codigo;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * setup happens in onCreateView and onResume.
     */
    public ListaProdutoSeparationFragment() {
    }

    /**
     * Long.parseLong then String.valueOf strips leading zeros for display, e.g. "0007891234" is
     * shown as "7891234", but the lookup receives the original string, so its length (10 here)
     * picks the barcode branch. A string that is not a whole number, or is too large for a long,
     * throws NumberFormatException before any lookup. Setting the text also runs the field's
     * TextWatcher.
     */
    public void setEdit_codigo(String edit_codigo) {
        this.edit_codigo.setText(String.valueOf(Long.parseLong(edit_codigo)));
        procurarProduto(edit_codigo);
    }

    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Called with false here and with true at the end of mostrarLista, which onResume runs
        // after the view is created.
        getMainActivity().desabilitaLoading(false);

        View view = inflater.inflate(R.layout.fragment_lista_separacao, container, false);

        // The activity's swipe layout is enabled while this list is on screen; onResume stops any
        // running refresh animation.
        getMainActivity().swipeView.setEnabled(true);

        edit_codigo = view.findViewById(R.id.edit_codigo);
        ImageButton btn_scan = view.findViewById(R.id.btn_scan_barcode);
        rg_produto_separado = view.findViewById(R.id.rg_produto_separado);
        rb_produto_nao_pesquisado = view.findViewById(R.id.rb_produto_nao_pesquisado);
        rb_produto_pesquisado = view.findViewById(R.id.rb_produto_pesquisado);
        recyclerview_produto_separado = view.findViewById(R.id.recyclerview_produto_separado);
        recyclerview_produto_separado.setLayoutManager(new LinearLayoutManager(view.getContext()));
        text_produto_separado = view.findViewById(R.id.text_produto_separado);
        image_view_limpar_codigo = view.findViewById(R.id.image_view_limpar_codigo);

        // The clear icon empties the code field and refocuses it; limparCampos also refreshes the
        // lists if a count was saved earlier.
        image_view_limpar_codigo.setOnClickListener(view1 -> limparCampos(true));

        // Boolean.parseBoolean yields true only for the text "true" ignoring case, so a missing or
        // other preference value shows the activity's informational dialog instead of opening the
        // camera scanner.
        btn_scan.setOnClickListener(view12 -> {
            if(Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext()))) {
                montaScan();
            } else {
                getMainActivity().inicializarDialoInformativo();
            }
        });

        edit_codigo.requestFocus();

        // Com o bluetooth ativo, um clique fora do modo de toque dispara a busca do produto.
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter != null && mAdapter.isEnabled()) {
            edit_codigo.setOnClickListener(view1 -> {
                // isInTouchMode is false when the click comes from a key or trackball rather than
                // a touch, so finger taps on the field never start a search.
                if (!view1.isInTouchMode()) {
                    procurarProduto(edit_codigo.getText().toString());
                }
            });
        }

        // IME_ACTION_NEXT from the soft keyboard or an Enter key event from a hardware keyboard or
        // reader both start the lookup; returning true consumes the event so focus does not move
        // on.
        edit_codigo.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (EditorInfo.IME_ACTION_NEXT == i || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                procurarProduto(edit_codigo.getText().toString());
                return true;
            }
            return false;
        });

        edit_codigo.setOnFocusChangeListener((view13, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_codigo.setVisibility(View.GONE);
            }
        });


        edit_codigo.addTextChangedListener(new TextWatcher() {
            // beforeTextChanged and onTextChanged show the clear icon on any edit, even when the
            // field does not have focus.
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int tamanho = editable.length();
                // Only up to 15 digits with no leading zero are kept: when the new text breaks the
                // pattern, its last character is deleted. The delete edits the same Editable and
                // runs this watcher again, so pasted "1a2" becomes "1a" and then "1". An empty
                // field matches because the group is optional.
                if (tamanho > 0 && !Pattern.matches("^([1-9][0-9]{0,14})?$", editable)) {
                    editable.delete(tamanho - 1, tamanho);
                }

                // tamanho holds the length before any delete, so a lone "0" is removed above but
                // reaches this branch only on the re-entrant pass with length 0. Passing true here
                // would call setText("") again and re-enter this watcher, so false is passed.
                if (tamanho == 0) {
                    limparCampos(false);
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }
        });

        // Switching tabs builds a new adapter over the matching list; the row click listener is
        // attached only when the preference read in onResume is on.
        rg_produto_separado.setOnCheckedChangeListener((radioGroup, i) -> {

            switch (i) {

                case R.id.rb_produto_nao_pesquisado:

                    // When nothing is left to pick, the message replaces the list instead of
                    // showing an empty RecyclerView; the separated tab has no such check.
                    if (produtoNaoSepadoList.size() == 0) {
                        text_produto_separado.setText(getString(R.string.message_produto_todos_separado));
                        text_produto_separado.setVisibility(View.VISIBLE);
                        recyclerview_produto_separado.setVisibility(View.GONE);
                        break;
                    }

                    if (isProdutoSeparacaoOnClickListener) {
                        recyclerview_produto_separado.setAdapter(new RVAdapterProdutoSeparation(produtoNaoSepadoList, getMainActivity(), produtoSeparacaoOnClickListener()));
                    } else {
                        recyclerview_produto_separado.setAdapter(new RVAdapterProdutoSeparation(produtoNaoSepadoList, getMainActivity()));
                    }

                    recyclerview_produto_separado.setVisibility(View.VISIBLE);
                    text_produto_separado.setVisibility(View.GONE);

                    break;
                case R.id.rb_produto_pesquisado:
                    if (isProdutoSeparacaoOnClickListener) {
                        recyclerview_produto_separado.setAdapter(new RVAdapterProdutoSeparation(produtoSeparadoList, getMainActivity(), produtoSeparacaoOnClickListener()));
                    } else {
                        recyclerview_produto_separado.setAdapter(new RVAdapterProdutoSeparation(produtoSeparadoList, getMainActivity()));
                    }
                    recyclerview_produto_separado.setVisibility(View.VISIBLE);
                    text_produto_separado.setVisibility(View.GONE);
                    break;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // Re-read on every resume, so a changed preference applies the next time the fragment
        // resumes.
        isProdutoSeparacaoOnClickListener = Boolean.parseBoolean(PrefsUtil.getHabilitaCliqueListProdSeparacao(getContext()));
        getMainActivity().swipeView.setRefreshing(false);
        getMainActivity().mostraBotaoMenu(0);

        // montaScan sets this flag to 1 before the camera scanner opens; while it is not 0,
        // resuming keeps the code field as it is instead of clearing it.
        if (getMainActivity().getScan_usado() == 0) {
            limparCampos(true);
        }

        // Rebuilds both lists from the selected order on each resume; it needs the views from
        // onCreateView, which the lifecycle runs before onResume.
        mostrarLista();

        super.onResume();
    }

    /**
     * Empty input does nothing. Otherwise the keyboard is hidden, the product is looked up in the
     * current store, and one of three outcomes follows: not found, found but not in the selected
     * order, or found in the order, which opens the counting dialog for the order's own item.
     */
    private void procurarProduto(String edit_codigo_string) {

        if (!edit_codigo_string.isEmpty()) {

            getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // Lengths 7 to 14 are looked up as a barcode (long) and lengths up to 6 as a PLU
            // (int). A 15-digit code, which the field accepts, takes neither branch, so
            // produtoSelecionando stays null and the product is reported as not found.
            produtoSelecionando = null;
            if (edit_codigo_string.length() >= 7 && edit_codigo_string.length() <= 14) {
                produtoSelecionando = (new ProdutoDAO(getMainActivity())).buscarProdutoCodBarra(getMainActivity().loja.getCod(), Long.parseLong(edit_codigo_string));
            } else if (edit_codigo_string.length() <= 6) {
                // Integer.parseInt fits any code of up to 6 digits.
                produtoSelecionando = (new ProdutoDAO(getMainActivity())).buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(edit_codigo_string));
            }

            if (produtoSelecionando != null) {

                // contains relies on ProdutoSeparacao.equals with an item built from the PLU
                // alone; the loop then fetches the order's actual item by comparing getCodigoPlu
                // values, so the dialog edits the object stored in the order.
                if (getMainActivity().pedidoSelecionadaSeparacao.getItens().contains(new ProdutoSeparacao(produtoSelecionando.getCodigoPlu()))) {
                    text_produto_separado.setVisibility(View.GONE);
                    ProdutoSeparacao produtoContado = null;
                    for (ProdutoSeparacao produto : getMainActivity().pedidoSelecionadaSeparacao.getItens()) {
                        if (produto.getCodigoPlu() == produtoSelecionando.getCodigoPlu()) {
                            produtoContado = produto;
                            break;
                        }
                    }

                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // isSelected blocks a second counting dialog while one is open; it becomes
                    // true again only when the dialog saves or is cancelled.
                    if (isSelected) {
                        isSelected = false;
                        inicializarDialogContaProduto(produtoContado);
                    }
                } else {
                    // The product exists in the store but not in this order, so its description
                    // goes into the message and the code field is cleared.
                    inicializarDialogDefault(getString(R.string.produto_nao_encontrado_separacao, produtoSelecionando.getDescricao()));
                    limparCampos(true);
                }

            } else {
                inicializarDialogDefault(getString(R.string.produtonaoencontrado));
                limparCampos(true);
            }
        }
    }

    /**
     * Same isSelected guard as the code search, so tapping a row while a dialog is open does
     * nothing. The lists given to the adapters hold the order's own items, taken by reference in
     * mostrarLista.
     */
    private RVAdapterProdutoSeparation.ProdutoSeparacaoOnClickListener produtoSeparacaoOnClickListener() {
        return produtoSeparacao -> {
            if (isSelected) {
                isSelected = false;
                inicializarDialogContaProduto(produtoSeparacao);
            }
        };
    }

    /**
     * Builds the non-cancelable counting dialog for one order item. The item's package size
     * chooses the starting layout: 1 opens the unit layout, any other value the box layout, and
     * the radio group lets the user switch. Saving happens in three places, each with a limit
     * check and the same writes to the order list, produtoContado and PedidoSeparacaoDAO: the Done
     * or Enter action of the unit field, the Done or Enter action of the box-size field, and
     * btn_ok.
     */
    private void inicializarDialogContaProduto(final ProdutoSeparacao produtoContado) {
        final View viewDialog = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_produto_separacao, null);

        // setCancelable(false) means back presses and outside taps do not close it, so isSelected
        // is restored only by the save paths and btn_cancelar.
        final AlertDialog dialogMessage = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(viewDialog)
                .show();

        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);


        TextView text_plu = viewDialog.findViewById(R.id.text_plu);
        TextView text_descricao_produto = viewDialog.findViewById(R.id.text_descricao_produto);

        final LinearLayout layout_embalagem = viewDialog.findViewById(R.id.layout_embalagem);
        final LinearLayout layout_unitario = viewDialog.findViewById(R.id.layout_unitario);

        final TextView text_qtd_estoque = viewDialog.findViewById(R.id.text_qtd_estoque);
        final TextView text_qtd_estoque_embalagem = viewDialog.findViewById(R.id.text_qtd_estoque_embalagem);
        final TextView text_qtd_solictada = viewDialog.findViewById(R.id.text_qtd_solictada);
        final TextView text_qtd_separada = viewDialog.findViewById(R.id.text_qtd_separada);
        final TextView text_qtd_embalagem = viewDialog.findViewById(R.id.text_qtd_embalagem);
        final TextView text_qtd_embalagem_separada = viewDialog.findViewById(R.id.text_qtd_embalagem_separada);
        final RadioGroup rg_recebimento_mercadoria = viewDialog.findViewById(R.id.rg_recebimento_mercadoria);
        final RadioButton rb_recebimento_mercadoria_unitario = viewDialog.findViewById(R.id.rb_recebimento_mercadoria_unitario);
        final RadioButton rb_recebimento_mercadoria_embalagem = viewDialog.findViewById(R.id.rb_recebimento_mercadoria_embalagem);
        final TextView text_qtd_solictada_unicadade = viewDialog.findViewById(R.id.text_qtd_solictada_unicadade);
        final TextView text_qtd_separada_unicadade = viewDialog.findViewById(R.id.text_qtd_separada_unicadade);

        final EditText edit_quantidade_contada = viewDialog.findViewById(R.id.edit_quantidade_contada);

        final EditText edit_quantidade_contada_embalagem = viewDialog.findViewById(R.id.edit_quantidade_contada_embalagem);
        final EditText edit_qtd_embalagem = viewDialog.findViewById(R.id.edit_qtd_embalagem);
        final ImageView image_view_limpar_qtd_embalagem = viewDialog.findViewById(R.id.image_view_limpar_qtd_embalagem);
        final ImageView image_view_limpar_qtd = viewDialog.findViewById(R.id.image_view_limpar_qtd);
        final ImageView image_view_limpar_quantidade_contagem = viewDialog.findViewById(R.id.image_view_limpar_quantidade_contagem);


        Button btn_ok = viewDialog.findViewById(R.id.btn_ok);
        Button btn_cancelar = viewDialog.findViewById(R.id.btn_cancelar);

        // The icon inside the layout is shown only on API level 22 and lower.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = viewDialog.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }


        //preencher a tela
        text_plu.setText(String.valueOf(produtoContado.getCodigoPlu()));
        text_descricao_produto.setText(produtoContado.getDescricao());

        // Package size 1 means the product is counted in units; the setChecked calls below run
        // before the radio listener is attached, so they do not fire it.
        if (produtoContado.getQuantidadeEmbalagem() == 1) {
            layout_unitario.setVisibility(View.VISIBLE);
            layout_embalagem.setVisibility(View.GONE);

            isUnitario = true;

            rb_recebimento_mercadoria_unitario.setChecked(true);
            rb_recebimento_mercadoria_embalagem.setChecked(false);

            // x % 1 is the fractional part, so a non-whole amount gets three decimals: 2.5 prints
            // as "2,500" followed by the product type, while 3.0 prints as "   3" padded to width
            // 4. The replace makes the separator a comma whatever the default locale's decimal
            // symbol.
            if ((produtoContado.getQuantidadeSolicitada() % 1) > 0) {
                text_qtd_solictada.setText(String.format("%4.3f %s", produtoContado.getQuantidadeSolicitada(), produtoContado.getTipoProduto()).replace(".", ","));
            } else {
                text_qtd_solictada.setText(String.format("%4.0f %s", produtoContado.getQuantidadeSolicitada(), produtoContado.getTipoProduto()).replace(".", ","));
            }

            if ((produtoContado.getQuantidadeSeparada() % 1) > 0) {
                text_qtd_separada.setText(String.format("%4.3f %s", produtoContado.getQuantidadeSeparada(), produtoContado.getTipoProduto()).replace(".", ","));
            } else {
                text_qtd_separada.setText(String.format("%4.0f %s", produtoContado.getQuantidadeSeparada(), produtoContado.getTipoProduto()).replace(".", ","));
            }

            if ((produtoContado.getQuantidadeEstoque() % 1) > 0) {
                text_qtd_estoque.setText(String.format("%4.3f UN", produtoContado.getQuantidadeEstoque()).replace(".", ","));
            } else {
                text_qtd_estoque.setText(String.format("%4.0f UN", produtoContado.getQuantidadeEstoque()));
            }

            // The box-only labels are hidden in unit mode.
            text_qtd_estoque_embalagem.setVisibility(View.GONE);
            text_qtd_embalagem.setVisibility(View.GONE);
            text_qtd_embalagem_separada.setVisibility(View.GONE);
            text_qtd_separada_unicadade.setVisibility(View.GONE);
            text_qtd_solictada_unicadade.setVisibility(View.GONE);

            edit_quantidade_contada.requestFocus();
            edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);

        } else {
            layout_unitario.setVisibility(View.GONE);
            layout_embalagem.setVisibility(View.VISIBLE);

            isUnitario = false;

            rb_recebimento_mercadoria_unitario.setChecked(false);
            rb_recebimento_mercadoria_embalagem.setChecked(true);

            // The first label shows the product's package size, the second the value stored as
            // embalagemSeparada by the last save.
            text_qtd_embalagem.setText(getString(R.string.lbl_embalagem, produtoContado.getQuantidadeEmbalagem()));
            text_qtd_embalagem_separada.setText(getString(R.string.lbl_embalagem, produtoContado.getQuantidadeEmbalagemSeparada()));
            text_qtd_estoque.setVisibility(View.GONE);

            if ((produtoContado.getQuantidadeSeparada() % 1) > 0) {
                // Units picked are separada × embalagemSeparada, e.g. 2 boxes of 12 show "     24
                // UN" at width 7.
                text_qtd_separada_unicadade.setText(String.format("%7.3f UN", (produtoContado.getQuantidadeSeparada() * produtoContado.getQuantidadeEmbalagemSeparada())).replace(".", ","));
            } else {
                text_qtd_separada_unicadade.setText(String.format("%7.0f UN", (produtoContado.getQuantidadeSeparada() * produtoContado.getQuantidadeEmbalagemSeparada())).replace(".", ","));
            }

            // Units requested are solicitada × package size, e.g. 3 boxes of 6 give "     18 UN";
            // here the fractional test is made on the product itself.
            if (((produtoContado.getQuantidadeSolicitada() * produtoContado.getQuantidadeEmbalagem()) % 1) > 0) {
                text_qtd_solictada_unicadade.setText(String.format("%7.3f UN", (produtoContado.getQuantidadeSolicitada() * produtoContado.getQuantidadeEmbalagem())).replace(".", ","));
            } else {
                text_qtd_solictada_unicadade.setText(String.format("%7.0f UN", (produtoContado.getQuantidadeSolicitada() * produtoContado.getQuantidadeEmbalagem())).replace(".", ","));
            }


            // The same requested and picked amounts are also shown in boxes, with the fixed suffix
            // CX.
            if ((produtoContado.getQuantidadeSolicitada() % 1) > 0) {
                text_qtd_solictada.setText(String.format("%4.3f CX", produtoContado.getQuantidadeSolicitada()).replace(".", ","));
            } else {
                text_qtd_solictada.setText(String.format("%4.0f CX", produtoContado.getQuantidadeSolicitada()).replace(".", ","));
            }

            if ((produtoContado.getQuantidadeSeparada() % 1) > 0) {
                text_qtd_separada.setText(String.format("%4.3f CX", produtoContado.getQuantidadeSeparada()).replace(".", ","));
            } else {
                text_qtd_separada.setText(String.format("%4.0f CX", produtoContado.getQuantidadeSeparada()).replace(".", ","));
            }

            // In box mode stock is always shown in units with three decimals, e.g. 40 becomes "
            // 40,000 UN" at width 10.
            text_qtd_estoque_embalagem.setText(String.format("%10.3f UN", produtoContado.getQuantidadeEstoque()).replace(".", ","));

            edit_quantidade_contada_embalagem.requestFocus();
            edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
        }

        // Switching mode empties the fields of the layout being hidden, so a value typed there
        // cannot be read by btn_ok, which picks its fields from isUnitario.
        rg_recebimento_mercadoria.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.rb_recebimento_mercadoria_unitario:
                    isUnitario = true;
                    layout_unitario.setVisibility(View.VISIBLE);
                    layout_embalagem.setVisibility(View.GONE);
                    edit_quantidade_contada_embalagem.setText("");
                    edit_qtd_embalagem.setText("");
                    edit_quantidade_contada.requestFocus();
                    edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 10);
                    break;

                case R.id.rb_recebimento_mercadoria_embalagem:
                    isUnitario = false;
                    layout_unitario.setVisibility(View.GONE);
                    layout_embalagem.setVisibility(View.VISIBLE);
                    edit_quantidade_contada.setText("");
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 10);
                    break;
            }
        });

        // Each clear icon empties one field: limpar_quantidade_contagem the box count, limpar_qtd
        // the unit count, limpar_qtd_embalagem the box size.
        image_view_limpar_quantidade_contagem.setOnClickListener(view -> edit_quantidade_contada_embalagem.setText(""));
        image_view_limpar_qtd.setOnClickListener(view -> edit_quantidade_contada.setText(""));
        image_view_limpar_qtd_embalagem.setOnClickListener(view -> edit_qtd_embalagem.setText(""));

        // Only the focused quantity field shows its clear icon; the fragment's code-field icon,
        // still in the layout behind the dialog, is hidden as well.
        edit_quantidade_contada.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_qtd.setVisibility(View.GONE);
            }
        });

        // When the preference is on, the box-size field starts with the product's package size.
        // This runs before that field's TextWatcher is attached, so the prefilled text is not
        // checked by its pattern.
        if (Boolean.parseBoolean(PrefsUtil.getImportarEmbalagemHipcow(getContext()))) {
            edit_qtd_embalagem.setText(String.valueOf(produtoContado.getQuantidadeEmbalagem()));
        }

        edit_quantidade_contada.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int tamanho = editable.length();
                // Unit counts accept 1 to 7 digits with no leading zero, up to 9999999; the last
                // character is dropped on each mismatch, as in the code field's watcher. Since 0
                // cannot be typed first, a zero count cannot be entered.
                if (tamanho > 0 && !Pattern.matches("^([1-9][0-9]{0,6})?$", editable)) {
                    editable.delete(tamanho - 1, tamanho);
                }

                if (tamanho == 0) {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                }
            }
        });

        edit_qtd_embalagem.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }
        });

        edit_qtd_embalagem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
                return;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
                return;
            }

            @Override
            public void afterTextChanged(Editable s) {

                int tamanho = s.length();

                // Box size accepts 1 to 4 digits with no leading zero, so at most 9999 per box.
                if (tamanho > 0 && !Pattern.matches("^([1-9][0-9]{0,3})?$", s)) {
                    s.delete(tamanho - 1, tamanho);
                }

                if (tamanho == 0) {
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    return;
                }
            }
        });
        // 28 é o scan code da tecla Enter do leitor
        edit_quantidade_contada_embalagem.setOnEditorActionListener((textView, i, keyEvent) -> {
            // Next or the reader's Enter moves on to the box-size field; saving happens from that
            // field's action.
            if (EditorInfo.IME_ACTION_NEXT == i || (keyEvent != null && keyEvent.getScanCode() == 28)) {
                edit_qtd_embalagem.requestFocus();
                edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                return true;
            }
            return false;
        });

        edit_quantidade_contada_embalagem.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
            }
        });


        edit_quantidade_contada_embalagem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
                return;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
                return;
            }

            @Override
            public void afterTextChanged(Editable s) {

                int tamanho = s.length();

                // Box count follows the same 7-digit rule as the unit count.
                if (tamanho > 0 && !Pattern.matches("^([1-9][0-9]{0,6})?$", s)) {
                    s.delete(tamanho - 1, tamanho);
                }

                if (tamanho == 0) {
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    return;
                }
            }
        });

        // Done from the keyboard or the reader's Enter saves a unit-layout count. The limit is the
        // requested amount, multiplied by the package size when that size is above 1: requested 2
        // with package 12 gives 24, so 30 is refused with a warning and 20 is saved.
        edit_quantidade_contada.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (EditorInfo.IME_ACTION_DONE == i || (keyEvent != null && keyEvent.getScanCode() == 28)) {
                if (!edit_quantidade_contada.getText().toString().trim().isEmpty()) {
                    try {
                        double qtdSol = (produtoContado.getQuantidadeEmbalagem() > 1) ? (produtoContado.getQuantidadeSolicitada() * produtoContado.getQuantidadeEmbalagem()) : produtoContado.getQuantidadeSolicitada();
                        if (Double.parseDouble(edit_quantidade_contada.getText().toString().trim()) > qtdSol) {
                            inicializarDialogDefault("Quantidade digitada excede o solicitado");

                            if (produtoContado.getQuantidadeEmbalagem() > 1) {
                                edit_quantidade_contada_embalagem.requestFocus();
                                edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                            } else {
                                edit_quantidade_contada.requestFocus();
                                edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                            }

                        } else {
                            if (produtoContado.getQuantidadeEmbalagem() > 1) {
                                // For a boxed product counted in units, separada is stored as 1
                                // and embalagemSeparada as the typed count, so their product,
                                // which mostrarLista uses, equals the units picked: typing 20
                                // stores 1 × 20.
                                getMainActivity().pedidoSelecionadaSeparacao.getItens().get(getMainActivity().pedidoSelecionadaSeparacao.getItens().indexOf(produtoContado)).setQuantidadeSeparada(1);
                                getMainActivity().pedidoSelecionadaSeparacao.getItens().get(getMainActivity().pedidoSelecionadaSeparacao.getItens().indexOf(produtoContado)).setQuantidadeEmbalagemSeparada(Integer.parseInt(edit_quantidade_contada.getText().toString().trim()));

                                // produtoContado is updated as well as the list entry found by
                                // indexOf, which matches through equals; when both are the same
                                // object the second write repeats the same value.
                                produtoContado.setQuantidadeSeparada(1);
                                produtoContado.setQuantidadeEmbalagemSeparada(Integer.parseInt(edit_quantidade_contada.getText().toString().trim()));
                            } else {
                                // Otherwise the typed amount is stored directly with
                                // embalagemSeparada 1, so typing 3 stores 3 × 1.
                                getMainActivity().pedidoSelecionadaSeparacao.getItens().get(getMainActivity().pedidoSelecionadaSeparacao.getItens().indexOf(produtoContado)).setQuantidadeSeparada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                                produtoContado.setQuantidadeSeparada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                                produtoContado.setQuantidadeEmbalagemSeparada(1);
                            }

                            // Persists the item's new amounts for the current store and the
                            // order's destination store; the in-memory update above is what
                            // mostrarLista reads.
                            PedidoSeparacaoDAO pedidoSeparacaoDAO = new PedidoSeparacaoDAO(getMainActivity());
                            pedidoSeparacaoDAO.inserirQtdItem(produtoContado, getMainActivity().loja.getCod(), getMainActivity().pedidoSelecionadaSeparacao.getCodigoLojaDestino());

                            // Marks the lists as changed, reopens the dialog guard, closes the
                            // dialog and clears the code field; limparCampos then rebuilds the
                            // lists because isAlteracaoLista is now true. Returning true consumes
                            // the action; the error paths fall through to false.
                            isAlteracaoLista = true;
                            isSelected = true;
                            dialogMessage.dismiss();
                            limparCampos(true);
                            return true;
                        }
                    } catch (NumberFormatException nfe) {
                        // Reached when the text does not parse as a number; the field keeps focus
                        // and shows the error.
                        edit_quantidade_contada.setError(getString(R.string.message_invalida_quantidade));
                        edit_quantidade_contada.requestFocus();
                        edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                    }
                } else {
                    edit_quantidade_contada.setError(getString(R.string.message_erro_quantidade));
                    edit_quantidade_contada.requestFocus();
                    edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                }
            }

            return false;
        });


        // Done or the reader's Enter on the box-size field checks the box count and box size and
        // saves the box layout. Example: requested 3 boxes with package 6 allow 18 units; 2 boxes
        // of 6 (12) are saved as separada 2 and embalagemSeparada 6, while 4 boxes of 6 (24), or 2
        // boxes of 10 (20), are refused.
        edit_qtd_embalagem.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getScanCode() == 28)) {
                if (!edit_quantidade_contada_embalagem.getText().toString().trim().isEmpty()) {
                    try {
                        // Parsing here only checks the text; the values are parsed again below for
                        // the limit check and the save.
                        Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim());
                        ok++;
                    } catch (NumberFormatException nfe) {
                        edit_quantidade_contada_embalagem.setError(getString(R.string.message_invalida_quantidade));
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                    }
                } else {
                    edit_quantidade_contada_embalagem.setError(getString(R.string.message_erro_quantidade));
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                }

                if (!edit_qtd_embalagem.getText().toString().trim().isEmpty()) {
                    try {
                        Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
                        ok++;
                    } catch (NumberFormatException nfe) {
                        edit_qtd_embalagem.setError(getString(R.string.message_invalida_quantidade));
                        edit_qtd_embalagem.requestFocus();
                        edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                    }
                } else {
                    edit_qtd_embalagem.setError(getString(R.string.message_erro_quantidade));
                    edit_qtd_embalagem.requestFocus();
                    edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                }

                // The field ok counts how many of the two box fields parsed. It is reset to 0
                // after every attempt, whether it fails or saves.
                if (ok == 2) {
                    if ((Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()) * Double.parseDouble(edit_qtd_embalagem.getText().toString().trim())) > (produtoContado.getQuantidadeSolicitada() * produtoContado.getQuantidadeEmbalagem())) {
                        inicializarDialogDefault("Quantidade digitada excede o solicitado");

                        ok = 0;

                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);

                    } else {
                        // Here separada holds the box count and embalagemSeparada the box size as
                        // typed, not the product's package size.
                        getMainActivity().pedidoSelecionadaSeparacao.getItens().get(getMainActivity().pedidoSelecionadaSeparacao.getItens().indexOf(produtoContado)).setQuantidadeSeparada(Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()));
                        getMainActivity().pedidoSelecionadaSeparacao.getItens().get(getMainActivity().pedidoSelecionadaSeparacao.getItens().indexOf(produtoContado)).setQuantidadeEmbalagemSeparada(Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()));

                        produtoContado.setQuantidadeSeparada(Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()));
                        produtoContado.setQuantidadeEmbalagemSeparada(Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()));

                        PedidoSeparacaoDAO pedidoSeparacaoDAO = new PedidoSeparacaoDAO(getMainActivity());

                        pedidoSeparacaoDAO.inserirQtdItem(produtoContado, getMainActivity().loja.getCod(), getMainActivity().pedidoSelecionadaSeparacao.getCodigoLojaDestino());

                        isAlteracaoLista = true;

                        ok = 0;
                        isSelected = true;
                        dialogMessage.dismiss();
                        limparCampos(true);

                        return true;
                    }
                } else {
                    ok = 0;
                }
            }
            return false;
        });


        // Touch counterpart of the editor actions. Its own ok field shadows the fragment's and is
        // reset at the start of each click. Clicks made while the view is not in touch mode, such
        // as from a key press on the focused button, are ignored.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            int ok = 0;

            @Override
            public void onClick(View view) {
                if (view.isInTouchMode()) {
                    if (isUnitario) {
                        ok = 0;
                        if (!edit_quantidade_contada.getText().toString().trim().isEmpty()) {
                            try {
                                Double.parseDouble(edit_quantidade_contada.getText().toString().trim());
                                ok = 1;
                            } catch (NumberFormatException nfe) {
                                edit_quantidade_contada.setError(getString(R.string.message_invalida_quantidade));
                                edit_quantidade_contada.requestFocus();
                                edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                            }
                        } else {
                            edit_quantidade_contada.setError(getString(R.string.message_erro_quantidade));
                            edit_quantidade_contada.requestFocus();
                            edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                        }
                    } else {
                        ok = 0;
                        if (!edit_quantidade_contada_embalagem.getText().toString().trim().isEmpty()) {
                            try {
                                Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim());
                                ok++;
                            } catch (NumberFormatException nfe) {
                                edit_quantidade_contada_embalagem.setError(getString(R.string.message_invalida_quantidade));
                                edit_quantidade_contada_embalagem.requestFocus();
                                edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                            }
                        } else {
                            edit_quantidade_contada_embalagem.setError(getString(R.string.message_erro_quantidade));
                            edit_quantidade_contada_embalagem.requestFocus();
                            edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                        }

                        if (!edit_qtd_embalagem.getText().toString().trim().isEmpty()) {
                            try {
                                Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
                                ok++;
                            } catch (NumberFormatException nfe) {
                                edit_qtd_embalagem.setError(getString(R.string.message_invalida_quantidade));
                                edit_qtd_embalagem.requestFocus();
                                edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                            }
                        } else {
                            edit_qtd_embalagem.setError(getString(R.string.message_erro_quantidade));
                            edit_qtd_embalagem.requestFocus();
                            edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                        }
                    }

                    // Saving needs one valid field in unit mode and two in box mode; a failed
                    // attempt resets the counter.
                    if ((isUnitario && ok == 1) || (!isUnitario && ok == 2)) {

                        double qtdContada = 0;

                        if (isUnitario) {
                            qtdContada = Double.parseDouble(edit_quantidade_contada.getText().toString().trim());
                        } else {
                            // In box mode the picked amount is boxes × box size, e.g. 3 × 6 = 18.
                            qtdContada = (Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()) * Double.parseDouble(edit_qtd_embalagem.getText().toString().trim()));
                        }

                        // The limit in box mode is requested × package size; in unit mode it is
                        // the requested amount, multiplied by the package size only when that size
                        // is above 1. With requested 2 and package 1 the limit is 2; with package
                        // 12 it is 24.
                        double qtdSol = (!isUnitario) ? (produtoContado.getQuantidadeSolicitada() * produtoContado.getQuantidadeEmbalagem()) : (produtoContado.getQuantidadeEmbalagem() <= 1 ? produtoContado.getQuantidadeSolicitada() : (produtoContado.getQuantidadeSolicitada() * produtoContado.getQuantidadeEmbalagem()));

                        if (qtdContada > qtdSol) {
                            inicializarDialogDefault("Quantidade digitada excede o solicitado");

                            ok = 0;

                            if (isUnitario) {
                                if (produtoContado.getQuantidadeEmbalagem() > 1) {
                                    edit_quantidade_contada_embalagem.requestFocus();
                                    edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                                } else {
                                    edit_quantidade_contada.requestFocus();
                                    edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                                }
                            } else {
                                edit_quantidade_contada_embalagem.requestFocus();
                                edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                            }

                        } else {
                            // Unit mode on a boxed product stores the typed count as separada with
                            // embalagemSeparada 1, the opposite split from the unit editor action,
                            // which gives the same product for mostrarLista: 20 becomes 20 × 1.
                            if (isUnitario) {
                                if (produtoContado.getQuantidadeEmbalagem() > 1) {
                                    getMainActivity().pedidoSelecionadaSeparacao.getItens().get(getMainActivity().pedidoSelecionadaSeparacao.getItens().indexOf(produtoContado)).setQuantidadeSeparada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                                    getMainActivity().pedidoSelecionadaSeparacao.getItens().get(getMainActivity().pedidoSelecionadaSeparacao.getItens().indexOf(produtoContado)).setQuantidadeEmbalagemSeparada(1);

                                    produtoContado.setQuantidadeSeparada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                                    produtoContado.setQuantidadeEmbalagemSeparada(1);
                                } else {
                                    getMainActivity().pedidoSelecionadaSeparacao.getItens().get(getMainActivity().pedidoSelecionadaSeparacao.getItens().indexOf(produtoContado)).setQuantidadeSeparada(qtdContada);

                                    produtoContado.setQuantidadeSeparada(qtdContada);
                                    produtoContado.setQuantidadeEmbalagemSeparada(1);
                                }
                            } else {
                                // Box mode stores the box count and the box size as typed.
                                getMainActivity().pedidoSelecionadaSeparacao.getItens().get(getMainActivity().pedidoSelecionadaSeparacao.getItens().indexOf(produtoContado)).setQuantidadeSeparada(Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()));
                                getMainActivity().pedidoSelecionadaSeparacao.getItens().get(getMainActivity().pedidoSelecionadaSeparacao.getItens().indexOf(produtoContado)).setQuantidadeEmbalagemSeparada(Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()));

                                produtoContado.setQuantidadeSeparada(Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()));
                                produtoContado.setQuantidadeEmbalagemSeparada(Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()));
                            }

                            PedidoSeparacaoDAO pedidoSeparacaoDAO = new PedidoSeparacaoDAO(getMainActivity());
                            pedidoSeparacaoDAO.inserirQtdItem(produtoContado, getMainActivity().loja.getCod(), getMainActivity().pedidoSelecionadaSeparacao.getCodigoLojaDestino());

                            // Same closing sequence as the editor actions, with no event to
                            // consume.
                            isAlteracaoLista = true;

                            isSelected = true;
                            dialogMessage.dismiss();
                            limparCampos(true);
                        }
                    } else {
                        ok = 0;
                    }
                }
            }
        });

        // Cancel also reacts only to touch clicks; it clears the code field, closes the dialog and
        // reopens the guard without saving anything.
        btn_cancelar.setOnClickListener(view -> {
            if (view.isInTouchMode()) {
                limparCampos(true);
                dialogMessage.dismiss();
                isSelected = true;
            }
        });
    }

    /**
     * Casts the host activity; getActivity returns null while the fragment is not attached, and
     * the cast throws if the host is not a MainActivity.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @SuppressLint("InflateParams")
    private void inicializarDialogDefault(String messsage) {
        final View viewDialog = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);

        final AlertDialog dialogMessage = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(viewDialog)
                .show();

        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);


        TextView text_message_default_alert = viewDialog.findViewById(R.id.text_message_default_alert);
        text_message_default_alert.setText(messsage);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = viewDialog.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }

        Button btn_ok = viewDialog.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(view -> {
            dialogMessage.dismiss();
        });
    }

    /**
     * true empties and refocuses the code field; emptying it fires the field's TextWatcher, which
     * calls this method again with false. Either way the lists are rebuilt only once a save has
     * set isAlteracaoLista.
     */
    private void limparCampos(boolean isLimparCampos) {

        if (isLimparCampos) {
            edit_codigo.setText("");
            edit_codigo.requestFocus();
        }

        if (isAlteracaoLista) {
            mostrarLista();
        }

    }

    /**
     * Splits the selected order's items by picked units, separada × embalagemSeparada: above 0
     * goes to the separated list, otherwise to the not-separated list. Separated items are
     * inserted at the front, so they appear in reverse order: items A(0 × 1), B(2 × 1), C(1 × 6)
     * give separated [C, B] and not separated [A].
     */
    private void mostrarLista() {
        produtoNaoSepadoList.clear();
        produtoSeparadoList.clear();
        for (ProdutoSeparacao item : getMainActivity().pedidoSelecionadaSeparacao.getItens()) {
            if ((item.getQuantidadeSeparada() * item.getQuantidadeEmbalagemSeparada()) > 0) {
                produtoSeparadoList.add(0, item);
            } else {
                produtoNaoSepadoList.add(item);
            }
        }

        // The tab group is shown once at least one item is picked; this method never hides it
        // again.
        if (produtoSeparadoList.size() > 0) {
            rg_produto_separado.setVisibility(View.VISIBLE);

        }

        // When this changes the checked button, the tab listener from onCreateView also runs and
        // sets its own adapter, which the one set below then replaces.
        if (isContagemZerada) {
            rb_produto_nao_pesquisado.setChecked(true);
        }

        // The adapter follows whichever tab is checked; if neither is checked, the previous
        // adapter stays in place.
        if (rb_produto_nao_pesquisado.isChecked()) {
            if (isProdutoSeparacaoOnClickListener) {
                recyclerview_produto_separado.setAdapter(new RVAdapterProdutoSeparation(produtoNaoSepadoList, getMainActivity(), produtoSeparacaoOnClickListener()));
            } else {
                recyclerview_produto_separado.setAdapter(new RVAdapterProdutoSeparation(produtoNaoSepadoList, getMainActivity()));
            }
            if (produtoNaoSepadoList.size() == 0) {
                text_produto_separado.setText(getString(R.string.message_produto_todos_separado));
                text_produto_separado.setVisibility(View.VISIBLE);
            }
        }

        if (rb_produto_pesquisado.isChecked()) {
            if (isProdutoSeparacaoOnClickListener) {
                recyclerview_produto_separado.setAdapter(new RVAdapterProdutoSeparation(produtoSeparadoList, getMainActivity(), produtoSeparacaoOnClickListener()));
            } else {
                recyclerview_produto_separado.setAdapter(new RVAdapterProdutoSeparation(produtoSeparadoList, getMainActivity()));
            }
        }

        getMainActivity().desabilitaLoading(true);
    }

    /**
     * Starts the ZXing scanner through IntentIntegrator built on the host activity, so the scan
     * result is delivered to the activity rather than to this fragment. It accepts only 1D barcode
     * formats, uses CustomScannerActivity as the capture screen, leaves orientation free, uses
     * camera 0, turns the beep off and asks for the barcode image.
     */
    public void montaScan() {
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.setOrientationLocked(false);

        integrator.setPrompt(getString(R.string.message_sacn));
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();

        // Set after the scan starts, so onResume, which runs when the scanner closes and this
        // screen comes back, does not clear the code field.
        getMainActivity().setScan_usado(1);
    }
}
