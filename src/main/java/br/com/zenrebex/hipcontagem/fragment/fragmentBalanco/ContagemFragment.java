/*
 * Runs the counting screen of a stock balance. The user enters a PLU, a barcode or a scale
 * barcode, procurarProduto looks the product up in local storage, and the counted amount is added
 * to the local total. That amount is either units or a package count times a package size.
 * procurarProduto fills produtoSelecionando and the quantity views, sends a GET for the server's
 * count and hands focus to the right quantity field. The editor-action listeners then go through
 * confirmation dialogs into salvarDados, which validates with verificarCampos, sums with
 * calculaQuantidade and resets the form with limparCampos. State is shared through fields such as
 * produtoSelecionando, isUnitario, isErro and the scale-barcode strings, and through lists and
 * flags held by MainActivity.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentBalanco;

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
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.CustomScannerActivity;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.dao.BalancoDAO;
import br.com.zenrebex.hipcontagem.dao.ContagemProdutoDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoDAO;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;
import br.com.zenrebex.hipcontagem.tasks.HandlerTask;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapter;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.util.JsonParser;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Must be hosted by MainActivity: every helper casts getActivity() to it and reads its store,
 * selected balance, keyboard manager and shared product lists.
 */
public class ContagemFragment extends Fragment {

    /**
     * <b>quantidade_contagem:</b> Edit utilizado para inserir a quantidade contada de um determinado produto.
     **/
    public EditText edit_quantidade;

    /**
     * <b>edit_qtd_embalagem:</b> Edit utilizado para inserir a quantidade contada de uma determinada embalagem.
     */
    public EditText edit_qtd_embalagem;

    /**
     * <b>edit_codigo:</b> Edit utilizado para inserir o código plu ou código de barras.
     **/
    public EditText edit_codigo;

    /**
     * <b>edit_quantidade_contada_embalagem:</b> Edit utilizado para inserir a quantidade em embalagem.
     */
    public EditText edit_quantidade_contada_embalagem;

    /**
     * <b>text_precoProduto:</b> TextView que recebe o preço do produto, para o formato moeda.
     **/
    private TextView text_precoProduto;

    /**
     * <b>text_descricaoProduto:</b> TextView que recebe descrição do produto.
     **/
    private TextView text_descricaoProduto;
    /**
     * <b>text_qtd_atual_app:</b> TextView que recebe a quantidade atual, atualizada no app.
     **/
    private TextView text_qtd_atual_app;

    /**
     * <b>text_qtd_hipcow:</b> TextView que recebe a quantidade inserida na contagem, através da API.
     **/
    private TextView text_qtd_hipcow;

    /**
     * <b>text_qtd_enviada:</b> TextView que recebe a quantidade de determinado produto enviado ao servidor.
     **/
    private TextView text_qtd_enviada;

    /**
     * <b>image_view_limpar_codigo:</b> ImageView que permite limpar o código digitado.
     **/
    private ImageView image_view_limpar_codigo;

    /**
     * <b>image_view_limpar_qtd:</b> ImageView que permite limpar a quantidade digitada.
     **/
    private ImageView image_view_limpar_qtd;

    /**
     * <b>image_view_limpar_quantidade_contagem:</b> ImageView que permite limpar a quantidade da caixa digitada.
     **/
    private ImageView image_view_limpar_quantidade_contagem;

    /**
     * <b>image_view_limpar_qtd_embalagem:</b> ImageView que permite limpar a quantidade de emabalagem digitada.
     **/
    private ImageView image_view_limpar_qtd_embalagem;

    /**
     * <b>text_codigo_digitado:</b> TextView que mostra o código da última leitura efetuada.
     **/
    private TextView text_codigo_digitado;

    /**
     * <b>text_descricao:</b> TextView que mostra a descrição da última leitura efetuada.
     **/
    private TextView text_descricao;

    /**
     * <b>text_qtd_digitada:</b> TextView que mostra a quantidade digitada da última leitura efetuada.
     **/
    private TextView text_qtd_digitada;

    /**
     * <b>layout_uniario:</b> LinearLayout referente ao embalagem de uma única unidade.
     **/
    private LinearLayout layout_unitario;

    /**
     * <b>layout_embalagem:</b> LinearLayout referente a caixa embalagem.
     **/
    private LinearLayout layout_embalagem;

    /**
     * <b>produto:</b> objeto do tipo produto que recebe a amarração com o plu, descrição e preço.
     **/
    private Produto produtoSelecionando = null;

    /**
     * <b>isUnitario:</b> Boolean que verifica se está selecionado a unitário.
     **/
    private boolean isUnitario = true;

    /**
     * <b>isErro:</b> Boolean que verifica se houve erro na resposta do servidor.
     **/
    private boolean isErro;

    /**
     * <b>isBalancoFechado:</b> Boolean que verifica se o balanço foi finalizado no Hipcow.
     **/
    private boolean isBalancoFechado = false;

    /**
     * <b>isQuantidade:</b> Boolean que indica se a confirmação se refere à quantidade contada em embalagem (e não à quantidade por embalagem).
     **/
    private boolean isQuantidade;
    /**
     * <b>codigoBarrasDigitado:</b> String que carrega o código do produto extraído do código de barras da balança.
     **/
    private String codigoBarrasDigitado = "";

    /**
     * <b>quantidadeDigitado:</b> String que recebe a quantidade extraída do código de barras da balança.
     **/
    private String quantidadeDigitado = "";

    /**
     * <b>preço:</b> String que recebe o preço extraído do código de barras da balança.
     **/
    private String preco = "";

    /********************************************************************************************
     *
     * TASK - BUSCA A QUANTIDADE CONTADA DO PRODUTO NO SERVIDOR
     *
     ********************************************************************************************/

