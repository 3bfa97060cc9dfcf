/*
 * Drives a store shelf audit screen. The user picks a store, then enters, scans or selects a
 * product code, sees its descriptions and prices, and sends an audit record. The record carries a
 * label quantity and, when offered, a printer and label code. Lookups and submissions are sent as
 * REST calls through TaskRest: lookup responses go to the host activity's handler, and
 * mostraProdutoPesquisado renders a found product or warns on null, while submission results come
 * to handlerEnviarAuditoriaGondola here. The chosen store, current product, pack price list and
 * floating menus are shared with MainActivity, so the host must be a MainActivity. The usual order
 * is store selection in onResume or setupSpinnerValues, then procurarProduto,
 * mostraProdutoPesquisado and the quantity Done action, after which limparCampos readies the form
 * for the next code.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentAuditoriaGondola;

import static android.view.KeyEvent.KEYCODE_ENTER;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.CustomScannerActivity;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.adapter.RVAdapterProdutoSemBarra;
import br.com.zenrebex.hipcontagem.model.Etiqueta;
import br.com.zenrebex.hipcontagem.model.Impressora;
import br.com.zenrebex.hipcontagem.model.Loja;
import br.com.zenrebex.hipcontagem.model.PrecoEmbalagem;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoAuditado;
import br.com.zenrebex.hipcontagem.model.ProdutoGondola;
import br.com.zenrebex.hipcontagem.tasks.HandlerTask;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapter;
import br.com.zenrebex.hipcontagem.tasks.TaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskGetListDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.util.JsonParser;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.android.material.chip.Chip;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Implements the no-barcode list's click callback, so picking a product there fills the code field
 * with its PLU and runs the same search as a typed code.
 */
public class AuditoriaGondolaFragment extends Fragment implements RVAdapterProdutoSemBarra.ProdutoSemBarraOnClickListener {

    private LinearLayout layout_spinner_loja;
    private LinearLayout layout_emitir_etiqueta;
    private LinearLayout layout_nivel_2;
    private LinearLayout layout_auditoria_gondula_qtd_etiqueta;
    private LinearLayout layout_auditoria_gondula_impressora;
    private LinearLayout layout_auditoria_gondula_codigo_etiqueta;
    private LinearLayout layout_atacarejo;
    private LinearLayout layout_etiqueta_disabled_default;
    private LinearLayout layout_etiqueta_disabled;

     private TextView text_produto_disabled;
     private TextView text_preco_atacarejo;
     private TextView text_preco_nivel_2;
     private TextView text_descricao;
     private TextView text_descricao_produto;
     private TextView text_perco_produto;
     private TextView text_codigo_digitado;
     private TextView text_qtd_digitada;
     private TextView text_trocar_impressora;
     private TextView text_etiqueta_disabled;

    private Spinner spinner_lojas;
    private Spinner spinner_impressora;
    private Spinner spinner_codigo_etiqueta;

    private ScrollView scroll_auditoria_gondula_contagem;

    public EditText edit_codigo;
    public EditText edit_quantidade;
    private EditText edit_novo_codigo;

    private CheckBox checkbox_emitir_etiqueta;

    private Chip chip;

    /**
     * Chooses the dialog style in inicializarDialogDefault: true gives the error layout and false
     * the warning layout. onSuccess resets it to null, so it must be assigned again before any
     * dialog opens.
     */
    private Boolean isErro;

    /**
     * Product currently on screen, set by mostraProdutoPesquisado and set to null by limparCampos.
     * The spinner setup, popularUltimo and the submit action all read it and expect it to be
     * non-null when they run.
     */
    private ProdutoGondola produtoSelecionando = null;
    private ImageView image_view_promo;
    private ImageView image_view_limpar_codigo;
    private ImageView image_view_limpar_qtd;
    private ImageView image_etiqueta_disabled;

    /**
     * Index into the current product's printer list of the printer confirmed in the chip. 0 is the
     * first entry, the code-0 placeholder mostraProdutoPesquisado inserts, and means no printer
     * has been chosen yet.
     */
    private int positionImporessora = 0;
    /**
     * Set to 1 once a store is picked in the store spinner, and back to 0 by voltarParaSelecaoLoja
     * and trocarLoja. When the saved store setting is 0, onResume uses it to choose between the
     * audit form and the store spinner.
     */
    public int postion = 0;

    /**
     * Default Bluetooth adapter, null on devices without Bluetooth. When it is present and
     * enabled, mostraProdutoPesquisado shows the second code field.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set when a search was started by an Enter key event on the code field; it also makes
     * mostraProdutoPesquisado show the second code field.
     */
    private boolean isKeyCodeEnter = false;


    /**
     * Inflates the layout, binds each view to its field and wires the listeners that drive the
     * audit flow: the label checkbox, scan button, printer chip, code and quantity fields, and the
     * second code field. Focus is put on the code field last, so a scanner or keyboard can type
     * into it right away.
     */
    @SuppressLint("CutPasteId")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View mView = inflater.inflate(R.layout.fragment_auditoria_gondola, container, false);
        getMainActivity().mostraBotaoMenu(0);

        //bloquer a imagem de teclado fica atrás da view
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        layout_spinner_loja = (LinearLayout) mView.findViewById(R.id.layout_spinner_loja);

        //emitir etiqueta
        layout_emitir_etiqueta = (LinearLayout) mView.findViewById(R.id.layout_emitir_etiqueta);
        layout_nivel_2 = (LinearLayout) mView.findViewById(R.id.layout_nivel_2);
        layout_auditoria_gondula_codigo_etiqueta = (LinearLayout) mView.findViewById(R.id.layout_auditoria_gondula_codigo_etiqueta);
        layout_auditoria_gondula_qtd_etiqueta = (LinearLayout) mView.findViewById(R.id.layout_auditoria_gondula_qtd_etiqueta);
        layout_auditoria_gondula_impressora = (LinearLayout) mView.findViewById(R.id.layout_auditoria_gondula_impressora);
        layout_etiqueta_disabled = (LinearLayout) mView.findViewById(R.id.layout_etiqueta_disabled);
        layout_etiqueta_disabled_default = (LinearLayout) mView.findViewById(R.id.layout_etiqueta_disabled_default);
        layout_atacarejo = (LinearLayout) mView.findViewById(R.id.layout_atacarejo);

        scroll_auditoria_gondula_contagem = (ScrollView) mView.findViewById(R.id.scroll_auditoria_gondula_contagem);

        spinner_lojas = (Spinner) mView.findViewById(R.id.spinner_lojas);
        spinner_codigo_etiqueta = (Spinner) mView.findViewById(R.id.spinner_codigo_etiqueta);
        spinner_impressora = (Spinner) mView.findViewById(R.id.spinner_impressora);

        checkbox_emitir_etiqueta = (CheckBox) mView.findViewById(R.id.checkbox_emitir_etiqueta);

        edit_codigo = (EditText) mView.findViewById(R.id.edit_codigo);
        edit_quantidade = (EditText) mView.findViewById(R.id.edit_quantidade);

