/*
 * Shows the sent and unsent price-survey items of the activity's current competitor survey, and
 * lets the user resend the survey. The activity's `concorrente` is the shared source: `onResume`
 * and `limparCampos` split its `getPesquisas()` into two sorted lists, and the radio group picks
 * which list the RecyclerView shows. A typed or scanned code is filtered by the field's
 * TextWatcher, then `procurarProduto` narrows the visible list to the matching item. Resending
 * posts the whole survey in one request, or in batches of 100 chained through
 * `handlerEnviarPesquisapreco.onSuccess`. Every result dialog's OK button calls `zerarVariaveis`,
 * which resets the batch counters and the resend guard.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentPesquisaPreco;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.CustomScannerActivity;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.adapter.RVAdapterHistoricoPesquisaPrecoDetalhe;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoConcorrente;
import br.com.zenrebex.hipcontagem.model.ProdutoPesquisa;
import br.com.zenrebex.hipcontagem.tasks.HandlerTask;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapter;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.util.JsonParser;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Batch progress lives in fields, not locals, because each batch is sent from a callback. Those
 * fields stay valid only between a resend tap and the OK on its result dialog.
 */
public class HistoricoPesquisaPrecoFragment extends Fragment {

    /**
     * Formats the send date for display, for example "05/03/2024 14:07" with a 24-hour clock.
     */
    private final SimpleDateFormat readDate = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    public EditText edit_codigo_consulta;
    /**
     * Reusable request body for batched sends. `reEnvenviarPesquisa` creates it with the same
     * store, competitor, survey id and start date as `concorrente`. Each batch empties its list
     * and refills it, and `zerarVariaveis` sets it back to null.
     */
    private ProdutoConcorrente pesquisaProdutoFracionado;
    /**
     * Last product found by `procurarProduto`. It is nulled before each lookup and by
     * `limparCampos`.
     */
    private Produto produtoSelecionando = null;
    private ProdutoDAO produtoDAO;
    private TextView text_produto_consulta_historico, text_qtd_produto_pesquisado_enviado, text_data_envio_historico;
    private RecyclerView recyclerview_historico_pesquisa_preco_detalhe;
    private ImageView image_view_limpar_codigo, image_view_reenviar_pesquisa;
    private RadioGroup rg_produto;
    private RadioButton rb_nao_enviados, rb_enviados;
    private RVAdapterHistoricoPesquisaPrecoDetalhe adapter;
    /**
     * The two lists are kept as the same objects for the fragment's lifetime. They are cleared and
     * refilled in place, and each adapter built below is given one of them.
     */
    private final List<ProdutoPesquisa> produtoPesquisasEnviados = new ArrayList<>();
    private final List<ProdutoPesquisa> produtoPesquisasNaoEnviados = new ArrayList<>();
    /**
     * `totalPesquisaPrecoEnviar` is the batch count, where 0 means not yet computed.
     * `enviaddoPesquisaPrecoAgora` is the 1-based number of the batch in flight, used in the
     * progress text. `positionPesquisaProduto` is the index in `getPesquisas()` of the next item
     * to put in a batch.
     */
    private int totalPesquisaPrecoEnviar = 0, enviaddoPesquisaPrecoAgora = 1, positionPesquisaProduto = 0;
    /**
     * Blocks a second resend while one is running. Only `zerarVariaveis`, reached through a
     * dialog's OK button, sets it back to false.
     */
    private boolean isReenviarPesquisa = false;