    /**
     * <b>handlerBuscaContagemHipcoW</b> Handler que trata a resposta da busca da quantidade contada no servidor.
     **/
    private HandlerTask handlerBuscaContagemHipcoW = new HandlerTaskAdapter() {
        // Runs when the server answers the count query sent by procurarProduto. The body is parsed
        // as a JSON number. The null check skips the update if the form was cleared while the
        // request was in flight.
        @Override
        public void onSuccess(String valueRead) {
            if (produtoSelecionando != null) {
                Double quantidade = new JsonParser<Double>(Double.class).toObject(valueRead);
                // Dots in the formatted text become commas for display, like the other quantity
                // views; calculaQuantidade turns them back when it reads text_qtd_atual_app.
                String quantidadeFomatada = getString(R.string.quantidade, quantidade).replace(".", ",");
                text_qtd_hipcow.setText(quantidadeFomatada);
            }
        }

        @Override
        public void onError(Exception erro) {
            // Hides the keyboard from both input fields before the dialog opens, so the message is
            // shown without the keyboard over it.
            getMainActivity().methodManager.hideSoftInputFromWindow(edit_quantidade.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // Must be set before inicializarDialogErro, which reads it to pick the error layout
            // instead of the warning one.
            isErro = true;
            // A closed balance is detected by comparing the whole message with text built from the
            // selected balance code. For example, code 15 gives "O balanço 15 está fechado.". Any
            // other wording falls through to the generic branch.
            if (("O balanço " + getMainActivity().getBalancoSelecionado().getCodigo() + " está fechado.").equals(erro.getMessage())) {
                // The dialog's OK button reads this flag to decide whether to discard the local
                // count.
                isBalancoFechado = true;
                inicializarDialogErro("O balanço " + getMainActivity().getBalancoSelecionado().getCodigo() + " foi finalizado e a contagem será apagada.");
            } else {
                String mensagemErro = "";
                if (erro.getMessage() != null && !erro.getMessage().isEmpty()) {
                    // Known transport and HTTP messages map to short user texts. The first is
                    // matched as a substring and the rest as whole messages ignoring case; any
                    // other non-empty message is shown as it is.
                    if (erro.getMessage().contains("failed to connect to")) {
                        mensagemErro = mensagemErro + "Não foi possível conectar-se ao servidor";
                    } else if ("connect timed out".equalsIgnoreCase(erro.getMessage()) || "timeout".equalsIgnoreCase(erro.getMessage())) {
                        mensagemErro = mensagemErro + "Tempo de conexão excedido";
                    } else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(erro.getMessage())) {
                        mensagemErro = mensagemErro + "Refaça o login no aplicativo";
                    } else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(erro.getMessage())) {
                        mensagemErro = mensagemErro + "Problema no servidor";
                    } else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(erro.getMessage())) {
                        mensagemErro = mensagemErro + "Perda de conexão com o servidor";
                    } else {
                        mensagemErro = mensagemErro + erro.getMessage();
                    }
                } else {
                    // A null or empty message is reported as a server problem.
                    mensagemErro = mensagemErro + "Problema no servidor";
                }
                // The stack trace is rendered into a string so PrefsUtil.geradorLogs can store it
                // together with the class name, the handler name and the raw message, before the
                // user sees the mapped text.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                erro.printStackTrace(pw);
                PrefsUtil.geradorLogs(getMainActivity(), getClass().getName(), "handlerBuscaContagemHipcoW", erro.getMessage(), sw.toString());
                inicializarDialogErro(mensagemErro);
            }
        }

        // No preparation is needed before the request, so this hook does nothing.
        @Override
        public void onPreHandle() {

        }
    };

    /********************************************************************************************
     * FUNÇÕES AUXILIARES
     *********************************************************************************************/

    /**
     * Método set edit codigo.
     *
     * @param s <b>s</b> String a ser adicionada ao campo de código, a primeiro parâmetro.
     */
    public void setEdit_codigo(String s) {
        // The text goes through Long so leading zeros are dropped before it reaches edit_codigo,
        // whose watcher trims text that starts with zero. The lookup still gets the original
        // string, whose length decides barcode versus PLU, so "0012345" shows 12345 but is
        // searched as a 7-digit barcode. setText also fires the code watcher, which clears the
        // previous product before procurarProduto runs. A non-numeric string makes parseLong
        // throw.
        edit_codigo.setText(String.valueOf(Long.parseLong(s)));
        procurarProduto(s);
    }

    /********************************************************************************************
     *
     * FUNÇÕES DAS INTERFACES
     *
     ********************************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every widget and registers the listeners that drive lookup and saving. It then
        // adapts the layout to the package preference, the camera and the list of products without
        // barcode.
        getMainActivity().desabilitaLoading(true);
        View view = inflater.inflate(R.layout.fragment_contagem, container, false);
        getMainActivity().layout_geral.setVisibility(View.VISIBLE);
        text_qtd_atual_app = (TextView) view.findViewById(R.id.text_qtd_atual_app);
        text_qtd_hipcow = (TextView) view.findViewById(R.id.text_qtd_hipcow);
        text_qtd_enviada = (TextView) view.findViewById(R.id.text_qtd_enviada);
        text_descricaoProduto = (TextView) view.findViewById(R.id.text_descricao_produto);
        text_precoProduto = (TextView) view.findViewById(R.id.text_perco_produto_contagem);
        text_descricao = (TextView) view.findViewById(R.id.text_descricao);
        text_codigo_digitado = (TextView) view.findViewById(R.id.text_codigo_digitado);
        text_qtd_digitada = (TextView) view.findViewById(R.id.text_qtd_digitada);
        layout_unitario = (LinearLayout) view.findViewById(R.id.layout_unitario);
        layout_embalagem = (LinearLayout) view.findViewById(R.id.layout_embalagem);
        edit_codigo = (EditText) view.findViewById(R.id.edit_codigo);
        edit_quantidade = (EditText) view.findViewById(R.id.edit_quantidade_contagem);
        edit_qtd_embalagem = (EditText) view.findViewById(R.id.edit_qtd_embalagem);
        edit_quantidade_contada_embalagem = (EditText) view.findViewById(R.id.edit_quantidade_contada_embalagem);
        // Focus starts on the code field, where every count begins.
        edit_codigo.requestFocus();
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.rg_contagem);
        ImageButton btn_scan_barcode = (ImageButton) view.findViewById(R.id.btn_scan_barcode);
        image_view_limpar_codigo = (ImageView) view.findViewById(R.id.image_view_limpar_codigo);
        image_view_limpar_qtd = (ImageView) view.findViewById(R.id.image_view_limpar_qtd);
        image_view_limpar_quantidade_contagem = (ImageView) view.findViewById(R.id.image_view_limpar_quantidade_contagem);
        image_view_limpar_qtd_embalagem = (ImageView) view.findViewById(R.id.image_view_limpar_qtd_embalagem);
        /**
         * ClickListener para funcionalidade desta interface.
         **/
        image_view_limpar_codigo.setOnClickListener(view12 -> limparCampos(true));
        // The code clear button resets the whole form through limparCampos(true). These three
        // clear buttons only empty their own field and leave the product selected.
        image_view_limpar_qtd.setOnClickListener(view13 -> edit_quantidade.setText(""));
        image_view_limpar_quantidade_contagem.setOnClickListener(view14 -> edit_quantidade_contada_embalagem.setText(""));
        image_view_limpar_qtd_embalagem.setOnClickListener(view15 -> edit_qtd_embalagem.setText(""));

        // The code field gets a click listener only when Bluetooth is present and enabled. Inside
        // it, the lookup runs only for clicks delivered outside touch mode, such as a key event
        // activating the field, so tapping the field does not search.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            edit_codigo.setOnClickListener(view13 -> {
                if (!view13.isInTouchMode()) {
                    procurarProduto(edit_codigo.getText().toString());
                }
            });
        }

        LinearLayout layout_scan_barcode = (LinearLayout) view.findViewById(R.id.layout_scan_barcode);

        // Hides the scan button's container on devices without a camera.
        if (!getMainActivity().celularTemCamera) {
            layout_scan_barcode.setVisibility(View.GONE);
        }

        /**
         * OnEditorActionListener para o EditText de código.
         **/
        edit_codigo.setOnEditorActionListener((textView, i, keyEvent) -> {
            // Next on the soft keyboard, or Enter from a hardware key, starts the lookup with the
            // current text. Any other action returns false and is left to the system.
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                procurarProduto(edit_codigo.getText().toString());
                handled = true;
            }
            return handled;
        });

        // Keeps the clear icons in step with typing and drops the selected product as soon as the
        // code changes.
        edit_codigo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every length satisfies at least one of these comparisons, so each edit clears
                // the product, its quantities and the scale-barcode strings while keeping the
                // typed code. A new lookup is needed before anything can be saved.
                if (s.length() < 7 || s.length() > 14 || s.length() < 1 || s.length() > 6) {
                    limparCampos(false);
                }
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                if (length > 0) {
                    // Accepts only up to 15 digits with no leading zero. When an edit breaks the
                    // pattern, the last character is removed, for example a 0 typed into an empty
                    // field or a 16th digit. The deletion fires this watcher again with the
                    // shorter text.
                    if (!Pattern.matches("^([1-9][0-9]{0,14})?$", s)) {
                        s.delete(length - 1, length);
                    }
                }
                if (length == 0) {
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }
        });

        /**
         * OnEditorActionListener para o EditText quantidade em unidade.
         **/
        edit_quantidade.setOnEditorActionListener((textView, i, keyEvent) -> {
            boolean handled = false;
            // 28: scan code da tecla Enter
            if (i == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getScanCode() == 28)) {
                // A quantity with a decimal point is saved at once, and so is a whole number of up
                // to four digits. Five or more digits, 10000 and up, first ask for confirmation,
                // and the event stays unhandled while the dialog is open. For example, "1.5" and
                // "250" save, while "12345" asks. An empty field also goes to salvarDados, whose
                // validation reports it.
                if (edit_quantidade.getText().toString().contains(".")) {
                    salvarDados();
                    handled = true;
                } else if (edit_quantidade.getText().toString().length() > 4) {
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_quantidade.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Yes in this dialog calls salvarDados; No clears this field and reopens the
                    // keyboard on it.
                    inicializarDialogQuestion(getString(R.string.message_quantidade_digitada, edit_quantidade.getText().toString()));
                } else if (edit_quantidade.getText().toString().length() <= 4) {
                    salvarDados();
                    handled = true;
                }
            }
            return handled;
        });

        // Gaining focus shows the field's clear icon and losing focus hides it. The text watchers
        // can show it again while the user types.
        edit_codigo.setOnFocusChangeListener((view14, isOnFocus) -> {
            if (isOnFocus) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_codigo.setVisibility(View.GONE);
            }
        });

        edit_quantidade.setOnFocusChangeListener((view15, isOnFocus) -> {
            if (isOnFocus) {
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_qtd.setVisibility(View.GONE);
            }
        });

        // Typing a unit quantity shows only its own clear icon and hides the code and package
        // ones.
        edit_quantidade.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                if (length > 0) {
                    // Allows up to seven integer digits and an optional point with up to three
                    // decimals, so the largest value typed is 9999999.999. A keystroke that breaks
                    // the pattern removes the last character: "1.2345" becomes "1.234", and an
                    // eighth integer digit is dropped. Commas are rejected, which is why values
                    // derived from scale barcodes are written with a point.
                    if (!Pattern.matches("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$", s)) {
                        s.delete(length - 1, length);
                    }
                }
                if (length == 0) {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                }
            }
        });

        btn_scan_barcode.setOnClickListener(view16 -> {
            // The preference is stored as text and parsed. When it reads "true" the scanner opens
            // at once; otherwise MainActivity shows its informative dialog instead.
            if (Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext()))) {
                montaScan();
            } else {
                getMainActivity().inicializarDialoInformativo();
            }
        });

        /**
         * OnEditorActionListener para o EditText quantidade em embalagem.
         **/
        edit_quantidade_contada_embalagem.setOnEditorActionListener((textView, i, keyEvent) -> {
            boolean handled = false;
            // Next or Enter in the package count moves to the package size field. The keyboard is
            // requested 20 ms later, after the focus change has been posted.
            if (i == EditorInfo.IME_ACTION_NEXT || (keyEvent != null && keyEvent.getScanCode() == 28)) {
                edit_qtd_embalagem.requestFocus();
                edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                handled = true;
            }
            return handled;
        });

        edit_quantidade_contada_embalagem.setOnFocusChangeListener((view19, isOnFocus) -> {
            if (isOnFocus) {
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
            }
        });

        // Typing a package count shows its clear icon and hides the code and package-size ones.
        edit_quantidade_contada_embalagem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();

                if (length > 0) {
                    // Same limit as the unit field: seven integer digits, an optional point and up
                    // to three decimals, with the offending last character removed.
                    if (!Pattern.matches("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$", s)) {
                        s.delete(length - 1, length);
                    }
                }
                if (length == 0) {
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                }

            }
        });

        edit_qtd_embalagem.setOnFocusChangeListener((view110, isOnFocus) -> {
            if (isOnFocus) {
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }
        });

        // Typing a package size shows its clear icon and hides the code and unit ones.
        edit_qtd_embalagem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                if (length > 0) {
                    // Package size is a whole number of at most four digits, 0 to 9999. Typing a
                    // point deletes it, so the size field accepts digits only.
                    if (!Pattern.matches("^([0-9][0-9]{0,3})?$", s)) {
                        s.delete(length - 1, length);
                    }
                }
                if (length == 0) {
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                }
            }
        });

        edit_qtd_embalagem.setOnEditorActionListener((textView, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getScanCode() == 28)) {
                // Decides between saving and confirming. A count with a point and a size of up to
                // three digits saves. A count of five or more characters without a point, with a
                // small size, asks about the count. A four-digit size asks about the size whatever
                // the count is. Anything else saves. For example, count 3 with size 12 saves, and
                // count 3 with size 1200 asks about 1200.
                if (edit_quantidade_contada_embalagem.getText().toString().contains(".") && edit_qtd_embalagem.getText().toString().length() <= 3) {
                    salvarDados();
                    handled = true;
                } else if (edit_quantidade_contada_embalagem.getText().toString().length() > 4 && edit_qtd_embalagem.getText().toString().length() <= 3) {
                    // isQuantidade tells the dialog's No button which of the two package fields to
                    // clear and refocus.
                    isQuantidade = true;
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_quantidade_contada_embalagem.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    inicializarDialogQuestion(getString(R.string.message_quantidade_digitada, edit_quantidade_contada_embalagem.getText().toString()));
                } else if (edit_qtd_embalagem.getText().toString().length() > 3) {
                    isQuantidade = false;
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_qtd_embalagem.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    inicializarDialogQuestion(getString(R.string.message_quantidade_embalagem_digitada, edit_qtd_embalagem.getText().toString()));
                } else {
                    salvarDados();
                    handled = true;
                }
            }
            return handled;
        });

        // Switches between unit and package entry. isUnitario is read by the lookup, validation,
        // summing and dialogs, so it must match the visible layout. Here the quantity fields are
        // enabled only when a product is selected; otherwise they keep the disabled state set by
        // limparCampos.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_contagem_unitario:
                    isUnitario = true;
                    layout_unitario.setVisibility(View.VISIBLE);
                    layout_unitario.setFocusable(true);
                    layout_unitario.setFocusableInTouchMode(true);
                    layout_embalagem.setVisibility(View.GONE);
                    layout_embalagem.setFocusable(false);
                    layout_embalagem.setFocusableInTouchMode(false);
                    if (produtoSelecionando != null) {
                        edit_quantidade.setEnabled(true);
                        edit_quantidade.requestFocus();
                    }
                    break;
                case R.id.rb_contagem_embalagem:
                    isUnitario = false;
                    layout_unitario.setVisibility(View.GONE);
                    layout_unitario.setFocusable(false);
                    layout_unitario.setFocusableInTouchMode(false);
                    layout_embalagem.setVisibility(View.VISIBLE);
                    layout_embalagem.setFocusable(true);
                    layout_embalagem.setFocusableInTouchMode(true);
                    if (produtoSelecionando != null) {
                        edit_quantidade.setEnabled(false);
                        edit_quantidade_contada_embalagem.setEnabled(true);
                        edit_qtd_embalagem.setEnabled(true);
                        edit_quantidade_contada_embalagem.requestFocus();
                    }
                    break;
            }
        });

        // Without the package preference, the unit layout is forced visible and the package layout
        // hidden, so isUnitario keeps its default of true.
        if (Boolean.parseBoolean(PrefsUtil.getHabilitaEmbalagem(getContext()))) {
            radioGroup.setVisibility(View.VISIBLE);
        } else {
            layout_unitario.setVisibility(View.VISIBLE);
            layout_embalagem.setVisibility(View.GONE);
        }

        // Shows the floating button for products without barcode while MainActivity still holds
        // any of them.
        if (getMainActivity().produtosSemBarra != null && getMainActivity().produtosSemBarra.size() > 0) {
            getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Método que exibe os dados da última leitura registrada.
     */
    private void popularUltimo() {
        // Copies the last saved reading held by MainActivity into the three summary views; a null
        // code is shown as empty text. Nothing changes when no reading exists.
        if (getMainActivity().ultimaLeituraContagem != null) {
            text_codigo_digitado.setText(String.valueOf(getMainActivity().ultimaLeituraContagem.getCoidgo() == null ? "" : getMainActivity().ultimaLeituraContagem.getCoidgo()));
            text_descricao.setText(getMainActivity().ultimaLeituraContagem.getDescricao());
            text_qtd_digitada.setText(getString(R.string.quantidade, getMainActivity().ultimaLeituraContagem.getQuantidade()).replace(".", ","));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().mostraBotaoMenu(0);
        getMainActivity().layout_geral.setVisibility(View.VISIBLE);
        getMainActivity().progressbar_geral.setVisibility(View.GONE);
        // montaScan sets scan_usado to 1, so returning from the camera scanner keeps the form. A
        // resume with the flag at 0 starts from a clean form.
        if (getMainActivity().getScan_usado() == 0) {
            limparCampos(true);
        }
        popularUltimo();
    }

    /**
     * Método que limpa campos.
     *
     * @param isSave : Boolean que verifica se é permitido limpar por completo o campo de plu/código de barras.
     */
    private void limparCampos(boolean isSave) {
        // Resets the selection and every quantity, and disables the quantity fields so nothing can
        // be counted until a lookup succeeds. The scale-barcode strings are emptied too, because
        // procurarProduto treats a non-empty codigoBarrasDigitado as a sign that the quantities
        // came from a scale barcode.
        text_precoProduto.setText("");
        text_descricaoProduto.setText("");
        text_qtd_atual_app.setText("");
        produtoSelecionando = null;
        codigoBarrasDigitado = "";
        quantidadeDigitado = "";
        preco = "";
        edit_quantidade.setText("");
        edit_quantidade.setEnabled(false);
        edit_qtd_embalagem.setText("");
        edit_qtd_embalagem.setEnabled(false);
        edit_quantidade_contada_embalagem.setText("");
        edit_quantidade_contada_embalagem.setEnabled(false);
        // The code watcher passes false so the code being typed is kept; true also empties the
        // code and moves focus back to it.
        if (isSave) {
            edit_codigo.setText("");
            edit_codigo.requestFocus();
        }
    }

    /**
     * Método que monta AlertdialogQuestion para quando a contagem não existir.
     */
    private void inicializarDialog() {
        // Infla a view Dialog para ser montada.
        View dialog = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);
        // Objetos referente a UI Dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(dialog).show();
        /**
         * TextView que informa mensagem exibida na tela .
         **/
        final TextView text_alert_dialog_default_question = (TextView) dialog.findViewById(R.id.text_message_default_question);
        // procurarProduto opens this dialog when naoExistePluBalanco reports true. It cannot be
        // cancelled, so one of its two buttons must close it.
        text_alert_dialog_default_question.setText(getString(R.string.message_balanco_produto));
        // Ícone exibido apenas em versões antigas do sdk.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            /**
             * ImageView -  imagem_icon, recebe o ícone de acordo com versão do sdk.
             **/
            final ImageView image_view_icone = (ImageView) dialog.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }

        /**
         * Button para efetuar click no sim ou não.
         **/
        Button btn_sim, btn_nao;

        // Método para pegar o resource do button sim, que processa a ação que será concluída
        btn_sim = (Button) dialog.findViewById(R.id.btn_sim);
        // Método para pegar o resource do button não.
        btn_nao = (Button) dialog.findViewById(R.id.btn_nao);

        // Method OnClickListener() para fecar o dialog e confirmar a ação.
        btn_sim.setOnClickListener(view -> {
            // Clicks act only in touch mode, so a key press that activates the button does
            // nothing. Yes adds the PLU to the selected balance in storage and appends the product
            // to both MainActivity lists. It then enables and focuses the unit quantity field.
            if (view.isInTouchMode()) {

                new BalancoDAO(getMainActivity()).inserirItenBalanco(getMainActivity().loja.getCod(),
                        getMainActivity().getBalancoSelecionado().getCodigo(), produtoSelecionando.getCodigoPlu());
                getMainActivity().produtosSemBarra.add(produtoSelecionando);
                getMainActivity().produtosSemBarraAlterar.add(produtoSelecionando);
                // Both lists are re-sorted after each insertion so they stay in ascending PLU
                // order.
                Collections.sort(getMainActivity().produtosSemBarra, (produto, produto2) -> java.lang.Integer.compare(produto.getCodigoPlu(), produto2.getCodigoPlu()));
                Collections.sort(getMainActivity().produtosSemBarraAlterar, (produto, produto2) -> java.lang.Integer.compare(produto.getCodigoPlu(), produto2.getCodigoPlu()));
                edit_quantidade.setEnabled(true);
                edit_quantidade.requestFocus();
                alertDialog.dismiss();
            }
        });

        // Method OnClickListener() para fecar o dialog e negar a ação.
        btn_nao.setOnClickListener(view -> {
            if (view.isInTouchMode()) {
                // No abandons the product: the whole form, code included, is cleared.
                limparCampos(true);
                alertDialog.dismiss();
            }
        });

    }

    /**
     * Método que monta AlertDialogQuestion para quando a quantidade for acima de 9999.
     *
     * @param mensagem : String com texto informando a validação.
     */
    private void inicializarDialogQuestion(String mensagem) {
        // Infla a view Dialog para ser montada.
        View dialog = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);
        // Objetos referente a UI Dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(dialog).show();
        /**
         * TextView que informa mensagem exibida na tela .
         **/
        final TextView text_alert_dialog_default_question = (TextView) dialog.findViewById(R.id.text_message_default_question);
        // The caller has already hidden the keyboard, so the question is shown on its own.
        text_alert_dialog_default_question.setText(mensagem);
        // Ícone exibido apenas em versões antigas do sdk.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            /**
             * ImageView -  imagem_icon, recebe o ícone de acordo com versão do sdk.
             **/
            final ImageView image_view_icone = (ImageView) dialog.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }

        /**
         * Button para efetuar click no sim ou não.
         **/
        Button btn_sim, btn_nao;

        // Método para pegar o resource do button sim, que processa a ação que será concluída
        btn_sim = (Button) dialog.findViewById(R.id.btn_sim);
        // Método para pegar o resource do button não.
        btn_nao = (Button) dialog.findViewById(R.id.btn_nao);

        // Method OnClickListener() para fecar o dialog e confirmar a ação.
        btn_sim.setOnClickListener(view -> {
            if (view.isInTouchMode()) {
                // Yes saves the values as typed; salvarDados still validates them and checks the
                // total limit.
                salvarDados();
                alertDialog.dismiss();
            }
        });

        // Method OnClickListener() para fecar o dialog e negar a ação.
        btn_nao.setOnClickListener(view -> {
            if (view.isInTouchMode()) {
                // No clears the value in question and reopens the keyboard on it. In unit mode
                // that is the unit field; otherwise isQuantidade, set by the caller, picks the
                // package count or the package size.
                if (isUnitario) {
                    edit_quantidade.setText("");
                    edit_quantidade.requestFocus();
                    edit_quantidade.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
                    edit_quantidade.setFocusableInTouchMode(true);
                } else {
                    if (isQuantidade) {
                        edit_quantidade_contada_embalagem.setText("");
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                        edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                    } else {
                        edit_qtd_embalagem.setText("");
                        edit_qtd_embalagem.requestFocus();
                        edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                        edit_qtd_embalagem.setFocusableInTouchMode(true);
                    }
                }
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Método que monta AlertdialogErro para exibir mensagem erro para o usuário
     *
     * @param mensagem : String com texto informando a validação
     **/
    private void inicializarDialogErro(String mensagem) {
        // Método para mostrar o layout do dialog.
        View dialog = getMainActivity().getLayoutInflater().inflate(isErro ? R.layout.dialog_default_alert_error : R.layout.dialog_default_alert_warning, null);
        // Objetos referente a UI Dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(dialog).show();
        // The layout above follows isErro as last assigned. Callers that do not set it, such as
        // verificarCampos, get the style of the previous message. The activity window is also
        // switched to pan rather than resize when the keyboard shows.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            /**
             * ImageView -  imagem_icon, recebe o ícone de acordo com versão do sdk.
             **/
            final ImageView image_view_icone = (ImageView) dialog.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        /**
         * TextView que informa mensagem exibida na tela .
         **/
        final TextView text_dialog_erro = (TextView) dialog.findViewById(R.id.text_message_default_alert);
        text_dialog_erro.setText(mensagem);
        /**
         * Button mostrado na tela do dialog .
         **/
        Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(view -> {
            if (view.isInTouchMode()) {
                // On a closed balance, OK deletes the local count for this store and balance and
                // leaves the screen through mudarFragmentBalanco(2); otherwise it only closes the
                // dialog.
                if (isBalancoFechado) {
                    new BalancoDAO(getMainActivity()).excluirContagem(getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo());
                    getMainActivity().mudarFragmentBalanco(2);
                }
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Método que soma a quantidade selecionada com a quantidade atual.
     */
    private double calculaQuantidade() {
        // Returns the new running total: the entered amount plus the current total shown in
        // text_qtd_atual_app, read back by turning its comma into a point. Unit mode uses the
        // single field, and package mode multiplies count by size. For example, a current "12,5"
        // with 4 packages of 12 gives 48 + 12.5 = 60.5. It needs a loaded product and validated
        // fields, or parseDouble throws.
        double quantidadeSelecionada;
        double quantidadeAtual;
        if (isUnitario) {
            quantidadeSelecionada = Double.parseDouble(edit_quantidade.getText().toString().trim());
            quantidadeAtual = Double.parseDouble(text_qtd_atual_app.getText().toString().trim().replace(",", "."));
        } else {
            quantidadeSelecionada = Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()) * Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
            quantidadeAtual = Double.parseDouble(text_qtd_atual_app.getText().toString().trim().replace(",", "."));
        }
        return quantidadeSelecionada + quantidadeAtual;
    }

    /**
     * Método de validação dos campos seleção de produto, seleção de balanço.
     */
    protected boolean verificarCampos() {
        // Counts the checks that pass and compares the count with what each mode needs. Unit mode
        // needs two: the quantity is present and parses. Package mode needs three: the count is
        // present and parses, and the size parses. A failed parse shows a dialog and refocuses the
        // field, and the short count makes the method return false. An empty code reports a
        // missing product.
        final int VALIDADO = 1;
        int campoValidado = 0;
        // Método validação do campo código do produto e código de barras.
        if (!edit_codigo.getText().toString().trim().isEmpty()) {
            if (isUnitario) {
                if (!edit_quantidade.getText().toString().trim().isEmpty()) {
                    campoValidado += VALIDADO;
                    try {
                        Double.parseDouble(edit_quantidade.getText().toString().trim());
                        campoValidado += VALIDADO;
                    } catch (NumberFormatException e) {
                        inicializarDialogErro(getString(R.string.message_invalida_quantidade));
                        edit_quantidade.requestFocus();
                        edit_quantidade.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
                        edit_quantidade.setFocusableInTouchMode(true);
                    }
                } else {
                    inicializarDialogErro(getString(R.string.message_erro_quantidade));
                }
            } else {
                if (!edit_quantidade_contada_embalagem.getText().toString().trim().isEmpty()) {
                    campoValidado += VALIDADO;
                    try {
                        Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim());
                        campoValidado += VALIDADO;
                    } catch (NumberFormatException e) {
                        inicializarDialogErro(getString(R.string.message_invalida_quantidade));
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                        edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                    }
                } else {
                    inicializarDialogErro(getString(R.string.message_erro_quantidade));
                    // An empty package count stops at once, before the size is checked, so only
                    // one dialog appears.
                    return false;
                }
                if (!edit_qtd_embalagem.getText().toString().trim().isEmpty()) {
                    try {
                        Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
                        campoValidado += VALIDADO;
                    } catch (NumberFormatException e) {
                        inicializarDialogErro(getString(R.string.message_invalida_quantidade));
                        edit_qtd_embalagem.requestFocus();
                        edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                        edit_qtd_embalagem.setFocusableInTouchMode(true);
                    }
                } else {
                    inicializarDialogErro(getString(R.string.message_erro_quantidade));
                    edit_qtd_embalagem.requestFocus();
                    edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                    edit_qtd_embalagem.setFocusableInTouchMode(true);
                    return false;
                }
            }
            if (isUnitario) {
                return campoValidado == 2;
            } else {
                return campoValidado == 3;
            }
        } else {
            inicializarDialogErro(getString(R.string.message_erro_produto));
        }
        return false;
    }

    /**
     * Método que recebe o mainActivity do projeto.
     */
    private MainActivity getMainActivity() {
        // getActivity returns null when the fragment is not attached, so every caller expects an
        // attached fragment hosted by MainActivity.
        return (MainActivity) getActivity();
    }

    /**
     * Carregas dados da contagem do produto
     */
    private void procurarProduto(String string) {
        // An empty string does nothing. Otherwise the floating button is hidden during the lookup
        // and shown again in both outcomes below.
        if (!string.isEmpty()) {
            getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);
            // Length decides the lookup. A code of 7 to 14 digits is a barcode searched as a long,
            // and up to 6 digits is a PLU searched as an int; for example, "7891234567895" is a
            // barcode and "1234" a PLU. Any other length skips both lookups and leaves
            // produtoSelecionando as it was.
            if (string.length() >= 7 && string.length() <= 14) {
                produtoSelecionando = new ProdutoDAO(getMainActivity()).buscarProdutoCodBarra(getMainActivity().loja.getCod(), Long.parseLong(string));
            } else if (string.length() <= 6) {
                produtoSelecionando = new ProdutoDAO(getMainActivity()).buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(string));
            }
            // If nothing was found, the code may be a scale barcode. The getDigitoBalanca value
            // must be non-zero, and the code must start with 2, have a permitted length and pass
            // PrefsUtil's validation. The && order matters: codigoBarraBalanca runs last and fills
            // codigoBarrasDigitado and preco or quantidadeDigitado, and the product is then looked
            // up by the PLU it extracted.
            if (produtoSelecionando == null && Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())) != 0
                    && string.substring(0, 1).equals("2")
                    && PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(string.length())
                    && PrefsUtil.validacaoCodigoBalanca(string)
                    && codigoBarraBalanca(string)) {
                produtoSelecionando = new ProdutoDAO(getMainActivity()).buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(codigoBarrasDigitado));
            }
            if (produtoSelecionando != null) {
                // verificarPluBalanco supplies the current local total for this PLU in the
                // selected balance. It is shown in text_qtd_atual_app, where calculaQuantidade
                // later reads it back.
                double quantidade = new BalancoDAO(getMainActivity()).verificarPluBalanco(getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo(), produtoSelecionando.getCodigoPlu());
                // Quantidade máxima: bloqueia a edição das quantidades.
                if (quantidade == 9999999.999) {
                    edit_quantidade.setEnabled(false);
                    edit_qtd_embalagem.setEnabled(false);
                    edit_quantidade_contada_embalagem.setEnabled(false);
                } else {
                    if (isUnitario) {
                        edit_quantidade.setEnabled(true);
                    } else {
                        edit_quantidade_contada_embalagem.setEnabled(true);
                        edit_qtd_embalagem.setEnabled(true);
                        image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
                    }
                }
                // When that preference is true, the package size stored with the product fills the
                // size field.
                if (Boolean.parseBoolean(PrefsUtil.getImportarEmbalagemHipcow(getContext()))) {
                    edit_qtd_embalagem.setText(String.valueOf(produtoSelecionando.getQuantidadeEmbalagem()));
                }
                String quantidadeFomatada = getString(R.string.quantidade, quantidade).replace(".", ",");
                text_qtd_atual_app.setText(quantidadeFomatada);
                // When naoExistePluBalanco reports true, the confirmation dialog opens, and quantity
                // entry stays disabled until "Yes" is pressed.
                if (new BalancoDAO(getMainActivity()).naoExistePluBalanco(getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo(), produtoSelecionando.getCodigoPlu())) {
                    inicializarDialog();
                    quantidadeFomatada = getString(R.string.quantidade, quantidade).replace(".", ",");
                    text_qtd_atual_app.setText(quantidadeFomatada);
                }
                // With isIpIncorreto set, no request is sent and the server count shows the
                // offline text. Otherwise a GET asks for this store, PLU and balance, with the
                // device's MAC address and serial, and handlerBuscaContagemHipcoW receives the
                // answer.
                if (getMainActivity().isIpIncorreto) {
                    text_qtd_hipcow.setText(getString(R.string.offline));
                } else {
                    new TaskRest(TaskRest.RequestMethod.GET, handlerBuscaContagemHipcoW, getMainActivity(), PrefsUtil.getToken(getContext())).execute(
                            PrefsUtil.getEndereco(getContext()) + String.format(
                                    "/api/Contagem/GetContagem?loja=%s&plu=%s&balanco=%s&macaddress=%s&serial=%s",
                                    String.valueOf(getMainActivity().loja.getCod()),
                                    String.valueOf(produtoSelecionando.getCodigoPlu()),
                                    String.valueOf(getMainActivity().getBalancoSelecionado().getCodigo()),
                                    getMainActivity().androidInformation.getMacAddress(),
                                    getMainActivity().androidInformation.getSerial()));
                }
                // The amount of this PLU already sent comes from the local history; zero is shown
                // formatted like any other value.
                double quantidadeEnviada = new HistoricoDAO(getMainActivity()).buscarQuantidadeProdutoEnviado(getMainActivity().loja.getCod(),
                        getMainActivity().getBalancoSelecionado().getCodigo(), produtoSelecionando.getCodigoPlu());
                if (quantidadeEnviada != 0) {
                    String quatidadeEnviadaFormatada = getString(R.string.quantidade, quantidadeEnviada).replace(".", ",");
                    text_qtd_enviada.setText(quatidadeEnviadaFormatada);
                } else {
                    String quatidadeEnviadaFormatada = getString(R.string.quantidade, quantidadeEnviada).replace(".", ",");
                    text_qtd_enviada.setText(quatidadeEnviadaFormatada);
                }
                text_descricaoProduto.setText(produtoSelecionando.getDescricao());
                // The unit price is formatted as currency with the pt-BR locale.
                text_precoProduto.setText(NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(produtoSelecionando.getValorUn()));
                // A non-empty codigoBarrasDigitado means the code was read as a scale barcode, so
                // the quantity field of the current mode is filled. When getCodeBarBalanco is
                // true, the quantity is the price divided by the unit price; a barcode worth 15.00
                // for a product at 30.00 fills the formatted value of 0.5. Otherwise the weight
                // decoded from the barcode is used as is. The cursor goes to the end so further
                // typing appends.
                if (!"".equals(codigoBarrasDigitado)) {
                    if (isUnitario) {
                        if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                            // Commas from the formatted string become points, because the quantity
                            // watcher only accepts a point as decimal separator.
                            edit_quantidade.setText(getString(R.string.quantidade, Double.parseDouble(preco) / produtoSelecionando.getValorUn()).replace(",", ".").trim());
                            edit_quantidade.setSelection(getString(R.string.quantidade, Double.parseDouble(preco) / produtoSelecionando.getValorUn()).replace(",", ".").trim().length());
                        } else {
                            edit_quantidade.setText(quantidadeDigitado);
                            edit_quantidade.setSelection(edit_quantidade.getText().toString().length());
                        }
                    } else {
                        if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                            edit_quantidade_contada_embalagem.setText(getString(R.string.quantidade, Double.parseDouble(preco) / produtoSelecionando.getValorUn()).replace(",", ".").trim());
                            edit_quantidade_contada_embalagem.setSelection(getString(R.string.quantidade, Double.parseDouble(preco) / produtoSelecionando.getValorUn()).replace(",", ".").trim().length());
                        } else {
                            edit_quantidade_contada_embalagem.setText(quantidadeDigitado);
                            edit_quantidade_contada_embalagem.setSelection(edit_quantidade_contada_embalagem.getText().toString().length());
                        }
                    }
                }
                // At the maximum total, focus returns to the code field for the next product.
                // Otherwise it goes to the quantity field of the current mode, and the keyboard is
                // requested 20 ms later.
                if (quantidade == 9999999.999) {
                    edit_codigo.requestFocus();
                    edit_codigo.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_codigo, 0), 20);
                    edit_quantidade.setFocusableInTouchMode(true);
                } else {
                    if (isUnitario) {
                        edit_quantidade.requestFocus();
                        edit_quantidade.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
                        edit_quantidade.setFocusableInTouchMode(true);
                    } else {
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                        edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                    }
                }
                // The floating button stays visible but is made unfocusable, so key navigation
                // skips it.
                getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                getMainActivity().float_produto_sem_barra.clearFocus();
                getMainActivity().float_produto_sem_barra.setFocusable(false);
                getMainActivity().float_produto_sem_barra.setFocusableInTouchMode(false);
            } else {
                // Not found: isErro false selects the warning layout, and the form is cleared,
                // code included.
                isErro = false;
                getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                inicializarDialogErro(getString(R.string.produtonaoencontrado));
                limparCampos(true);
            }
        }
    }

    /**
     * Decodes a scale barcode into codigoBarrasDigitado plus either preco or quantidadeDigitado,
     * and returns whether this worked. The value field runs from the getDigitoBalanca position up
     * to index 12. The product code runs from index 1 up to that position, or one less when
     * getCodBarBalancaDigito is true. For example, with position 6, "2012340015008" gives value
     * "001500" and code "01234", or "0123" with the flag. Any parse or index failure returns false
     * and may leave some fields set.
     */
    private boolean codigoBarraBalanca(String codigoBarra) {
        boolean sucesso = false;
        int posicaoEnd = Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()));
        if (Boolean.parseBoolean(PrefsUtil.getCodBarBalancaDigito(getContext()))) posicaoEnd = posicaoEnd - 1;
        try {
            if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                // Price barcodes carry cents: dividing by 100 at two decimals, rounding half-even,
                // turns "001500" into 15.00.
                preco = new BigDecimal(codigoBarra.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12)).divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN).toString();
            } else {
                // Weight barcodes carry thousandths, rounded down at three decimals: "001500"
                // becomes 1.500.
                quantidadeDigitado = new BigDecimal(codigoBarra.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12)).divide(new BigDecimal(1000), 3, RoundingMode.FLOOR).toString();
            }
            codigoBarrasDigitado = codigoBarra.substring(1, posicaoEnd);
            sucesso = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sucesso;
    }

    public void populaProdutoSemBarra(Produto p) {
        // setText first fires the code watcher, which clears the previous product. A PLU of up to
        // six digits is then searched as a PLU; a longer one would be treated as a barcode by the
        // length rule in procurarProduto.
        edit_codigo.setText(String.valueOf(p.getCodigoPlu()));
        procurarProduto(String.valueOf(p.getCodigoPlu()));
    }

    /**
     * Validates, checks the limit and stores the new total. When the total is within the limit, it
     * then records the last reading and resets the form for the next code.
     */
    private void salvarDados() {
        if (verificarCampos()) {
            if (isUnitario) {
                // The limit equals the largest value the quantity fields accept. On overflow
                // nothing is stored, and the entry stays for correction.
                if (calculaQuantidade() > 9999999.999) {
                    isErro = true;
                    inicializarDialogErro(getString(R.string.limite_ultrapassado));
                    edit_quantidade.requestFocus();
                    edit_quantidade.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
                    edit_quantidade.setFocusableInTouchMode(true);
                    return;
                } else {
                    // The product is stored with the summed total, not the amount just typed, so a
                    // second count of the same PLU adds to the first. For example, 12.5 saved
                    // before plus 3 now stores 15.5.
                    new ContagemProdutoDAO(getMainActivity()).inserirProdutoContado(new ProdutoContagem(produtoSelecionando.getCodigoPlu(), calculaQuantidade()), getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo());
                }
            } else {
                if (calculaQuantidade() > 9999999.999) {
                    isErro = true;
                    inicializarDialogErro(getString(R.string.limite_ultrapassado));
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                    edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                    return;
                } else {
                    new ContagemProdutoDAO(getMainActivity()).inserirProdutoContado(new ProdutoContagem(produtoSelecionando.getCodigoPlu(), calculaQuantidade()), getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo());
                }
            }
            // The summary must be filled before limparCampos empties the fields and the product
            // these reads depend on. calculaQuantidade still reads the old current total here, so
            // it yields the same sum that was stored.
            getMainActivity().ultimaLeituraContagem.setCoidgo(Long.parseLong(edit_codigo.getText().toString()));
            getMainActivity().ultimaLeituraContagem.setDescricao(produtoSelecionando.getDescricao());
            getMainActivity().ultimaLeituraContagem.setQuantidade(calculaQuantidade());
            if (getMainActivity().produtosSemBarra != null && getMainActivity().produtosSemBarra.size() > 0) {
                // The counted product leaves MainActivity's list of products without barcode;
                // remove matches it by equals.
                getMainActivity().produtosSemBarra.remove(produtoSelecionando);
            }
            popularUltimo();
            limparCampos(true);
        }
    }

    public void montaScan() {
        // Opens the ZXing camera scanner through CustomScannerActivity. It is limited to 1D
        // barcode formats, with rotation allowed, no beep and the barcode image kept. The
        // integrator is built from getActivity(), so the scan result is delivered to the activity
        // rather than to this fragment.
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.setOrientationLocked(false);
        integrator.setPrompt(getString(R.string.message_sacn));
        integrator.setCameraId(0);  // Use a specific camera of the device
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
        // Marks that a scan was started, so onResume keeps the form when the scanner closes.
        getMainActivity().setScan_usado(1);
    }
}