        text_preco_nivel_2 = (TextView) mView.findViewById(R.id.text_preco_nivel_2);
        text_descricao_produto = (TextView) mView.findViewById(R.id.text_descricao_produto);
        text_qtd_digitada = (TextView) mView.findViewById(R.id.text_qtd_digitada);
        text_codigo_digitado = (TextView) mView.findViewById(R.id.text_codigo_digitado);
        text_descricao = (TextView) mView.findViewById(R.id.text_descricao);
        text_perco_produto = (TextView) mView.findViewById(R.id.text_perco_produto);
        text_trocar_impressora = (TextView) mView.findViewById(R.id.text_trocar_impressora);
        text_etiqueta_disabled = (TextView) mView.findViewById(R.id.text_etiqueta_disabled);
        text_preco_atacarejo = (TextView) mView.findViewById(R.id.text_preco_atacarejo);
        text_produto_disabled = (TextView) mView.findViewById(R.id.text_produto_disabled);

        chip = (Chip) mView.findViewById(R.id.chip);
        edit_novo_codigo = (EditText) mView.findViewById(R.id.edit_novo_codigo);

        final LinearLayout layout = (LinearLayout) mView.findViewById(R.id.layout_scan_barcode);
        // Devices the activity reports as having no camera get no scan button row, since montaScan
        // opens camera 0.
        if(getMainActivity().celularTemCamera == false){
            layout.setVisibility(View.GONE);
        }

        image_view_promo = (ImageView) mView.findViewById(R.id.image_view_promo);
        image_view_limpar_codigo = (ImageView) mView.findViewById(R.id.image_view_limpar_codigo);
        image_view_limpar_qtd = (ImageView) mView.findViewById(R.id.image_view_limpar_qtd);
        image_etiqueta_disabled = (ImageView) mView.findViewById(R.id.image_etiqueta_disabled);