    /**
     * Does nothing for an empty string. Any other value replaces the field's text and starts a
     * lookup.
     */
    public void setEdit_codigo(String e_code) {
        if (!e_code.isEmpty()) {
            // Parsing as a long strips leading zeros from a scanned code, which the field's
            // pattern would reject. Example: "00012345" becomes "12345", five digits, so it is
            // looked up as a PLU. A non-numeric code, or one too long for a long, is reported
            // as not found.
            try {
                edit_codigo_consulta.setText(String.valueOf(Long.parseLong(e_code)));
            } catch (NumberFormatException e) {
                inicializarDialogDefault(getString(R.string.produtonaoencontrado));
                return;
            }
            // The lookup reads the text back from the field rather than using the parsed number.
            // This means it sees the text after the field's TextWatcher has filtered it.
            procurarProduto(edit_codigo_consulta.getText().toString());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_historico_pesquisa_preco, container, false);
        getMainActivity().drawerLOCKEDSemToobar();
        // The DAO is rebuilt each time the view is created and is used only by `procurarProduto`.
        produtoDAO = new ProdutoDAO(getContext());

        edit_codigo_consulta = view.findViewById(R.id.edit_codigo_consulta);
        recyclerview_historico_pesquisa_preco_detalhe = view.findViewById(R.id.recyclerview_historico_pesquisa_preco_detalhe);
        recyclerview_historico_pesquisa_preco_detalhe.setLayoutManager(new LinearLayoutManager(view.getContext()));
        text_produto_consulta_historico = view.findViewById(R.id.text_produto_consulta_historico);
        text_qtd_produto_pesquisado_enviado = view.findViewById(R.id.text_qtd_produto_pesquisado_enviado);
        text_data_envio_historico = view.findViewById(R.id.text_data_envio_historico);
        rg_produto = view.findViewById(R.id.rg_produto);
        rb_nao_enviados = view.findViewById(R.id.rb_nao_enviados);
        rb_enviados = view.findViewById(R.id.rb_enviados);

        image_view_limpar_codigo = view.findViewById(R.id.image_view_limpar_codigo);
        image_view_limpar_codigo.setOnClickListener(view12 -> {
            // Passing true also empties the field, so the list goes back to every item of the
            // survey in the checked tab.
            limparCampos(true);

            edit_codigo_consulta.requestFocus();
            // The keyboard request is posted 20 ms later so that the focus request just made is in
            // place before `showSoftInput` runs.
            edit_codigo_consulta.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_codigo_consulta, 0), 20);
        });

        image_view_reenviar_pesquisa = view.findViewById(R.id.image_view_reenviar_pesquisa);
        image_view_reenviar_pesquisa.setOnClickListener(view1 -> {
            // A click acts only when the view is in touch mode. Together with the guard below,
            // this keeps a resend from starting twice.
            if (view1.isInTouchMode()) {
                if (!isReenviarPesquisa) {
                    isReenviarPesquisa = true;
                    reEnvenviarPesquisa();
                }
            }
        });
        // The resend icon starts hidden; onResume shows it while some product was not accepted.
        image_view_reenviar_pesquisa.setVisibility(View.GONE);

        ImageButton btn_scan_barcode_consulta = view.findViewById(R.id.btn_scan_barcode_consulta);
        btn_scan_barcode_consulta.setOnClickListener(view13 -> {
            // The preference is stored as a string and read with `Boolean.parseBoolean`. Any value
            // other than "true", case-insensitive, shows the activity's informative dialog instead
            // of opening the scanner.
            if (Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext()))) {
                montaScan();
            } else {
                getMainActivity().inicializarDialoInformativo();
            }
        });

        edit_codigo_consulta.setOnEditorActionListener((editText, actionId, event) -> {
            // Searches on the keyboard's Next action or on an Enter key event. Returning true
            // consumes the event, so focus does not move on.
            if (EditorInfo.IME_ACTION_NEXT == actionId || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                procurarProduto(edit_codigo_consulta.getText().toString());
                return true;
            }
            return false;
        });

        edit_codigo_consulta.setOnFocusChangeListener((view14, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_codigo.setVisibility(View.GONE);
            }
        });

        edit_codigo_consulta.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the field becomes empty, the full lists are rebuilt. False is passed so
                // that the field is not rewritten from inside its own watcher.
                if (s.length() == 0) {
                    limparCampos(false);
                }
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();

                if (length > 0) {
                    // Accepts 1 to 15 digits with a non-zero first digit, or nothing. Only the
                    // last character is removed, which suits one typed character at a time.
                    // Examples: "12a" becomes "12"; a leading "0" typed into an empty field is
                    // removed, leaving it empty.
                    String padrao = "^([1-9][0-9]{0,14})?$";
                    if (!Pattern.matches(padrao, s)) {
                        s.delete(length - 1, length);
                    }
                }

                // `length` was read before any delete. The delete above notifies this watcher
                // again, and that second pass, seeing length 0, hides the clear icon.
                if (length == 0) {
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }
        });

        LinearLayout layout_scan_barcode = view.findViewById(R.id.layout_scan_barcode);
        // Without a camera, the whole scan row is hidden, so `montaScan` can only be reached
        // through other paths.
        if (!getMainActivity().celularTemCamera) {
            layout_scan_barcode.setVisibility(View.GONE);
        }

        rg_produto.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.rb_enviados:
                    // A new adapter is built on every switch. It is given the list object that
                    // `onResume`, `limparCampos` or `procurarProduto` last filled.
                    adapter = new RVAdapterHistoricoPesquisaPrecoDetalhe(produtoPesquisasEnviados, getContext());
                    adapter.notifyDataSetChanged();
                    recyclerview_historico_pesquisa_preco_detalhe.setAdapter(adapter);
                    break;
                case R.id.rb_nao_enviados:
                    adapter = new RVAdapterHistoricoPesquisaPrecoDetalhe(produtoPesquisasNaoEnviados, getContext());
                    adapter.notifyDataSetChanged();
                    recyclerview_historico_pesquisa_preco_detalhe.setAdapter(adapter);
                    break;
            }
        });

            // The CSV export row belongs to the activity, so this screen sets it from the
            // preference each time its view is created.
            if (Boolean.parseBoolean(PrefsUtil.getExportaCSVPesquisaPreco(getMainActivity()))) {
                getMainActivity().layout_exportar_csv.setVisibility(View.VISIBLE);
            } else {
                getMainActivity().layout_exportar_csv.setVisibility(View.GONE);
            }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().mostraBotaoMenu(0);
        getMainActivity().desabilitaLoading(false);
        // With no current survey in the activity, the counters, date and list are left as they
        // are.
        if (getMainActivity().concorrente != null ) {
            // The count is the total number of items in the survey, sent and unsent together.
            text_qtd_produto_pesquisado_enviado.setText(String.valueOf(getMainActivity().concorrente.getPesquisas().size()));
            text_data_envio_historico.setText(readDate.format(getMainActivity().concorrente.getData_envio().getTime()));
            produtoPesquisasEnviados.clear();
            produtoPesquisasNaoEnviados.clear();

            for (ProdutoPesquisa produtoPesquisa : getMainActivity().concorrente.getPesquisas()) {
                if (produtoPesquisa.isEnviado()) {
                    produtoPesquisasEnviados.add(produtoPesquisa);
                } else {
                    produtoPesquisasNaoEnviados.add(produtoPesquisa);
                }
            }

            // Both sorts use `String.compareTo`, which is case-sensitive: "Zebra" sorts before
            // "arroz" because uppercase letters come first.
            Collections.sort(produtoPesquisasEnviados, (produtoPesquisa, produtoPesquisa1) -> produtoPesquisa.getDescricao().compareTo(produtoPesquisa1.getDescricao()));
            Collections.sort(produtoPesquisasNaoEnviados, (produtoPesquisa, produtoPesquisa1) -> produtoPesquisa.getDescricao().compareTo(produtoPesquisa1.getDescricao()));

            // This only ever shows the tabs and the resend icon; nothing here hides them again
            // once every item has been sent.
            if (produtoPesquisasNaoEnviados.size() > 0) {
                rg_produto.setVisibility(View.VISIBLE);
                image_view_reenviar_pesquisa.setVisibility(View.VISIBLE);
            }

            // If neither radio button is checked, `adapter` keeps whatever value it held before
            // this call.
            if (rb_nao_enviados.isChecked()) {
                adapter = new RVAdapterHistoricoPesquisaPrecoDetalhe(produtoPesquisasNaoEnviados, getContext());
            }
            if (rb_enviados.isChecked()){
                adapter = new RVAdapterHistoricoPesquisaPrecoDetalhe(produtoPesquisasEnviados, getContext());
            }
            recyclerview_historico_pesquisa_preco_detalhe.setAdapter(adapter);
        }
    }

