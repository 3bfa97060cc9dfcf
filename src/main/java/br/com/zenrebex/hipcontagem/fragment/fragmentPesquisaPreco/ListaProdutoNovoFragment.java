/*
 * Shows the locally registered new products held by ProdutoDAO in a RecyclerView and lets the user
 * search them by a barcode that is typed or scanned, then register, edit or delete products
 * through modal dialogs. onCreateView wires the views and listeners, and onResume loads the list
 * through getProdutoNovo whenever the code field is empty. The full list is cached in
 * novoProdutos, and a search result is shown through novoProdutosSelecionado. An unknown code
 * leads from a yes/no question to the registration dialog. Every successful write ends in a
 * success dialog whose OK button clears the field and reloads the list from the DAO.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.CustomScannerActivity;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.adapter.RVAdapterNovoProduto;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.NovoProduto;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The host must be a MainActivity, because its input-method manager, camera flag, SDK level and
 * dialogs are used throughout. The views looked up in onCreateView are used by every other method,
 * so nothing else may run before it.
 */
public class ListaProdutoNovoFragment extends Fragment {
    /**
     * Assigned only by getProdutoNovo, which limparCampos also calls while it is still null;
     * procurarProduto reads it, so getProdutoNovo must have run first.
     */
    private List<NovoProduto> novoProdutos;
    /**
     * Swapped between the full list and a single search result by changing its adapter, and hidden
     * when there is nothing to show.
     */
    private RecyclerView recyclerview_novo_produto;
    /**
     * Empty-state container, shown instead of the RecyclerView. Its text comes from
     * text_recycler_vazio, which is set to the "empty list" message or the "not found" message.
     */
    private LinearLayout layout_recycler_vazio;
    /**
     * text_novo_produto is the list header: it is visible only while the full list is shown and
     * hidden for a search result or an empty state.
     */
    private TextView text_novo_produto, text_recycler_vazio;
    /**
     * Accepts only digits with no leading zero, up to 15 of them, enforced by the TextWatcher
     * below. Long.parseLong can therefore read it without overflowing.
     */
    public EditText edit_codigo;
    private ImageView image_view_limpar_codigo;
    /**
     * Created in onCreateView and used for listing, lookup, update and delete. Registration builds
     * its own ProdutoDAO instead.
     */
    private ProdutoDAO produtoDAO;
    /**
     * Holds the search hit, cleared and refilled with exactly one product on each successful
     * search, and cleared again by limparCampos.
     */
    private List<NovoProduto> novoProdutosSelecionado = new ArrayList<>();