        checkbox_emitir_etiqueta.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked == true) {
                setupSpinnerImpresspora();
                layout_auditoria_gondula_impressora.setVisibility(View.VISIBLE);
                layout_auditoria_gondula_codigo_etiqueta.setVisibility(View.GONE);

                edit_quantidade.setEnabled(false);
                image_view_limpar_qtd.setEnabled(false);
            } else {
                setupSpinnerEtiqueta();
                layout_auditoria_gondula_impressora.setVisibility(View.GONE);
                layout_auditoria_gondula_codigo_etiqueta.setVisibility(View.VISIBLE);

                edit_quantidade.setEnabled(true);
                edit_quantidade.requestFocus();
                edit_quantidade.postDelayed(() -> ((MainActivity) getActivity()).methodManager.showSoftInput(edit_quantidade, 0), 20);

                image_view_limpar_qtd.setEnabled(true);
            }
        });

        //Habilitar quantidade ao selecionar check
        checkbox_emitir_etiqueta.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // When ticked, this prefills the product's default label quantity and offers the
            // printer spinner if the label code setting is on and the product has printers. It
            // then reveals and focuses the quantity field and opens the soft keyboard in a
            // runnable posted 20 ms after the focus request.
            if (isChecked == true) {
                try {
                    // Only a positive default is prefilled; 0 leaves the field as it is. The
                    // cursor goes past the last digit so typing appends.
                    if (produtoSelecionando.getQuantidadeEtiquetas() > 0) {
                        edit_quantidade.setText(String.valueOf(produtoSelecionando.getQuantidadeEtiquetas()));
                        edit_quantidade.setSelection(edit_quantidade.getText().length());
                    }

                    if (Boolean.parseBoolean(PrefsUtil.getCodigoEtiqueta(getMainActivity()))) {
                        if (produtoSelecionando.getImpressoras() != null && produtoSelecionando.getImpressoras().size() > 0) {
                            // Sorted in place by printer code, ascending. The code-0 placeholder
                            // stays ahead of any printer with a positive code, which keeps
                            // position 0 as the no-printer entry the printer spinner relies on.
                            Collections.sort(produtoSelecionando.getImpressoras(),
                                    (o1, o2) -> Integer.compare(o1.getCodImpressora(),
                                            o2.getCodImpressora()));

                            setupSpinnerImpresspora();
                            layout_auditoria_gondula_impressora.setVisibility(View.VISIBLE);
                        }
                    }

                    layout_auditoria_gondula_qtd_etiqueta.setVisibility(View.VISIBLE);

                    edit_quantidade.setEnabled(true);
                    image_view_limpar_qtd.setEnabled(true);

                    edit_quantidade.requestFocus();
                    edit_quantidade.postDelayed(() -> ((MainActivity) getActivity()).methodManager.showSoftInput(edit_quantidade, 0), 20);
                } catch (Exception e) {
                }
            } else {
                // When unticked, this hides the printer, quantity and label sections, drops any
                // printer choice, disables the quantity field and hides the soft keyboard.
                layout_auditoria_gondula_impressora.setVisibility(View.GONE);
                layout_auditoria_gondula_qtd_etiqueta.setVisibility(View.GONE);
                layout_auditoria_gondula_codigo_etiqueta.setVisibility(View.GONE);
                chip.setVisibility(View.INVISIBLE);
                text_trocar_impressora.setVisibility(View.INVISIBLE);

                positionImporessora = 0;

                edit_quantidade.setEnabled(false);

                getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        final ImageButton btn_scan_barcode = (ImageButton) mView.findViewById(R.id.btn_scan_barcode);
        // If the informational-message setting is true, the camera scanner opens directly;
        // otherwise the activity shows its informational dialog instead.
        btn_scan_barcode.setOnClickListener(view -> {
            if (Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext()))) {
                montaScan();
            } else {
                getMainActivity().inicializarDialoInformativo();
            }
        });

        //instancia do objeto BluetoothAdapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        image_view_limpar_qtd.setOnClickListener(view -> edit_quantidade.setText(""));

        // Closing the chip undoes the printer choice: the index returns to the placeholder and the
        // printer spinner is rebuilt and shown again. The label code spinner stays hidden until a
        // new printer is picked.
        chip.setOnCloseIconClickListener((View v) -> {
            chip.setVisibility(View.INVISIBLE);
            chip.setText("");

            positionImporessora = 0;

            text_trocar_impressora.setVisibility(View.INVISIBLE);
            setupSpinnerImpresspora();
            layout_auditoria_gondula_codigo_etiqueta.setVisibility(View.GONE);
            layout_auditoria_gondula_impressora.setVisibility(View.VISIBLE);
            layout_auditoria_gondula_qtd_etiqueta.setVisibility(View.VISIBLE);
        });

        //Procurar produto digitado
        edit_codigo.setOnEditorActionListener((v1, actionId, event) -> {
            // Searches on the keyboard's Next action or on any Enter key event. Returning true
            // marks the action handled, so the default Next focus move does not run.
            if ((EditorInfo.IME_ACTION_NEXT == actionId) || (event != null && event.getKeyCode() == KEYCODE_ENTER)) {
                if (event != null) {
                    if (event != null && event.getKeyCode() == KEYCODE_ENTER) {

                        isKeyCodeEnter = true;
                    }
                }
                // Reads the field text as it stands; procurarProduto ignores an empty code.
                procurarProduto(edit_codigo.getText().toString());
                return true;
            }
            return false;
        });

        //Tratar o texto digitado na edit de pesquisa
        edit_codigo.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence texto, int arg1, int arg2, int arg3) {
                if (texto.length() < 7 || texto.length() > 14 || texto.length() < 1 || texto.length() > 6) {
                    limparCampos(false);
                }
                // While the code is being edited, its clear icon is shown and the quantity clear
                // icon hidden, the reverse of what the quantity watcher does.
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
                image_view_limpar_qtd.setVisibility(View.GONE);
            }

            @SuppressWarnings("unused")
            @Override
            public void beforeTextChanged(CharSequence value, int start, int before, int count) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
                image_view_limpar_qtd.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable text) {

                int length = text.length();
                // Accepts an empty field or a number of 1 to 15 digits with no leading zero. If an
                // edit breaks the pattern, the last character is removed, and that deletion fires
                // this watcher again. So a pasted 12ab is cut back to 12 one character at a time,
                // and a 0 typed into an empty field leaves it empty.
                Pattern pattern = Pattern.compile("^([1-9][0-9]{0,14})?$");

                if (length > 0 && !pattern.matcher(text).matches()) {
                    text.delete(length - 1, length);
                }
                // length was read before any deletion, so the clear icon is hidden only when the
                // user's own edit left the field empty.
                if (length == 0) {
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }
        });

        //Focus
        edit_codigo.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);

            } else {
                image_view_limpar_codigo.setVisibility(View.GONE);
            }
        });

        edit_quantidade.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_qtd.setVisibility(View.GONE);
            }
        });

        // Before clearing, copies the current product into the last-product panel, unless it is a
        // label product whose checkbox is ticked. It then clears everything, including the code,
        // and refocuses the code field.
        image_view_limpar_codigo.setOnClickListener(view -> {
            //guarda os dados do produto atual antes de limpar
            if (produtoSelecionando != null) {
                if (produtoSelecionando.isEmiteEtiqueta()) {
                    if (!checkbox_emitir_etiqueta.isChecked()) {
                        popularUltimo();
                    }
                } else {
                    popularUltimo();
                }
            }
            limparCampos(true);
        });

        //Salvar produto
        edit_quantidade.setOnEditorActionListener((v1, actionId, event) -> {
            // Submits on the keyboard's Done action or on a key event whose scan code is 28;
            // anything else falls through to default handling.
            if (EditorInfo.IME_ACTION_DONE != actionId && (event == null || event.getScanCode() != 28)) {
                return false;
            }

            // A blank quantity shows the warning dialog and stops here. A non-blank quantity has
            // passed this field's 1-to-99 filter, so Integer.parseInt below receives a valid
            // number.
            if (!verificarCampos()) {
                return false;
            }

            getMainActivity().methodManager.hideSoftInputFromWindow(edit_quantidade.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Without a network the request is not sent, and an error dialog reports the lack of
            // connection instead.
            if ((PrefsUtil.isNetworkAvailable(getMainActivity()))) {

                // With the label code setting off, the product's own label code is sent. With it
                // on, the label code comes from the label spinner once a printer has been chosen,
                // and from the product while the placeholder is selected.
                if (!Boolean.parseBoolean(PrefsUtil.getCodigoEtiqueta(getMainActivity()))){

                    // Posts a ProdutoAuditado (store code, product PLU, typed quantity, label
                    // code) as JSON to the EmiteEtiqueta endpoint. The device MAC address and
                    // serial go as query parameters, and the outcome reaches
                    // handlerEnviarAuditoriaGondola.
                    new TaskRest(TaskRest.RequestMethod.POST, handlerEnviarAuditoriaGondola, getMainActivity(), PrefsUtil.getToken(getMainActivity())).execute(
                            PrefsUtil.getEndereco(getMainActivity()) + String.format("/api/AuditoriaGondola/EmiteEtiqueta?macaddress=%s&serial=%s", getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial()),
                            new JsonParser(ProdutoAuditado.class).fromObject(new ProdutoAuditado(getMainActivity().loja.getCod(), produtoSelecionando.getCodigoPlu(), Integer.parseInt(edit_quantidade.getText().toString()), produtoSelecionando.getCodigoEtiqueta())));

                } else {

                    if (positionImporessora == 0) {

                        new TaskRest(TaskRest.RequestMethod.POST, handlerEnviarAuditoriaGondola, getMainActivity(), PrefsUtil.getToken(getMainActivity())).execute(
                                PrefsUtil.getEndereco(getMainActivity()) + String.format("/api/AuditoriaGondola/EmiteEtiqueta?macaddress=%s&serial=%s", getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial()),
                                new JsonParser(ProdutoAuditado.class).fromObject(new ProdutoAuditado(getMainActivity().loja.getCod(), produtoSelecionando.getCodigoPlu(), Integer.parseInt(edit_quantidade.getText().toString()), produtoSelecionando.getCodigoEtiqueta())));

                    } else {
                        // Here the label code is the one selected in the label spinner, which
                        // setupSpinnerEtiqueta filled for the chosen printer.
                        new TaskRest(TaskRest.RequestMethod.POST, handlerEnviarAuditoriaGondola, getMainActivity(), PrefsUtil.getToken(getMainActivity())).execute(
                                PrefsUtil.getEndereco(getMainActivity()) + String.format("/api/AuditoriaGondola/EmiteEtiqueta?macaddress=%s&serial=%s", getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial()),
                                new JsonParser(ProdutoAuditado.class).fromObject(new ProdutoAuditado(getMainActivity().loja.getCod(), produtoSelecionando.getCodigoPlu(), Integer.parseInt(edit_quantidade.getText().toString()), ((Etiqueta) spinner_codigo_etiqueta.getSelectedItem()).getCodigoEtiqueta())));
                    }
                }
            } else {
                // true makes inicializarDialogDefault use the error layout.
                isErro = true;
                inicializarDialogDefault(getString(R.string.message_sem_conexao));
            }
            return true;
        });

        edit_novo_codigo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On an Enter key event in the second code field, the current product goes to the
                // last-product panel by the same rule as the clear icon, and the form is reset.
                // The new text is then moved into the main code field and searched.
                if (event != null && event.getKeyCode() == KEYCODE_ENTER) {
                    if (produtoSelecionando != null) {
                        if (produtoSelecionando.isEmiteEtiqueta()) {
                            if (!checkbox_emitir_etiqueta.isChecked()) {
                                popularUltimo();
                            }
                        } else {
                            popularUltimo();
                        }
                    }
                    limparCampos(true);
                    // The copy happens after limparCampos(true) has emptied edit_codigo, so the
                    // reset cannot erase the new code; the copy itself still passes through the
                    // code field's digit filter.
                    edit_codigo.setText(edit_novo_codigo.getText());
                    edit_novo_codigo.setText("");
                    procurarProduto(edit_codigo.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // Setting the input type to TYPE_NULL on touch keeps the soft keyboard from opening for
        // this field. The event is then handed to the field's own onTouchEvent, and returning true
        // stops default handling from running a second time.
        edit_novo_codigo.setOnTouchListener((View v, MotionEvent event) -> {
            edit_novo_codigo.setInputType(InputType.TYPE_NULL);
            edit_novo_codigo.onTouchEvent(event);
            return true;
        });

        //Tratar a quantidade digitada
        edit_quantidade.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence texto, int arg1, int arg2, int arg3) {
                // Editing the quantity swaps the icons the other way: the quantity clear icon
                // shows and the code clear icon hides.
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            }

            @SuppressWarnings("unused")
            @Override
            public void beforeTextChanged(CharSequence value, int start, int before, int count) {
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable text) {

                int length = text.length();

                // Allows an empty field or a quantity from 1 to 99 with no leading zero. A third
                // digit is cut, so typing 100 leaves 10, and a default of 150 placed with setText
                // is trimmed to 15 by the same rule.
                Pattern pattern = Pattern.compile("^([1-9][0-9]?)?$");

                if (length > 0 && !pattern.matcher(text).matches()) {
                    text.delete(length - 1, length);
                }
                if (length == 0) {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                }
            }
        });
        edit_codigo.requestFocus();
        return mView;
    }

    //Spinner impressoras
    private void setupSpinnerImpresspora() {
        // Binds the printer spinner to the current product's printer list, whose position 0 is the
        // placeholder; produtoSelecionando must be non-null here.
        spinner_impressora.setAdapter(new ArrayAdapter<>(getMainActivity(), R.layout.support_simple_spinner_dropdown_item, produtoSelecionando.getImpressoras()));
        spinner_impressora.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 means no printer; any other position is a real printer.
                if (spinner_impressora.getSelectedItemPosition() != 0) {

                    // Only a change of printer acts, so selecting the stored position again leaves
                    // the chip and label spinner as they are. Example: with 0 stored and position
                    // 2 picked, the index becomes 2, the chip shows printer 2's name and the
                    // printer spinner gives way to the chip.
                    if (spinner_impressora.getSelectedItemPosition() != positionImporessora) {
                        positionImporessora = spinner_impressora.getSelectedItemPosition();
                        chip.setText(produtoSelecionando.getImpressoras().get(positionImporessora).getNomeImpressora());
                        chip.setVisibility(View.VISIBLE);
                        text_trocar_impressora.setVisibility(View.VISIBLE);
                        layout_auditoria_gondula_impressora.setVisibility(View.GONE);

                        // The chosen printer's labels are sorted in place by code before
                        // setupSpinnerEtiqueta reads the list at the same spinner position, so the
                        // label spinner lists codes in ascending order.
                        Collections.sort(produtoSelecionando.getImpressoras().get(spinner_impressora.getSelectedItemPosition()).getEtiquetas(),
                                (o1, o2) -> Integer.compare(o1.getCodigoEtiqueta(),
                                        o2.getCodigoEtiqueta()));
                        setupSpinnerEtiqueta();
                        layout_auditoria_gondula_codigo_etiqueta.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Back to the placeholder resets the printer index, clears the chip and hides
                    // the label spinner.
                    positionImporessora = 0;

                    chip.setVisibility(View.INVISIBLE);
                    chip.setText("");
                    text_trocar_impressora.setVisibility(View.INVISIBLE);
                    layout_auditoria_gondula_codigo_etiqueta.setVisibility(View.GONE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Rebuilds the screen on every resume. If the activity flags a wrong server address, an error
     * message shows instead; if a download is running or the app is in the background, nothing is
     * done. A non-zero saved store goes straight to the form. With a saved store of 0, the form
     * shows only after a store was picked here (postion 1); otherwise the store spinner shows.
     */
    @Override
    public void onResume() {
        getMainActivity().mostraBotaoMenu(0);
        if (getMainActivity().isIpIncorreto == false) {
            if (getMainActivity().downloadInformation == false) {
                if (getMainActivity().isAppSegundoPlano == false) {

                    getMainActivity().swipeView.setRefreshing(false);

                    // A non-zero saved store code fixes the store, so the store spinner and the
                    // change-store menu item stay hidden.
                    if (Integer.parseInt(PrefsUtil.getLoja(getMainActivity())) != 0) {

                        if (getMainActivity().lojas != null && getMainActivity().loja != null) {
                            scroll_auditoria_gondula_contagem.setVisibility(View.VISIBLE);
                            layout_spinner_loja.setVisibility(View.GONE);

                            getMainActivity().navigationView.getMenu().setGroupVisible(R.id.auditoria, true);
                            getMainActivity().navigationView.setCheckedItem(R.id.auditoria_gondula);
                            getMainActivity().desabilitaLoading(true);

                            getMainActivity().navigationView.getMenu().findItem(R.id.auditoria_trocar_loja).setVisible(false);

                        } else {
                            getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                            layout_spinner_loja.setVisibility(View.GONE);

                            // If the activity has no store list or store yet, a loading message
                            // shows and TaskGetListDAO loads them for the saved store code,
                            // reporting to the activity's handler.
                            new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 0, Integer.parseInt(PrefsUtil.getLoja(getMainActivity()))).execute(getMainActivity());
                        }

                    } else if (Integer.parseInt(PrefsUtil.getLoja(getMainActivity())) == 0) {

                        if (getMainActivity().lojas != null && getMainActivity().loja != null) {

                            // With a saved store of 0, postion tells whether a store was already
                            // chosen on this screen; if so, the change-store menu item is shown.
                            if (postion == 1) {
                                layout_spinner_loja.setVisibility(View.GONE);
                                scroll_auditoria_gondula_contagem.setVisibility(View.VISIBLE);

                                getMainActivity().navigationView.getMenu().setGroupVisible(R.id.auditoria, true);
                                getMainActivity().desabilitaLoading(true);
                                getMainActivity().navigationView.setCheckedItem(R.id.auditoria_gondula);

                                // The show-all-products floating button follows its setting.
                                if (Boolean.parseBoolean(PrefsUtil.getAuditoriaAllProduto(getContext()))) {
                                    getMainActivity().float_auditoria_produto_all.setVisibility(View.VISIBLE);
                                } else {
                                    getMainActivity().float_auditoria_produto_all.setVisibility(View.GONE);
                                }

                                getMainActivity().navigationView.getMenu().findItem(R.id.auditoria_trocar_loja).setVisible(true);

                            } else {
                                // No store chosen yet, so the store spinner is shown and filled
                                // and the form is hidden.
                                layout_spinner_loja.setVisibility(View.VISIBLE);
                                scroll_auditoria_gondula_contagem.setVisibility(View.GONE);

                                this.setupSpinnerValues();
                                getMainActivity().desabilitaLoading(false);
                            }

                        } else {
                            getMainActivity().habilitaLoading(getString(R.string.message_aguarde));

                            new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 0, Integer.parseInt(PrefsUtil.getLoja(getMainActivity()))).execute(getMainActivity());
                        }
                    }
                }
            }
        } else {
            getMainActivity().text_message_produto.setText(getString(R.string.message_erro_conexao));
            getMainActivity().text_message_produto.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }


    //Verificar campos
    protected boolean verificarCampos() {
        // Checks only that the quantity is not blank. On blank it shows the warning dialog (isErro
        // false) and returns false, so the Done action is not consumed.
        if (!edit_quantidade.getText().toString().trim().isEmpty()) {
            return true;
        } else {
            isErro = false;
            inicializarDialogDefault(getString(R.string.message_erro_quantidade));
            return false;
        }
    }

    //Procurar produto
    private void procurarProduto(String codigo) {
        // Looks up a product code on the server; an empty code does nothing. The keyboard and the
        // floating audit menu are hidden first, and the GET response goes to the activity's
        // handlerConsultaProduto.
        if (!codigo.isEmpty()) {

            getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            getMainActivity().float_menu_auditoria.setVisibility(View.GONE);

            // A code counts as a scale barcode when the scale digit setting is non-zero, it starts
            // with 2 and its length is in the allowed scale lengths. It is looked up only if
            // validacaoCodigoBalanca accepts it; otherwise nothing is sent.
            if (Integer.parseInt(PrefsUtil.getDigitoBalanca(getMainActivity())) != 0 && codigo.substring(0, 1).equals("2") && PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(codigo.length())) {

                if (PrefsUtil.validacaoCodigoBalanca(codigo)) {
                    // For a scale barcode only the product part is sent: characters from index 1
                    // up to the scale digit setting, one fewer when the scale check digit setting
                    // is true. Example: setting 7 with the flag true gives substring(1, 6), so
                    // 2123450 sends 12345; with the flag false it is substring(1, 7), which sends
                    // 123450.
                    new TaskRest(TaskRest.RequestMethod.GET, getMainActivity().handlerConsultaProduto, getMainActivity(), PrefsUtil.getToken(getMainActivity())).execute(
                            PrefsUtil.getEndereco(getMainActivity()) + String.format("/api/AuditoriaGondola/GetProdutoInfo?loja=%s&codigo=%s&macaddress=%s&serial=%s", getMainActivity().loja.getCod(), codigo.substring(1, Boolean.parseBoolean(PrefsUtil.getCodBarBalancaDigito(getMainActivity())) ? Integer.parseInt(PrefsUtil.getDigitoBalanca(getMainActivity())) - 1 : Integer.parseInt(PrefsUtil.getDigitoBalanca(getMainActivity()))), getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial()));
                }

            } else {
                // Any other code is sent unchanged.
                new TaskRest(TaskRest.RequestMethod.GET, getMainActivity().handlerConsultaProduto, getMainActivity(), PrefsUtil.getToken(getMainActivity())).execute(
                        PrefsUtil.getEndereco(getMainActivity()) + String.format("/api/AuditoriaGondola/GetProdutoInfo?loja=%s&codigo=%s&macaddress=%s&serial=%s", getMainActivity().loja.getCod(), codigo, getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial()));
            }
        }
    }


    //limpar campos
    private void limparCampos(boolean isSave) {
        // Resets the product part of the form. With isSave true it also empties and focuses the
        // code field and drops the activity's product. With false, as from the code watcher, the
        // typed code stays.
        if (isSave) {
            edit_codigo.setText("");
            edit_codigo.requestFocus();
            getMainActivity().produtoSelecionando = null;
        }

        // If the box was ticked, unticking fires its listener, which hides the printer, quantity
        // and label sections and the keyboard. Disabling it afterwards keeps it off until
        // mostraProdutoPesquisado enables it for a label product.
        checkbox_emitir_etiqueta.setChecked(false);
        checkbox_emitir_etiqueta.setEnabled(false);
        positionImporessora = 0;

        chip.setVisibility(View.INVISIBLE);
        chip.setText("");
        text_trocar_impressora.setVisibility(View.INVISIBLE);


        layout_emitir_etiqueta.setVisibility(View.VISIBLE);
        layout_auditoria_gondula_qtd_etiqueta.setVisibility(View.GONE);


        text_descricao_produto.setText("");
        text_perco_produto.setText("");
        edit_quantidade.setText("");

        layout_etiqueta_disabled_default.setVisibility(View.GONE);
        layout_etiqueta_disabled.setVisibility(View.GONE);
        text_produto_disabled.setVisibility(View.GONE);

        edit_quantidade.setEnabled(false);

        image_view_promo.setVisibility(View.GONE);
        layout_nivel_2.setVisibility(View.GONE);
        layout_atacarejo.setVisibility(View.GONE);

        // From here produtoSelecionando is null, so popularUltimo, the spinner setup and the
        // submit action must not run until a new product is shown.
        produtoSelecionando = null;

        //MENU FLOAT
        if (Boolean.parseBoolean(PrefsUtil.getAuditoriaAllProduto(getMainActivity()))) {
            getMainActivity().float_auditoria_produto_all.setVisibility(View.VISIBLE);

            getMainActivity().float_auditoria_produto_all.clearFocus();
            getMainActivity().float_auditoria_produto_all.setFocusable(false);
            getMainActivity().float_auditoria_produto_all.setFocusableInTouchMode(false);

        } else {
            getMainActivity().float_auditoria_produto_all.setVisibility(View.GONE);
        }

        // The old product's pack prices are removed from the activity's shared list, so the
        // special-price menu no longer lists them.
        getMainActivity().precoEmbalagems.clear();

        // The floating audit menu is closed, hidden and made non-focusable, so it cannot take
        // focus from the form.
        getMainActivity().float_menu_auditoria.close(true);
        getMainActivity().float_menu_auditoria.setVisibility(View.GONE);

        getMainActivity().float_menu_auditoria.clearFocus();
        getMainActivity().float_menu_auditoria.setFocusable(false);
        getMainActivity().float_menu_auditoria.setFocusableInTouchMode(false);
    }

    //preenchendo valores digitados anteriormente
    private void popularUltimo() {
        // Copies the current code, the description and, in one case, the label quantity into the
        // last-product panel. It needs a non-null produtoSelecionando and must run before
        // limparCampos, which empties the fields it reads.
        text_codigo_digitado.setText(edit_codigo.getText());
        // The shelf description is used when it has non-blank text; otherwise the plain
        // description is used.
        if (produtoSelecionando.getDescricaoGondola() != null && !produtoSelecionando.getDescricaoGondola().trim().isEmpty()) {
            text_descricao.setText(produtoSelecionando.getDescricaoGondola());
        } else {
            text_descricao.setText(produtoSelecionando.getDescricao());
        }

        // The quantity is copied only for a label product with the checkbox ticked. Parsing and
        // reprinting drops surrounding blanks, so " 12 " shows as 12. When nothing is copied, the
        // panel keeps its previous quantity.
        if (produtoSelecionando.isEmiteEtiqueta() == true && checkbox_emitir_etiqueta.isChecked()) {
            text_qtd_digitada.setText(String.valueOf(Integer.parseInt(edit_quantidade.getText().toString().trim())));
        }
    }

    //Spinner lojas
    public void setupSpinnerValues() {
        // Fills the store spinner with the activity's store list. Position 0 counts as no store.
        // Any other position becomes the activity's store, shows its name and the form, and sets
        // postion to 1.
        getMainActivity().desabilitaLoading(false);

        spinner_lojas.setAdapter(new ArrayAdapter<>(getMainActivity(), R.layout.support_simple_spinner_dropdown_item, getMainActivity().lojas));
        spinner_lojas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (spinner_lojas.getSelectedItemPosition() != 0) {
                    getMainActivity().loja = (Loja) spinner_lojas.getSelectedItem();
                    getMainActivity().text_nome_loja.setText(getMainActivity().loja.getNome());
                    getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
                    getMainActivity().layout_geral.setVisibility(View.VISIBLE);
                    scroll_auditoria_gondula_contagem.setVisibility(View.VISIBLE);
                    layout_spinner_loja.setVisibility(View.GONE);

                    postion = 1;

                    // With the show-all-products setting on, picking a store disables swipe
                    // refresh, shows a loading message and starts TaskDAOVerificar for that store.
                    // Otherwise the form is cleared and shown at once.
                    if (Boolean.parseBoolean(PrefsUtil.getAuditoriaAllProduto(getContext()))) {
                        getMainActivity().swipeView.setEnabled(false);

                        getMainActivity().habilitaLoading(getString(R.string.message_consulta_produto));

                        new TaskDAOVerificar(getMainActivity().handlerTaskDAOVerificar, 5, getMainActivity().loja).execute(getMainActivity());
                    } else {
                        limparCampos(true);

                        scroll_auditoria_gondula_contagem.setVisibility(View.VISIBLE);

                        getMainActivity().navigationView.getMenu().setGroupVisible(R.id.auditoria, true);
                        getMainActivity().navigationView.setCheckedItem(R.id.auditoria_gondula);

                        getMainActivity().desabilitaLoading(true);
                    }
                } else {
                    // Returning to position 0 hides the form again.
                    scroll_auditoria_gondula_contagem.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Binds the label spinner to the labels of the printer at the printer spinner's current
     * position, then preselects the product's own label code. The match uses indexOf with a new
     * Etiqueta built from that code, so it depends on Etiqueta's equality rule.
     */
    private void setupSpinnerEtiqueta() {
        try {
            spinner_codigo_etiqueta.setAdapter(new ArrayAdapter<>(getMainActivity(), R.layout.support_simple_spinner_dropdown_item, produtoSelecionando.getImpressoras().get(spinner_impressora.getSelectedItemPosition()).getEtiquetas()));

            //Seleciona a etiqueta do produto
            spinner_codigo_etiqueta.setSelection(produtoSelecionando.getImpressoras().get(spinner_impressora.getSelectedItemPosition()).getEtiquetas().indexOf(new Etiqueta(produtoSelecionando.getCodigoEtiqueta())));
        } catch (Exception e) {
        }
    }

    /**
     * Casts the host activity; every call in this class relies on the host being a MainActivity,
     * and getActivity returns null once the fragment is detached.
     */
    private MainActivity getMainActivity(){
        return (MainActivity) getActivity();
    }


    /**
     * Receives the result of the audit POST. Before the send, it hides the show-all button and
     * shows a sending message.
     */
    private HandlerTask handlerEnviarAuditoriaGondola = new HandlerTaskAdapter() {
        @Override
        public void onPreHandle() {
            getMainActivity().float_auditoria_produto_all.setVisibility(View.GONE);
            getMainActivity().habilitaLoading(getString(R.string.message_enviando_auditoria_gondola));
        }

        @Override
        public void onSuccess(String value) {
            // A successful send resets isErro to null, shows a toast, hides the loading state and
            // brings back the show-all button.
            isErro = null;
            Toast.makeText(getMainActivity(), getString(R.string.sucesso_auditoria_gondola), Toast.LENGTH_SHORT).show();
            getMainActivity().desabilitaLoading(true);

            getMainActivity().float_auditoria_produto_all.setVisibility(View.VISIBLE);

            // popularUltimo runs before limparCampos(true), because the latter sets
            // produtoSelecionando to null and empties the code and quantity the panel copies from.
            popularUltimo();
            limparCampos(true);

        }

        @Override
        public void onError(Exception erro) {
            // Maps known error messages to user-facing text: connection failures, timeouts, 401
            // and 500 responses, and a lost connection. A missing or empty message gives the
            // generic server text, and any other message is shown as is. All matches are exact and
            // case-insensitive except the connection failure, which is a case-sensitive substring
            // check.
            String messageErro = "Problema no servidor";
            if (erro.getMessage() == null || erro.getMessage().isEmpty()) {
                messageErro = "" + "Problema no servidor";
            } else {
                if (erro.getMessage().contains("failed to connect to")) {
                    messageErro = "" + "Não foi possível conectar-se ao servidor";
                } else if ("connect timed out".equalsIgnoreCase(erro.getMessage())) {
                    messageErro = "Tempo de conexão excedido";
                } else if ("timeout".equalsIgnoreCase(erro.getMessage())) {
                    messageErro = "Tempo de conexão excedido";
                } else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(erro.getMessage())) {
                    messageErro = "Refaça o login no aplicativo";
                } else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(erro.getMessage())) {
                    messageErro = "Problema no servidor";
                } else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(erro.getMessage())) {
                    messageErro = "" + "Perda de conexão com o servidor";
                } else {
                    messageErro = "" + erro.getMessage();
                }
            }
            // The full stack trace is written to the app log through PrefsUtil.geradorLogs, with
            // the class and handler names, before the error dialog opens.
            StringWriter sw = new StringWriter();
            erro.printStackTrace(new PrintWriter(sw));
            PrefsUtil.geradorLogs(getMainActivity(), getClass().getName(), "handlerEnviarAuditoriaGondola", erro.getMessage(), sw.toString());
            isErro = true;
            inicializarDialogDefault(messageErro);
        }
    };

    /**
     * Shows a non-cancelable dialog with the message, using the error layout when isErro is true
     * and the warning layout otherwise. isErro is a Boolean and must be non-null here; every
     * caller in this class assigns it just before calling.
     */
    private void inicializarDialogDefault(String message) {
        View viewDialog = null;
        if (isErro) {
            viewDialog = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_error, null);
        } else {
            viewDialog = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);
        }
        final AlertDialog dialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(viewDialog).show();

        // On Android 5.1 and older, the layout's icon view is made visible.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = (ImageView) viewDialog.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        //bloquer a imagem de teclado fica atrás da view
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        final TextView text_message_default_alert = (TextView) viewDialog.findViewById(R.id.text_message_default_alert);
        Button btn_ok = (Button) viewDialog.findViewById(R.id.btn_ok);

        text_message_default_alert.setText(message);

        btn_ok.setOnClickListener(view -> {

            // OK behaviour: with isTaskOn set, an error returns to the menu and a warning clears the
            // fields. Without it, the fields are cleared only when no product is loaded.
            if (isErro && getMainActivity().isTaskOn) {
                getMainActivity().desabilitaLoading(false);
                getMainActivity().mudarFragmentMenu();

            } else if (!isErro && getMainActivity().isTaskOn) {
                getMainActivity().desabilitaLoading(false);
                limparCampos(true);

            } else {
                getMainActivity().desabilitaLoading(false);
                if (produtoSelecionando == null) {
                    limparCampos(true);
                }
            }
            dialog.dismiss();
        });
    }

    /**
     * Returns from the form to store selection. It hides the form, the main info header and both
     * floating menus, then shows and refills the store spinner. postion goes to 0, so a later
     * onResume with a saved store of 0 keeps the spinner up.
     */
    public void voltarParaSelecaoLoja() {
        getMainActivity().layout_geral.setVisibility(View.VISIBLE);
        scroll_auditoria_gondula_contagem.setVisibility(View.GONE);
        getMainActivity().layout_informacao_principal.setVisibility(View.GONE);

        layout_spinner_loja.setVisibility(View.VISIBLE);

        getMainActivity().float_menu_auditoria.setVisibility(View.GONE);
        getMainActivity().float_auditoria_produto_all.setVisibility(View.GONE);

        this.setupSpinnerValues();
        postion = 0;
    }

    /**
     * Normalises an outside code with Long.parseLong, which drops leading zeros (00012345 becomes
     * 12345) and throws NumberFormatException for non-digits or values beyond the long range. The
     * code then goes into the field with the cursor at the end and is searched. Without this step
     * the field's filter, which rejects a leading zero, would trim such a code down to nothing.
     */
    public void setEdit_codigo(String value) {
        Long number = Long.parseLong(value);

        edit_codigo.setText(String.valueOf(number));
        edit_codigo.setSelection(edit_codigo.getText().length());

        procurarProduto(edit_codigo.getText().toString().trim());
    }

    /**
     * Fills the code field with the product's PLU and searches it, the same as picking from the
     * no-barcode list.
     */
    public void populaProduto(Produto produto) {
        edit_codigo.setText(String.valueOf(produto.getCodigoPlu()));
        procurarProduto(String.valueOf(produto.getCodigoPlu()));
    }

    /**
     * Shows a looked-up product, or warns when given null. It stores the product, fills the
     * description and price, and sets up the label section according to whether the product emits
     * labels and its block code. It then adds the extra price rows and floating menus and shares
     * the product with the activity.
     */
    public void mostraProdutoPesquisado(ProdutoGondola produtoGondola) {
        produtoSelecionando = produtoGondola;
        if (produtoSelecionando != null) {
            if (produtoSelecionando.getDescricaoGondola() != null && !produtoSelecionando.getDescricaoGondola().trim().isEmpty()) {
                text_descricao_produto.setText(produtoSelecionando.getDescricaoGondola());
            } else {
                text_descricao_produto.setText(produtoSelecionando.getDescricao());
            }
            // The price string from the formatmoeda resource is trimmed and each dot becomes a
            // comma, so a formatted 12.50 reads 12,50.
            text_perco_produto.setText(this.getString(R.string.formatmoeda, produtoSelecionando.getPreco()).trim().replace(".", ","));

            if (produtoSelecionando.isEmiteEtiqueta()) {

                layout_emitir_etiqueta.setVisibility(View.VISIBLE);
                // Only a positive default label quantity is prefilled, and the quantity filter
                // caps it at two digits.
                if (produtoSelecionando.getQuantidadeEtiquetas() > 0) {
                    edit_quantidade.setText(String.valueOf(produtoSelecionando.getQuantidadeEtiquetas()));
                    edit_quantidade.setSelection(edit_quantidade.getText().length());
                }

                //habilita check emitir etiqueta
                checkbox_emitir_etiqueta.setEnabled(true);

                // For a label product only block codes E and N change the block views, compared
                // without regard to case. E shows the bloq_ent image with the entrada text, and N
                // hides both block layouts; other codes leave those views unchanged.
                if ("E".equalsIgnoreCase(produtoSelecionando.getBloqueio())) {
                    image_etiqueta_disabled.setImageResource(R.drawable.bloq_ent);
                    text_etiqueta_disabled.setText(getString(R.string.message_etiqueta, getString(R.string.entrada)));
                    layout_etiqueta_disabled_default.setVisibility(View.VISIBLE);
                    layout_etiqueta_disabled.setVisibility(View.VISIBLE);
                    text_produto_disabled.setVisibility(View.GONE);
                } else if ("N".equalsIgnoreCase(produtoSelecionando.getBloqueio())) {
                    layout_etiqueta_disabled.setVisibility(View.GONE);
                    layout_etiqueta_disabled_default.setVisibility(View.GONE);
                }

                // A code-0 placeholder named PERGUNTAR is inserted at the front of a non-empty
                // printer list, in place. The printer spinner treats position 0 as no printer
                // chosen.
                if (produtoSelecionando.getImpressoras() != null && produtoSelecionando.getImpressoras().size() > 0) {
                    produtoSelecionando.getImpressoras().add(0, new Impressora(0, "PERGUNTAR"));
                }

            } else {

                // For a product that emits no labels, the checkbox is disabled and the label
                // section hidden. The block panel and the blocked-product text are then shown
                // whatever the code.
                checkbox_emitir_etiqueta.setEnabled(false);
                layout_emitir_etiqueta.setVisibility(View.GONE);

                // Codes S, A and E select the bloq_sai, bloq_ent_sai and bloq_ent images with the
                // saida, ambos and entrada texts. N hides the block image row but still sets the
                // blocked-product text.
                if ("S".equalsIgnoreCase(produtoSelecionando.getBloqueio())) {
                    image_etiqueta_disabled.setImageResource(R.drawable.bloq_sai);
                    text_etiqueta_disabled.setText(getString(R.string.message_etiqueta, getString(R.string.saida)));
                    text_produto_disabled.setText(getString(R.string.message_erro_etiqueta_disabled));
                    layout_etiqueta_disabled.setVisibility(View.VISIBLE);
                } else if ("A".equalsIgnoreCase(produtoSelecionando.getBloqueio())) {
                    image_etiqueta_disabled.setImageResource(R.drawable.bloq_ent_sai);
                    text_etiqueta_disabled.setText(getString(R.string.message_etiqueta, getString(R.string.ambos)));
                    text_produto_disabled.setText(getString(R.string.message_erro_etiqueta_disabled));
                    layout_etiqueta_disabled.setVisibility(View.VISIBLE);
                } else if ("E".equalsIgnoreCase(produtoSelecionando.getBloqueio())) {
                    image_etiqueta_disabled.setImageResource(R.drawable.bloq_ent);
                    text_etiqueta_disabled.setText(getString(R.string.message_etiqueta, getString(R.string.entrada)));
                    text_produto_disabled.setText(getString(R.string.message_erro_etiqueta_disabled));
                    layout_etiqueta_disabled.setVisibility(View.VISIBLE);
                } else if ("N".equalsIgnoreCase(produtoSelecionando.getBloqueio())) {
                    layout_etiqueta_disabled.setVisibility(View.GONE);
                    text_produto_disabled.setText(getString(R.string.message_erro_etiqueta_disabled));
                }

                layout_etiqueta_disabled_default.setVisibility(View.VISIBLE);
                text_produto_disabled.setVisibility(View.VISIBLE);
            }

            // A positive level 2 price shows its row in Brazilian reais, so 9.9 appears as R$
            // 9,90.
            if (produtoSelecionando.getPrecoNivel2() > 0) {
                layout_nivel_2.setVisibility(View.VISIBLE);
                text_preco_nivel_2.setText(NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(produtoSelecionando.getPrecoNivel2()));
            } else {
                image_view_promo.setVisibility(View.GONE);
            }

            // The bulk price row appears only when both price and minimum quantity are positive;
            // minimum 6 at 4.5 fills apartir_de with 6 and R$ 4,50. An entry that is present but
            // has a zero value leaves the row's visibility unchanged.
            if (produtoSelecionando.getPrecoAtacarejo() != null) {
                if (produtoSelecionando.getPrecoAtacarejo().getPreco() > 0 &&
                        produtoSelecionando.getPrecoAtacarejo().getQuantidadeMinima() > 0) {

                    layout_atacarejo.setVisibility(View.VISIBLE);
                    text_preco_atacarejo.setText(getString(R.string.apartir_de, String.valueOf(produtoSelecionando.getPrecoAtacarejo().getQuantidadeMinima()),
                            NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(produtoSelecionando.getPrecoAtacarejo().getPreco())));
                }
            } else {
                layout_atacarejo.setVisibility(View.GONE);
            }

            getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);


            //populando float
            if (produtoSelecionando.getPrecoEmbalagem().size() > 0) {
                // Only packs with more than one unit and a positive price go into the activity's
                // shared special-price list; a single-unit pack or a zero price is skipped. The
                // list is cleared only when the product has packs.
                getMainActivity().precoEmbalagems.clear();
                for (PrecoEmbalagem precoEmbalagem : produtoSelecionando.getPrecoEmbalagem()) {
                    if (precoEmbalagem.getQuantidadeEmbalagem() > 1 && precoEmbalagem.getPreco() > 0) {
                        getMainActivity().precoEmbalagems.add(precoEmbalagem);
                    }
                }
            }

            // The floating menu shows when there are pack prices or the general-data setting is
            // on. The special-price item follows the pack prices and the more-info item follows
            // the setting; with neither, the whole menu is hidden.
            if (Boolean.parseBoolean(PrefsUtil.getExibiDadosGerais(getMainActivity())) && getMainActivity().precoEmbalagems.size() > 0) {
                getMainActivity().float_preco_especiais.setVisibility(View.VISIBLE);
                getMainActivity().float_mais_informacoes.setVisibility(View.VISIBLE);
                getMainActivity().float_menu_auditoria.setVisibility(View.VISIBLE);
            } else if (Boolean.parseBoolean(PrefsUtil.getExibiDadosGerais(getMainActivity())) == false && getMainActivity().precoEmbalagems.size() > 0) {
                getMainActivity().float_preco_especiais.setVisibility(View.VISIBLE);
                getMainActivity().float_mais_informacoes.setVisibility(View.GONE);
                getMainActivity().float_menu_auditoria.setVisibility(View.VISIBLE);
            } else if (Boolean.parseBoolean(PrefsUtil.getExibiDadosGerais(getMainActivity())) && getMainActivity().precoEmbalagems.size() == 0) {
                getMainActivity().float_preco_especiais.setVisibility(View.GONE);
                getMainActivity().float_mais_informacoes.setVisibility(View.VISIBLE);
                getMainActivity().float_menu_auditoria.setVisibility(View.VISIBLE);
            } else {
                getMainActivity().float_menu_auditoria.setVisibility(View.GONE);
            }


            // The activity receives the same product object that is on screen.
            getMainActivity().produtoSelecionando = produtoSelecionando;

            getMainActivity().float_menu_auditoria.close(false);
            getMainActivity().desabilitaLoading(true);
            getMainActivity().float_menu_auditoria.clearFocus();
            getMainActivity().float_menu_auditoria.setFocusable(false);
            getMainActivity().float_menu_auditoria.setFocusableInTouchMode(false);

            // The show-all button follows its setting and is made non-focusable, like the audit
            // menu above.
            if (Boolean.parseBoolean(PrefsUtil.getAuditoriaAllProduto(getContext()))) {
                getMainActivity().float_auditoria_produto_all.setVisibility(View.VISIBLE);

                getMainActivity().float_auditoria_produto_all.clearFocus();
                getMainActivity().float_auditoria_produto_all.setFocusable(false);
                getMainActivity().float_auditoria_produto_all.setFocusableInTouchMode(false);

            } else {
                getMainActivity().float_auditoria_produto_all.setVisibility(View.GONE);
            }
            getMainActivity().navigationView.setCheckedItem(R.id.auditoria_gondula);
            scroll_auditoria_gondula_contagem.setVisibility(View.VISIBLE);
            layout_spinner_loja.setVisibility(View.GONE);

            // The second code field appears and takes focus when Bluetooth is enabled or the
            // search came from an Enter key, so the next code can be entered there and moved into
            // the main field.
            if ((mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) || isKeyCodeEnter) {
                edit_novo_codigo.setVisibility(View.VISIBLE);
                edit_novo_codigo.requestFocus();
            }

        } else {
            // With no product, loading is hidden, the show-all button follows its setting and a
            // warning dialog shows the message_produto_auditoria text.
            getMainActivity().desabilitaLoading(false);
            if (Boolean.parseBoolean(PrefsUtil.getAuditoriaAllProduto(getContext()))) {
                getMainActivity().float_auditoria_produto_all.setVisibility(View.VISIBLE);
            } else {
                getMainActivity().float_auditoria_produto_all.setVisibility(View.GONE);
            }
            isErro = false;
            inicializarDialogDefault(getString(R.string.message_produto_auditoria));
        }
    }

    /**
     * Starts the ZXing scanner through IntentIntegrator with CustomScannerActivity: 1D formats,
     * camera 0, unlocked orientation, no beep, barcode image kept. The integrator is built from
     * getActivity, so the result goes back to the host activity, not to this fragment.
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
    }

    /**
     * Fills the code field with the chosen product's PLU and searches it, like populaProduto.
     */
    @Override
    public void produtoSemBarraOnClickListener(Produto produtoSemBarra) {
        edit_codigo.setText(String.valueOf(produtoSemBarra.getCodigoPlu()));
        procurarProduto(String.valueOf(produtoSemBarra.getCodigoPlu()));
    }

    /**
     * Clears the activity's edited product and reruns onResume, so the screen is rebuilt from the
     * current store and settings.
     */
    public void voltar() {
        getMainActivity().desabilitaLoading(true);
        getMainActivity().produtoAlterado = null;
        this.onResume();
    }

    /**
     * Clears the form, the activity's edited product and the store-choice flag, hides the main
     * header and layout, then reruns onResume. With a saved store of 0 this brings back the store
     * spinner; with a non-zero saved store the form is rebuilt.
     */
    public void trocarLoja() {
        limparCampos(true);
        getMainActivity().produtoAlterado = null;
        postion = 0;
        getMainActivity().layout_informacao_principal.setVisibility(View.GONE);
        getMainActivity().layout_geral.setVisibility(View.GONE);
        this.onResume();
    }
}
