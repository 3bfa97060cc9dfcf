/*
 * Shows the count history for the current store: a list of balances held by MainActivity, and for
 * a chosen balance a detail view that splits its product counts into sent and unsent tabs. When
 * MainActivity's historicoBalancos is still null, onResume starts TaskGetListDAO and shows
 * loading. Otherwise it fills the list, whose click listener opens the detail and sets position to
 * 1. In the detail, a code typed or passed to setEdit_codigo is looked up by barcode, PLU or scale
 * barcode, and the matching count narrows the tab's list, while limparCampos restores the full
 * lists. voltar returns to the list and reruns onResume.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentBalanco;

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
import br.com.zenrebex.hipcontagem.adapter.RVAdapterHistoricoContagem;
import br.com.zenrebex.hipcontagem.adapter.RVAdapterHistoricoContagemDetalhe;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.Balanco;
import br.com.zenrebex.hipcontagem.model.ContagemProduto;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;
import br.com.zenrebex.hipcontagem.tasks.TaskGetListDAO;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class HistoricoContagemFragment extends Fragment {

    private RecyclerView recyclerview_historico_contagem;
    private RecyclerView recyclerview_historico_contagem_detalhe;
    /**
     * Adapter of the detail list, replaced whenever the tab, the balance or the search changes. If
     * no radio button is checked when it is rebuilt, it keeps its previous value.
     */
    private RecyclerView.Adapter adapter;
    private ImageView image_view_limpar_codigo;
    private TextView text_produto_consulta_historico, text_balanco_nao_selecionado;
    /**
     * Partition of the selected balance's counts by isEnviado. It is rebuilt from balanco on each
     * click and in limparCampos, and a successful search narrows it to a single item.
     */
    private List<ProdutoContagem> produtoContagemsEnviados = new ArrayList<>();
    private List<ProdutoContagem> produtoContagemsNaoEnviados = new ArrayList<>();
    private RadioGroup rg_produto;
    private RadioButton rb_enviados, rb_nao_enviados;
    public EditText edit_codigo_consulta;
    private LinearLayout layout_historico_default, layout_historico_detalhe;
    /**
     * Product found by the last search. limparCampos resets it to null, and every text edit
     * triggers limparCampos, so a search from the field starts from null.
     */
    private Produto produtoSelecionando = null;
    private ProdutoDAO produtoDAO;
    /**
     * 0 while the balance list is shown and 1 in the detail view; onResume and voltar branch on
     * it.
     */
    private int position = 0;
    /**
     * Balance opened by the last list click. procurarProduto reads its counts, so a search expects
     * a balance to have been chosen first.
     */
    private Balanco balanco;

    /**
     * Takes a code from outside the fragment. Long.parseLong followed by String.valueOf drops
     * leading zeros, so "0007891000315" becomes "7891000315", and it throws on any non-digit.
     * Setting the text runs the TextWatcher, which resets the detail lists, before procurarProduto
     * searches the normalised text. Empty input is ignored.
     */
    public void setEdit_codigo(String valor_codigo){
        if (!valor_codigo.isEmpty()){
            edit_codigo_consulta.setText(String.valueOf(Long.parseLong(valor_codigo)));
            procurarProduto(edit_codigo_consulta.getText().toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        View view = layoutInflater.inflate(R.layout.fragment_historico_contagem, viewGroup, false);

        recyclerview_historico_contagem = view.findViewById(R.id.recyclerview_historico_contagem);
        recyclerview_historico_contagem.setLayoutManager(new LinearLayoutManager(view.getContext()));
        produtoDAO = new ProdutoDAO(getContext());
        layout_historico_default = view.findViewById(R.id.layout_historico_default);
        layout_historico_detalhe = view.findViewById(R.id.layout_historico_detalhe);
        edit_codigo_consulta = view.findViewById(R.id.edit_codigo_consulta);
        text_produto_consulta_historico = view.findViewById(R.id.text_produto_consulta_historico);
        text_balanco_nao_selecionado = view.findViewById(R.id.text_balanco_nao_selecionado);
        recyclerview_historico_contagem_detalhe = view.findViewById(R.id.recyclerview_historico_contagem_detalhe);
        recyclerview_historico_contagem_detalhe.setLayoutManager(new LinearLayoutManager(view.getContext()));
        rg_produto = view.findViewById(R.id.rg_produto);
        rb_nao_enviados = view.findViewById(R.id.rb_nao_enviados);
        rb_enviados = view.findViewById(R.id.rb_enviados);

        LinearLayout layout_scan_barcode = view.findViewById(R.id.layout_scan_barcode);
        // Without a camera the scan row is hidden, leaving typed entry only.
        if (!getMainActivity().celularTemCamera){
            layout_scan_barcode.setVisibility(View.GONE);
        }

        image_view_limpar_codigo = view.findViewById(R.id.image_view_limpar_codigo);
        image_view_limpar_codigo.setOnClickListener(v -> {
            limparCampos(true);
        });

        ImageButton btn_scan_barcode_consulta = view.findViewById(R.id.btn_scan_barcode_consulta);
        btn_scan_barcode_consulta.setOnClickListener(v -> {
            // The scanner opens only when the stored informative-message preference parses as
            // true; otherwise MainActivity shows its informative dialog instead.
            if (Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext()))) {
                montaScan();
            } else {
                getMainActivity().inicializarDialoInformativo();
            }
        });
        edit_codigo_consulta.setOnEditorActionListener((v, actionId, event) -> {
            // Searches on the IME Next action or an Enter key event; returning true consumes the
            // action, so focus does not move on.
            if ((EditorInfo.IME_ACTION_NEXT == actionId) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                procurarProduto(edit_codigo_consulta.getText().toString());
                return true;
            }
            return false;
        });

        // The clear icon follows focus, though the text watcher shows it again on any edit.
        edit_codigo_consulta.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus){
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }else{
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
                // This condition holds for every length: below 8 the first test is true, and from
                // 7 up the last one is. So each edit resets the detail lists through
                // limparCampos(false) without touching the field.
                if (s.length() < 8 || s.length() > 14 || s.length() < 1 || s.length() > 6) {
                    limparCampos(false);
                }
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int size = s.length();
                // Allows empty text or 1 to 15 digits with no leading zero. On a mismatch only the
                // last character is dropped, and Android calls the watcher again for that change.
                // A "0" typed into an empty field is removed, and "12a" becomes "12".
                Pattern pattern = Pattern.compile("^([1-9][0-9]{0,14})?$");
                if (size > 0) {
                    if (!pattern.matcher(s).matches()) {
                        s.delete(size - 1, size);
                    }
                }
                // size is the length before any deletion. The nested call that follows a deletion
                // that empties the field sees 0 and hides the icon.
                if (size == 0) {
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }
        });
        // Switching tabs rebuilds the detail adapter over the chosen list, which may be a one-item
        // list narrowed by a search.
        rg_produto.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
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

        return view;
    }

    @Override
    public void onResume() {
        getMainActivity().mostraBotaoMenu(0);
        // A null history means it has not been loaded yet. The task result goes to MainActivity's
        // handler, and this branch only shows the loading indicator.
        if (getMainActivity().historicoBalancos == null){
            getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
            new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO,
                    13, getMainActivity().loja.getCod(),
                    getMainActivity().getBalancoSelecionado()).execute(getMainActivity());
        }else{
            if (getMainActivity().historicoBalancos.size() > 0){
                getMainActivity().desabilitaLoading(true);
                // Position 0 rebuilds the list adapter on each resume. Position 1 only restores
                // the detail layout and toolbar state, leaving the detail adapter as it was.
                if (position == 0) {
                    recyclerview_historico_contagem.setAdapter(new RVAdapterHistoricoContagem(getMainActivity().historicoBalancos,
                            getContext(), historicoContagemOnClickListener()));
                    text_balanco_nao_selecionado.setVisibility(View.GONE);
                    layout_historico_default.setVisibility(View.VISIBLE);
                    getMainActivity().image_view_reenviar_contagem.setVisibility(View.GONE);
                }else{
                    layout_historico_default.setVisibility(View.GONE);
                    layout_historico_detalhe.setVisibility(View.VISIBLE);
                    getMainActivity().drawerLOCKEDSemToobar();
                    getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getMainActivity().historicoSelecionado = true;
                }
            }else{
                // An empty history hides the list and reuses the not-selected text view to show
                // the empty message.
                getMainActivity().desabilitaLoading(true);
                layout_historico_default.setVisibility(View.GONE);
                text_balanco_nao_selecionado.setText(getString(R.string.message_produto_consulta_historico_vazio));
                text_balanco_nao_selecionado.setVisibility(View.VISIBLE);
            }
        }
        super.onResume();
    }

    /**
     * Builds the handler that opens a balance's detail. It locks the drawer, shows Up and the
     * detail layout, and sets position to 1. It stores the balance here and as a ContagemProduto
     * on MainActivity, and shows the resend icon only when the resend preference parses as true.
     * It then partitions the counts into the two tab lists and picks the adapter for the checked
     * tab.
     */
    private RVAdapterHistoricoContagem.HistoricoContagemOnClickListener historicoContagemOnClickListener() {
        return balanco -> {
            getMainActivity().drawerLOCKEDSemToobar();
            getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getMainActivity().historicoSelecionado = true;
            getMainActivity().getSupportActionBar().setTitle(getString(R.string.titulo_consulta_produto_enviado));

            layout_historico_default.setVisibility(View.GONE);
            layout_historico_detalhe.setVisibility(View.VISIBLE);
            position = 1;

            this.balanco = balanco;
            if (Boolean.parseBoolean(PrefsUtil.getReenviaPreContagem(getContext())))
                getMainActivity().image_view_reenviar_contagem.setVisibility(View.VISIBLE);
            else
                getMainActivity().image_view_reenviar_contagem.setVisibility(View.GONE);

            getMainActivity().contagemProduto = new ContagemProduto(balanco.getLoja(), balanco.getCodigo(), balanco.getDescricao(), balanco.getProdutoContagens());

            produtoContagemsEnviados.clear();
            produtoContagemsNaoEnviados.clear();
            for (ProdutoContagem produtoContagem : balanco.getProdutoContagens()) {
                if (produtoContagem.isEnviado())
                    produtoContagemsEnviados.add(produtoContagem);
                else
                    produtoContagemsNaoEnviados.add(produtoContagem);
            }

            // The tab group appears only when some item is unsent. Otherwise it is hidden and the
            // sent tab is selected.
            if (produtoContagemsNaoEnviados.size() > 0) {
                rg_produto.setVisibility(View.VISIBLE);
            } else {
                rg_produto.setVisibility(View.GONE);
                rb_enviados.setChecked(true);
            }

            if (rb_nao_enviados.isChecked())
                adapter = new RVAdapterHistoricoContagemDetalhe(produtoContagemsNaoEnviados, getContext());
            if (rb_enviados.isChecked())
                adapter = new RVAdapterHistoricoContagemDetalhe(produtoContagemsEnviados, getContext());
            recyclerview_historico_contagem_detalhe.setAdapter(adapter);
        };
    }

    private MainActivity getMainActivity(){
        return ((MainActivity)getActivity());
    }

    /**
     * Looks up the product for the typed code, then shows its count in the selected balance or an
     * error. Lengths 7 to 14 are treated as barcodes parsed as long, and 1 to 6 as PLUs. A
     * 15-digit code matches neither, so produtoSelecionando stays as the watcher's reset left it.
     */
    private void procurarProduto(String valor_pesquisa) {
        if (!valor_pesquisa.isEmpty()) {

            if (valor_pesquisa.length() >= 7 && valor_pesquisa.length() <= 14) {
                produtoSelecionando = produtoDAO.buscarProdutoCodBarra(
                        getMainActivity().loja.getCod(), Long.parseLong(valor_pesquisa));
            } else if (valor_pesquisa.length() <= 6) {
                produtoSelecionando = produtoDAO.buscarProdutoPLU(
                        getMainActivity().loja.getCod(), Integer.parseInt(valor_pesquisa));
            }

            // Código de balança: o PLU vem embutido no código de barras
            if (produtoSelecionando == null && Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())) != 0) {
                if (valor_pesquisa.substring(0, 1).equals("2")
                        && PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(valor_pesquisa.length())
                        && PrefsUtil.validacaoCodigoBalanca(valor_pesquisa)) {
                    produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(),
                            Integer.parseInt(valor_pesquisa.substring(1, Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())))));
                }

            }

            if (produtoSelecionando != null) {
                // Presence is checked through ProdutoContagem's equals on a probe built from the
                // PLU; the loop then visits the counts with that PLU.
                if (balanco.getProdutoContagens().contains(new ProdutoContagem(produtoSelecionando.getCodigoPlu()))) {
                    text_produto_consulta_historico.setVisibility(View.GONE);
                    for (ProdutoContagem pc : balanco.getProdutoContagens()) {
                        if (pc.getCodigoPlu() == produtoSelecionando.getCodigoPlu()) {
                            // A match replaces only the checked tab's list, and only when its sent
                            // state fits that tab. Otherwise both lists stay full and the current
                            // adapter is attached again.
                            if (rb_enviados.isChecked() && pc.isEnviado()) {
                                produtoContagemsEnviados.clear();
                                produtoContagemsEnviados.add(pc);
                                adapter = new RVAdapterHistoricoContagemDetalhe(produtoContagemsEnviados, getContext());
                            } else if (rb_nao_enviados.isChecked() && !pc.isEnviado()) {
                                produtoContagemsNaoEnviados.clear();
                                produtoContagemsNaoEnviados.add(pc);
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
                // The keyboard is hidden once a product is resolved, whether or not the balance
                // counted it.
                getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo_consulta.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                // An unknown code shows the error dialog, then a full reset that also empties the
                // typed text.
                inicializarDialogErro(getString(R.string.produtonaoencontrado));
                limparCampos(true);

            }
        }
    }

    /**
     * Restores the detail to the full sent and unsent lists of balanco and clears the search
     * result. With limpar_edit it also empties the field and refocuses it. Emptying the field
     * fires the text watcher, which calls this method again with false. The radio group is shown
     * when unsent items exist, but it is never hidden here.
     */
    private void limparCampos(boolean limpar_edit) {
        if (limpar_edit) {
            edit_codigo_consulta.setText("");
            edit_codigo_consulta.requestFocus();
        }
        produtoContagemsEnviados.clear();
        produtoContagemsNaoEnviados.clear();
        if (balanco != null) {
            for (ProdutoContagem pc : balanco.getProdutoContagens()) {
                if (pc.isEnviado())
                    produtoContagemsEnviados.add(pc);
                else
                    produtoContagemsNaoEnviados.add(pc);
            }
        }
        if (produtoContagemsNaoEnviados.size() > 0)
            rg_produto.setVisibility(View.VISIBLE);

        if (rb_nao_enviados.isChecked())
            adapter = new RVAdapterHistoricoContagemDetalhe(produtoContagemsNaoEnviados, getContext());
        if (rb_enviados.isChecked())
            adapter = new RVAdapterHistoricoContagemDetalhe(produtoContagemsEnviados, getContext());
        recyclerview_historico_contagem_detalhe.setAdapter(adapter);
        recyclerview_historico_contagem_detalhe.setVisibility(View.VISIBLE);

        produtoSelecionando = null;
        text_produto_consulta_historico.setVisibility(View.GONE);
    }

    /**
     * Shows a non-cancelable warning dialog with the given text, or the generic count error when
     * the text is null. Back presses and outside taps do not close it; the OK button does, when
     * its view is in touch mode. On API 22 and below the icon is made visible.
     */
    private void inicializarDialogErro(String mensagem) {
        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(view).show();
        // Sets pan mode on MainActivity's window, and it stays in effect after the dialog closes.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        TextView textMessage = view.findViewById(R.id.text_message_default_alert);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1)
            ((ImageView) view.findViewById(R.id.image_view_icone)).setVisibility(View.VISIBLE);

        textMessage.setText(mensagem == null ? getString(R.string.contagem_erro) : mensagem);

        Button okButton = view.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(v -> {
            if (v.isInTouchMode())
                alertDialog.dismiss();
        });
    }

    /**
     * Back navigation from the detail, which does nothing while the list is shown. It resets the
     * toolbar, drawer and resend icon and empties both tab lists. It then calls onResume directly,
     * so the list adapter is rebuilt now that position is 0.
     */
    public void voltar() {
        if (position == 1) {
            position = 0;
            getMainActivity().drawerUNLOCKED();
            getMainActivity().historicoSelecionado = false;
            getMainActivity().getSupportActionBar().setTitle(getString(R.string.historico_envios_contagem));
            getMainActivity().image_view_reenviar_contagem.setVisibility(View.GONE);
            produtoContagemsNaoEnviados.clear();
            produtoContagemsEnviados.clear();
            layout_historico_default.setVisibility(View.VISIBLE);
            layout_historico_detalhe.setVisibility(View.GONE);
            onResume();
        }
    }

    /**
     * Starts a ZXing scan through MainActivity with 1D formats only, the custom capture activity,
     * rotation allowed, camera 0, no beep and the barcode image saved. The result goes to
     * MainActivity, because the integrator was built with it. The value 3 is recorded through
     * setScan_usado after the scan starts.
     */
    public void montaScan() {
        IntentIntegrator intentIntegrator = new IntentIntegrator(getMainActivity());
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        intentIntegrator.setCaptureActivity(CustomScannerActivity.class);
        intentIntegrator.setOrientationLocked(false);
        intentIntegrator.setPrompt(getString(R.string.message_sacn));
        intentIntegrator.setCameraId(0);
        intentIntegrator.setBeepEnabled(false);
        intentIntegrator.setBarcodeImageEnabled(true);
        intentIntegrator.initiateScan();
        getMainActivity().setScan_usado(3);
    }

}
