/*
 * Shows the history of sent pre-counts (balanços) for the current store, in two modes tracked by
 * position. In list mode (0) it lists MainActivity.historicoBalancos, starting TaskGetListDAO
 * option 11 when that list is null. Tapping an item switches to detail mode (1), splitting the
 * item's products into sent and unsent lists that a radio group switches between. In detail mode a
 * typed or scanned code is resolved to a product by barcode, PLU or scale code, and the list is
 * narrowed to that product's entry. The product lists, the adapter and the selected balanco are
 * shared by the click listener, the search and limparCampos. voltar returns to the list by calling
 * onResume again.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentPreContagem;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.CustomScannerActivity;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.adapter.RVAdapterHistoricoContagemDetalhe;
import br.com.zenrebex.hipcontagem.adapter.RVAdapterHistoricoPreContagem;
import br.com.zenrebex.hipcontagem.dao.PreContagemProdutoDAO;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.Balanco;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;
import br.com.zenrebex.hipcontagem.tasks.TaskGetListDAO;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.integration.android.IntentIntegrator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class HistoricoPreContagemFragment extends Fragment {
    private RecyclerView recyclerview_historico_contagem;
    private RecyclerView recyclerview_historico_contagem_detalhe;
    private ProdutoDAO produtoDAO;
    /**
     * 0 means list mode and 1 means detail mode. It is set by the item click, reset by voltar, and
     * read by onResume to decide what to redraw.
     */
    public int position = 0;
    private TextView text_data_envio_historico_consultar;
    private LinearLayout layout_historico_default;
    private LinearLayout layout_historico_detalhe;
    public EditText edit_codigo_consulta;
    private ImageView image_view_limpar_codigo;
    private TextView text_produto_consulta_historico;
    private TextView text_balanco_nao_selecionado;
    private RadioGroup rg_produto;
    private RadioButton rb_nao_enviados;
    private RadioButton rb_enviados;
    private RVAdapterHistoricoContagemDetalhe adapter;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat readDate = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * The item tapped in the list. It stays null until a tap, yet the resend button and
     * procurarProduto dereference it.
     */
    private Balanco balanco;
    /**
     * These list objects are handed straight to the adapters, so clearing or refilling them
     * changes what the current adapter holds.
     */
    private List<ProdutoContagem> produtoContagemsEnviados = new ArrayList<>();
    private List<ProdutoContagem> produtoContagemsNaoEnviados = new ArrayList<>();
    /**
     * Result of the latest lookup in procurarProduto. limparCampos resets it to null.
     */
    private Produto produtoSelecionando = null;

    /**
     * The code goes through Long.parseLong and back to text, which drops leading zeros. For
     * example "0789100" becomes "789100", six digits, which then takes the PLU path. A non-numeric
     * code throws NumberFormatException, and an empty one is ignored.
     */
    public void setEdit_codigo(String codigo) {
        if (!codigo.isEmpty()) {
            edit_codigo_consulta.setText(String.valueOf(Long.parseLong(codigo)));
            procurarProduto(edit_codigo_consulta.getText().toString());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_historico_pre_contagem, container, false);
        recyclerview_historico_contagem = view.findViewById(R.id.recyclerview_historico_contagem);
        recyclerview_historico_contagem.setLayoutManager(new LinearLayoutManager(view.getContext()));
        produtoDAO = new ProdutoDAO(getContext());
        text_data_envio_historico_consultar = view.findViewById(R.id.text_data_envio_historico_consultar);
        layout_historico_default = view.findViewById(R.id.layout_historico_default);
        layout_historico_detalhe = view.findViewById(R.id.layout_historico_detalhe);
        ImageView image_view_reenviar_pre_contagem = view.findViewById(R.id.image_view_reenviar_pre_contagem);
        edit_codigo_consulta = view.findViewById(R.id.edit_codigo_consulta);
        text_produto_consulta_historico = view.findViewById(R.id.text_produto_consulta_historico);
        text_balanco_nao_selecionado = view.findViewById(R.id.text_balanco_nao_selecionado);
        recyclerview_historico_contagem_detalhe = view.findViewById(R.id.recyclerview_historico_contagem_detalhe);
        recyclerview_historico_contagem_detalhe.setLayoutManager(new LinearLayoutManager(view.getContext()));
        rg_produto = view.findViewById(R.id.rg_produto);
        rb_nao_enviados = view.findViewById(R.id.rb_nao_enviados);
        rb_enviados = view.findViewById(R.id.rb_enviados);
        LinearLayout layout_scan_barcode = view.findViewById(R.id.layout_scan_barcode);
        ImageButton btn_scan_barcode = view.findViewById(R.id.btn_scan_barcode_consulta);

        // Devices without a camera get no scan button at all.
        if (!getMainActivity().celularTemCamera) {
            layout_scan_barcode.setVisibility(View.GONE);
        }

        image_view_limpar_codigo = view.findViewById(R.id.image_view_limpar_codigo);
        image_view_limpar_codigo.setOnClickListener(view1 -> limparCampos(true));

        btn_scan_barcode.setOnClickListener(view1 -> {
            // The preference is stored as text. Anything other than "true" counts as false and
            // opens the activity's informational dialog instead of the scanner.
            boolean exibir = Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext()));
            if (exibir) {
                montaScan();
            } else {
                getMainActivity().inicializarDialoInformativo();
            }
        });

        // The resend icon is shown only when the resend preference reads "true".
        if (Boolean.parseBoolean(PrefsUtil.getReenviaPreContagem(getContext()))) {
            image_view_reenviar_pre_contagem.setVisibility(View.VISIBLE);
        } else {
            image_view_reenviar_pre_contagem.setVisibility(View.GONE);
        }

        edit_codigo_consulta.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // The search runs on the keyboard's Next action or on an Enter key event. For IME
            // actions keyEvent may be null, hence the null check.
            if ((EditorInfo.IME_ACTION_NEXT == actionId)
                    || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                procurarProduto(edit_codigo_consulta.getText().toString());
                return true;
            }
            return false;
        });

        edit_codigo_consulta.setOnFocusChangeListener((view1, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_codigo.setVisibility(View.GONE);
            }
        });

        edit_codigo_consulta.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // For every length one of these tests holds: 3 is below 8, and 10 is above 6. So
                // each edit rebuilds the detail list from the whole item without clearing the
                // field, and an earlier filtered result disappears as soon as the code changes.
                if (charSequence.length() < 8 || charSequence.length() > 14
                        || charSequence.length() < 1 || charSequence.length() > 6) {
                    limparCampos(false);
                }

                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int slen = editable.length();
                // The pattern accepts an empty text or 1 to 15 digits with no leading zero. When
                // the text breaks it, the last character is removed: a first typed "0" is deleted,
                // and so is a 16th digit. That deletion fires the watcher again.
                if (slen > 0 && (!Pattern.matches("^([1-9][0-9]{0,14})?$", editable))) {
                    editable.delete(slen - 1, slen);
                }

                // slen was read before any deletion, so the clear icon hides only when the field
                // was already empty.
                if (slen == 0) {
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }
        });

        // Switching tabs shows whichever list is current, which after a search may hold just the
        // matched entry.
        rg_produto.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.rb_enviados:
                    adapter = new RVAdapterHistoricoContagemDetalhe(produtoContagemsEnviados, getContext());
                    adapter.notifyDataSetChanged();
                    recyclerview_historico_contagem_detalhe.setAdapter(adapter);
                    break;
                case R.id.rb_nao_enviados:
                    adapter = new RVAdapterHistoricoContagemDetalhe(produtoContagemsNaoEnviados, getContext());
                    adapter.notifyDataSetChanged();
                    recyclerview_historico_contagem_detalhe.setAdapter(adapter);
                    break;
            }
        });

        // Copies every product of the selected item, with its store, back into the pre-count
        // through PreContagemProdutoDAO, then switches the activity to pre-count screen 2.
        image_view_reenviar_pre_contagem.setOnClickListener(view1 -> {
            PreContagemProdutoDAO preContagemProdutoDAO = new PreContagemProdutoDAO(getContext());

            preContagemProdutoDAO.inserirPreProdutoContado(balanco.getProdutoContagens(), balanco.getLoja());

            getMainActivity().mudarFragmentPrecContagem(2);
        });

        return view;
    }

    @Override
    public void onResume() {
        getMainActivity().mostraBotaoMenu(0);

        // A null history means it has not been loaded yet. Loading is shown and the activity's own
        // handler receives the task's result for the current store code.
        if (getMainActivity().historicoBalancos == null) {
            getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
            new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 11, getMainActivity().loja.getCod()).execute(getMainActivity());
        } else {
            if (getMainActivity().historicoBalancos.size() > 0) {
                getMainActivity().desabilitaLoading(position == 0);

                // In list mode a new adapter is built from the activity's history on each resume.
                // In detail mode the views are switched back and the date is refilled from the
                // selected item.
                if (position == 0) {
                    getMainActivity().mostraBotaoMenu(1);

                    recyclerview_historico_contagem.setAdapter(new RVAdapterHistoricoPreContagem(getMainActivity().historicoBalancos, getContext(), historicoPreContagemOnClickListener()));
                    text_balanco_nao_selecionado.setVisibility(View.GONE);
                    layout_historico_default.setVisibility(View.VISIBLE);
                    layout_historico_detalhe.setVisibility(View.GONE);
                } else {
                    getMainActivity().mostraBotaoMenu(0);
                    layout_historico_default.setVisibility(View.GONE);
                    layout_historico_detalhe.setVisibility(View.VISIBLE);
                    text_data_envio_historico_consultar.setText(readDate.format(balanco.getData_envio().getTime()));
                }
            } else {
                // An empty, already loaded history shows only the "nothing sent" message and hides
                // both layouts.
                getMainActivity().desabilitaLoading(true);
                getMainActivity().mostraBotaoMenu(0);
                layout_historico_default.setVisibility(View.GONE);
                layout_historico_detalhe.setVisibility(View.GONE);
                text_balanco_nao_selecionado.setText(getString(R.string.message_produto_consulta_historico_pre_contagem_vazio));
                text_balanco_nao_selecionado.setVisibility(View.VISIBLE);
            }
        }

        // super.onResume runs last here. voltar also calls this method directly to redraw the
        // list.
        super.onResume();
    }

    private RVAdapterHistoricoPreContagem.HistoricoPreContagemOnClickListener historicoPreContagemOnClickListener() {
        // Entering detail mode locks the drawer, enables the up arrow and sets the title, then
        // sets position and historicoSelecionado so onResume and the activity treat the screen as
        // detail mode.
        return balan -> {
            getMainActivity().drawerLOCKEDSemToobar();
            getMainActivity().mostraBotaoMenu(0);

            getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getMainActivity().getSupportActionBar().setTitle(getString(R.string.titulo_consulta_produto_enviado));

            layout_historico_default.setVisibility(View.GONE);
            layout_historico_detalhe.setVisibility(View.VISIBLE);

            position = 1;
            getMainActivity().historicoSelecionado = true;
            balanco = balan;
            text_data_envio_historico_consultar.setText(readDate.format(balan.getData_envio().getTime()));

            produtoContagemsEnviados.clear();
            produtoContagemsNaoEnviados.clear();

            for (ProdutoContagem produtoContagem : balan.getProdutoContagens()) {
                if (produtoContagem.isEnviado()) {
                    produtoContagemsEnviados.add(produtoContagem);
                } else {
                    produtoContagemsNaoEnviados.add(produtoContagem);
                }
            }

            // The sent/not-sent choice appears only when some item is unsent. Otherwise it is
            // hidden and the sent tab is selected.
            if (produtoContagemsNaoEnviados.size() > 0) {
                rg_produto.setVisibility(View.VISIBLE);
            } else {
                rg_produto.setVisibility(View.GONE);
                rb_enviados.setChecked(true);
            }

            // The adapter follows the checked radio button. When every product was sent, the line
            // above has already forced the sent tab.
            if (rb_nao_enviados.isChecked()) {
                adapter = new RVAdapterHistoricoContagemDetalhe(produtoContagemsNaoEnviados, getContext());
            }

            if (rb_enviados.isChecked()) {
                adapter = new RVAdapterHistoricoContagemDetalhe(produtoContagemsEnviados, getContext());
            }

            recyclerview_historico_contagem_detalhe.setAdapter(adapter);
        };
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @SuppressLint("SetTextI18n")
    private void procurarProduto(String codigo) {
        // Codes of 7 to 14 digits are looked up as barcodes and codes of up to 6 digits as PLUs,
        // both for the current store. For example "7891000100103" (13 digits) is a barcode and
        // "1234" is a PLU.
        if (!codigo.isEmpty()) {
            if (codigo.length() >= 7 && codigo.length() <= 14) {
                produtoSelecionando = produtoDAO.buscarProdutoCodBarra(getMainActivity().loja.getCod(), Long.parseLong(codigo));
            } else if (codigo.length() <= 6) {
                produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(codigo));
            }

            // Código de balança: o PLU vem embutido a partir do segundo dígito
            if (produtoSelecionando == null) {
                // The fallback runs only when the direct lookup found nothing. It also needs a
                // non-zero digit preference, a leading "2", an allowed length, and a code that
                // passes PrefsUtil.validacaoCodigoBalanca. The PLU is then the characters from
                // index 1 up to that preference value; with a value of 7, "2012345…" yields
                // "012345", read as 12345.
                int digitoBalanca = Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()));
                if (digitoBalanca != 0) {
                    String primeiroDigito = codigo.substring(0, 1);
                    if (primeiroDigito.equals("2")) {
                        if (PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(codigo.length())) {
                            if (PrefsUtil.validacaoCodigoBalanca(codigo)) {
                                int codigoBalacaPlu = Integer.parseInt(codigo.substring(1, Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()))));
                                produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), codigoBalacaPlu);
                            }
                        }
                    }
                }
            }

            if (produtoSelecionando != null) {
                // Membership is tested with a ProdutoContagem built from the PLU alone, so the
                // result depends on that class's equals.
                if (balanco.getProdutoContagens().contains(new ProdutoContagem(produtoSelecionando.getCodigoPlu()))) {
                    text_produto_consulta_historico.setVisibility(View.GONE);

                    // The matching entry replaces the checked tab's list only when its sent state
                    // matches that tab. Otherwise the lists and the previous adapter stay as they
                    // were.
                    for (ProdutoContagem produtoContagem : balanco.getProdutoContagens()) {
                        if (produtoContagem.getCodigoPlu() == produtoSelecionando.getCodigoPlu()) {
                            if (rb_enviados.isChecked() && produtoContagem.isEnviado()) {
                                produtoContagemsEnviados.clear();
                                produtoContagemsEnviados.add(produtoContagem);
                                adapter = new RVAdapterHistoricoContagemDetalhe(produtoContagemsEnviados, getContext());
                            } else if (rb_nao_enviados.isChecked() && !produtoContagem.isEnviado()) {
                                produtoContagemsNaoEnviados.clear();
                                produtoContagemsNaoEnviados.add(produtoContagem);
                                adapter = new RVAdapterHistoricoContagemDetalhe(produtoContagemsNaoEnviados, getContext());
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();
                    recyclerview_historico_contagem_detalhe.setAdapter(adapter);
                    recyclerview_historico_contagem_detalhe.setVisibility(View.VISIBLE);
                } else {
                    text_produto_consulta_historico.setVisibility(View.VISIBLE);
                    recyclerview_historico_contagem_detalhe.setVisibility(View.GONE);
                }
                // The keyboard is hidden whether or not the product belongs to the selected item.
                getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo_consulta.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                // An unknown product shows the warning dialog, then empties the field and puts
                // focus back on it.
                inicializarDialogErro(getString(R.string.produtonaoencontrado));
                limparCampos(true);
            }
        }
    }

    /**
     * Rebuilds both lists from the selected item and clears the current product. The field itself
     * is emptied only when zerarEditCodigo is true. The radio group is only ever shown here, never
     * hidden.
     */
    private void limparCampos(boolean zerarEditCodigo) {
        if (zerarEditCodigo) {
            edit_codigo_consulta.setText("");
            edit_codigo_consulta.requestFocus();
        }

        produtoContagemsEnviados.clear();
        produtoContagemsNaoEnviados.clear();

        if (balanco != null) {
            for (ProdutoContagem produtoContagem : balanco.getProdutoContagens()) {
                if (produtoContagem.isEnviado()) {
                    produtoContagemsEnviados.add(produtoContagem);
                } else {
                    produtoContagemsNaoEnviados.add(produtoContagem);
                }
            }
        }

        if (produtoContagemsNaoEnviados.size() > 0) {
            rg_produto.setVisibility(View.VISIBLE);
        }

        if (rb_nao_enviados.isChecked()) {
            adapter = new RVAdapterHistoricoContagemDetalhe(produtoContagemsNaoEnviados, getContext());
        }

        if (rb_enviados.isChecked()) {
            adapter = new RVAdapterHistoricoContagemDetalhe(produtoContagemsEnviados, getContext());
        }

        recyclerview_historico_contagem_detalhe.setAdapter(adapter);
        recyclerview_historico_contagem_detalhe.setVisibility(View.VISIBLE);

        produtoSelecionando = null;
        text_produto_consulta_historico.setVisibility(View.GONE);
    }

    /**
     * A null message falls back to the generic counting error text. The activity window's soft
     * input mode is switched to ADJUST_PAN, and the dialog leaves it that way.
     */
    private void inicializarDialogErro(String mensagem) {
        LayoutInflater inflater = getMainActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        View dialogLayout = inflater.inflate(R.layout.dialog_default_alert_warning, null);
        AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(dialogLayout)
                .show();
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView view = dialogLayout.findViewById(R.id.image_view_icone);
            view.setVisibility(View.VISIBLE);
        }

        ((TextView) dialogLayout.findViewById(R.id.text_message_default_alert)).setText(mensagem != null ? mensagem : getString(R.string.contagem_erro));
        Button btn_ok = dialogLayout.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(view -> {
            if (view.isInTouchMode()) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Does nothing in list mode. In detail mode it undoes the state set by the item click, then
     * calls onResume to rebuild the list.
     */
    public void voltar() {
        if (position == 1) {
            position = 0;
            getMainActivity().drawerUNLOCKED();
            getMainActivity().historicoSelecionado = false;
            getMainActivity().getSupportActionBar().setTitle(getString(R.string.historico_envios_contagem));
            produtoContagemsEnviados.clear();
            produtoContagemsNaoEnviados.clear();
            onResume();
        }
    }

    public void montaScan() {
        // The scan is launched through ZXing's IntentIntegrator with the activity as host, so the
        // result is delivered to MainActivity's activity-result handling rather than to this
        // fragment. It is limited to 1D formats, uses CustomScannerActivity on camera 0, has no
        // beep and keeps the barcode image.
        final IntentIntegrator integrator = new IntentIntegrator(getMainActivity());
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.setOrientationLocked(false);
        integrator.setPrompt(getString(R.string.message_sacn));
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
        // This call runs right after the scanner starts, before any result exists.
        getMainActivity().setScan_usado(3);
    }
}
