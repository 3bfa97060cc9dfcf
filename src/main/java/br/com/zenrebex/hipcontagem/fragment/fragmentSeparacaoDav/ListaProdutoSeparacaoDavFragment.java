/*
 * Runs the item-separation screen for the order held in MainActivity.pedidoDavSelecionado. It
 * splits that order's lines into separated and not-yet-separated lists, resolves a typed, scanned
 * or key-sent code to a product, and opens a count dialog for it. Counts are compared with the
 * requested quantity. An equal count, and in most paths any count for a line not yet stored, is
 * saved through PedidoDavDAO at once; a larger or smaller one first goes through a yes/no dialog
 * whose No reopens the count dialog. Saves end in limparCampos, which rebuilds the lists through
 * mostrarLista, while isSelected keeps a search from opening a second count dialog.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentSeparacaoDav;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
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
import br.com.zenrebex.hipcontagem.adapter.RVAdapterProdutoSeparacaoDav;
import br.com.zenrebex.hipcontagem.dao.PedidoDavDAO;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.ItemPedidoDav;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.integration.android.IntentIntegrator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ListaProdutoSeparacaoDavFragment extends Fragment implements RVAdapterProdutoSeparacaoDav
      .ProdutoSeparacaoDavOnClickListener, RVAdapterProdutoSeparacaoDav.DeletarProdutoSeparacaoDavOnClickListener {

    /**
     * Result of the last search. It is reset at the start of each search, and the scale prefill
     * divides by its unit price.
     */
    private Produto produtoSelecionando = null;
    /**
     * The code entry read by every search trigger. limparCampos(true) empties it and gives it
     * focus back, and setEdit_codigo writes into it before searching.
     */
    public EditText edit_codigo;
    /**
     * Clear button for the code field. The count dialog's focus and text listeners hide it as
     * well, so only the clear button of the field being edited stays visible.
     */
    private ImageView image_view_limpar_codigo;
    /**
     * Tab group switching the list between not-separated and separated lines; mostrarLista makes
     * it visible.
     */
    private RadioGroup rg_produto_separado;
    private RadioButton rb_produto_nao_pesquisado;
    private RadioButton rb_produto_pesquisado;
    private RecyclerView recyclerview_produto_separado;
    private TextView text_produto_separado;
    /**
     * Filled by mostrarLista from the order's non-excluded lines that are marked separated. Each
     * one is inserted at the front, so this list runs in the reverse of the order's own sequence.
     */
    private List<ItemPedidoDav> produtoSeparado = new ArrayList<>();
    /**
     * Non-excluded lines not yet marked separated, kept in the order's own sequence. When it is
     * empty, the not-separated tab shows the all-separated message instead of the list.
     */
    private List<ItemPedidoDav> produtoNaoSeparado = new ArrayList<>();
    /**
     * Count mode of the open dialog: true for single units, false for packages, where the count is
     * multiplied by the package size. It is set from the item's package size when the dialog opens
     * and changed by the mode radios, and the non-weighed OK button branches on it.
     */
    private boolean isUnitario = true;
    /**
     * Guard against a search opening a second count dialog over an open one. procurarProduto
     * clears it before opening, and save, cancel and the yes of the larger/smaller dialogs set it
     * back to true. List clicks from the adapter open the dialog without looking at it.
     */
    private boolean isSelected = true;
    /**
     * Counts how many of the two package fields held a number in the package-size field's editor
     * action, so 2 means both did. The OK buttons declare their own field of the same name and do
     * not touch this one.
     */
    private int ok = 0;
    /**
     * PLU digits cut from a scale barcode by codigoBarraBalanca. While it is not empty, the count
     * dialog prefills the quantity; every limparCampos call empties it again.
     */
    private String codigoBarrasDigitado = "";
    /**
     * Quantity carried by a scale barcode, with three decimals, used when the price preference is
     * off.
     */
    private String quantidadeDigitado = "";
    /**
     * Price carried by a scale barcode, with two decimals. It is divided by the product's unit
     * price to prefill the quantity.
     */
    private String preco = "";
    /**
     * Becomes true after the first saved count so that limparCampos rebuilds the lists. Nothing in
     * this class sets it back to false, so from then on every limparCampos call refreshes.
     */
    private boolean isAlteracaoLista = false;
    /**
     * When true, mostrarLista switches to the not-separated tab on every refresh. It is public and
     * only read here.
     */
    public boolean isContagemZerada = false;

    /**
     * Shows the code without leading zeros but searches with the string as passed, so its length
     * picks the lookup. "000123" is shown as 123 and looked up as PLU 123, and a code with leading
     * zeros never starts with 2, so it never reaches the scale fallback. A non-numeric string
     * throws NumberFormatException from parseLong before anything is shown. Setting the text also
     * runs the code field's watcher, which accepts the zero-free form.
     */
    public void setEdit_codigo(String codigo) {
        Long lCodigo = Long.parseLong(codigo);
        edit_codigo.setText(String.valueOf(lCodigo));
        procurarProduto(codigo);
    }

    /**
     * Binds the views and input listeners only. The list itself is filled later by onResume
     * through mostrarLista. The swipe view is enabled here, and onResume disables it again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getMainActivity().desabilitaLoading(false);
        View viewFrag = null;
        viewFrag = inflater.inflate(R.layout.fragment_lista_separacao, container, false);
        getMainActivity().swipeView.setEnabled(true);

        edit_codigo = viewFrag.findViewById(R.id.edit_codigo);
        ImageButton btn_scan_barcode = viewFrag.findViewById(R.id.btn_scan_barcode);
        rg_produto_separado = viewFrag.findViewById(R.id.rg_produto_separado);
        rb_produto_nao_pesquisado = viewFrag.findViewById(R.id.rb_produto_nao_pesquisado);
        rb_produto_pesquisado = viewFrag.findViewById(R.id.rb_produto_pesquisado);
        recyclerview_produto_separado = viewFrag.findViewById(R.id.recyclerview_produto_separado);
        recyclerview_produto_separado.setLayoutManager(new LinearLayoutManager(viewFrag.getContext()));
        text_produto_separado = viewFrag.findViewById(R.id.text_produto_separado);
        image_view_limpar_codigo = viewFrag.findViewById(R.id.image_view_limpar_codigo);
        // The clear button empties the field and refocuses it, and also drops any pending
        // scale-barcode values.
        image_view_limpar_codigo.setOnClickListener(view -> limparCampos(true));
        btn_scan_barcode.setOnClickListener(view -> {
            // Scanning starts only when the informational-message preference reads true. Otherwise
            // the activity's informational dialog is shown and no scan begins.
            if (Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext()))) {
                montaScan();
            } else {
                getMainActivity().inicializarDialoInformativo();
            }
        });
        edit_codigo.requestFocus();
        // The click listener is installed only when Bluetooth is present and on; getDefaultAdapter
        // gives null on devices without it. A click arriving while the view is not in touch mode,
        // as from a key or other non-touch input, runs the search. A touch tap only focuses the
        // field.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            edit_codigo.setOnClickListener((View view) -> {
                if (!view.isInTouchMode()) {
                    procurarProduto(edit_codigo.getText().toString());
                }
            });
        }

        // The search runs on the keyboard's Next action or on an Enter key event. Returning true
        // marks the event handled, so the default Next focus move does not happen after a search.
        edit_codigo.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if ((EditorInfo.IME_ACTION_NEXT == actionId) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                procurarProduto(edit_codigo.getText().toString());
                handled = true;
            }
            return handled;
        });

        edit_codigo.setOnFocusChangeListener((View view, boolean hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_codigo.setVisibility(View.GONE);
            }
        });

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
                // Accepts an empty field or 1 to 15 digits with no leading zero. On a mismatch
                // only the last character is deleted, which removes a bad key typed at the end:
                // "12a" becomes "12", and a first "0" is removed at once. The deletion re-enters
                // this watcher with the shorter text, which then matches.
                int valor = s.length();
                String padrao = "^([1-9][0-9]{0,14})?$";
                if (valor > 0) {
                    if (!Pattern.matches(padrao, s)) {
                        s.delete(valor - 1, valor);
                    }
                }
                // Emptying the field drops the pending scale values. limparCampos(false) leaves
                // the text alone, because calling setText here would re-enter this same watcher.
                if (valor == 0) {
                    limparCampos(false);
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }
        });

        // Switching tabs builds a fresh adapter on the chosen list, with this fragment as both
        // click and delete listener. The separated tab shows its list even when empty, while an
        // empty not-separated list is replaced by the all-separated message.
        rg_produto_separado.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_produto_nao_pesquisado:
                    if (produtoNaoSeparado.size() == 0) {
                        text_produto_separado.setText(getString(R.string.message_produto_todos_separado));
                        text_produto_separado.setVisibility(View.VISIBLE);
                        recyclerview_produto_separado.setVisibility(View.GONE);
                    } else {
                        recyclerview_produto_separado.setAdapter(new RVAdapterProdutoSeparacaoDav(getMainActivity(), produtoNaoSeparado, ListaProdutoSeparacaoDavFragment.this, ListaProdutoSeparacaoDavFragment.this));
                        recyclerview_produto_separado.setVisibility(View.VISIBLE);
                        text_produto_separado.setVisibility(View.GONE);
                    }
                    break;
                case R.id.rb_produto_pesquisado:
                    recyclerview_produto_separado.setAdapter(new RVAdapterProdutoSeparacaoDav(getMainActivity(), produtoSeparado, ListaProdutoSeparacaoDavFragment.this, ListaProdutoSeparacaoDavFragment.this));
                    recyclerview_produto_separado.setVisibility(View.VISIBLE);
                    text_produto_separado.setVisibility(View.GONE);
                    break;
                default:

                    break;
            }

        });
        return viewFrag;
    }

    /**
     * Also called directly by the confirmation dialogs to refresh the screen after a save or
     * delete, so everything here must tolerate repeated calls. The code field is cleared only when
     * the activity's scan flag is 0. montaScan sets it to 1, so the resume that follows the
     * scanner keeps the field as it is.
     */
    @Override
    public void onResume() {
        getMainActivity().swipeView.setRefreshing(false);
        getMainActivity().swipeView.setEnabled(false);
        getMainActivity().mostraBotaoMenu(0);
        if (getMainActivity().getScan_usado() == 0) {
            limparCampos(true);
        }
        getMainActivity().layout_informacao_separacao.setVisibility(View.VISIBLE);
        mostrarLista();
        super.onResume();
    }

    /**
     * Empty input does nothing. Otherwise the keyboard is hidden and the code is resolved to a
     * product. A product in the order opens the count dialog for its first non-excluded line. A
     * product outside the order with a unit price above zero is offered for adding, and every
     * other case shows a message and clears the field.
     */
    private void procurarProduto(String codigo) {
        if (!codigo.isEmpty()) {
            getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // Lengths 7 to 14 are looked up as a barcode (as a long) and lengths up to 6 as a PLU
            // (as an int). A 15-digit code, which the field's pattern allows, matches neither
            // branch. In that case produtoSelecionando stays null, because it is reset here
            // first.
            produtoSelecionando = null;
            if (codigo.length() >= 7 && codigo.length() <= 14) {
                produtoSelecionando = new ProdutoDAO(getMainActivity()).buscarProdutoCodBarra(getMainActivity().loja.getCod(), Long.parseLong(codigo));
            } else if (codigo.length() <= 6) {
                produtoSelecionando = new ProdutoDAO(getMainActivity()).buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(codigo));
            }
            // Scale-barcode fallback. It runs only after the normal lookup failed, with a non-zero
            // scale-digit preference and a leading 2. The && chain calls codigoBarraBalanca last,
            // so its side effects on preco, quantidadeDigitado and codigoBarrasDigitado happen
            // only for an allowed length that passes validacaoCodigoBalanca. The product is then
            // looked up by the PLU digits that call extracted.
            if (produtoSelecionando == null && Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())) != 0 && codigo.substring(0, 1).equals("2")) {
                if (PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(codigo.length())
                      && PrefsUtil.validacaoCodigoBalanca(codigo) && codigoBarraBalanca(codigo)) {
                    produtoSelecionando = new ProdutoDAO(getMainActivity()).buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(codigoBarrasDigitado));
                }
            }

            if (produtoSelecionando != null) {
                // List.contains calls equals on the Produto built from the PLU against each line,
                // so the match rests on Produto.equals. The matching line may be an excluded one.
                // The loop below then finds nothing, and the not-found message appears instead of
                // the offer to add the product.
                if (getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().contains(new Produto(produtoSelecionando.getCodigoPlu()))) {
                    text_produto_separado.setVisibility(View.GONE);
                    //contando e editando item
                    ItemPedidoDav itemPedidoDav = null;
                    for (ItemPedidoDav ip : getMainActivity().pedidoDavSelecionado.getItemPedidoDavs()) {
                        if (ip.getCodigoPlu() == produtoSelecionando.getCodigoPlu() && !ip.isExcluirItem()) {
                            itemPedidoDav = ip;
                            break;
                        }
                    }
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    if (itemPedidoDav == null) {
                        inicializarDialogDefault(getString(R.string.produtonaoencontrado));
                        limparCampos(true);
                    } else if (isSelected) {
                        isSelected = false;
                        inicializarDialogContaProduto(itemPedidoDav);
                    }
                } else {

                    // Products outside the order can be added only with a unit price above zero.
                    // The new line takes the order's store, id and number plus the product's PLU,
                    // package size, barcode, price, description and kind flags. The code field is
                    // cleared before the user answers the add prompt, and that also empties any
                    // scale-barcode values.
                    if (produtoSelecionando.getValorUn() > 0) {
                        ItemPedidoDav itemPedidoDav = new ItemPedidoDav(getMainActivity().pedidoDavSelecionado.getLoja(), produtoSelecionando.getCodigoPlu(),
                              produtoSelecionando.getQuantidadeEmbalagem(), produtoSelecionando.getCodBarra(), produtoSelecionando.getValorUn(), produtoSelecionando.getDescricao(),
                              produtoSelecionando.isProdutoPesado(), produtoSelecionando.isVendidoUnidade(),
                              getMainActivity().pedidoDavSelecionado.getIdPedidoDav(), getMainActivity().pedidoDavSelecionado.getNumeroPedidoDav());
                        inicializarDialogAdicionarProduto(itemPedidoDav);
                        limparCampos(true);
                    } else {
                        String message = getString(R.string.message_produto_sem_preco);
                        inicializarDialogDefault(message);
                        limparCampos(true);
                    }
                }
            } else {
                String message = getString(R.string.produtonaoencontrado);
                inicializarDialogDefault(message);
                limparCampos(true);
            }
        }
    }

    /**
     * Builds the count dialog for one order line. The listeners on the quantity fields and the OK
     * button differ by item kind: weighed and sold by unit, weighed by weight, or not weighed.
     * Every path saves, dismisses this dialog and opens a larger/smaller confirmation, or marks
     * the bad field with an error and keeps the dialog open. The item's typed values are set
     * before any confirmation, because the confirmation dialogs read them from the item.
     */
    private void inicializarDialogContaProduto(final ItemPedidoDav itemPedidoDav) {
        LayoutInflater layoutInflater = getMainActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_produto_separacao_dav, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        // The dialog cannot be closed by back or an outside touch; it closes only from the save,
        // cancel and confirmation paths below.
        final AlertDialog dialogMessage = builder.setCancelable(false).setView(view).show();
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        final TextView text_plu = view.findViewById(R.id.text_plu);
        TextView text_descricao_produto = view.findViewById(R.id.text_descricao_produto);
        final LinearLayout layout_embalagem = view.findViewById(R.id.layout_embalagem);
        final LinearLayout layout_unitario = view.findViewById(R.id.layout_unitario);
        final LinearLayout layout_qtd_solicitada = view.findViewById(R.id.layout_qtd_solicitada);
        final TextView text_qtd_solicitada = view.findViewById(R.id.text_qtd_solictada);
        final RadioGroup rg_recebimento_mercadoria = view.findViewById(R.id.rg_recebimento_mercadoria);
        final RadioButton rb_recebimento_mercadoria_unitario = view.findViewById(R.id.rb_recebimento_mercadoria_unitario);
        final RadioButton rb_recebimento_mercadoria_embalagem = view.findViewById(R.id.rb_recebimento_mercadoria_embalagem);
        final EditText edit_quantidade_contada = view.findViewById(R.id.edit_quantidade_contada);
        final EditText edit_qtd_embalagem = view.findViewById(R.id.edit_qtd_embalagem);
        final EditText edit_quantidade_contada_embalagem = view.findViewById(R.id.edit_quantidade_contada_embalagem);
        final ImageView image_view_limpar_qtd_embalagem = view.findViewById(R.id.image_view_limpar_qtd_embalagem);
        final ImageView image_view_limpar_qtd = view.findViewById(R.id.image_view_limpar_qtd);
        final ImageView image_view_limpar_quantidade_contagem = view.findViewById(R.id.image_view_limpar_quantidade_contagem);
        Button btn_ok = view.findViewById(R.id.btn_ok);
        Button btn_cancelar = view.findViewById(R.id.btn_cancelar);
        // On API 22 and lower an extra icon view is made visible. The same check repeats in every
        // dialog of this class.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = view.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }

        text_descricao_produto.setText(itemPedidoDav.getDescricao());

        // Package size 1 starts in unit mode, and any other size starts in package mode. In unit
        // mode the requested amount shows three decimals for weighed items. In package mode it
        // shows three decimals only when it has a fraction. %4.0f pads to four characters, so 3.0
        // shows as "   3", and any dot becomes a comma.
        if (itemPedidoDav.getQuantidadeEmbalagem() == 1) {
            layout_unitario.setVisibility(View.VISIBLE);
            layout_embalagem.setVisibility(View.GONE);
            isUnitario = true;
            rb_recebimento_mercadoria_unitario.setChecked(true);
            rb_recebimento_mercadoria_embalagem.setChecked(false);
            if (itemPedidoDav.isProdutoPesado()) {
                text_qtd_solicitada.setText(String.format("%4.3f", itemPedidoDav.getQuantiade()).replace(".", ","));
            } else {
                text_qtd_solicitada.setText(String.format("%4.0f", itemPedidoDav.getQuantiade()).replace(".", ","));
            }
            edit_quantidade_contada.requestFocus();
            // The keyboard request is posted and runs 20 ms later on the UI thread, after the
            // focus request above has been handled.
            edit_quantidade_contada.postDelayed(() -> {
                getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0);
            }, 20);
        } else {
            layout_unitario.setVisibility(View.GONE);
            layout_embalagem.setVisibility(View.VISIBLE);
            isUnitario = false;
            rb_recebimento_mercadoria_unitario.setChecked(false);
            rb_recebimento_mercadoria_embalagem.setChecked(true);
            if ((itemPedidoDav.getQuantiade() % 1) > 0) {
                text_qtd_solicitada.setText(String.format("%4.3f", itemPedidoDav.getQuantiade()).replace(".", ","));
            } else {
                text_qtd_solicitada.setText(String.format("%4.0f", itemPedidoDav.getQuantiade()).replace(".", ","));
            }
            edit_quantidade_contada_embalagem.requestFocus();
            edit_quantidade_contada_embalagem.postDelayed(() -> {
                getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
            }, 20);
        }

        // Hides the requested-amount row when package size times requested amount is zero, for
        // example a line with no requested quantity.
        if ((itemPedidoDav.getQuantidadeEmbalagem() * itemPedidoDav.getQuantiade()) == 0) {
            layout_qtd_solicitada.setVisibility(View.GONE);
        } else {
            layout_qtd_solicitada.setVisibility(View.VISIBLE);
        }

        // Weighed items show their PLU and hide the mode radios, so they stay in the mode chosen
        // from the package size. Other items show their barcode, or the PLU when the barcode is 0.
        if (itemPedidoDav.isProdutoPesado()) {
            text_plu.setText(String.valueOf(itemPedidoDav.getCodigoPlu()));
            rg_recebimento_mercadoria.setVisibility(View.GONE);
        } else {
            text_plu.setText(String.valueOf((itemPedidoDav.getCodBarra() == 0) ? itemPedidoDav.getCodigoPlu() : itemPedidoDav.getCodBarra()));
            rg_recebimento_mercadoria.setVisibility(View.VISIBLE);
        }

        // Switching mode empties the fields of the mode being left and moves focus and the
        // keyboard to the new mode's count field. Entering package mode refills the package size
        // from the item when the import preference is on.
        rg_recebimento_mercadoria.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_recebimento_mercadoria_unitario:
                    isUnitario = true;
                    layout_unitario.setVisibility(View.VISIBLE);
                    layout_embalagem.setVisibility(View.GONE);
                    edit_quantidade_contada_embalagem.setText("");
                    edit_qtd_embalagem.setText("");
                    edit_quantidade_contada.requestFocus();
                    edit_quantidade_contada.postDelayed(() -> {
                        getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0);
                    }, 10);
                    break;
                case R.id.rb_recebimento_mercadoria_embalagem:
                    isUnitario = false;
                    layout_unitario.setVisibility(View.GONE);
                    layout_embalagem.setVisibility(View.VISIBLE);
                    edit_quantidade_contada.setText("");
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> {
                        getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
                    }, 10);
                    if (Boolean.parseBoolean(PrefsUtil.getImportarEmbalagemHipcow(getContext())))
                        //Importando a quantidade da embalagem
                        edit_qtd_embalagem.setText(String.valueOf(itemPedidoDav.getQuantidadeEmbalagem()));
                    break;
                default:
                    break;
            }
        });

        // Each clear button empties only its own field.
        image_view_limpar_quantidade_contagem.setOnClickListener(view1 -> edit_quantidade_contada_embalagem.setText(""));
        image_view_limpar_qtd.setOnClickListener(view2 -> edit_quantidade_contada.setText(""));
        image_view_limpar_qtd_embalagem.setOnClickListener(view2 -> edit_qtd_embalagem.setText(""));

        // Each focus listener shows the focused field's clear button and hides the others,
        // including the fragment's code clear button. Losing focus hides that field's own button.
        edit_quantidade_contada.setOnFocusChangeListener((View view12, boolean hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_qtd.setVisibility(View.GONE);
            }
        });

        //carregando quantidade da embalgem caso venha do hipcow
        if (Boolean.parseBoolean(PrefsUtil.getImportarEmbalagemHipcow(getContext())))
            //Importando a quantidade da embalagem
            edit_qtd_embalagem.setText(String.valueOf(itemPedidoDav.getQuantidadeEmbalagem()));

        edit_qtd_embalagem.setOnFocusChangeListener((View view12, boolean hasFocus) -> {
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int valor = s.length();
                // Package size accepts 1 to 4 digits with no leading zero, so 1 to 9999. Once this
                // holds, the Integer.parseInt calls on save can read the value.
                String padrao = "^([1-9][0-9]{0,3})?$";
                if (valor > 0) {
                    if (!Pattern.matches(padrao, s)) {
                        s.delete(valor - 1, valor);
                    }
                }
                if (valor == 0) {
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                }
            }
        });

        // 28 é o código de varredura da tecla Enter de leitores e teclados físicos
        edit_quantidade_contada_embalagem.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if ((EditorInfo.IME_ACTION_NEXT == actionId) || (event != null && event.getScanCode() == 28)) {
                // Committing the package count moves focus to the package-size field, whose own
                // editor action does the saving.
                edit_qtd_embalagem.requestFocus();
                edit_qtd_embalagem.postDelayed(() -> {
                    getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0);
                }, 20);
                handled = true;
            }
            return handled;
        });

        edit_quantidade_contada_embalagem.setOnFocusChangeListener((View view12, boolean hasFocus) -> {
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int valor = s.length();
                // Package count takes 1 to 7 digits with no leading zero, the same rule as the
                // whole-unit count fields.
                String padrao = "^([1-9][0-9]{0,6})?$";
                if (valor > 0) {
                    if (!Pattern.matches(padrao, s)) {
                        s.delete(valor - 1, valor);
                    }
                }
                if (valor == 0) {
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                }
            }
        });

        // The listener set depends on the item kind. Weighed and sold by unit takes whole units,
        // weighed by weight takes a formatted decimal, and not weighed takes whole units.
        if (itemPedidoDav.isProdutoPesado()) {
            if (itemPedidoDav.isVendidoUnidade()) {

                edit_quantidade_contada.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                        image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                        image_view_limpar_codigo.setVisibility(View.GONE);
                        image_view_limpar_qtd.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                        image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                        image_view_limpar_codigo.setVisibility(View.GONE);
                        image_view_limpar_qtd.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        int valor = s.length();
                        // Whole units from 1 to 9999999, so a fractional or zero count cannot be
                        // typed into this field.
                        String padrao = "^([1-9][0-9]{0,6})?$";
                        if (valor > 0) {
                            if (!Pattern.matches(padrao, s)) {
                                s.delete(valor - 1, valor);
                            }
                        }
                        if (valor == 0) {
                            image_view_limpar_qtd.setVisibility(View.GONE);
                        }
                    }
                });

                edit_quantidade_contada.setOnEditorActionListener((v, actionId, event) -> {
                    boolean handled = false;
                    // On Done or Enter, a line not yet stored (sequenciaItem 0 or less) is
                    // inserted with the typed count as it is. It is then appended to the order,
                    // and the order's item count goes up by one. A stored line is compared with
                    // the requested total, which is the requested amount times the package size.
                    if ((EditorInfo.IME_ACTION_DONE == actionId) || (event != null && event.getScanCode() == 28)) {
                        if (!edit_quantidade_contada.getText().toString().trim().isEmpty()) {
                            try {
                                if (itemPedidoDav.getSequenciaItem() <= 0) {
                                    itemPedidoDav.setQuantidadeEmbalagemDigitada(1);
                                    itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                                    itemPedidoDav.setItemSeprado(true);
                                    //insere novo item
                                    new PedidoDavDAO(getMainActivity()).inserirNovoItemPedidoDav(itemPedidoDav);
                                    getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().add(itemPedidoDav);
                                    //aumenta a quantidade de itemd diferentes na lista
                                    getMainActivity().pedidoDavSelecionado.setQuantidadeItens(getMainActivity().pedidoDavSelecionado.getQuantidadeItens() + 1);
                                    //Atualiza o pedido dav.
                                    new PedidoDavDAO(getMainActivity()).updatePedidoDav(getMainActivity().pedidoDavSelecionado);
                                    isAlteracaoLista = true;
                                    isSelected = true;
                                    dialogMessage.dismiss();
                                    limparCampos(true);
                                    handled = true;
                                } else {
                                    // Here only a larger count asks for confirmation; a smaller or
                                    // equal count is saved at once. With package size above 1, the
                                    // typed number is stored as the package count with quantity
                                    // 1.0. For example, size 6 and 2 requested give a total of 12,
                                    // and typing 10 stores 10 packages of quantity 1.0.
                                    final double quantidadeSeparada = itemPedidoDav.getQuantiade() * itemPedidoDav.getQuantidadeEmbalagem();
                                    if (Double.parseDouble(edit_quantidade_contada.getText().toString().trim()) > quantidadeSeparada) {
                                        itemPedidoDav.setQuantidadeEmbalagemDigitada(1);
                                        itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                                        itemPedidoDav.setItemSeprado(true);
                                        dialogMessage.dismiss();
                                        inicializarDialogQuantidadeMaiorProduto(itemPedidoDav);
                                    } else {
                                        if (itemPedidoDav.getQuantidadeEmbalagem() > 1) {
                                            // indexOf finds the list entry equal to the item by
                                            // ItemPedidoDav.equals, and that entry is updated
                                            // together with the item passed in.
                                            getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantiadeDigitada(1.0);
                                            getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantidadeEmbalagemDigitada(Integer.parseInt(edit_quantidade_contada.getText().toString().trim()));

                                            itemPedidoDav.setQuantidadeEmbalagemDigitada(Integer.parseInt(edit_quantidade_contada.getText().toString().trim()));
                                            itemPedidoDav.setQuantiadeDigitada(1.0);

                                        } else {
                                            getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                                            getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantidadeEmbalagemDigitada(1);

                                            itemPedidoDav.setQuantidadeEmbalagemDigitada(1);
                                            itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                                            itemPedidoDav.setItemSeprado(true);

                                        }
                                        getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setItemSeprado(true);
                                        itemPedidoDav.setItemSeprado(true);
                                        //atualiza itemdav de acordo com a quantidade digitada
                                        new PedidoDavDAO(getMainActivity()).updateItemPedidoDavSeparado(itemPedidoDav);
                                        isAlteracaoLista = true;
                                        isSelected = true;
                                        dialogMessage.dismiss();
                                        limparCampos(true);
                                        handled = true;
                                    }
                                }
                            } catch (NumberFormatException e) {
                                edit_quantidade_contada.setError(getString(R.string.message_invalida_quantidade));
                                edit_quantidade_contada.requestFocus();
                                edit_quantidade_contada.postDelayed(() -> {
                                    getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0);
                                }, 20);
                            }
                        } else {
                            edit_quantidade_contada.setError(getString(R.string.message_erro_quantidade));
                            edit_quantidade_contada.requestFocus();
                            edit_quantidade_contada.postDelayed(() -> {
                                getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0);
                            }, 20);
                        }
                    }
                    return handled;
                });

            } else {

                // Weighed-by-weight input uses the numeric signed keyboard and at most 9
                // characters. The watcher below rewrites every change into a comma decimal with
                // three places.
                edit_quantidade_contada.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                edit_quantidade_contada.setFilters(new InputFilter[]
                      {new InputFilter.LengthFilter(9)});
                edit_quantidade_contada.addTextChangedListener(new TextWatcher() {
                    private boolean ib_update;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                        image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                        image_view_limpar_codigo.setVisibility(View.GONE);
                        image_view_limpar_qtd.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        String str = s.toString();
                        // ib_update is set just before this watcher's own setText. The nested call
                        // that setText triggers therefore returns here instead of reformatting a
                        // second time.
                        if (ib_update) {
                            ib_update = false;
                            return;
                        }

                        // Text of 16 or more characters, or with no digits at all, is left
                        // unformatted.
                        if (str.length() >= 16 || str.replaceAll("[^0-9]*", "").isEmpty()) {
                            image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                            image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                            image_view_limpar_codigo.setVisibility(View.GONE);
                        } else {
                            //acrescenta zeros no valor "ex: ,125 => 000,125"
                            StringBuffer strZero = new StringBuffer();
                            strZero.append(str.replaceAll("[^0-9]*", ""));
                            //remove os zeros da frente "ex: 0000000125 => 125"
                            long aLong = Long.parseLong(strZero.toString());
                            // All non-digits are dropped and leading zeros removed through a long.
                            // The comma is then put three digits from the right, with zeros padded
                            // in front. Typing 5 gives 0,005. Typing 0 next gives 0,0050, whose
                            // digits 00050 make 50, shown as 0,050. Four digits 1234 give 1,234.
                            strZero.replace(0, strZero.length(), Long.toString(aLong));

                            if (strZero.length() < 4) {
                                if (strZero.length() == 1) {
                                    strZero.insert(0, "0").insert(0, "0").insert(0, ",").insert(0, "0");
                                } else if (strZero.length() == 2) {
                                    strZero.insert(0, "0").insert(0, ",").insert(0, "0");
                                } else if (strZero.length() == 3) {
                                    strZero.insert(0, ",").insert(0, "0");
                                }
                            } else {
                                strZero.insert(strZero.length() - 3, ",");
                            }
                            // Above seven characters, one dot mark goes before the last three
                            // digits of the integer part. Digits 12345678 give 12345,678 and then
                            // 12.345,678.
                            if (strZero.length() > 7) {
                                strZero.insert(strZero.length() - 7, '.');
                            }
                            ib_update = true;
                            edit_quantidade_contada.setText(strZero);
                            // The cursor moves to the end, so the next digit is appended on the
                            // right and shifts the value left.
                            edit_quantidade_contada.setSelection(strZero.length());
                            image_view_limpar_qtd.setVisibility(View.VISIBLE);

                        }
                        image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                        image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                        image_view_limpar_codigo.setVisibility(View.GONE);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        int valor = s.length();
                        // Runs after the reformatting in onTextChanged. The whole text must be
                        // digits, dots and commas; otherwise its last character is removed.
                        String padrao = "(?:\\.|,|[0-9])*?$";
                        if (valor > 0) {
                            if (!Pattern.matches(padrao, s)) {
                                s.delete(valor - 1, valor);
                            }
                        }
                        if (s.toString().equals("0,0")) {
                            image_view_limpar_qtd.setVisibility(View.GONE);
                        }
                    }
                });

                edit_quantidade_contada.setOnEditorActionListener((v, actionId, event) -> {
                    boolean handled = false;
                    if ((EditorInfo.IME_ACTION_DONE == actionId) || (event != null && event.getScanCode() == 28)) {
                        boolean valido = true;
                        if (!edit_quantidade_contada.getText().toString().isEmpty()) {
                            try {
                                // Parsing drops the dot marks and turns the comma into a decimal
                                // point, so 12.345,678 becomes 12345.678. The count is compared
                                // with the requested amount alone, not times the package size.
                                // When the requested amount is 0 or less, any positive count is
                                // saved directly, for new and stored lines alike.
                                Double quantidadeEditada = Double.parseDouble(edit_quantidade_contada.getText().toString().replace(".", "").replace(",", ".").trim());
                                if (quantidadeEditada > 0) {
                                    if (itemPedidoDav.getQuantiade() > 0) {
                                        if (quantidadeEditada > itemPedidoDav.getQuantiade()) {
                                            valido = false;
                                            itemPedidoDav.setQuantidadeEmbalagemDigitada(1);
                                            itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().replace(".", "").replace(",", ".").trim()));
                                            itemPedidoDav.setItemSeprado(true);
                                            dialogMessage.dismiss();
                                            inicializarDialogQuantidadeMaiorProduto(itemPedidoDav);
                                            handled = true;
                                        } else if (quantidadeEditada < itemPedidoDav.getQuantiade()) {
                                            valido = false;
                                            itemPedidoDav.setQuantidadeEmbalagemDigitada(1);
                                            itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().replace(".", "").replace(",", ".").trim()));
                                            itemPedidoDav.setItemSeprado(true);
                                            dialogMessage.dismiss();
                                            inicializarDialogQuantidadeMenorProduto(itemPedidoDav);
                                            handled = true;
                                        }
                                    }
                                } else {
                                    inicializarDialogDefault(getString(R.string.message_quantidade_invalida));
                                    edit_quantidade_contada.requestFocus();
                                    edit_quantidade_contada.setSelection(edit_quantidade_contada.getText().length());
                                    valido = false;
                                    edit_quantidade_contada.postDelayed(() -> {
                                        getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0);
                                    }, 20);
                                }
                            } catch (NumberFormatException e) {
                                valido = false;
                                edit_quantidade_contada.setError(getString(R.string.message_invalida_quantidade));
                                edit_quantidade_contada.requestFocus();
                                edit_quantidade_contada.postDelayed(() -> {
                                    getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0);
                                }, 20);
                            }
                        } else {
                            inicializarDialogDefault(getString(R.string.message_erro_quantidade));
                            edit_quantidade_contada.requestFocus();
                            edit_quantidade_contada.setSelection(edit_quantidade_contada.getText().length());
                            valido = false;
                            edit_quantidade_contada.postDelayed(() -> {
                                getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0);
                            }, 20);
                        }

                        // Reached with valido still true only for an equal count or a line with no
                        // requested amount. Stored lines (sequenciaItem above 0) are updated in
                        // both the list entry and the database. Others are inserted, appended to
                        // the order and counted.
                        if (valido) {
                            itemPedidoDav.setQuantidadeEmbalagemDigitada(1);
                            itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().replace(".", "").replace(",", ".").trim()));
                            itemPedidoDav.setItemSeprado(true);
                            if (itemPedidoDav.getSequenciaItem() > 0) {
                                getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().replace(".", "").replace(",", ".").trim()));
                                getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantidadeEmbalagemDigitada(1);
                                getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setItemSeprado(true);

                                new PedidoDavDAO(getMainActivity()).updateItemPedidoDavSeparado(itemPedidoDav);
                            } else {
                                new PedidoDavDAO(getMainActivity()).inserirNovoItemPedidoDav(itemPedidoDav);
                                getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().add(itemPedidoDav);
                                getMainActivity().pedidoDavSelecionado.setQuantidadeItens(getMainActivity().pedidoDavSelecionado.getQuantidadeItens() + 1);
                                new PedidoDavDAO(getMainActivity()).updatePedidoDav(getMainActivity().pedidoDavSelecionado);
                            }
                            isAlteracaoLista = true;
                            isSelected = true;
                            dialogMessage.dismiss();
                            limparCampos(true);
                            handled = true;
                        }
                    }
                    return handled;
                });
            }
            // Scale prefill while a scale barcode's PLU is pending. With the price preference on,
            // the quantity is the price divided by the product's unit price, so 12.50 at 25.00 per
            // unit gives 0.5, formatted with the quantidade string resource. Otherwise the
            // quantity read from the barcode is used. produtoSelecionando is the product from the
            // last search, and the text still passes through the field's watcher.
            if (!"".equals(codigoBarrasDigitado)) {
                if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                    edit_quantidade_contada.setText(getString(R.string.quantidade, Double.parseDouble(preco) / produtoSelecionando.getValorUn()).replace(",", ".").trim());
                    edit_quantidade_contada.setSelection(getString(R.string.quantidade, Double.parseDouble(preco) / produtoSelecionando.getValorUn()).replace(",", ".").trim().length());
                } else {
                    edit_quantidade_contada.setText(quantidadeDigitado);
                    edit_quantidade_contada.setSelection(edit_quantidade_contada.getText().toString().length());
                }
            }
        } else {

            edit_quantidade_contada.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_codigo.setVisibility(View.GONE);
                    image_view_limpar_qtd.setVisibility(View.VISIBLE);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_codigo.setVisibility(View.GONE);
                    image_view_limpar_qtd.setVisibility(View.VISIBLE);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int valor = s.length();
                    // Non-weighed items count whole units, 1 to 7 digits with no leading zero.
                    String padrao = "^([1-9][0-9]{0,6})?$";
                    if (valor > 0) {
                        if (!Pattern.matches(padrao, s)) {
                            s.delete(valor - 1, valor);
                        }
                    }
                    if (valor == 0) {
                        image_view_limpar_qtd.setVisibility(View.GONE);
                    }
                }
            });

            edit_quantidade_contada.setOnEditorActionListener((v, actionId, event) -> {
                boolean handled = false;
                if ((EditorInfo.IME_ACTION_DONE == actionId) || (event != null && event.getScanCode() == 28)) {
                    if (!edit_quantidade_contada.getText().toString().trim().isEmpty()) {
                        try {
                            if (itemPedidoDav.getSequenciaItem() <= 0) {
                                itemPedidoDav.setQuantidadeEmbalagemDigitada(1);
                                itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                                itemPedidoDav.setItemSeprado(true);
                                //insere novo item
                                new PedidoDavDAO(getMainActivity()).inserirNovoItemPedidoDav(itemPedidoDav);
                                getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().add(itemPedidoDav);
                                //aumenta a quantidade de itemd diferentes na lista
                                getMainActivity().pedidoDavSelecionado.setQuantidadeItens(getMainActivity().pedidoDavSelecionado.getQuantidadeItens() + 1);
                                //Atualiza o pedido dav.
                                new PedidoDavDAO(getMainActivity()).updatePedidoDav(getMainActivity().pedidoDavSelecionado);
                                isAlteracaoLista = true;
                                isSelected = true;
                                dialogMessage.dismiss();
                                limparCampos(true);
                                handled = true;
                            } else {
                                // Stored lines are compared with the requested amount times the
                                // package size. Larger and smaller counts go to confirmation, and
                                // an equal count saves. For example, 2 requested of size 12 make
                                // 24: typing 24 saves, and 20 opens the smaller-count dialog.
                                final double quantidadeSeparada = itemPedidoDav.getQuantiade() * itemPedidoDav.getQuantidadeEmbalagem();
                                if (Double.parseDouble(edit_quantidade_contada.getText().toString().trim()) > quantidadeSeparada) {
                                    itemPedidoDav.setQuantidadeEmbalagemDigitada(1);
                                    itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                                    itemPedidoDav.setItemSeprado(true);
                                    dialogMessage.dismiss();
                                    inicializarDialogQuantidadeMaiorProduto(itemPedidoDav);
                                } else if (Double.parseDouble(edit_quantidade_contada.getText().toString().trim()) < quantidadeSeparada) {
                                    itemPedidoDav.setQuantidadeEmbalagemDigitada(1);
                                    itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                                    itemPedidoDav.setItemSeprado(true);
                                    dialogMessage.dismiss();
                                    inicializarDialogQuantidadeMenorProduto(itemPedidoDav);
                                } else {
                                    //Atualizando o item dav de acordo com a quantidade digitada
                                    getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                                    getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantidadeEmbalagemDigitada(1);

                                    itemPedidoDav.setQuantidadeEmbalagemDigitada(1);
                                    itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                                    itemPedidoDav.setItemSeprado(true);

                                    getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setItemSeprado(true);
                                    itemPedidoDav.setItemSeprado(true);
                                    //atualiza itemdav de acordo com a quantidade digitada
                                    new PedidoDavDAO(getMainActivity()).updateItemPedidoDavSeparado(itemPedidoDav);
                                    isAlteracaoLista = true;
                                    isSelected = true;
                                    dialogMessage.dismiss();
                                    limparCampos(true);
                                    handled = true;
                                }
                            }
                        } catch (NumberFormatException e) {
                            edit_quantidade_contada.setError(getString(R.string.message_invalida_quantidade));
                            edit_quantidade_contada.requestFocus();
                            edit_quantidade_contada.postDelayed(() -> {
                                getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0);
                            }, 20);
                        }
                    } else {
                        edit_quantidade_contada.setError(getString(R.string.message_erro_quantidade));
                        edit_quantidade_contada.requestFocus();
                        edit_quantidade_contada.postDelayed(() -> {
                            getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0);
                        }, 20);
                    }
                }
                return handled;
            });

        }

        // The package-size commit saves package-mode counts whatever the item kind. ok is reset,
        // then incremented for each of the two fields that is present and numeric. A failing field
        // gets an error and focus, and when both fail the package-size field ends up focused
        // because it is checked last.
        edit_qtd_embalagem.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if ((EditorInfo.IME_ACTION_DONE == actionId) || (event != null && event.getScanCode() == 28)) {
                ok = 0;
                if (!edit_quantidade_contada_embalagem.getText().toString().trim().isEmpty()) {
                    try {
                        Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim());
                        ok++;
                    } catch (NumberFormatException e) {
                        edit_quantidade_contada_embalagem.setError(getString(R.string.message_invalida_quantidade));
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> {
                            getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
                        }, 20);
                    }
                } else {
                    edit_quantidade_contada_embalagem.setError(getString(R.string.message_erro_quantidade));
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> {
                        getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
                    }, 20);
                }
                if (!edit_qtd_embalagem.getText().toString().trim().isEmpty()) {
                    try {
                        Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
                        ok++;
                    } catch (NumberFormatException e) {
                        edit_qtd_embalagem.setError(getString(R.string.message_invalida_quantidade));
                        edit_qtd_embalagem.requestFocus();
                        edit_qtd_embalagem.postDelayed(() -> {
                            getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0);
                        }, 20);
                    }
                } else {
                    edit_qtd_embalagem.setError(getString(R.string.message_erro_quantidade));
                    edit_qtd_embalagem.requestFocus();
                    edit_qtd_embalagem.postDelayed(() -> {
                        getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0);
                    }, 20);
                }
                if (ok == 2) {
                    // Compares count times size with the requested amount times the package size.
                    // For example, 3 packages of 8 make 24, equal to 2 requested of size 12, so
                    // the line is updated without confirmation.
                    Double quantidadeEditada = Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()) * Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
                    Double quantidadeSeparada = itemPedidoDav.getQuantiade() * itemPedidoDav.getQuantidadeEmbalagem();
                    // Lines not yet stored are inserted with the size and count as typed, with no
                    // comparison.
                    if (itemPedidoDav.getSequenciaItem() <= 0) {
                        //insere novo item
                        itemPedidoDav.setQuantidadeEmbalagemDigitada(Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()));
                        itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()));
                        itemPedidoDav.setItemSeprado(true);
                        new PedidoDavDAO(getMainActivity()).inserirNovoItemPedidoDav(itemPedidoDav);
                        getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().add(itemPedidoDav);
                        //aumenta a quantidade de itemd diferentes na lista
                        getMainActivity().pedidoDavSelecionado.setQuantidadeItens(getMainActivity().pedidoDavSelecionado.getQuantidadeItens() + 1);
                        //Atualiza o pedido dav.
                        new PedidoDavDAO(getMainActivity()).updatePedidoDav(getMainActivity().pedidoDavSelecionado);
                        isAlteracaoLista = true;
                        isSelected = true;
                        dialogMessage.dismiss();
                        limparCampos(true);
                        handled = true;
                    } else {
                        //atualizando o iten dav caso ele seja maior, menor ou igual
                        itemPedidoDav.setQuantidadeEmbalagemDigitada(Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()));
                        itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()));
                        if (quantidadeEditada > quantidadeSeparada) {
                            itemPedidoDav.setItemSeprado(true);
                            dialogMessage.dismiss();
                            inicializarDialogQuantidadeMaiorProduto(itemPedidoDav);
                        } else if (quantidadeEditada < quantidadeSeparada) {
                            itemPedidoDav.setItemSeprado(true);
                            dialogMessage.dismiss();
                            inicializarDialogQuantidadeMenorProduto(itemPedidoDav);
                        } else {
                            //Atualizando o item dav de acordo com a quantidade digitada
                            getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()));
                            getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantidadeEmbalagemDigitada(Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()));
                            getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setItemSeprado(true);

                            itemPedidoDav.setItemSeprado(true);
                            //atualiza itemdav de acordo com a quantidade digitada
                            new PedidoDavDAO(getMainActivity()).updateItemPedidoDavSeparado(itemPedidoDav);
                            isAlteracaoLista = true;
                            isSelected = true;
                            dialogMessage.dismiss();
                            limparCampos(true);
                            handled = true;
                        }
                    }
                } else {
                    ok = 0;
                }
            }
            return handled;
        });

        // OK button for weighed items. Like every dialog button here, it acts only when the view
        // is in touch mode; otherwise the keyboard actions above are the commit path. It always
        // parses with the decimal-comma rule, so "12" typed for an item sold by unit is 12. It
        // compares with the requested amount alone.
        if (itemPedidoDav.isProdutoPesado()) {
            btn_ok.setOnClickListener(new View.OnClickListener() {
                // This anonymous class's own ok shadows the fragment field. Here 1 means the count
                // may be saved without confirmation.
                int ok = 0;

                @Override
                public void onClick(View view) {
                    if (view.isInTouchMode()) {
                        ok = 0;
                        if (!edit_quantidade_contada.getText().toString().trim().isEmpty()) {
                            try {
                                Double quantidadeEditada = Double.parseDouble(edit_quantidade_contada.getText().toString().replace(".", "").replace(",", ".").trim());
                                if (quantidadeEditada > 0) {
                                    if (itemPedidoDav.getQuantiade() > 0) {
                                        if (quantidadeEditada > itemPedidoDav.getQuantiade()) {
                                            itemPedidoDav.setQuantidadeEmbalagemDigitada(1);
                                            itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().replace(".", "").replace(",", ".").trim()));
                                            itemPedidoDav.setItemSeprado(true);
                                            dialogMessage.dismiss();
                                            inicializarDialogQuantidadeMaiorProduto(itemPedidoDav);
                                        } else if (quantidadeEditada < itemPedidoDav.getQuantiade()) {
                                            itemPedidoDav.setQuantidadeEmbalagemDigitada(1);
                                            itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().replace(".", "").replace(",", ".").trim()));
                                            itemPedidoDav.setItemSeprado(true);
                                            dialogMessage.dismiss();
                                            inicializarDialogQuantidadeMenorProduto(itemPedidoDav);
                                        } else {
                                            ok = 1;
                                        }
                                    } else {
                                        ok = 1;
                                    }
                                } else {
                                    inicializarDialogDefault(getString(R.string.message_quantidade_invalida));
                                    edit_quantidade_contada.requestFocus();
                                    edit_quantidade_contada.setSelection(edit_quantidade_contada.getText().length());
                                    edit_quantidade_contada.postDelayed(() -> {
                                        getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0);
                                    }, 20);
                                }
                            } catch (NumberFormatException e) {
                                edit_quantidade_contada.setError(getString(R.string.message_invalida_quantidade));
                                edit_quantidade_contada.requestFocus();
                                edit_quantidade_contada.postDelayed(() -> {
                                    getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0);
                                }, 20);
                            }
                        } else {
                            edit_quantidade_contada.setError(getString(R.string.message_erro_quantidade));
                            edit_quantidade_contada.requestFocus();
                            edit_quantidade_contada.postDelayed(() -> {
                                getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0);
                            }, 20);
                        }

                        // Saves when the count equals the requested amount or none was requested.
                        // Stored lines are updated in the list entry and the database; others are
                        // inserted, appended and counted.
                        if (ok == 1) {
                            itemPedidoDav.setQuantidadeEmbalagemDigitada(1);
                            itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().replace(".", "").replace(",", ".").trim()));
                            itemPedidoDav.setItemSeprado(true);

                            if (itemPedidoDav.getSequenciaItem() > 0) {
                                getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().replace(".", "").replace(",", ".").trim()));
                                getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantidadeEmbalagemDigitada(1);
                                getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setItemSeprado(true);
                                //atualiza itemdav de acordo com a quantidade digitada
                                new PedidoDavDAO(getMainActivity()).updateItemPedidoDavSeparado(itemPedidoDav);
                            } else {
                                new PedidoDavDAO(getMainActivity()).inserirNovoItemPedidoDav(itemPedidoDav);
                                getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().add(itemPedidoDav);
                                getMainActivity().pedidoDavSelecionado.setQuantidadeItens(getMainActivity().pedidoDavSelecionado.getQuantidadeItens() + 1);
                                new PedidoDavDAO(getMainActivity()).updatePedidoDav(getMainActivity().pedidoDavSelecionado);
                            }
                            isAlteracaoLista = true;
                            isSelected = true;
                            dialogMessage.dismiss();
                            limparCampos(true);
                        } else {
                            ok = 0;
                        }
                    }
                }
            });
        } else {
            // OK button for non-weighed items. It validates only the current mode's fields: unit
            // mode needs one number, so ok must reach 1, and package mode needs two, so ok must
            // reach 2.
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
                                } catch (NumberFormatException e) {
                                    edit_quantidade_contada.setError(getString(R.string.message_invalida_quantidade));
                                    edit_quantidade_contada.requestFocus();
                                    edit_quantidade_contada.postDelayed(() -> {
                                        getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0);
                                    }, 20);
                                }
                            } else {
                                edit_quantidade_contada.setError(getString(R.string.message_erro_quantidade));
                                edit_quantidade_contada.requestFocus();
                                edit_quantidade_contada.postDelayed(() -> {
                                    getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0);
                                }, 20);
                            }
                        } else {
                            ok = 0;
                            if (!edit_quantidade_contada_embalagem.getText().toString().trim().isEmpty()) {
                                try {
                                    Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim());
                                    ok++;
                                } catch (NumberFormatException e) {
                                    edit_quantidade_contada_embalagem.setError(getString(R.string.message_invalida_quantidade));
                                    edit_quantidade_contada_embalagem.requestFocus();
                                    edit_quantidade_contada_embalagem.postDelayed(() -> {
                                        getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
                                    }, 20);
                                }
                            } else {
                                edit_quantidade_contada_embalagem.setError(getString(R.string.message_erro_quantidade));
                                edit_quantidade_contada_embalagem.requestFocus();
                                edit_quantidade_contada_embalagem.postDelayed(() -> {
                                    getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
                                }, 20);
                            }
                            if (!edit_qtd_embalagem.getText().toString().trim().isEmpty()) {
                                try {
                                    Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
                                    ok++;
                                } catch (NumberFormatException e) {
                                    edit_qtd_embalagem.setError(getString(R.string.message_invalida_quantidade));
                                    edit_qtd_embalagem.requestFocus();
                                    edit_qtd_embalagem.postDelayed(() -> {
                                        getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0);
                                    }, 20);
                                }
                            } else {
                                edit_qtd_embalagem.setError(getString(R.string.message_erro_quantidade));
                                edit_qtd_embalagem.requestFocus();
                                edit_qtd_embalagem.postDelayed(() -> {
                                    getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0);
                                }, 20);
                            }
                        }
                        if ((isUnitario && ok == 1) || (!isUnitario && ok == 2)) {
                            // The requested total is the requested amount times the package size.
                            // The count in use is the unit field or, in package mode, the package
                            // count times the size, so 4 packages of 6 make 24.
                            Double quantidadeSeparada = itemPedidoDav.getQuantiade() * itemPedidoDav.getQuantidadeEmbalagem();
                            Double quantidadeEditada = 0.0;
                            if (isUnitario) {
                                quantidadeEditada = Double.parseDouble(edit_quantidade_contada.getText().toString().trim());
                            } else {
                                quantidadeEditada = Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()) * Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
                            }
                            // Stored lines go through the larger/smaller/equal comparison, and
                            // only an equal count saves here. Lines not yet stored are inserted
                            // with the typed values and no comparison.
                            if (itemPedidoDav.getSequenciaItem() > 0) {
                                if (quantidadeEditada > quantidadeSeparada) {
                                    if (isUnitario) {
                                        itemPedidoDav.setQuantidadeEmbalagemDigitada(1);
                                        itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                                    } else {
                                        itemPedidoDav.setQuantidadeEmbalagemDigitada(Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()));
                                        itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()));
                                    }
                                    itemPedidoDav.setItemSeprado(true);
                                    dialogMessage.dismiss();
                                    inicializarDialogQuantidadeMaiorProduto(itemPedidoDav);
                                } else if (quantidadeEditada < quantidadeSeparada) {
                                    if (isUnitario) {
                                        itemPedidoDav.setQuantidadeEmbalagemDigitada(1);
                                        itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                                    } else {
                                        itemPedidoDav.setQuantidadeEmbalagemDigitada(Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()));
                                        itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()));
                                    }
                                    itemPedidoDav.setItemSeprado(true);
                                    dialogMessage.dismiss();
                                    inicializarDialogQuantidadeMenorProduto(itemPedidoDav);
                                } else {
                                    if (isUnitario) {
                                        getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                                        getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantidadeEmbalagemDigitada(1);

                                        itemPedidoDav.setQuantidadeEmbalagemDigitada(1);
                                        itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));

                                    } else {
                                        itemPedidoDav.setQuantidadeEmbalagemDigitada(Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()));
                                        itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()));

                                        getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()));
                                        getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantidadeEmbalagemDigitada(Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()));
                                    }
                                    getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setItemSeprado(true);
                                    itemPedidoDav.setItemSeprado(true);
                                    //atualiza itemdav de acordo com a quantidade digitada
                                    new PedidoDavDAO(getMainActivity()).updateItemPedidoDavSeparado(itemPedidoDav);
                                    isAlteracaoLista = true;
                                    isSelected = true;
                                    dialogMessage.dismiss();
                                    limparCampos(true);
                                }
                            } else {
                                //insere novo item
                                if (isUnitario) {
                                    itemPedidoDav.setQuantidadeEmbalagemDigitada(1);
                                    itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                                } else {
                                    itemPedidoDav.setQuantidadeEmbalagemDigitada(Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()));
                                    itemPedidoDav.setQuantiadeDigitada(Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()));
                                }
                                itemPedidoDav.setItemSeprado(true);
                                new PedidoDavDAO(getMainActivity()).inserirNovoItemPedidoDav(itemPedidoDav);
                                getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().add(itemPedidoDav);
                                //aumenta a quantidade de itemd diferentes na lista
                                getMainActivity().pedidoDavSelecionado.setQuantidadeItens(getMainActivity().pedidoDavSelecionado.getQuantidadeItens() + 1);
                                //Atualiza o pedido dav.
                                new PedidoDavDAO(getMainActivity()).updatePedidoDav(getMainActivity().pedidoDavSelecionado);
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

        }

        // Cancel empties the code field and the pending scale values, then lets the next search
        // open a dialog again.
        btn_cancelar.setOnClickListener(view1 -> {
            if (view1.isInTouchMode()) {
                limparCampos(true);
                dialogMessage.dismiss();
                isSelected = true;
            }
        });

    }

    /**
     * Every access to the order, the keyboard manager and the DAOs' context goes through this
     * cast. It assumes the host is MainActivity, and it gives null while the fragment is detached.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * One-button warning dialog that cannot be cancelled by back or an outside touch. OK only
     * dismisses it, so callers do their own clearing.
     */
    private void inicializarDialogDefault(String message) {
        LayoutInflater layoutInflater = getMainActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_default_alert_warning, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        final AlertDialog dialogMessage = builder.setCancelable(false).setView(view).show();
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        TextView text_message_default_alert = view.findViewById(R.id.text_message_default_alert);
        text_message_default_alert.setText(message);
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = view.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        Button btnOk = view.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(view1 -> {
            dialogMessage.dismiss();
        });
    }

    /**
     * Asks to confirm a count below the requested amount; the item already carries the typed
     * values. Yes copies them into the equal list entry, marks it separated, saves through
     * updateItemPedidoDavSeparado, then clears the fields and refreshes with onResume. No zeroes
     * the typed values, clears the separated flag and reopens the count dialog for the same item,
     * so isSelected stays false until that dialog saves or cancels.
     */
    private void inicializarDialogQuantidadeMenorProduto(ItemPedidoDav itemPedidoDav) {
        LayoutInflater layoutInflater = getMainActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_default_question, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        final AlertDialog dialogMessage = builder.setCancelable(false).setView(view).show();
        TextView text_message_default_question = view.findViewById(R.id.text_message_default_question);
        text_message_default_question.setText(getString(R.string.message_produto_quantidade_menor));
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = view.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        Button btn_sim = view.findViewById(R.id.btn_sim);
        Button btn_nao = view.findViewById(R.id.btn_nao);
        btn_sim.setOnClickListener(view12 -> {
            if (view12.isInTouchMode()) {
                //Atualizando o item dav de acordo com a quantidade digitada
                getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantiadeDigitada(itemPedidoDav.getQuantiadeDigitada());
                getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantidadeEmbalagemDigitada(itemPedidoDav.getQuantidadeEmbalagemDigitada());
                getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setItemSeprado(true);
                //atualiza itemdav de acordo com a quantidade digitada
                new PedidoDavDAO(getMainActivity()).updateItemPedidoDavSeparado(itemPedidoDav);
                isAlteracaoLista = true;
                isSelected = true;
                dialogMessage.dismiss();
                limparCampos(true);
                onResume();
            }
        });
        btn_nao.setOnClickListener(view1 -> {
            if (view1.isInTouchMode()) {
                dialogMessage.dismiss();
                itemPedidoDav.setItemSeprado(false);
                itemPedidoDav.setQuantidadeEmbalagemDigitada(0);
                itemPedidoDav.setQuantiadeDigitada(0.0);
                inicializarDialogContaProduto(itemPedidoDav);
            }
        });
    }

    /**
     * Works like the smaller-count confirmation but for a count above the requested amount, with
     * the same two outcomes. Yes stores the item's typed values in the list entry and the database
     * and refreshes. No resets the item and reopens its count dialog.
     */
    private void inicializarDialogQuantidadeMaiorProduto(ItemPedidoDav itemPedidoDav) {
        LayoutInflater layoutInflater = getMainActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_default_question, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        final AlertDialog dialogMessage = builder.setCancelable(false).setView(view).show();
        TextView text_message_default_question = view.findViewById(R.id.text_message_default_question);
        text_message_default_question.setText(getString(R.string.message_produto_quantidade_maior));
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = view.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        Button btn_sim = view.findViewById(R.id.btn_sim);
        Button btn_nao = view.findViewById(R.id.btn_nao);
        btn_sim.setOnClickListener(view1 -> {
            if (view1.isInTouchMode()) {
                //Atualizando o item dav de acordo com a quantidade digitada
                getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantiadeDigitada(itemPedidoDav.getQuantiadeDigitada());
                getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setQuantidadeEmbalagemDigitada(itemPedidoDav.getQuantidadeEmbalagemDigitada());
                getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setItemSeprado(true);
                //atualiza itemdav de acordo com a quantidade digitada
                new PedidoDavDAO(getMainActivity()).updateItemPedidoDavSeparado(itemPedidoDav);
                isAlteracaoLista = true;
                isSelected = true;
                dialogMessage.dismiss();
                limparCampos(true);
                onResume();
            }
        });
        btn_nao.setOnClickListener(view1 -> {
            if (view1.isInTouchMode()) {
                dialogMessage.dismiss();
                itemPedidoDav.setItemSeprado(false);
                itemPedidoDav.setQuantidadeEmbalagemDigitada(0);
                itemPedidoDav.setQuantiadeDigitada(0.0);
                inicializarDialogContaProduto(itemPedidoDav);
            }
        });
    }

    /**
     * Offers to add a product that is not in the order. Yes opens the count dialog for the new
     * line before dismissing this prompt, and that dialog's save paths insert the line when its
     * sequenciaItem is 0 or less. No only dismisses, because the caller has already cleared the
     * code field.
     */
    private void inicializarDialogAdicionarProduto(ItemPedidoDav itemPedidoDav) {
        LayoutInflater layoutInflater = getMainActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_default_question, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        final AlertDialog dialogMessage = builder.setCancelable(false).setView(view).show();
        TextView text_message_default_question = view.findViewById(R.id.text_message_default_question);
        text_message_default_question.setText(getString(R.string.message_produto_separacao_dav_add));
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = view.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        Button btn_sim = view.findViewById(R.id.btn_sim);
        Button btn_nao = view.findViewById(R.id.btn_nao);
        btn_sim.setOnClickListener(view12 -> {
            if (view12.isInTouchMode()) {
                inicializarDialogContaProduto(itemPedidoDav);
                dialogMessage.dismiss();
            }
        });
        btn_nao.setOnClickListener(view1 -> {
            if (view1.isInTouchMode()) {
                dialogMessage.dismiss();
            }
        });
    }

    /**
     * Confirms deleting a line. Yes deletes it in the database but only marks the list entry as
     * excluded, so mostrarLista and the search loop skip it while it stays in the list. The
     * order's item count then drops by one, separation is flagged as started, the order is saved
     * and onResume refreshes.
     */
    private void inicializarDialogDeletarProduto(ItemPedidoDav itemPedidoDav) {
        LayoutInflater layoutInflater = getMainActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_default_question, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        final AlertDialog dialogMessage = builder.setCancelable(false).setView(view).show();
        TextView text_message_default_question = view.findViewById(R.id.text_message_default_question);
        text_message_default_question.setText(getString(R.string.message_produto_separacao_dav_del, itemPedidoDav.getDescricao()));
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = view.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        Button btn_sim = view.findViewById(R.id.btn_sim);
        Button btn_nao = view.findViewById(R.id.btn_nao);
        btn_sim.setOnClickListener(view12 -> {
            if (view12.isInTouchMode()) {
                //Deletando o item desejado e atualizando o pedido dav
                new PedidoDavDAO(getMainActivity()).deletarItemPedidoDav(itemPedidoDav);
                getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().get(getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().indexOf(itemPedidoDav)).setExcluirItem(true);
                getMainActivity().pedidoDavSelecionado.setQuantidadeItens(getMainActivity().pedidoDavSelecionado.getQuantidadeItens() - 1);
                getMainActivity().pedidoDavSelecionado.setSeparacaoiniciada(true);
                //Atualiza o pedido dav.
                new PedidoDavDAO(getMainActivity()).updatePedidoDav(getMainActivity().pedidoDavSelecionado);
                dialogMessage.dismiss();
                onResume();
            }
        });
        btn_nao.setOnClickListener(view1 -> {
            if (view1.isInTouchMode()) {
                dialogMessage.dismiss();
            }
        });
    }

    /**
     * With limpar true it also empties and refocuses the code field. The code field's own watcher
     * passes false to avoid re-entering itself. Scale values are always emptied, and the lists are
     * rebuilt only once isAlteracaoLista has become true.
     */
    private void limparCampos(boolean limpar) {
        if (limpar) {
            edit_codigo.setText("");
            edit_codigo.requestFocus();
        }
        codigoBarrasDigitado = "";
        quantidadeDigitado = "";
        preco = "";
        if (isAlteracaoLista) {
            mostrarLista();
        }
    }

    /**
     * Rebuilds both lists from the order on every refresh and skips excluded lines. Any separated
     * line marks the order as started, both in the selected order and in the activity's order
     * list. That entry is found through equals by indexOf. A fresh adapter is set for whichever
     * tab is checked; with neither checked, the adapter is left as it was.
     */
    private void mostrarLista() {
        produtoNaoSeparado.clear();
        produtoSeparado.clear();
        for (ItemPedidoDav item : getMainActivity().pedidoDavSelecionado.getItemPedidoDavs()) {
            if (!item.isExcluirItem()) {
                if (item.isItemSeprado()) {
                    getMainActivity().pedidoDavs.get(getMainActivity().pedidoDavs.indexOf(getMainActivity().pedidoDavSelecionado)).setSeparacaoiniciada(true);
                    getMainActivity().pedidoDavSelecionado.setSeparacaoiniciada(true);
                    produtoSeparado.add(0, item);
                } else {
                    produtoNaoSeparado.add(item);
                }
            }
        }

        // The tab group appears once any line is separated, and this method never hides it again.
        if (produtoSeparado.size() > 0) {
            rg_produto_separado.setVisibility(View.VISIBLE);
        }
        // isContagemZerada forces the not-separated tab before the adapter choice below.
        if (isContagemZerada) {
            rb_produto_nao_pesquisado.setChecked(true);
        }
        if (rb_produto_nao_pesquisado.isChecked()) {
            recyclerview_produto_separado.setAdapter(new RVAdapterProdutoSeparacaoDav(getMainActivity(), produtoNaoSeparado, this, this));
            if (produtoNaoSeparado.size() == 0) {
                text_produto_separado.setText(getString(R.string.message_produto_todos_separado));
                text_produto_separado.setVisibility(View.VISIBLE);
            } else {
                recyclerview_produto_separado.setVisibility(View.VISIBLE);
                text_produto_separado.setVisibility(View.GONE);
            }
        }

        if (rb_produto_pesquisado.isChecked()) {
            recyclerview_produto_separado.setAdapter(new RVAdapterProdutoSeparacaoDav(getMainActivity(), produtoSeparado, this, this));
        }
        getMainActivity().desabilitaLoading(true);
        getMainActivity().mostrarClientePedidoDav();
    }

    /**
     * Starts the ZXing camera scanner for one-dimensional barcodes in the custom capture screen,
     * with rotation allowed, camera 0, no beep and the barcode image kept in the result. The
     * result goes back to the host activity passed to IntentIntegrator. scan_usado is set to 1 so
     * the onResume that follows the scanner does not clear the code field.
     */
    public void montaScan() {
        IntentIntegrator integrador = new IntentIntegrator(getActivity());
        integrador.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrador.setCaptureActivity(CustomScannerActivity.class);
        integrador.setOrientationLocked(false);
        integrador.setPrompt(getString(R.string.message_sacn));
        integrador.setCameraId(0);  // Use a specific camera of the device
        integrador.setBeepEnabled(false);
        integrador.setBarcodeImageEnabled(true);
        integrador.initiateScan();
        getMainActivity().setScan_usado(1);

    }

    /**
     * Reads a scale barcode into the values used for prefill and lookup. The scale-digit
     * preference marks where the value part starts and, less one when the CodBarBalancaDigito
     * preference is on, where the PLU part ends; the PLU starts after the leading 2 and the value
     * runs to index 12. Example: 2012340012505 with preference 7 gives PLU 012340 (01234 with the
     * flag on) and value 01250, so price 12.50 or quantity 1.250.
     */
    private boolean codigoBarraBalanca(String codigoBarraPesado) {
        int ativado = Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()));
        //Verificando se o final é ativado para apresentar o código do produto sem o digito
        if (Boolean.parseBoolean(PrefsUtil.getCodBarBalancaDigito(getContext()))) {
            ativado -= 1;
        }
        // Dividing a whole number by 100 at two places or by 1000 at three places is exact, so
        // neither rounding mode changes a value. Any exception, such as a code shorter than 12
        // characters, returns false, but preco or quantidadeDigitado may already have been set by
        // then.
        try {
            //Verificando se o código de barras da balança é para ser verificado o preço.
            if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                // É preço então pegue o valor.
                preco = (new BigDecimal(codigoBarraPesado.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12)).divide(new BigDecimal("100"), 2, RoundingMode.HALF_EVEN)).toString();
            } else {
                // É quantidade.
                quantidadeDigitado = (new BigDecimal(codigoBarraPesado.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12)).divide(new BigDecimal("1000"), 3, RoundingMode.FLOOR)).toString();
            }
            codigoBarrasDigitado = codigoBarraPesado.substring(1, ativado);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adapter delete callback; it asks for confirmation before anything is removed.
     */
    @Override
    public void deletarProdutoSeparacaoDavOnClickListener(ItemPedidoDav item) {
        inicializarDialogDeletarProduto(item);
    }

    /**
     * Adapter click callback; it opens the count dialog directly, without the isSelected check
     * that a search makes.
     */
    @Override
    public void produtoSeparacaoDavOnClickListener(ItemPedidoDav item) {
        inicializarDialogContaProduto(item);
    }
}