/**
 * Surveys with more than 100 items go out in batches; 100 or fewer are sent in one POST of the
 * whole `concorrente`. For example, 100 items make one request and 101 make two batches. The
 * loading overlay shown here is hidden only by `zerarVariaveis`.
 */
private void reEnvenviarPesquisa() {
        getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
        if (getMainActivity().concorrente.getPesquisas().size() > 100) {
            // The batch container is created once per resend. It stays non-null until
            // `zerarVariaveis` runs.
            if (pesquisaProdutoFracionado == null) {
                pesquisaProdutoFracionado = new ProdutoConcorrente(getMainActivity().concorrente.getLoja(), getMainActivity().concorrente.getIdConcorrente(), getMainActivity().concorrente.getIdPesquisaPreco(), getMainActivity().concorrente.getDataInicio());
            }

            enviarPesquisaPrecoFracionado();
        } else {
            if (PrefsUtil.isNetworkAvailable(getMainActivity())) {
                // The server address comes from preferences, and the device's MAC address and
                // serial go in the query string. The body is the survey serialized by
                // `JsonParser`, and the response comes back in `handlerEnviarPesquisapreco`.
                new TaskRest(TaskRest.RequestMethod.POST, handlerEnviarPesquisapreco, getMainActivity(), PrefsUtil.getToken(getMainActivity())).execute(new String[]{PrefsUtil.getEndereco(getMainActivity()) + String.format("/api/PesquisaPreco/SubmetePesquisa?macaddress=%s&serial=%s", getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial()), new JsonParser(ProdutoConcorrente.class).fromObject(getMainActivity().concorrente)});
            } else {
                // When offline, the dialog's OK calls `zerarVariaveis`, which hides the loading
                // overlay and allows a new resend.
                inicializarDialogDefault(getString(R.string.message_envio_interrompido));
            }
        }
    }

    /**
     * Codes of 8 to 14 digits are looked up as barcodes, and codes of up to 6 digits as PLUs. A
     * 7-digit or 15-digit code, which the field allows, makes no lookup at all and ends in "not
     * found". Example: "1234567" gives "not found", while "123456" is searched as a PLU.
     */
    private void procurarProduto(String codigo) {
        if (!codigo.isEmpty()) {
            produtoSelecionando = null;
            if (codigo.length() >= 8 && codigo.length() <= 14) {
                produtoSelecionando = produtoDAO.buscarProdutoCodBarra(getMainActivity().loja.getCod(), Long.parseLong(codigo));
            } else if (codigo.length() <= 6) {
                produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(codigo));
            }

            if (produtoSelecionando != null) {
                // Membership is tested with a `ProdutoPesquisa` built from the PLU alone, so
                // `ProdutoPesquisa.equals` decides what counts as a match.
                if (getMainActivity().concorrente.getPesquisas().contains(new ProdutoPesquisa(produtoSelecionando.getCodigoPlu()))) {
                    text_produto_consulta_historico.setVisibility(View.GONE);

                    for (ProdutoPesquisa produtoPesquisa : getMainActivity().concorrente.getPesquisas()) {
                        if (!new ProdutoPesquisa(produtoSelecionando.getCodigoPlu()).equals(produtoPesquisa)) {
                            continue;
                        }
                        // A match replaces the checked tab's list with that single item only when
                        // its sent state fits the tab. A match from the other tab leaves `adapter`
                        // as it was.
                        if (rb_enviados.isChecked() && produtoPesquisa.isEnviado()) {
                            produtoPesquisasEnviados.clear();
                            produtoPesquisasEnviados.add(produtoPesquisa);
                            adapter = new RVAdapterHistoricoPesquisaPrecoDetalhe(produtoPesquisasEnviados, getContext());
                        } else if (rb_nao_enviados.isChecked() && !produtoPesquisa.isEnviado()) {
                            produtoPesquisasNaoEnviados.clear();
                            produtoPesquisasNaoEnviados.add(produtoPesquisa);
                            adapter = new RVAdapterHistoricoPesquisaPrecoDetalhe(produtoPesquisasNaoEnviados, getContext());
                        }
                    }
                    adapter.notifyDataSetChanged();
                    recyclerview_historico_pesquisa_preco_detalhe.setAdapter(adapter);

                    recyclerview_historico_pesquisa_preco_detalhe.setVisibility(View.VISIBLE);
                } else {
                    // The product exists locally but is not in this survey, so the list is hidden
                    // and the "not in survey" text is shown.
                    text_produto_consulta_historico.setVisibility(View.VISIBLE);

                    recyclerview_historico_pesquisa_preco_detalhe.setVisibility(View.GONE);
                }
                getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo_consulta.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                inicializarDialogDefault(getString(R.string.produtonaoencontrado));//Produto nao encontrado no aplicativo
                // After the not-found dialog, the field is emptied and the full lists return.
                limparCampos(true);
            }
        }
    }

    private void limparCampos(boolean isSave) {
        if (isSave) {
            edit_codigo_consulta.setText("");
            edit_codigo_consulta.requestFocus();
        }

        // The split and sort repeat `onResume`, but this method never changes the resend icon.
        produtoPesquisasEnviados.clear();
        produtoPesquisasNaoEnviados.clear();

        for (ProdutoPesquisa produtoPesquisa : getMainActivity().concorrente.getPesquisas()) {
            if (produtoPesquisa.isEnviado()) {
                produtoPesquisasEnviados.add(produtoPesquisa);
            } else {
                produtoPesquisasNaoEnviados.add(produtoPesquisa);
            }
        }

        Collections.sort(produtoPesquisasEnviados, (produtoPesquisa, produtoPesquisa1) -> produtoPesquisa.getDescricao().compareTo(produtoPesquisa1.getDescricao()));
        Collections.sort(produtoPesquisasNaoEnviados, (produtoPesquisa, produtoPesquisa1) -> produtoPesquisa.getDescricao().compareTo(produtoPesquisa1.getDescricao()));

        if (produtoPesquisasNaoEnviados.size() > 0) {
            rg_produto.setVisibility(View.VISIBLE);
        }

        if (rb_nao_enviados.isChecked()) {
            adapter = new RVAdapterHistoricoPesquisaPrecoDetalhe(produtoPesquisasNaoEnviados, getContext());
        }
        if (rb_enviados.isChecked()){
            adapter = new RVAdapterHistoricoPesquisaPrecoDetalhe(produtoPesquisasEnviados, getContext());
        }
        recyclerview_historico_pesquisa_preco_detalhe.setAdapter(adapter);

        // Undoes a previous "not in survey" result from `procurarProduto`.
        recyclerview_historico_pesquisa_preco_detalhe.setVisibility(View.VISIBLE);

        produtoSelecionando = null;
        text_produto_consulta_historico.setVisibility(View.GONE);
    }

    /**
     * Shared warning dialog. Its OK button also calls `zerarVariaveis`, so a "not found" dialog
     * resets the resend state too.
     */
    private void inicializarDialogDefault(final String messagerro) {
        View customDialogView = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);

        final AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(customDialogView)
                .show();

        TextView text_message_default_alert = customDialogView.findViewById(R.id.text_message_default_alert);
        // A null message falls back to the generic `contagem_erro` text.
        text_message_default_alert.setText(messagerro == null ? getString(R.string.contagem_erro) : messagerro);

        // The icon is made visible only on API level 22 or lower; on newer versions it keeps the
        // visibility set in its layout.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            customDialogView.findViewById(R.id.image_view_icone).setVisibility(View.VISIBLE);
        }

        Button btn_ok = customDialogView.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(view -> {
            if (view.isInTouchMode()) {
                zerarVariaveis();
                dialog.dismiss();
            }
        });
    }

    /**
     * Clears the activity's history flag and asks the activity to switch to its price-survey
     * screen numbered 4.
     */
    public void voltar() {
        getMainActivity().historicoSelecionado = false;
        getMainActivity().mudarFragmentPesquisaPreco(4);
    }

    private MainActivity getMainActivity() {
        // Returns null once the fragment is detached, so callbacks that run after that point would
        // fail on the first activity call.
        return (MainActivity) getActivity();
    }

    public void montaScan() {
        // The integrator is built on the activity, so the scan result is delivered to the activity
        // rather than to this fragment.
        IntentIntegrator integrator = new IntentIntegrator(getMainActivity());
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.setOrientationLocked(false);
        integrator.setPrompt(getString(R.string.message_sacn));
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
        // Marks the activity's `scan_usado` with 2 after the scanner is launched.
        getMainActivity().setScan_usado(2);
    }

    /**
     * Same pattern as `inicializarDialogDefault`, but it uses the error layout and takes the
     * message without a null fallback.
     */
    private void inicializarDialogErroReenvio(final String messagerro) {
        View customDialogView = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_error, null);

        final AlertDialog dialogReenviar = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(customDialogView)
                .show();

        TextView text_message_default_alert = customDialogView.findViewById(R.id.text_message_default_alert);
        text_message_default_alert.setText(messagerro);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            customDialogView.findViewById(R.id.image_view_icone).setVisibility(View.VISIBLE);
        }

        Button btn_ok = customDialogView.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(view -> {
            if (view.isInTouchMode()) {
                zerarVariaveis();

                dialogReenviar.dismiss();
            }
        });
    }

    /**
     * Same pattern with the success layout; it is shown after the last batch, or after the only
     * request, succeeds.
     */
    private void inicializarDialogSucessoReenvio(final String messagerro) {
        View customDialogView = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_sucess, null);

        final AlertDialog dialogReenviar = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(customDialogView)
                .show();

        TextView text_message_default_alert = customDialogView.findViewById(R.id.text_message_default_alert);
        text_message_default_alert.setText(messagerro);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            customDialogView.findViewById(R.id.image_view_icone).setVisibility(View.VISIBLE);
        }

        Button btn_ok = customDialogView.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(view -> {
            if (view.isInTouchMode()) {
                zerarVariaveis();

                dialogReenviar.dismiss();
            }
        });
    }

    /**
     * Restores the state a resend starts from, so the next resend computes the batch count again
     * and begins at the first item.
     */
    private void zerarVariaveis() {
        getMainActivity().desabilitaLoading(false);
        isReenviarPesquisa = false;
        positionPesquisaProduto = 0;
        totalPesquisaPrecoEnviar = 0;
        enviaddoPesquisaPrecoAgora = 1;
        pesquisaProdutoFracionado = null;
    }

    private void enviarPesquisaPrecoFracionado() {
        // The batch count is computed only on the first batch of a resend. Example: 250 items give
        // 250 / 100 = 2, plus 1 for the remainder of 50, which makes 3 batches.
        if (totalPesquisaPrecoEnviar == 0) {
            totalPesquisaPrecoEnviar = getMainActivity().concorrente.getPesquisas().size() / 100;

            if (getMainActivity().concorrente.getPesquisas().size() % 100 > 0) {
                totalPesquisaPrecoEnviar++;
            }
        }

        // The same container is emptied and refilled for each batch, so a request only carries the
        // items of that batch.
        pesquisaProdutoFracionado.getPesquisas().clear();

        // envia em lotes de 100 pesquisas, marcando os PLUs que atualizam a família
        for (int i = 0; i < 100; i++) {
            // Once every item has been taken, the remaining turns of the loop add nothing. With
            // 250 items, the third batch holds indexes 200 to 249.
            if (positionPesquisaProduto < getMainActivity().concorrente.getPesquisas().size()) {
                // The flag is set on the item in `concorrente`'s own list, and that same reference
                // is then added to the batch. Every item sent in batches is therefore given true
                // or false here, overwriting any earlier value.
                switch (getMainActivity().concorrente.getPesquisas().get(positionPesquisaProduto).getCodigoPlu()) {
                    case 10156:
                    case 10451:
                    case 11705:
                    case 11737:
                    case 11757:
                    case 11821:
                    case 11828:
                    case 12228:
                    case 12232:
                    case 12392:
                    case 12694:
                    case 12993:
                    case 13105:
                    case 13106:
                    case 13179:
                    case 13234:
                    case 13249:
                    case 13250:
                    case 13253:
                    case 13438:
                    case 13463:
                    case 13868:
                    case 14277:
                    case 14500:
                    case 14581:
                    case 14591:
                    case 14680:
                    case 14767:
                    case 15035:
                    case 15685:
                    case 15837:
                    case 16113:
                    case 16769:
                    case 16772:
                    case 16807:
                    case 16809:
                    case 16811:
                    case 16832:
                    case 16884:
                    case 16911:
                    case 16946:
                    case 16969:
                    case 16970:
                    case 16971:
                    case 17077:
                    case 17146:
                    case 17159:
                    case 17806:
                    case 17889:
                    case 17890:
                    case 18097:
                    case 18342:
                    case 18365:
                    case 18431:
                    case 18510:
                    case 18561:
                    case 18639:
                    case 18892:
                    case 18893:
                    case 19225:
                    case 19397:
                    case 19597:
                    case 19598:
                    case 19599:
                    case 19603:
                    case 19605:
                    case 19870:
                    case 20168:
                    case 20330:
                    case 20387:
                    case 20401:
                    case 20666:
                    case 21150:
                    case 21451:
                    case 21456:
                    case 21775:
                    case 21912:
                    case 23849:
                    case 24397:
                    case 24607:
                    case 24868:
                    case 26041:
                    case 26111:
                    case 26140:
                    case 26567:
                    case 26594:
                    case 26697:
                    case 26754:
                    case 26825:
                    case 26834:
                    case 27318:
                    case 27604:
                    case 27829:
                    case 28084:
                    case 28086:
                    case 28159:
                    case 28693:
                    case 28964:
                    case 29817:
                    case 30114:
                    case 30166:
                    case 30478:
                    case 30665:
                    case 31247:
                    case 31497:
                    case 32859:
                    case 32873:
                    case 33601:
                    case 34255:
                    case 34738:
                    case 34989:
                    case 35002:
                    case 35011:
                    case 35135:
                    case 35973:
                    case 36051:
                    case 36877:
                    case 36992:
                    case 38188:
                    case 38851:
                    case 39264:
                    case 39266:
                    case 39307:
                    case 39331:
                    case 39860:
                    case 39978:
                    case 40480:
                    case 40483:
                    case 40566:
                    case 41123:
                    case 41938:
                    case 41940:
                    case 42234:
                    case 42403:
                    case 43290:
                    case 44154:
                    case 44257:
                    case 44267:
                    case 45511:
                    case 45571:
                    case 45578:
                    case 46372:
                    case 46572:
                    case 46573:
                    case 46627:
                    case 47046:
                    case 47049:
                    case 47172:
                    case 47181:
                    case 47967:
                    case 47974:
                    case 48334:
                    case 48336:
                    case 48337:
                    case 48338:
                    case 53970:
                        getMainActivity().concorrente.getPesquisas().get(positionPesquisaProduto).setAtualizaFamilia(true);
                        break;
                    default:
                        getMainActivity().concorrente.getPesquisas().get(positionPesquisaProduto).setAtualizaFamilia(false);
                        break;
                }

                pesquisaProdutoFracionado.getPesquisas().add(getMainActivity().concorrente.getPesquisas().get(positionPesquisaProduto));
                positionPesquisaProduto++;
            }
        }

        // Network availability is checked before each batch. If it is lost part-way, the dialog's
        // OK resets the counters, and the next resend starts again from the first batch.
        if (PrefsUtil.isNetworkAvailable(getMainActivity())) {
            new TaskRest(TaskRest.RequestMethod.POST, handlerEnviarPesquisapreco, getMainActivity(), PrefsUtil.getToken(getMainActivity())).execute(new String[]{PrefsUtil.getEndereco(getMainActivity()) + String.format("/api/PesquisaPreco/SubmetePesquisa?macaddress=%s&serial=%s", getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial()), new JsonParser(ProdutoConcorrente.class).fromObject(pesquisaProdutoFracionado)});
        } else {
            inicializarDialogDefault(getString(R.string.message_envio_interrompido));
        }
    }

    /**
     * Handles both the single request and every batch.
     */
    private final HandlerTask handlerEnviarPesquisapreco = new HandlerTaskAdapter() {

        @Override
        public void onPreHandle() {
            // In batched mode the progress text shows the current batch number and the total, for
            // example 2 and 3.
            if (getMainActivity().concorrente.getPesquisas().size() > 100) {
                getMainActivity().text_message_produto.setText(getString(R.string.message_pesquisa_preco_enviando_fracionado, enviaddoPesquisaPrecoAgora, totalPesquisaPrecoEnviar));
            } else {
                getMainActivity().text_message_produto.setText(getString(R.string.message_pesquisa_preco_enviando));
            }
        }

        @Override
        public void onSuccess(String valueRead) {
            // Batches are sent one after another: the next one starts only when the previous one
            // succeeds. The success dialog appears once the position reaches the item count, or
            // right away for surveys of 100 items or fewer.
            if (getMainActivity().concorrente.getPesquisas().size() > 100 && getMainActivity().concorrente.getPesquisas().size() != positionPesquisaProduto) {
                enviaddoPesquisaPrecoAgora++;
                enviarPesquisaPrecoFracionado();
            } else {
                List<Integer> naoSubidos = new ArrayList<>();
                for (ProdutoPesquisa p : getMainActivity().concorrente.getPesquisas()) {
                    naoSubidos.add(p.getCodigoPlu());
                }

                inicializarDialogSucessoReenvio(getString(R.string.sucesso_pesquisa_preco));
            }
        }

        @Override
        public void onError(Exception exception) {
            // Known messages are matched by exact text, mostly case-insensitively. Any other
            // message is shown as it arrived.
            String messageErro = "";
            if ("failed to connect to".equalsIgnoreCase(exception.getMessage())) {
                messageErro += "Não foi possível conectar-se ao servidor";
            } else if ("connect timed out".equalsIgnoreCase(exception.getMessage()) || "timeout".equalsIgnoreCase(exception.getMessage())) {
                messageErro = "Tempo de conexão excedido";
            } else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(exception.getMessage())) {
                messageErro = "Refaça o login no aplicativo";
            } else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(exception.getMessage()) ||
                    "Erro no POST, código de resposta: 500".equalsIgnoreCase(exception.getMessage())) {
                messageErro = "Problema no servidor";
            } else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(exception.getMessage())) {
                messageErro += "Perda de conexão com o servidor";
            } else if ("Network is unreachable".equals(exception.getMessage())) {
                messageErro = getString(R.string.message_sem_conexao);
            } else if (exception.getMessage() != null && exception.getMessage().contains("Unknown column")) {
                messageErro = "Por favor, atualize o sistema Hipcow para acessar esta rotina.";
            } else if ("Authorization has been denied for this request.".equalsIgnoreCase(exception.getMessage())) {
                messageErro = "autorização negada pelo serviço";
            } else if ("Hipcow não atualizado".equalsIgnoreCase(exception.getMessage())) {
                // Returns before logging. The update dialog is shown instead of the error dialog,
                // so the OK button that would call `zerarVariaveis` is never reached.
                getMainActivity().inicializarDialogAtualizar(getString(R.string.message_atualizar_hipcow), true);
                return;
            } else {
                messageErro += exception.getMessage();
            }

            StringWriter writer = new StringWriter();
            exception.printStackTrace(new PrintWriter(writer));
            // The stack trace is written to the log together with the raw message. `this` is the
            // anonymous handler, so the logged class name is that inner class's name.
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerEnviarPesquisapreco", exception.getMessage(), writer.toString());

            // The error dialog's OK button resets the batch state, so a retry starts again with
            // the first batch.
            inicializarDialogErroReenvio(messageErro);
        }
    };
}
