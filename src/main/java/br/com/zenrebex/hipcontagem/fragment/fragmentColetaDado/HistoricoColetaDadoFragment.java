/*
 * Shows the history of the activity's current coleta, splitting its ProdutoContagem entries into
 * sent and unsent lists. A radio group switches one RecyclerView between the two lists. A code
 * field, typed in or filled through setEdit_codigo, looks a product up by barcode, by PLU or from
 * a scale barcode, and narrows the visible list to that product's count. Both lists are shared
 * mutable state: adapters wrap them directly, limparCampos rebuilds them from the coleta, and a
 * search cuts one of them down to a single entry.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentColetaDado;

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
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.integration.android.IntentIntegrator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class HistoricoColetaDadoFragment extends Fragment {

    private ProdutoDAO produtoDAO;
    private TextView text_produto_consulta_historico;
    private ImageView image_view_limpar_codigo;
    private RecyclerView recyclerview_historico_coleta_dado_detalhe;
    private RadioGroup rg_produto;
    private RadioButton rb_enviados;
    private RadioButton rb_nao_enviados;
    public  EditText edit_codigo_consulta;
    /**
     * Raw adapter that is replaced on every list change; it stays null if neither radio button is
     * checked when the view is built.
     */
    private RecyclerView.Adapter adapter;
    /**
     * Filled from coleta.getContagens() by the sent flag; adapters hold these same list instances,
     * so clear() and add() change what an attached adapter shows.
     */
    private List<ProdutoContagem> produtoContagemsEnviados = new ArrayList<>();
    private List<ProdutoContagem> produtoContagemsNaoEnviados = new ArrayList<>();

    /**
     * Result of the last lookup; limparCampos resets it to null and runs on every text change, so
     * each search starts from null.
     */
    private Produto produtoSelecionando = null;

    /**
     * Long.parseLong drops leading zeros, so "0078912345" becomes "78912345", 8 digits and
     * therefore a barcode lookup; non-digit input throws NumberFormatException, and an empty
     * string is ignored.
     */
    public void setEdit_codigo(String barcode) {
        if (!barcode.isEmpty()) {

            edit_codigo_consulta.setText(String.valueOf(Long.parseLong(barcode)));
            procurarProduto(edit_codigo_consulta.getText().toString());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_historico_coleta_dado, container, false);

        // The activity's floating buttons are hidden and the drawer is locked while the history is
        // shown.
        getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);
        getMainActivity().float_menu_auditoria.setVisibility(View.GONE);
        getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);

        getMainActivity().drawerLOCKEDSemToobar();

        produtoDAO = new ProdutoDAO(getContext());

        recyclerview_historico_coleta_dado_detalhe = (RecyclerView) view.findViewById(R.id.recyclerview_historico_coleta_dado_detalhe);

        recyclerview_historico_coleta_dado_detalhe.setLayoutManager(new LinearLayoutManager(view.getContext()));

        image_view_limpar_codigo = (ImageView) view.findViewById(R.id.image_view_limpar_codigo);
        // Clearing restores the full lists, then the keyboard request is posted 20 ms later so it
        // runs after focus has moved to the field.
        image_view_limpar_codigo.setOnClickListener(view1 -> {
            limparCampos(true);

            /* abre teclado */
            edit_codigo_consulta.requestFocus();
            edit_codigo_consulta.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_codigo_consulta, 0), 20);
        });

        text_produto_consulta_historico = (TextView) view.findViewById(R.id.text_produto_consulta_historico);

        TextView text_qtd_enviado = (TextView) view.findViewById(R.id.text_qtd_produto_pesquisado_enviado);

        TextView text_data_envio = (TextView) view.findViewById(R.id.text_data_envio_historico);

        LinearLayout layout_scan_barcode = (LinearLayout) view.findViewById(R.id.layout_scan_barcode);

        // Devices without a camera lose the scan option, leaving only typed codes.
        if (!getMainActivity().celularTemCamera) {
            layout_scan_barcode.setVisibility(View.GONE);
        }

        edit_codigo_consulta = (EditText) view.findViewById(R.id.edit_codigo_consulta);

        rg_produto = (RadioGroup) view.findViewById(R.id.rg_produto);
        rb_nao_enviados = (RadioButton) view.findViewById(R.id.rb_nao_enviados);
        rb_enviados = (RadioButton) view.findViewById(R.id.rb_enviados);

        ImageButton btn_scan_barcode_consulta = (ImageButton) view.findViewById(R.id.btn_scan_barcode_consulta);
        btn_scan_barcode_consulta.setOnClickListener(view14 -> {

            // A stored preference string that parses as true goes straight to the scanner; any
            // other string parses as false and shows the activity's informative dialog instead.
            if (Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext()))) {
                montaScan();
            } else {
                getMainActivity().inicializarDialoInformativo();
            }
        });

        edit_codigo_consulta.setOnEditorActionListener((textView, i, keyEvent) -> {

            // Both the keyboard's Next action and a hardware Enter start the search, and returning
            // true consumes the event; keyEvent is null for IME actions, hence the check.
            if ((EditorInfo.IME_ACTION_NEXT == i) || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                procurarProduto(edit_codigo_consulta.getText().toString());

                return true;
            } else {
                return false;
            }
        });

        edit_codigo_consulta.setOnFocusChangeListener((view15, isOnFocus) -> {
            if (isOnFocus) {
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
                // Every length passes one of these tests, since under 8 meets the first and 8 or
                // more meets the last. So each edit rebuilds both lists from the coleta and drops
                // the last lookup, without clearing the field.
                if (charSequence.length() < 8 || charSequence.length() > 14 || charSequence.length() < 1 || charSequence.length() > 6) {
                    limparCampos(false);
                }

                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int numLen;

                numLen = editable.length();

                if (numLen > 0) {
                    // Allows only digits with no leading zero, up to 15 in all; otherwise the last
                    // character is deleted, for example a 0 typed into an empty field or a 16th
                    // digit. The delete runs this watcher again with the shorter text.
                    if (!(Pattern.matches("^([1-9][0-9]{0,14})?$", editable))) {
                        editable.delete(numLen - 1, numLen);
                    }
                }

                if (numLen == 0) {
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }
        });

        // Switching tabs wraps the matching list in a new adapter; a list narrowed by a search
        // stays narrowed until limparCampos refills it.
        rg_produto.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.rb_enviados) {

                adapter = new RVAdapterHistoricoContagemDetalhe(produtoContagemsEnviados, getContext());

                adapter.notifyDataSetChanged();

                recyclerview_historico_coleta_dado_detalhe.setAdapter(adapter);
            } else if (i == R.id.rb_nao_enviados) {

                adapter = new RVAdapterHistoricoContagemDetalhe(produtoContagemsNaoEnviados, getContext());

                adapter.notifyDataSetChanged();

                recyclerview_historico_coleta_dado_detalhe.setAdapter(adapter);
            }
        });

        // The count covers the whole coleta, sent and unsent entries together.
        text_qtd_enviado.setText(String.valueOf(getMainActivity().coleta.getContagens().size()));
        // The send date is formatted as day/month/year using the default locale.
        text_data_envio.setText((new SimpleDateFormat("dd/MM/yyyy")).format(getMainActivity().coleta.getData_envio().getTime()));

        for (ProdutoContagem p : getMainActivity().coleta.getContagens()) {
            if (p.isEnviado()) {
                produtoContagemsEnviados.add(p);
            } else {
                produtoContagemsNaoEnviados.add(p);
            }
        }

        // The radio group is made visible only when unsent entries exist; with none, the layout's
        // own visibility applies.
        if (produtoContagemsNaoEnviados.size() > 0) {
            rg_produto.setVisibility(View.VISIBLE);
        }

        // The adapter follows whichever radio button the layout leaves checked; with neither
        // checked the adapter stays null and the list shows nothing.
        if (rb_nao_enviados.isChecked()) {
            adapter = new RVAdapterHistoricoContagemDetalhe(produtoContagemsNaoEnviados, getContext());
        }
        if (rb_enviados.isChecked()) {
            adapter = new RVAdapterHistoricoContagemDetalhe(produtoContagemsEnviados, getContext());
        }

        recyclerview_historico_coleta_dado_detalhe.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        getMainActivity().mostraBotaoMenu(0);

        super.onResume();
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Code length picks the lookup: 7 to 14 digits is a barcode and up to 6 digits is a PLU, while
     * 15 digits reach only the scale-barcode step. Empty input does nothing.
     */
    private void procurarProduto(String consulta) {
        if (!consulta.isEmpty()) {
            recyclerview_historico_coleta_dado_detalhe.setVisibility(View.GONE);

            long codBarra = 0;
            int plu = 0;

            if (consulta.length() >= 7 && consulta.length() <= 14) {
                codBarra = Long.parseLong(consulta);

                produtoSelecionando = produtoDAO.buscarProdutoCodBarra(getMainActivity().loja.getCod(), codBarra);
            } else if (consulta.length() <= 6) {
                plu = Integer.parseInt(consulta);

                produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), plu);
            }

            // Scale-barcode fallback when nothing was found: the configured digit setting must be
            // non-zero, the code must start with 2, its length must be in the allowed set, and
            // PrefsUtil.validacaoCodigoBalanca must accept it.
            if (produtoSelecionando == null
                    && Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())) != 0
                    && consulta.substring(0, 1).equals("2")
                    && PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(consulta.length())
                    && PrefsUtil.validacaoCodigoBalanca(consulta)) {

                // The PLU runs from index 1 up to the configured position; with a setting of 5 and
                // code 2012345000007 the substring is "0123", which gives PLU 123.
                plu = Integer.parseInt(consulta.substring(1, Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()))));
                produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), plu);
            }

            if (produtoSelecionando != null) {

                // Membership is tested with ProdutoContagem.equals against an instance built only
                // from the PLU; the loop below then finds the real entry by comparing PLUs.
                if (getMainActivity().coleta.getContagens().contains(new ProdutoContagem(produtoSelecionando.getCodigoPlu()))) {
                    text_produto_consulta_historico.setVisibility(View.GONE);

                    for (ProdutoContagem pc : getMainActivity().coleta.getContagens()) {
                        if (pc.getCodigoPlu() == produtoSelecionando.getCodigoPlu()) {
                            // Only the list for the checked tab is narrowed to the match; if the
                            // match belongs to the other tab, the previous adapter is kept.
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

                    recyclerview_historico_coleta_dado_detalhe.setAdapter(adapter);
                    recyclerview_historico_coleta_dado_detalhe.setVisibility(View.VISIBLE);
                } else {
                    // The product exists but has no count in this coleta, so the not-counted
                    // message replaces the list.
                    text_produto_consulta_historico.setVisibility(View.VISIBLE);
                    recyclerview_historico_coleta_dado_detalhe.setVisibility(View.GONE);
                }

                /* esconde teclado */
                getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo_consulta.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            } else {
                // Unknown product: a warning dialog opens, then the field is cleared and refocused
                // and the full lists are restored.
                inicializarDialogErro(getString(R.string.produtonaoencontrado));

                limparCampos(true);
            }
        }
    }

    /**
     * Restores the full sent and unsent lists from the coleta and drops the last lookup; when
     * limpar is true it also empties and focuses the field. The lists are cleared in place, so
     * adapters holding them see the refill.
     */
    private void limparCampos(boolean limpar) {
        if (limpar) {
            edit_codigo_consulta.setText("");
            edit_codigo_consulta.requestFocus();
        }

        produtoContagemsEnviados.clear();
        produtoContagemsNaoEnviados.clear();

        for (ProdutoContagem p : getMainActivity().coleta.getContagens()) {
            if (p.isEnviado()) {
                produtoContagemsEnviados.add(p);
            } else {
                produtoContagemsNaoEnviados.add(p);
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

        recyclerview_historico_coleta_dado_detalhe.setAdapter(adapter);
        recyclerview_historico_coleta_dado_detalhe.setVisibility(View.VISIBLE);

        produtoSelecionando = null;

        text_produto_consulta_historico.setVisibility(View.GONE);
    }

    private void inicializarDialogErro(String mensagem) {
        View promptsView;

        promptsView = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(promptsView).show();

        // The pan mode is set on the activity's window and stays in effect after the dialog
        // closes.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        TextView text_message = (TextView) promptsView.findViewById(R.id.text_message_default_alert);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = (ImageView) promptsView.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }

        // A null message falls back to the generic count-error text.
        text_message.setText((mensagem == null) ? getString(R.string.contagem_erro) : mensagem);

        Button btn_ok = (Button) promptsView.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(view -> {
            // Only touch-mode clicks dismiss the dialog; a press made through focus navigation is
            // ignored.
            if (view.isInTouchMode()) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Clears the activity's history flag and passes 4 to mudarFragmentColetaDado.
     */
    public void voltar() {
        getMainActivity().historicoSelecionado = false;
        getMainActivity().mudarFragmentColetaDado(4);
    }

    /**
     * Starts the ZXing scanner in CustomScannerActivity for 1D codes only, with camera 0, unlocked
     * orientation, no beep and the barcode image kept. Because the integrator is built on the
     * activity, the result is delivered to the activity rather than to this fragment; 3 is stored
     * with setScan_usado after the launch.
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