    public void setEdit_codigo(String cod) {
        // Passing the code through Long.parseLong drops leading zeros, so "00789" becomes "789"
        // and the field's own rule is met. A non-numeric code throws NumberFormatException before
        // any view changes.
        edit_codigo.setText(String.valueOf(Long.parseLong(cod)));
        edit_codigo.setSelection(String.valueOf(Long.parseLong(cod)).length());
        // The search runs on the text now in the field, that is the normalised code. The focus and
        // keyboard are then dropped so the result is not covered.
        procurarProduto(edit_codigo.getText().toString());
        edit_codigo.clearFocus();
        getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lista_novo_produto, container, false);
        // The DAO is bound to the host activity, so the fragment must already be attached when its
        // view is created.
        produtoDAO = new ProdutoDAO(getMainActivity());
        recyclerview_novo_produto = view.findViewById(R.id.recyclerview_novo_produto);
        // A vertical linear layout manager is set once here. Later calls only replace the adapter.
        recyclerview_novo_produto.setLayoutManager(new LinearLayoutManager(view.getContext()));
        layout_recycler_vazio = view.findViewById(R.id.layout_recycler_vazio);
        text_novo_produto = view.findViewById(R.id.text_novo_produto);
        text_recycler_vazio = view.findViewById(R.id.text_recycler_vazio);
        edit_codigo = view.findViewById(R.id.edit_codigo);
        ImageButton btn_scan_barcode = view.findViewById(R.id.btn_scan_barcode);
        image_view_limpar_codigo = view.findViewById(R.id.image_view_limpar_codigo);
        // Clearing through the icon resets the field and shows the cached full list. The keyboard
        // is then reopened after a 20 ms post, so the request runs once the focus change has been
        // handled.
        image_view_limpar_codigo.setOnClickListener(v -> {
            limparCampos(true);
            edit_codigo.requestFocus();
            edit_codigo.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_codigo, 0), 20);
        });

        btn_scan_barcode.setOnClickListener(v -> {
            // Boolean.parseBoolean yields true only for the text "true" in any case. A missing or
            // other preference value therefore shows the informational dialog instead of starting
            // the scanner.
            boolean exibir = Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext()));
            if (exibir) {
                montaScan();
            } else {
                getMainActivity().inicializarDialoInformativo();
            }
        });
        edit_codigo.setOnEditorActionListener((v, actionId, event) -> {
            // The search runs for the IME "next" action or a hardware Enter key event. Returning
            // true consumes the action, so focus does not move on.
            if (actionId == EditorInfo.IME_ACTION_NEXT || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                procurarProduto(edit_codigo.getText().toString());
                getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }
            return false;
        });

        // esconde o leitor de codigo de barras quando o aparelho nao tem camera
        LinearLayout layout_scan_barcode = view.findViewById(R.id.layout_scan_barcode);
        // The scan row is removed from the layout entirely (GONE), not just hidden, when the host
        // reports that the device has no camera.
        if (!getMainActivity().celularTemCamera) {
            layout_scan_barcode.setVisibility(View.GONE);
        }


        // The clear icon follows focus. The text watcher below can show it again while the text
        // changes.
        edit_codigo.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_codigo.setVisibility(View.GONE);
            }
        });

        edit_codigo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The icon is shown before any edit, and afterTextChanged hides it once the field
                // is empty.
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() < 8 || s.length() > 14 || s.length() < 1 || s.length() > 6) {
                    // With keepText false, limparCampos leaves the typed digits in place and only
                    // drops the search result. It puts back the cached full list, or the empty
                    // state if that list is empty.
                    limparCampos(false);
                }
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // posicao is the text length after the edit, and posicao - 1 is the index of the
                // last character.
                int posicao = s.length();
                if (posicao > 0) {
                    // aceita apenas numeros sem zero a esquerda, ate 15 digitos
                    if (!Pattern.matches("^([1-9][0-9]{0,14})?$", s)) {
                        // Only the last character is removed. Typing "0" into an empty field
                        // leaves "" again, and typing "a" after "12" leaves "12". The deletion
                        // changes the Editable, so this watcher runs once more on the shorter
                        // text.
                        s.delete(posicao - 1, posicao);
                    }
                }
                if (posicao == 0) {
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // Reloading only when the field is empty keeps a search result that is on screen when the
        // fragment resumes. On the first resume this call also fills novoProdutos.
        if (edit_codigo.getText().toString().trim().isEmpty()) {
            getProdutoNovo();
        }
        // The argument 0 is passed to the host as it stands. super.onResume runs after the
        // fragment's own work.
        getMainActivity().mostraBotaoMenu(0);
        super.onResume();
    }

    /**
     * novo true also empties the code field, and that emptying fires the field's watcher, which
     * calls this method again with false. The method shows the cached list and reads the DAO only
     * when nothing has been loaded yet. This is why the success dialog calls getProdutoNovo
     * afterwards to refresh from storage.
     */
    private void limparCampos(boolean novo) {
        if (novo) {
            edit_codigo.setText("");
            edit_codigo.requestFocus();
        }
        novoProdutosSelecionado.clear();
        if (novoProdutos == null) {
            getProdutoNovo();
        }
        // This mirrors getProdutoNovo's branches but keeps whatever message text_recycler_vazio
        // last received.
        if (novoProdutos.size() > 0) {
            layout_recycler_vazio.setVisibility(View.GONE);
            recyclerview_novo_produto.setAdapter(new RVAdapterNovoProduto(novoProdutos, getMainActivity(), editarNovoProdutoOnClickListener(), excluirNovoProdutoOnClickListener()));
            recyclerview_novo_produto.setVisibility(View.VISIBLE);
            text_novo_produto.setVisibility(View.VISIBLE);
        } else {
            layout_recycler_vazio.setVisibility(View.VISIBLE);
            recyclerview_novo_produto.setVisibility(View.GONE);
            text_novo_produto.setVisibility(View.GONE);
        }
    }


    private void procurarProduto(String codBarra) {
        // An empty code does nothing. Otherwise Long.parseLong is safe, because the field holds at
        // most 15 digits with no leading zero.
        if (!codBarra.isEmpty()) {
            // Three outcomes: the code is unknown to the DAO, so the user is offered registration.
            // It is known and in the loaded list, so it replaces the shown results. It is known
            // but not in the list, so "not found" is shown.
            NovoProduto novoProduto = produtoDAO.buscarNovoProduto(Long.parseLong(codBarra));
            if (novoProduto != null) {
                // The lookup builds a NovoProduto carrying only the barcode and tests it with
                // List.contains. Whether it matches therefore depends on how NovoProduto defines
                // equality.
                NovoProduto novo = new NovoProduto(novoProduto.getCodBarra());
                if (novoProdutos.contains(novo)) {
                    layout_recycler_vazio.setVisibility(View.GONE);
                    novoProdutosSelecionado.clear();
                    novoProdutosSelecionado.add(novoProduto);
                    // The adapter is rebuilt around the one-element selection, so its edit and
                    // delete buttons act on the product the DAO returned.
                    recyclerview_novo_produto.setAdapter(new RVAdapterNovoProduto(novoProdutosSelecionado, getMainActivity(), editarNovoProdutoOnClickListener(), excluirNovoProdutoOnClickListener()));
                    recyclerview_novo_produto.setVisibility(View.VISIBLE);
                    text_novo_produto.setVisibility(View.GONE);
                } else {
                    text_novo_produto.setVisibility(View.GONE);
                    recyclerview_novo_produto.setVisibility(View.GONE);
                    text_recycler_vazio.setText(getString(R.string.produto_nao_encontrado));
                    layout_recycler_vazio.setVisibility(View.VISIBLE);
                }
                // The keyboard is hidden only in the two known-code branches. For an unknown code
                // the question dialog takes over instead.
                edit_codigo.clearFocus();
                getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                // This asks whether to register the unknown code. "Yes" opens the registration
                // dialog prefilled with the code, and "No" clears the search field.
                inicializarDialogPergunta(getString(R.string.produtonaoencontrado_cadastralo));
            }
        }
    }

    private RVAdapterNovoProduto.EditarNovoProdutoOnClickListener editarNovoProdutoOnClickListener() {
        // Each call returns a fresh listener. The lambda parameter is the single product whose row
        // was tapped, not the list.
        return novoProdutos -> inicializarDialogAlterarProduto(novoProdutos);
    }

    private RVAdapterNovoProduto.ExcluirNovoProdutoOnClickListener excluirNovoProdutoOnClickListener() {
        // Deletion needs the typed confirmation dialog. The string passed in is used as that
        // dialog's question text.
        return novoProdutos -> inicializarDialogExcluirProduto(novoProdutos, getString(R.string.message_excluis_produdo));
    }

    private void inicializarDialogCadastroProduto() {
        // Inflated with a null parent, so the dialog's view gets no layout parameters from a
        // container. The dialog cannot be cancelled from outside, and it is shown before its views
        // are set up.
        View itemDialogoCadastrarNovoProduto = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_cadastro_produto, null);
        AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(itemDialogoCadastrarNovoProduto)
                .show();
        EditText edit_codigo_novo_produto = itemDialogoCadastrarNovoProduto.findViewById(R.id.edit_codigo_novo_produto);
        EditText edit_descricao_novo_produto = itemDialogoCadastrarNovoProduto.findViewById(R.id.edit_descricao_novo_produto);
        EditText edit_preco_concorrente_novo_produto = itemDialogoCadastrarNovoProduto.findViewById(R.id.edit_preco_concorrente_novo_produto);
        // The code is copied from the search field, so it is already restricted to digits, which
        // the later Long.parseLong on save relies on.
        edit_codigo_novo_produto.setText(edit_codigo.getText());
        ImageView image_view_limpar_descricao = itemDialogoCadastrarNovoProduto.findViewById(R.id.image_view_limpar_descricao);
        ImageView image_view_limpar_preco = itemDialogoCadastrarNovoProduto.findViewById(R.id.image_view_limpar_preco);
        // The dialog icon is shown only on API 22 (Lollipop MR1) and below.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = itemDialogoCadastrarNovoProduto.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        image_view_limpar_descricao.setOnClickListener(v -> edit_descricao_novo_produto.setText(""));
        image_view_limpar_preco.setOnClickListener(v -> edit_preco_concorrente_novo_produto.setText(""));
        edit_descricao_novo_produto.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_descricao.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_descricao.setVisibility(View.GONE);
            }
        });
        edit_preco_concorrente_novo_produto.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_preco.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_preco.setVisibility(View.GONE);
            }
        });
        edit_preco_concorrente_novo_produto.addTextChangedListener(new TextWatcher() {
            // Set just before this watcher rewrites the text itself, so that the onTextChanged
            // call that rewrite causes returns at once instead of formatting again.
            private boolean ib_update;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                if (ib_update) {
                    ib_update = false;
                    return;
                }
                // This formats the price as Brazilian-style currency from its digits. Text of 16
                // or more characters, or empty text, is left as it is.
                if (str.length() < 16 && !str.isEmpty()) {
                    StringBuffer s2 = new StringBuffer();
                    s2.append(str.replaceAll("[^0-9]*", ""));
                    // Long.valueOf drops leading zeros. Typing "0" after "0,05" gives "0,050",
                    // whose digits "0050" become 50.
                    Long v = Long.valueOf(s2.toString());
                    s2.replace(0, s2.length(), v.toString());
                    // One or two digits are padded to a value in cents, so "5" becomes "0,05" and
                    // "50" becomes "0,50". Three or more digits get a comma before the last two,
                    // so "500" becomes "5,00".
                    if (s2.length() < 3) {
                        if (s2.length() == 1) {
                            s2.insert(0, "0").insert(0, ",").insert(0, "0");
                        } else if (s2.length() == 2) {
                            s2.insert(0, ",").insert(0, "0");
                        }
                    } else {
                        s2.insert(s2.length() - 2, ",");
                    }
                    // Thousands points are added at fixed positions counted from the end.
                    // "12345,67" has 8 characters and gets a point at index 2, giving "12.345,67".
                    // "1234567,89" gives "1234.567,89", which is then over 10 characters and gets
                    // a point at index 1, giving "1.234.567,89".
                    if (s2.length() > 6) {
                        s2.insert(s2.length() - 6, '.');
                        if (s2.length() > 10) {
                            s2.insert(s2.length() - 10, '.');
                            if (s2.length() > 14) {
                                s2.insert(s2.length() - 14, '.');
                            }
                        }
                    }
                    ib_update = true;
                    edit_preco_concorrente_novo_produto.setText(s2);
                    // The cursor is moved to the end after the rewrite, so the next digit is
                    // appended and re-formatted.
                    edit_preco_concorrente_novo_produto.setSelection(s2.length());
                    image_view_limpar_preco.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is hidden when the text is exactly "0,0", the text left by
                // deleting the last digit of "0,00" or another price with only cents.
                if (s.toString().equals("0,0")) {
                    image_view_limpar_preco.setVisibility(View.GONE);
                }
            }
        });
        edit_descricao_novo_produto.requestFocus();
        Button btn_cadastrar = itemDialogoCadastrarNovoProduto.findViewById(R.id.btn_cadastrar);
        Button btn_cancelar = itemDialogoCadastrarNovoProduto.findViewById(R.id.btn_cancelar);
        btn_cadastrar.setOnClickListener(v -> {
            // Clicks count only when the view is in touch mode, so key or trackball activation of
            // the button does nothing.
            if (v.isInTouchMode()) {
                // Checks run in order: description, then empty price, then a price of exactly
                // "0,00". Only the first failing field gets the error and the focus.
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
                    Calendar calendar = Calendar.getInstance();
                    // The price is turned back into a number by removing the points and then
                    // turning the comma into a decimal point, so "1.234,56" becomes "1234.56". The
                    // current time from Calendar is stored with the product.
                    new ProdutoDAO(getMainActivity())
                            .inserirNovoProduto(new NovoProduto(Long.valueOf(Long.parseLong(edit_codigo_novo_produto.getText().toString().trim())),
                            edit_descricao_novo_produto.getText().toString().trim(),
                            Double.valueOf(Double.parseDouble(edit_preco_concorrente_novo_produto.getText()
                                    .toString().trim()
                                    .replace(".", "")
                                    .replace(",", "."))),
                            calendar.getTime()));
                    dialog.dismiss();
                    // The success dialog's OK button clears the search field and reloads the list,
                    // so the new product shows up.
                    inicializarDialogSucesso(getString(R.string.message_cadastro_produto_sucesso));
                }
            }
        });
        btn_cancelar.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                // Cancelling also clears the search code that led to this dialog, ready for the
                // next one.
                edit_codigo.setText("");
                edit_codigo.requestFocus();
                dialog.dismiss();
            }
        });
    }

    /**
     * This has the same layout logic and price formatter as the registration dialog, but edits the
     * given product and saves it through alterarNovoProduto. The barcode itself is only displayed.
     */
    private void inicializarDialogAlterarProduto(final NovoProduto novoProduto) {
        View itemDialogoAlterarProduto = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_alterar_produto, null);
        AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(itemDialogoAlterarProduto)
                .show();
        EditText edit_codigo_novo_produto = itemDialogoAlterarProduto.findViewById(R.id.edit_codigo_novo_produto);
        EditText edit_descricao_novo_produto = itemDialogoAlterarProduto.findViewById(R.id.edit_descricao_novo_produto);
        EditText edit_preco_concorrente_novo_produto = itemDialogoAlterarProduto.findViewById(R.id.edit_preco_concorrente_novo_produto);
        ImageView image_view_limpar_descricao = itemDialogoAlterarProduto.findViewById(R.id.image_view_limpar_descricao);
        ImageView image_view_limpar_preco = itemDialogoAlterarProduto.findViewById(R.id.image_view_limpar_preco);
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = itemDialogoAlterarProduto.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        image_view_limpar_descricao.setOnClickListener(v -> edit_descricao_novo_produto.setText(""));
        image_view_limpar_preco.setOnClickListener(v -> edit_preco_concorrente_novo_produto.setText(""));
        edit_descricao_novo_produto.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_descricao.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_descricao.setVisibility(View.GONE);
            }
        });
        edit_preco_concorrente_novo_produto.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_preco.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_preco.setVisibility(View.GONE);
            }
        });
        // This is the same re-entrant currency formatter as in registration, with its own
        // ib_update flag for this field.
        edit_preco_concorrente_novo_produto.addTextChangedListener(new TextWatcher() {
            private boolean ib_update;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                if (ib_update) {
                    ib_update = false;
                    return;
                }
                if (str.length() < 16 && !str.isEmpty()) {
                    StringBuffer s2 = new StringBuffer();
                    s2.append(str.replaceAll("[^0-9]*", ""));
                    Long v = Long.valueOf(s2.toString());
                    s2.replace(0, s2.length(), v.toString());
                    if (s2.length() < 3) {
                        if (s2.length() == 1) {
                            s2.insert(0, "0").insert(0, ",").insert(0, "0");
                        } else if (s2.length() == 2) {
                            s2.insert(0, ",").insert(0, "0");
                        }
                    } else {
                        s2.insert(s2.length() - 2, ",");
                    }
                    if (s2.length() > 6) {
                        s2.insert(s2.length() - 6, '.');
                        if (s2.length() > 10) {
                            s2.insert(s2.length() - 10, '.');
                            if (s2.length() > 14) {
                                s2.insert(s2.length() - 14, '.');
                            }
                        }
                    }
                    ib_update = true;
                    edit_preco_concorrente_novo_produto.setText(s2);
                    edit_preco_concorrente_novo_produto.setSelection(s2.length());
                    image_view_limpar_preco.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals("0,0")) {
                    image_view_limpar_preco.setVisibility(View.GONE);
                }
            }
        });
        edit_codigo_novo_produto.setText(String.valueOf(novoProduto.getCodBarra()));
        edit_descricao_novo_produto.setText(novoProduto.getDescricao());
        // The watcher is already attached, so this preset text passes through it and ends up in
        // the same "0,00" form the save parser expects.
        edit_preco_concorrente_novo_produto.setText(getString(R.string.formatmoeda, novoProduto.getPreco()));
        edit_descricao_novo_produto.requestFocus();
        Button btn_cadastrar = itemDialogoAlterarProduto.findViewById(R.id.btn_cadastrar);
        Button btn_cancelar = itemDialogoAlterarProduto.findViewById(R.id.btn_cancelar);
        btn_cadastrar.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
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
                    // The passed NovoProduto object is changed in place before it is saved, with
                    // the same point and comma parsing as in registration.
                    novoProduto.setDescricao(edit_descricao_novo_produto.getText().toString().trim());
                    novoProduto.setPreco(Double.parseDouble(edit_preco_concorrente_novo_produto.getText()
                            .toString()
                            .trim()
                            .replace(".", "")
                            .replace(",", ".")));
                    produtoDAO.alterarNovoProduto(novoProduto);
                    dialog.dismiss();
                    inicializarDialogSucesso(getString(R.string.message_alterar_produto_sucesso));
                }
            }
        });
        btn_cancelar.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                // Cancelling here leaves the search field and list as they are.
                dialog.dismiss();
            }
        });
    }

    /**
     * The product is deleted only after the user types "sim" (any case) into the dialog's answer
     * field. Any other answer leaves the dialog open with nothing changed.
     */
    private void inicializarDialogExcluirProduto(final NovoProduto novoProduto, String message_sucess) {
        View itemDialogoDefaultQuestionAlert = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);
        AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(itemDialogoDefaultQuestionAlert)
                .show();
        TextView text_message_default_question = itemDialogoDefaultQuestionAlert.findViewById(R.id.text_message_default_question);
        text_message_default_question.setText(message_sucess);
        EditText edit_default_answer = itemDialogoDefaultQuestionAlert.findViewById(R.id.edit_default_answer);
        LinearLayout layout_edit_default_answer = itemDialogoDefaultQuestionAlert.findViewById(R.id.layout_edit_default_answer);
        // The answer field is hidden in the shared question layout, and only this dialog makes it
        // visible.
        layout_edit_default_answer.setVisibility(View.VISIBLE);
        ImageView image_view_limpar = itemDialogoDefaultQuestionAlert.findViewById(R.id.image_view_limpar);
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = itemDialogoDefaultQuestionAlert.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        image_view_limpar.setOnClickListener(v -> edit_default_answer.setText(""));
        edit_default_answer.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar.setVisibility(View.GONE);
            }
        });
        // This opens the keyboard for the answer field after a 20 ms post, the same way the clear
        // icon reopens it for the code field.
        edit_default_answer.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_default_answer, 0), 20);


        Button btn_sim = itemDialogoDefaultQuestionAlert.findViewById(R.id.btn_sim);
        btn_sim.setText(getString(R.string.confirmar));
        Button btn_nao = itemDialogoDefaultQuestionAlert.findViewById(R.id.btn_nao);
        btn_nao.setText(getString(R.string.sair));
        btn_sim.setOnClickListener(v -> {
            // The answer is trimmed and compared without regard to case, so " SIM " also confirms.
            // This button skips the touch-mode check used elsewhere.
            if (!edit_default_answer.getText().toString().trim().isEmpty() && (edit_default_answer.getText().toString().trim().equalsIgnoreCase("sim"))) {
                getMainActivity().methodManager.hideSoftInputFromWindow(edit_default_answer.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // After the DAO delete, the success dialog's OK button reloads the list, so the
                // deleted row goes away.
                produtoDAO.excluirNovoProduto(novoProduto);
                dialog.dismiss();
                inicializarDialogSucesso(getString(R.string.message_excluir_produto_sucesso));
            }
        });
        // "Exit" hides the keyboard and closes without deleting.
        btn_nao.setOnClickListener(v -> {
            getMainActivity().methodManager.hideSoftInputFromWindow(edit_default_answer.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            dialog.dismiss();
        });
    }

    private MainActivity getMainActivity() {
        // This casts the host. Every caller uses the result directly, so the fragment must be
        // attached to a MainActivity when any of them runs.
        return (MainActivity) getActivity();
    }

    private void inicializarDialogSucesso(String message_sucess) {
        View itemDialogoDefaultAlert = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_sucess, null);
        AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(itemDialogoDefaultAlert)
                .show();
        TextView text_message_default_alert = itemDialogoDefaultAlert.findViewById(R.id.text_message_default_alert);
        text_message_default_alert.setText(message_sucess);
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = itemDialogoDefaultAlert.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        Button btn_ok = itemDialogoDefaultAlert.findViewById(R.id.btn_ok);
        // Order matters here: limparCampos(true) empties the field and shows the cached list, and
        // getProdutoNovo then reloads from the DAO, so the insert, update or delete just made
        // appears.
        btn_ok.setOnClickListener(v -> {
            limparCampos(true);
            getProdutoNovo();
            dialog.dismiss();
        });
    }

    private void inicializarDialogPergunta(String message_pergunta) {
        View itemDialogoDefaultQuestionAlert = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);
        AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(itemDialogoDefaultQuestionAlert)
                .show();
        TextView text_message_default_question = itemDialogoDefaultQuestionAlert.findViewById(R.id.text_message_default_question);
        text_message_default_question.setText(message_pergunta);
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = itemDialogoDefaultQuestionAlert.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        Button btn_sim = itemDialogoDefaultQuestionAlert.findViewById(R.id.btn_sim);
        Button btn_nao = itemDialogoDefaultQuestionAlert.findViewById(R.id.btn_nao);
        btn_sim.setOnClickListener(v -> {
            // "Yes" closes this question before opening the registration dialog, so only one modal
            // is on screen at a time.
            if (v.isInTouchMode()) {
                dialog.dismiss();
                inicializarDialogCadastroProduto();
            }
        });
        btn_nao.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                // "No" drops the unknown code and puts the focus back for a new entry.
                edit_codigo.setText("");
                edit_codigo.requestFocus();
                dialog.dismiss();
            }
        });
    }

    private void getProdutoNovo() {
        // This is the only assignment of novoProdutos. limparCampos and procurarProduto read this
        // cache until the next reload.
        novoProdutos = produtoDAO.listarNovoProduto();
        if (novoProdutos.size() > 0) {
            layout_recycler_vazio.setVisibility(View.GONE);
            recyclerview_novo_produto.setAdapter(new RVAdapterNovoProduto(novoProdutos, getMainActivity(), editarNovoProdutoOnClickListener(), excluirNovoProdutoOnClickListener()));
            recyclerview_novo_produto.setVisibility(View.VISIBLE);
            text_novo_produto.setVisibility(View.VISIBLE);
        } else {
            text_novo_produto.setVisibility(View.GONE);
            recyclerview_novo_produto.setVisibility(View.GONE);
            // The empty state shows the "no new products" message, which replaces any earlier "not
            // found" text.
            text_recycler_vazio.setText(getString(R.string.produto_novo_vazio));
            layout_recycler_vazio.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OPÇÕES PARA LEITOR DE so codigo de barras
     */
    public void montaScan() {
        // The integrator is built on the host activity, so the scan result goes back to
        // MainActivity rather than to this fragment.
        IntentIntegrator integrator = new IntentIntegrator(getMainActivity());
        // This limits decoding to one-dimensional barcode formats and uses the app's
        // CustomScannerActivity as the capture screen.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.setOrientationLocked(false);
        integrator.setPrompt(getString(R.string.message_sacn));
        // Camera 0 is requested, with rotation allowed, the beep off and the barcode image kept
        // with the result.
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
        // After the scan starts, 4 is passed to the host through setScan_usado.
        getMainActivity().setScan_usado(4);
    }
}
