/*
 * Builds the settings screen that picks the server (a fixed cloud address or a typed local
 * address), the store and many behaviour flags, then persists them. onCreateView reads each flag
 * from PrefsUtil into a field and mirrors it into a switch or radio button; listeners then copy
 * user changes back into those same fields, and nothing is persisted until salvarInformacoes
 * writes every field at once and returns to the login screen. Saving either goes straight to
 * salvarInformacoes or first calls buscarInformacoes, which locks the form and pings the typed
 * address; the ping result reaches MainActivity's handler, not this class. onResume branches on
 * the public configSuccess flag (null, true or false) to fetch stores, build the store spinner or
 * unlock the form. A long-press on the cloud option can open a dialog, gated by a daily password,
 * that sends a CNPJ to a verification endpoint.
 */
package br.com.zenrebex.hipcontagem.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.dao.LojaDAO;
import br.com.zenrebex.hipcontagem.model.Loja;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.tasks.TaskRestChecked;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public class ConfigServerFragment extends Fragment {
    public EditText edit_endereco;
    private ImageView image_view_limpar_endereco;
    /**
     * layout_endereco holds the address entry and is hidden in cloud mode; the balance-barcode
     * layout is shown only when a digit count other than 0 is chosen.
     */
    private LinearLayout layout_endereco, layout_config_parametro_cod_bar_balanca;
    private Button btn_Salvar;
    private Spinner spinner_lojas;
    private RadioGroup rg_config_parametro_digito_bar_balanca;
    private RadioGroup rg_config_parametro_pesquisa_preco_familia;
    private RadioGroup rg_config_parametro_envio_pre_contagem;
    private RadioGroup rg_config_parametro_cod_bar_balanca;
    private RadioGroup rg_tipo_servico;
    private RadioButton rb_cloud, rb_local;

    private Switch switch_config_parametro_validade_data;
    private Switch switch_config_parametro_embalagem_hipcow;
    private Switch switch_config_parametro_codigo_etiqueta;
    private Switch switch_config_parametro_reenvia_pre_contagem;
    private Switch switch_config_parametro_cria_balanco_pre_contagem;
    private Switch switch_config_parametro_exibi_dados_gerais;
    private Switch switch_separar_davs_pedidos;
    private Switch switch_config_parametro_csv_pesquisa_preco;
    private Switch switch_config_parametro_liberacao_automotica_pedidos;
    private Switch switch_config_parametro_contagem_embalagem;
    private Switch switch_config_parametro_validade_data_coleta;
    private Switch switch_config_parametro_bloqueio_produto_separacao;
    private Switch switch_config_parametro_auditoria_all_produto;
    private Switch switch_config_parametro_preco_pesquisa_preco;
    /**
     * The flags below hold the screen's working state. Their initial values are the defaults kept
     * whenever the matching preference string is empty, and salvarInformacoes persists them as
     * they stand when Save succeeds.
     */
    private boolean isCheckedEmbalagem = true;
    private boolean isCheckedEmbalagemHipcow = false;
    private boolean isSubstituir = false, isCodBarBalanco = true, isValidadeData = true, isValidadeDataColeta = false, isRecriarArquivo = false,
            isReenviarPreContagem = true, isCriaBalancoPreContagem = false, isAuditoriaAllProduto = false, isCodigoEtiqueta = false, isCodBarBalancaDigito = false,
            isHabilitaCliqueListProdSeparacao = true, isSepararApenasPedidos = false, isExibiDadosGerais = false, isDesabilitaPrecoPesquisaPreco = false,
            isExportaCSVPesquisaPreco = false, isLiberacaoAutomoticaPedidos = false;
    /**
     * Public and read by the service-type radio logic; true hides the address entry and checks
     * rb_cloud.
     */
    public boolean isCloud = false;
    /**
     * Stored code for the balance digit option: 0 means no balance and 5, 6 or 7 map to the four,
     * five or six digit radio buttons, so the default 5 checks the four-digit option.
     */
    private int digitoBalanca = 5;
    /**
     * Set to 1 or 2 by the price-search radio group; onCreateView also accepts a stored 3 and
     * checks the same button as 1.
     */
    private int pesquisaPrecoFamilia = 1;
    private String endereco = "http://";
    private LottieAnimationView progressbar_config_serve;
    private TextView text_erro_config_serv;
    /**
     * True while the CNPJ dialog is in its password stage, false once the password has been
     * accepted; btnSim branches on it to decide whether it checks the password or submits the
     * CNPJ.
     */
    private boolean autorization = true;
    public EditText edit_quantidade;
    /**
     * Tri-state read in onResume: null means no server check result yet, true loads the stores,
     * false unlocks the form for a new attempt. It is public and never assigned in this class.
     */
    public Boolean configSuccess;
    private ScrollView layout_config_paramentro;
    /**
     * KeyCodeDel is shared by the address field and the CNPJ field: a delete key press sets it and
     * the next text change consumes it. cpnjValido becomes true only after a 14-digit value has
     * been masked and accepted by PrefsUtil.validaCNPJ.
     */
    private boolean KeyCodeDel, cpnjValido = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config_server, container, false);

        text_erro_config_serv = (TextView) rootView.findViewById(R.id.text_erro_config_serv);
        progressbar_config_serve = (LottieAnimationView) rootView.findViewById(R.id.progressbar_config_serve);
        // Hides the activity's floating config menu and shows the toolbar while this screen is
        // open.
        getMainActivity().float_menu_config.setVisibility(View.GONE);
        getMainActivity().toolbar.setVisibility(View.VISIBLE);
        edit_quantidade = (EditText) rootView.findViewById(R.id.edit_quantidade);
        ImageView image_view_sub = (ImageView) rootView.findViewById(R.id.image_view_sub);
        ImageView image_view_add = (ImageView) rootView.findViewById(R.id.image_view_add);
        switch_config_parametro_validade_data = (Switch)
                rootView.findViewById(R.id.switch_config_parametro_validade_data);
        switch_config_parametro_csv_pesquisa_preco = (Switch)
                rootView.findViewById(R.id.switch_config_parametro_csv_pesquisa_preco);
        Switch switch_config_parametro_recriar_arquivo = (Switch)
                rootView.findViewById(R.id.switch_config_parametro_recriar_arquivo);
        switch_config_parametro_embalagem_hipcow = (Switch)
                rootView.findViewById(R.id.switch_config_parametro_embalagem_hipcow);
        switch_config_parametro_reenvia_pre_contagem = (Switch)
                rootView.findViewById(R.id.switch_config_parametro_reenvio_historico_pre_contagem);
        switch_config_parametro_contagem_embalagem = (Switch)
                rootView.findViewById(R.id.switch_config_parametro_contagem_embalagem);
        switch_config_parametro_codigo_etiqueta = (Switch)
                rootView.findViewById(R.id.switch_config_parametro_codigo_etiqueta);
        switch_config_parametro_cria_balanco_pre_contagem = (Switch)
                rootView.findViewById(R.id.switch_config_parametro_cria_balanco_pre_contagem);
        switch_config_parametro_exibi_dados_gerais = (Switch)
                rootView.findViewById(R.id.switch_config_parametro_exibi_dados_gerais);
        switch_config_parametro_validade_data_coleta = (Switch)
                rootView.findViewById(R.id.switch_config_parametro_validade_data_coleta);
        switch_config_parametro_auditoria_all_produto = (Switch)
                rootView.findViewById(R.id.switch_config_parametro_auditoria_all_produto);
        switch_config_parametro_preco_pesquisa_preco = (Switch)
                rootView.findViewById(R.id.switch_config_parametro_preco_pesquisa_preco);
        switch_config_parametro_bloqueio_produto_separacao = (Switch)
                rootView.findViewById(R.id.switch_config_parametro_bloqueio_produto_separacao);
        switch_separar_davs_pedidos = (Switch)
                rootView.findViewById(R.id.switch_separar_davs_pedidos);
        switch_config_parametro_liberacao_automotica_pedidos = (Switch)
                rootView.findViewById(R.id.switch_config_parametro_liberacao_automotica_pedidos);
        layout_endereco = (LinearLayout) rootView.findViewById(R.id.layout_endereco);
        layout_config_paramentro = (ScrollView) rootView.findViewById(R.id.layout_config_paramentro);
        layout_config_parametro_cod_bar_balanca = (LinearLayout) rootView.findViewById(R.id.layout_config_parametro_cod_bar_balanca);
        edit_endereco = (EditText) rootView.findViewById(R.id.edit_endereco);
        this.btn_Salvar = (Button) rootView.findViewById(R.id.btn_ok);
        spinner_lojas = (Spinner) rootView.findViewById(R.id.spinner_lojas);
        rg_config_parametro_envio_pre_contagem = (RadioGroup) rootView.findViewById(R.id.rg_config_parametro_envio_pre_contagem);
        RadioButton rb_pre_contagem_substituir = (RadioButton) rootView.findViewById(R.id.rb_pre_contagem_substituir);
        RadioButton rb_pre_contagem_somar = (RadioButton) rootView.findViewById(R.id.rb_pre_contagem_somar);
        rg_config_parametro_cod_bar_balanca = (RadioGroup) rootView.findViewById(R.id.rg_config_parametro_cod_bar_balanca);
        RadioButton rb_cod_bar_balanca_preco = (RadioButton) rootView.findViewById(R.id.rb_cod_bar_balanca_preco);
        RadioButton rb_cod_bar_balanca_quantidade = (RadioButton) rootView.findViewById(R.id.rb_cod_bar_balanca_quantidade);
        rg_config_parametro_pesquisa_preco_familia = (RadioGroup) rootView.findViewById(R.id.rg_config_parametro_pesquisa_preco_familia);
        RadioButton rb_pesquisa_preco_perguntar = (RadioButton) rootView.findViewById(R.id.rb_pesquisa_preco_perguntar);
        RadioButton rb_pesquisa_preco_nunca = (RadioButton) rootView.findViewById(R.id.rb_pesquisa_preco_nunca);
        rg_tipo_servico = (RadioGroup) rootView.findViewById(R.id.rg_tipo_servico);
        rb_cloud = (RadioButton) rootView.findViewById(R.id.rb_cloud);
        rb_local = (RadioButton) rootView.findViewById(R.id.rb_local);
        RadioGroup rg_config_parametro_cod_bar_balanca_digito = (RadioGroup) rootView.findViewById(R.id.rg_config_parametro_cod_bar_balanca_digito);
        RadioButton rb_cod_bar_balanca_digito_sim = (RadioButton) rootView.findViewById(R.id.rb_cod_bar_balanca_digito_sim);
        RadioButton rb_cod_bar_balanca_digito_nao = (RadioButton) rootView.findViewById(R.id.rb_cod_bar_balanca_digito_nao);
        rg_config_parametro_digito_bar_balanca = (RadioGroup) rootView.findViewById(R.id.rg_config_parametro_digito_bar_balanca);
        RadioButton rb_qtd_digito_quatro = (RadioButton) rootView.findViewById(R.id.rb_qtd_digito_quatro);
        RadioButton rb_qtd_digito_cinco = (RadioButton) rootView.findViewById(R.id.rb_qtd_digito_cinco);
        RadioButton rb_qtd_digito_seis = (RadioButton) rootView.findViewById(R.id.rb_qtd_digito_seis);
        RadioButton rb_sem_balanca = (RadioButton) rootView.findViewById(R.id.rb_sem_balanca);

        image_view_limpar_endereco = (ImageView) rootView.findViewById(R.id.image_view_limpar_endereco);
        // Clearing the address also hides the parameter panel, so stale store and flag settings
        // are not shown for an address that has not been checked yet.
        image_view_limpar_endereco.setOnClickListener(view -> {
            edit_endereco.setText("");
            layout_config_paramentro.setVisibility(View.GONE);
        });

        edit_endereco.setOnFocusChangeListener((view, b) -> {
            if (b) {
                image_view_limpar_endereco.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_endereco.setVisibility(View.GONE);
            }
        });

        // Each preference is stored as a string. An empty string means it was never saved, so the
        // field default stays. Otherwise Boolean.parseBoolean is used, so only "true" in any
        // letter case gives true; any other text gives false.
        if (!PrefsUtil.getEnvioPreContagem(getContext()).isEmpty()) {
            isSubstituir = Boolean.parseBoolean(PrefsUtil.getEnvioPreContagem(getContext()));
        }

        if (!PrefsUtil.getCodeBarBalanco(getContext()).isEmpty()) {
            isCodBarBalanco = Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()));
        }

        if (!PrefsUtil.getHabilitaEmbalagem(getContext()).isEmpty()) {
            isCheckedEmbalagem = Boolean.parseBoolean(PrefsUtil.getHabilitaEmbalagem(getContext()));
        }

        if (!PrefsUtil.getImportarEmbalagemHipcow(getContext()).isEmpty()) {
            isCheckedEmbalagemHipcow = Boolean.parseBoolean(PrefsUtil.getImportarEmbalagemHipcow(getContext()));
        }

        if (!PrefsUtil.getValidadeData(getContext()).isEmpty()) {
            isValidadeData = Boolean.parseBoolean(PrefsUtil.getValidadeData(getContext()));
        }

        if (!PrefsUtil.getRecriarArquivo(getContext()).isEmpty()) {
            isRecriarArquivo = Boolean.parseBoolean(PrefsUtil.getRecriarArquivo(getContext()));
        }

        if (!PrefsUtil.getReenviaPreContagem(getContext()).isEmpty()) {
            isReenviarPreContagem = Boolean.parseBoolean(PrefsUtil.getReenviaPreContagem(getContext()));
        }

        if (!PrefsUtil.getCriaBalancoPreContagem(getContext()).isEmpty()) {
            isCriaBalancoPreContagem = Boolean.parseBoolean(PrefsUtil.getCriaBalancoPreContagem(getContext()));
        }

        if (!PrefsUtil.getCodigoEtiqueta(getContext()).isEmpty()) {
            isCodigoEtiqueta = Boolean.parseBoolean(PrefsUtil.getCodigoEtiqueta(getContext()));
        }

        if (!PrefsUtil.getCodBarBalancaDigito(getContext()).isEmpty()) {
            isCodBarBalancaDigito = Boolean.parseBoolean(PrefsUtil.getCodBarBalancaDigito(getContext()));
        }

        if (!PrefsUtil.getExibiDadosGerais(getContext()).isEmpty()) {
            isExibiDadosGerais = Boolean.parseBoolean(PrefsUtil.getExibiDadosGerais(getContext()));
        }

        if (!PrefsUtil.getValidadeDataColeta(getContext()).isEmpty()) {
            isValidadeDataColeta = Boolean.parseBoolean(PrefsUtil.getValidadeDataColeta(getContext()));
        }

        if (!PrefsUtil.getAuditoriaAllProduto(getContext()).isEmpty()) {
            isAuditoriaAllProduto = Boolean.parseBoolean(PrefsUtil.getAuditoriaAllProduto(getContext()));
        }

        if (!PrefsUtil.getDesabilitaPrecoPesquisaPreco(getContext()).isEmpty()) {
            isDesabilitaPrecoPesquisaPreco = Boolean.parseBoolean(PrefsUtil.getDesabilitaPrecoPesquisaPreco(getContext()));
        }

        if (!PrefsUtil.getTypeService(getContext()).isEmpty()) {
            isCloud = Boolean.parseBoolean(PrefsUtil.getTypeService(getContext()));
        }

        if (!PrefsUtil.getHabilitaCliqueListProdSeparacao(getContext()).isEmpty()) {
            isHabilitaCliqueListProdSeparacao = Boolean.parseBoolean(PrefsUtil.getHabilitaCliqueListProdSeparacao(getContext()));
        }

        if (!PrefsUtil.getSepararApenasPedidos(getContext()).isEmpty()) {
            isSepararApenasPedidos = Boolean.parseBoolean(PrefsUtil.getSepararApenasPedidos(getContext()));
        }

        if (!PrefsUtil.getExportaCSVPesquisaPreco(getContext()).isEmpty()) {
            isExportaCSVPesquisaPreco = Boolean.parseBoolean(PrefsUtil.getExportaCSVPesquisaPreco(getContext()));
        }

        if (!PrefsUtil.getLiberacaoAutomoticaPedidos(getContext()).isEmpty()) {
            isLiberacaoAutomoticaPedidos = Boolean.parseBoolean(PrefsUtil.getLiberacaoAutomoticaPedidos(getContext()));
        }

        // Pushes the loaded flags into the switches. No change listener is attached yet, so these
        // calls only set the visual state.
        switch_config_parametro_bloqueio_produto_separacao.setChecked(isHabilitaCliqueListProdSeparacao);
        switch_separar_davs_pedidos.setChecked(isSepararApenasPedidos);
        switch_config_parametro_recriar_arquivo.setChecked(isRecriarArquivo);
        switch_config_parametro_auditoria_all_produto.setChecked(isAuditoriaAllProduto);
        switch_config_parametro_contagem_embalagem.setChecked(isCheckedEmbalagem);
        switch_config_parametro_embalagem_hipcow.setChecked(isCheckedEmbalagemHipcow);
        switch_config_parametro_validade_data.setChecked(isValidadeData);
        switch_config_parametro_reenvia_pre_contagem.setChecked(isReenviarPreContagem);
        switch_config_parametro_codigo_etiqueta.setChecked(isCodigoEtiqueta);
        switch_config_parametro_cria_balanco_pre_contagem.setChecked(isCriaBalancoPreContagem);
        switch_config_parametro_exibi_dados_gerais.setChecked(isExibiDadosGerais);
        switch_config_parametro_validade_data_coleta.setChecked(isValidadeDataColeta);
        switch_config_parametro_preco_pesquisa_preco.setChecked(isDesabilitaPrecoPesquisaPreco);
        switch_config_parametro_csv_pesquisa_preco.setChecked(isExportaCSVPesquisaPreco);
        switch_config_parametro_liberacao_automotica_pedidos.setChecked(isLiberacaoAutomoticaPedidos);

        // Integer.parseInt throws NumberFormatException if the stored text is not a number. A
        // value outside 1 to 3 leaves neither radio button checked in the switch below.
        if (!PrefsUtil.getPesquisaPrecoFamilia(getContext()).isEmpty()) {
            pesquisaPrecoFamilia = Integer.parseInt(PrefsUtil.getPesquisaPrecoFamilia(getContext()));
        }

        switch (pesquisaPrecoFamilia) {
            case 1:
                rb_pesquisa_preco_perguntar.setChecked(true);
                break;
            case 2:
                rb_pesquisa_preco_nunca.setChecked(true);
                break;
            case 3:
                rb_pesquisa_preco_perguntar.setChecked(true);
                break;
        }

        if (!PrefsUtil.getDigitoBalanca(getContext()).isEmpty()) {
            digitoBalanca = Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()));
        }

        // 0 = sem balança; 5, 6 e 7 = quatro, cinco e seis dígitos
        switch (digitoBalanca) {
            // Any stored value other than 0, 5, 6 or 7 checks no radio button and leaves the
            // balance layout's visibility as the XML defines it.
            case 0:
                rb_sem_balanca.setChecked(true);
                layout_config_parametro_cod_bar_balanca.setVisibility(View.GONE);
                break;
            case 5:
                rb_qtd_digito_quatro.setChecked(true);
                layout_config_parametro_cod_bar_balanca.setVisibility(View.VISIBLE);
                break;
            case 6:
                layout_config_parametro_cod_bar_balanca.setVisibility(View.VISIBLE);
                rb_qtd_digito_cinco.setChecked(true);
                break;
            case 7:
                layout_config_parametro_cod_bar_balanca.setVisibility(View.VISIBLE);
                rb_qtd_digito_seis.setChecked(true);
                break;
        }

        // The saved service type decides which radio button starts checked and whether the address
        // entry is visible.
        if (isCloud) {
            layout_endereco.setVisibility(View.GONE);
            rb_cloud.setChecked(true);
        } else {
            layout_endereco.setVisibility(View.VISIBLE);
            rb_local.setChecked(true);
        }

        if (isSubstituir)
            rb_pre_contagem_substituir.setChecked(true);
        else
            rb_pre_contagem_somar.setChecked(true);

        if (isCodBarBalanco)
            rb_cod_bar_balanca_preco.setChecked(true);
        else
            rb_cod_bar_balanca_quantidade.setChecked(true);

        if (isCodBarBalancaDigito)
            rb_cod_bar_balanca_digito_sim.setChecked(true);
        else
            rb_cod_bar_balanca_digito_nao.setChecked(true);

        // The dependent packaging switch is shown only while packaging counting is on. The same
        // rule is applied again in that switch's listener below.
        if (switch_config_parametro_contagem_embalagem.isChecked()) {
            switch_config_parametro_embalagem_hipcow.setVisibility(View.VISIBLE);
        } else {
            switch_config_parametro_embalagem_hipcow.setVisibility(View.GONE);
        }

        // The expedition day count defaults to "5" when nothing has been saved; the add and
        // subtract buttons keep it between 1 and 31.
        if (!PrefsUtil.getExpeditionQtdDias(getMainActivity()).isEmpty())
            edit_quantidade.setText(PrefsUtil.getExpeditionQtdDias(getMainActivity()));
        else
            edit_quantidade.setText("5");

        // Each switch listener only copies the new state into its field. Persistence happens
        // later, in salvarInformacoes.
        switch_config_parametro_liberacao_automotica_pedidos.setOnCheckedChangeListener((compoundButton, b) -> {
            isLiberacaoAutomoticaPedidos = b;
        });

        switch_config_parametro_csv_pesquisa_preco.setOnCheckedChangeListener((compoundButton, b) -> {
            isExportaCSVPesquisaPreco = b;
        });

        switch_config_parametro_bloqueio_produto_separacao.setOnCheckedChangeListener((compoundButton, b) -> {
            isHabilitaCliqueListProdSeparacao = b;
        });

        switch_separar_davs_pedidos.setOnCheckedChangeListener((compoundButton, b) -> {
            isSepararApenasPedidos = b;
        });

        switch_config_parametro_codigo_etiqueta.setOnCheckedChangeListener((compoundButton, b) -> {
            isCodigoEtiqueta = b;
        });

        switch_config_parametro_reenvia_pre_contagem.setOnCheckedChangeListener((compoundButton, b) -> {
            isReenviarPreContagem = b;
        });

        switch_config_parametro_cria_balanco_pre_contagem.setOnCheckedChangeListener((compoundButton, b) -> {
            isCriaBalancoPreContagem = b;
        });

        switch_config_parametro_exibi_dados_gerais.setOnCheckedChangeListener((compoundButton, b) -> {
            isExibiDadosGerais = b;
        });

        switch_config_parametro_validade_data.setOnCheckedChangeListener((compoundButton, b) -> {
            isValidadeData = b;
        });

        switch_config_parametro_recriar_arquivo.setOnCheckedChangeListener((compoundButton, b) -> {
            isRecriarArquivo = b;
        });

        switch_config_parametro_validade_data_coleta.setOnCheckedChangeListener((compoundButton, b) -> {
            isValidadeDataColeta = b;
        });

        switch_config_parametro_auditoria_all_produto.setOnCheckedChangeListener((compoundButton, b) -> {
            isAuditoriaAllProduto = b;
        });

        // Hiding the dependent switch does not reset isCheckedEmbalagemHipcow, so the value it
        // last had is still saved even while it is hidden.
        switch_config_parametro_contagem_embalagem.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                switch_config_parametro_embalagem_hipcow.setVisibility(View.VISIBLE);
            } else {
                switch_config_parametro_embalagem_hipcow.setVisibility(View.GONE);
            }
            isCheckedEmbalagem = b;
        });

        switch_config_parametro_embalagem_hipcow.setOnCheckedChangeListener((compoundButton, b) -> {
            isCheckedEmbalagemHipcow = b;
        });

        switch_config_parametro_preco_pesquisa_preco.setOnCheckedChangeListener((compoundButton, b) -> {
            isDesabilitaPrecoPesquisaPreco = b;
        });

        // Only the two known button ids change the field, so pesquisaPrecoFamilia ends up as 1
        // (ask) or 2 (never) once the user picks an option.
        rg_config_parametro_pesquisa_preco_familia.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.rb_pesquisa_preco_perguntar:
                    pesquisaPrecoFamilia = 1;
                    break;
                case R.id.rb_pesquisa_preco_nunca:
                    pesquisaPrecoFamilia = 2;
                    break;
            }
        });

        // Maps the chosen radio to the stored code and toggles the barcode-type layout. For
        // example, picking the six-digit button stores 7 and shows the layout, while "no balance"
        // stores 0 and hides it.
        rg_config_parametro_digito_bar_balanca.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.rb_qtd_digito_quatro:
                    layout_config_parametro_cod_bar_balanca.setVisibility(View.VISIBLE);
                    digitoBalanca = 5;
                    break;
                case R.id.rb_qtd_digito_cinco:
                    layout_config_parametro_cod_bar_balanca.setVisibility(View.VISIBLE);
                    digitoBalanca = 6;
                    break;
                case R.id.rb_qtd_digito_seis:
                    layout_config_parametro_cod_bar_balanca.setVisibility(View.VISIBLE);
                    digitoBalanca = 7;
                    break;
                case R.id.rb_sem_balanca:
                    layout_config_parametro_cod_bar_balanca.setVisibility(View.GONE);
                    digitoBalanca = 0;
                    break;
            }
        });

        rg_config_parametro_cod_bar_balanca.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.rb_cod_bar_balanca_preco:
                    isCodBarBalanco = true;
                    break;
                case R.id.rb_cod_bar_balanca_quantidade:
                    isCodBarBalanco = false;
                    break;
            }
        });

        rg_config_parametro_cod_bar_balanca_digito.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.rb_cod_bar_balanca_digito_sim:
                    isCodBarBalancaDigito = true;
                    break;
                case R.id.rb_cod_bar_balanca_digito_nao:
                    isCodBarBalancaDigito = false;
                    break;
            }
        });

        rg_config_parametro_envio_pre_contagem.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.rb_pre_contagem_substituir:
                    isSubstituir = true;
                    break;
                case R.id.rb_pre_contagem_somar:
                    isSubstituir = false;
                    break;
            }
        });

        // Switching service type always hides the parameter panel, because a different server
        // needs a new check. Cloud fills in the fixed address and hides the keyboard. Local clears
        // the text, focuses the field and shows the keyboard 20 ms later through postDelayed,
        // after requestFocus has been queued.
        rg_tipo_servico.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.rb_cloud:
                    isCloud = true;
                    this.edit_endereco.setText("203.0.113.10:84");
                    layout_endereco.setVisibility(View.GONE);
                    layout_config_paramentro.setVisibility(View.GONE);
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_endereco.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    break;
                case R.id.rb_local:
                    isCloud = false;
                    this.edit_endereco.setText("");
                    layout_endereco.setVisibility(View.VISIBLE);
                    layout_config_paramentro.setVisibility(View.GONE);
                    edit_endereco.requestFocus();
                    edit_endereco.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_endereco, 0), 20);
                    break;
            }
        });

        edit_endereco.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (EditorInfo.IME_ACTION_DONE == i) {
                if (PrefsUtil.isNetworkAvailable(getMainActivity())) {
                    if (PrefsUtil.getToken(getContext()).trim().isEmpty()) {
                        if (!edit_endereco.getText().toString().trim().isEmpty()) {
                            buscarInformacoes();
                        } else {
                            // The empty-address path shows the error and re-enables the address,
                            // clear icon and Save button so the user can correct it.
                            this.text_erro_config_serv.setText(getString(R.string.message_endereco_vazio));
                            this.text_erro_config_serv.setVisibility(View.VISIBLE);
                            this.edit_endereco.setEnabled(true);
                            image_view_limpar_endereco.setEnabled(true);
                            this.btn_Salvar.setEnabled(true);
                        }
                    } else {
                        if (!edit_endereco.getText().toString().trim().isEmpty()) {
                            if (PrefsUtil.getEndereco(getContext()).replace("http://", "").equals(edit_endereco.getText().toString().trim())) {
                                if (!getMainActivity().isIpIncorreto) {
                                    salvarInformacoes();
                                } else {
                                    buscarInformacoes();
                                }
                            } else {
                                buscarInformacoes();
                            }
                        } else {
                            this.text_erro_config_serv.setText(getString(R.string.message_endereco_vazio));
                            this.text_erro_config_serv.setVisibility(View.VISIBLE);
                            this.edit_endereco.setEnabled(true);
                            image_view_limpar_endereco.setEnabled(true);
                            this.btn_Salvar.setEnabled(true);
                        }
                    }
                } else {
                    salvarInformacoes();
                }
                return true;
            }
            return false;
        });

        // Bloqueia emojis e outros símbolos no endereço
        edit_endereco.setFilters(new InputFilter[]{(charSequence, start, end, spanned, dstart, dend) -> {
            int type;
            while (start < end) {
                type = Character.getType(charSequence.charAt(start));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
                start++;
            }
            return null;
        }});

        // The long-press that opens the CNPJ dialog is registered only when a user is loaded and
        // that user passes the usuario flag check. Returning false leaves the long click
        // unconsumed.
        if (getMainActivity().usuario != null && getMainActivity().usuario.isUsuarioZenrebex()) {
            rb_cloud.setOnLongClickListener(view -> {
                inicializarDialogAterarCNPJ();
                return false;
            });
        }

        // Only records that delete was pressed. Returning false lets the field still process the
        // key.
        edit_endereco.setOnKeyListener((view, keyCode, keyEvent) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL)
                KeyCodeDel = true;
            return false;
        });

        edit_endereco.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                // Typing that follows a delete key press hides the parameter panel, because the
                // address has changed. The flag is cleared here so that later non-delete edits do
                // not hide it.
                if (KeyCodeDel) {
                    KeyCodeDel = false;
                    layout_config_paramentro.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not Used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not Used
            }
        });

        // Same flow as the Done action, with one extra condition: a direct save on an unchanged
        // address also needs a store selected in the spinner (position not -1); otherwise the
        // server is checked again, and that reloads the stores.
        btn_Salvar.setOnClickListener(view -> {
            if (PrefsUtil.isNetworkAvailable(getMainActivity())) {
                if (PrefsUtil.getToken(getContext()).trim().isEmpty()) {
                    if (!edit_endereco.getText().toString().trim().isEmpty()) {
                        buscarInformacoes();
                    } else {
                        this.text_erro_config_serv.setText(getString(R.string.message_endereco_vazio));
                        this.text_erro_config_serv.setVisibility(View.VISIBLE);
                        this.edit_endereco.setEnabled(true);
                        image_view_limpar_endereco.setEnabled(true);
                        this.btn_Salvar.setEnabled(true);
                    }
                } else {
                    if (!edit_endereco.getText().toString().trim().isEmpty()) {
                        if (PrefsUtil.getEndereco(getContext()).replace("http://", "").equals(edit_endereco.getText().toString().trim())) {
                            if (!getMainActivity().isIpIncorreto && spinner_lojas.getSelectedItemPosition() != -1) {
                                salvarInformacoes();
                            } else {
                                buscarInformacoes();
                            }
                        } else {
                            buscarInformacoes();
                        }
                    } else {
                        this.text_erro_config_serv.setText(getString(R.string.message_endereco_vazio));
                        this.text_erro_config_serv.setVisibility(View.VISIBLE);
                        this.edit_endereco.setEnabled(true);
                        image_view_limpar_endereco.setEnabled(true);
                        this.btn_Salvar.setEnabled(true);
                    }
                }
            } else {
                salvarInformacoes();
            }
        });

        // On first open in local mode with no saved address, the address field is focused and the
        // keyboard is opened. Otherwise the keyboard is hidden.
        if (rb_local.isChecked() && PrefsUtil.getEndereco(getContext()).trim().replace("http://", "").isEmpty()) {
            edit_endereco.requestFocus();
            edit_endereco.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_endereco, 0), 20);
        } else {
            getMainActivity().methodManager.hideSoftInputFromWindow(edit_endereco.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Integer.parseInt throws if the field does not hold a plain number. The increment is
        // skipped past 31, so 31 stays 31; the decrement below is skipped below 1.
        image_view_add.setOnClickListener(v -> {
            int qtd = Integer.parseInt(edit_quantidade.getText().toString()) + 1;
            if (qtd <= 31)
                edit_quantidade.setText(String.valueOf(qtd));
        });

        image_view_sub.setOnClickListener(v -> {
            int qtd = Integer.parseInt(edit_quantidade.getText().toString()) - 1;
            if (qtd >= 1)
                edit_quantidade.setText(String.valueOf(qtd));
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Objects.requireNonNull(getMainActivity().getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
        getMainActivity().layout_geral.setVisibility(View.GONE);
        // When the address is believed correct, the form is locked and a GET to api/Login/GetLojas
        // is sent with the device MAC, serial and app name. Its result is handled by
        // MainActivity.handlerLoja, not here.
        if (configSuccess == null) {
            if (!getMainActivity().isIpIncorreto) {
                if (!PrefsUtil.getEndereco(getContext()).trim().replace("http://", "").isEmpty()) {
                    this.edit_endereco.setText(PrefsUtil.getEndereco(getContext()).trim().replace("http://", ""));
                    edit_endereco.setSelection(edit_endereco.getText().length());
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_endereco.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    this.text_erro_config_serv.setText(getString(R.string.message_aguarde));
                    this.text_erro_config_serv.setVisibility(View.VISIBLE);
                    this.progressbar_config_serve.setVisibility(View.VISIBLE);
                    this.edit_endereco.setEnabled(false);
                    image_view_limpar_endereco.setEnabled(false);
                    this.rg_tipo_servico.setEnabled(false);
                    this.rb_cloud.setEnabled(false);
                    this.rb_local.setEnabled(false);
                    this.btn_Salvar.setEnabled(false);
                    new TaskRest(TaskRest.RequestMethod.GET, getMainActivity().handlerLoja, getMainActivity(),
                            PrefsUtil.getToken(getContext())).execute(String.format("%s/api/Login/GetLojas?macaddress=%s&serial=%s&nameApp=%s",
                            PrefsUtil.getEndereco(getMainActivity()),
                            getMainActivity().androidInformation.getMacAddress(),
                            getMainActivity().androidInformation.getSerial(),
                            getString(R.string.app_name)));
                }
            } else {
                if (!PrefsUtil.getEndereco(getMainActivity()).trim().replace("http://", "").isEmpty()) {
                    this.edit_endereco.setText(PrefsUtil.getEndereco(getMainActivity()).trim().replace("http://", ""));
                    edit_endereco.setSelection(edit_endereco.getText().length());
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_endereco.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // carregar as lojas
                    getMainActivity().lojas = new LojaDAO(getMainActivity()).listarLoja();
                    if (getMainActivity().lojas.size() > 0) {
                        layout_config_paramentro.setVisibility(View.VISIBLE);
                        // When the saved store code is "0" and the user's store list is not "0",
                        // the list is narrowed to the user's comma-separated codes, matched
                        // through contains/indexOf with new Loja(code) and kept in the user's
                        // order. For example, user stores "3,1" against stored 1, 2 and 3 give [3,
                        // 1]. Integer.parseInt throws on a non-numeric entry.
                        if (PrefsUtil.getLoja(getContext()).equalsIgnoreCase("0")) {
                            if (getMainActivity().usuario != null && !getMainActivity().usuario.getLojas().equals("0")) {
                                String[] lojas_usuario = getMainActivity().usuario.getLojas().split(",");
                                List<Loja> lojaList = new ArrayList<>();
                                for (String lojaUsuario : lojas_usuario) {
                                    if (getMainActivity().lojas.contains(new Loja(Integer.parseInt(lojaUsuario))))
                                        lojaList.add(getMainActivity().lojas.get(getMainActivity().lojas.indexOf(new Loja(Integer.parseInt(lojaUsuario)))));
                                }
                                getMainActivity().lojas = new ArrayList<>(lojaList);
                            }
                        }
                        // Prepends a "PERGUNTAR" entry with code 0 at position 0. Saved spinner
                        // positions therefore index this extended list: [3, 1] becomes [PERGUNTAR,
                        // 3, 1], and store 1 is at position 2.
                        ArrayList<Loja> auxLoja = new ArrayList<>(getMainActivity().lojas);
                        getMainActivity().lojas = new ArrayList<>();
                        getMainActivity().lojas.add(new Loja(0, "PERGUNTAR"));
                        getMainActivity().lojas.addAll(auxLoja);
                        setupSpinnerValues();
                        permicoesConfig();
                    } else {
                        // An empty store cache hides the parameters and lets the user edit the
                        // address again.
                        layout_config_paramentro.setVisibility(View.GONE);
                        this.edit_endereco.setEnabled(true);
                        image_view_limpar_endereco.setEnabled(true);
                    }
                }
            }
        } else {
            // A successful server check builds the spinner the same way, but without the
            // empty-list check, so an empty cache still shows the panel with only the "PERGUNTAR"
            // entry.
            if (configSuccess) {
                getMainActivity().lojas = new LojaDAO(getContext()).listarLoja();
                if (PrefsUtil.getLoja(getContext()).equalsIgnoreCase("0")) {
                    if (getMainActivity().usuario != null && !getMainActivity().usuario.getLojas().equals("0")) {
                        String[] lojas_usuario = getMainActivity().usuario.getLojas().split(",");
                        List<Loja> lojaList = new ArrayList<>();
                        for (String lojaUsuario : lojas_usuario) {
                            if (getMainActivity().lojas.contains(new Loja(Integer.parseInt(lojaUsuario))))
                                lojaList.add(getMainActivity().lojas.get(getMainActivity().lojas.indexOf(new Loja(Integer.parseInt(lojaUsuario)))));
                        }
                        getMainActivity().lojas = new ArrayList<>(lojaList);
                    }
                }
                ArrayList<Loja> auxLoja = new ArrayList<>(getMainActivity().lojas);
                getMainActivity().lojas = new ArrayList<>();
                getMainActivity().lojas.add(new Loja(0, "PERGUNTAR"));
                getMainActivity().lojas.addAll(auxLoja);
                setupSpinnerValues();
                permicoesConfig();
            } else {
                // A failed check clears the built address back to the bare prefix and unlocks
                // every control that bloquearConfig disabled.
                this.endereco = "http://";
                this.progressbar_config_serve.setVisibility(View.GONE);
                this.text_erro_config_serv.setVisibility(View.GONE);
                this.layout_config_paramentro.setVisibility(View.GONE);
                this.btn_Salvar.setVisibility(View.VISIBLE);
                this.edit_endereco.setEnabled(true);
                image_view_limpar_endereco.setEnabled(true);
                this.btn_Salvar.setEnabled(true);
                this.rg_tipo_servico.setEnabled(true);
                this.rb_cloud.setEnabled(true);
                this.rb_local.setEnabled(true);
            }
        }
        // Outside the floating-config login, a loaded user without config rights gets every
        // setting disabled. Save stays enabled, so saving the values shown is still possible.
        if (!getMainActivity().isFloatConfigLogin) {
            if (getMainActivity().usuario != null && !getMainActivity().usuario.isConfig()) {
                this.edit_endereco.setEnabled(false);
                image_view_limpar_endereco.setEnabled(false);
                spinner_lojas.setEnabled(false);
                rg_config_parametro_cod_bar_balanca.setEnabled(false);
                rg_config_parametro_digito_bar_balanca.setEnabled(false);
                rg_config_parametro_envio_pre_contagem.setEnabled(false);
                rg_config_parametro_pesquisa_preco_familia.setEnabled(false);
                switch_config_parametro_codigo_etiqueta.setEnabled(false);
                switch_config_parametro_contagem_embalagem.setEnabled(false);
                switch_config_parametro_reenvia_pre_contagem.setEnabled(false);
                switch_config_parametro_validade_data.setEnabled(false);
                switch_config_parametro_embalagem_hipcow.setEnabled(false);
                switch_config_parametro_exibi_dados_gerais.setEnabled(false);
                switch_config_parametro_cria_balanco_pre_contagem.setEnabled(false);
                switch_config_parametro_validade_data_coleta.setEnabled(false);
                switch_config_parametro_auditoria_all_produto.setEnabled(false);
                switch_config_parametro_preco_pesquisa_preco.setEnabled(false);
                switch_config_parametro_bloqueio_produto_separacao.setEnabled(false);
                switch_separar_davs_pedidos.setEnabled(false);
                switch_config_parametro_csv_pesquisa_preco.setEnabled(false);
                switch_config_parametro_liberacao_automotica_pedidos.setEnabled(false);
                this.rg_tipo_servico.setEnabled(false);
                this.rb_cloud.setEnabled(false);
                this.rb_local.setEnabled(false);
                this.btn_Salvar.setEnabled(true);
            }
        }
    }

    /**
     * Decides whether the address and service-type controls stay editable. Outside the
     * floating-config login this depends on the usuario flag check; inside it, on
     * MainActivity.isDownloadUsers. It then always ends the waiting state and shows the parameter
     * panel. The spinner is enabled only in the editable branches and is never disabled here.
     */
    private void permicoesConfig() {
        if (!getMainActivity().isFloatConfigLogin) {
            if (getMainActivity().usuario != null && getMainActivity().usuario.isUsuarioZenrebex()) {
                this.edit_endereco.setEnabled(true);
                spinner_lojas.setEnabled(true);
                layout_endereco.setEnabled(true);
                image_view_limpar_endereco.setEnabled(true);
                this.rg_tipo_servico.setEnabled(true);
                this.rb_cloud.setEnabled(true);
                this.rb_local.setEnabled(true);
            } else {
                this.edit_endereco.setEnabled(false);
                image_view_limpar_endereco.setEnabled(false);
                layout_endereco.setEnabled(false);
                this.rg_tipo_servico.setEnabled(false);
                this.rb_cloud.setEnabled(false);
                this.rb_local.setEnabled(false);
            }
        } else {
            if (getMainActivity().isDownloadUsers) {
                this.edit_endereco.setEnabled(true);
                spinner_lojas.setEnabled(true);
                layout_endereco.setEnabled(true);
                image_view_limpar_endereco.setEnabled(true);
                this.rg_tipo_servico.setEnabled(true);
                this.rb_cloud.setEnabled(true);
                this.rb_local.setEnabled(true);
            } else {
                this.edit_endereco.setEnabled(false);
                image_view_limpar_endereco.setEnabled(false);
                layout_endereco.setEnabled(false);
                this.rg_tipo_servico.setEnabled(false);
                this.rb_cloud.setEnabled(false);
                this.rb_local.setEnabled(false);
            }
        }
        this.progressbar_config_serve.setVisibility(View.GONE);
        this.text_erro_config_serv.setVisibility(View.GONE);
        this.layout_config_paramentro.setVisibility(View.VISIBLE);
        this.btn_Salvar.setEnabled(true);
        getMainActivity().methodManager.hideSoftInputFromWindow(edit_endereco.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Writes every working field to PrefsUtil and then leaves through voltarLoginFragment. The
     * store is saved, as its code plus its spinner position, only when the spinner has a selected
     * item. The expedition days are saved as trimmed raw text. The address field is made
     * non-focusable first, so it cannot take input during the switch.
     */
    private void salvarInformacoes() {
        getMainActivity().methodManager.hideSoftInputFromWindow(edit_endereco.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        image_view_limpar_endereco.setVisibility(View.GONE);
        edit_endereco.setFocusable(false);
        PrefsUtil.saveRecriarArquivo(getMainActivity(), isRecriarArquivo);
        PrefsUtil.saveValidadeData(getMainActivity(), isValidadeData);
        PrefsUtil.saveValidadeDataColeta(getMainActivity(), isValidadeDataColeta);
        PrefsUtil.savePesquisaPrecoFamilia(getMainActivity(), pesquisaPrecoFamilia);
        if (spinner_lojas.getSelectedItem() != null)
            PrefsUtil.saveLoja(getMainActivity(), ((Loja) spinner_lojas.getSelectedItem()).getCod(), spinner_lojas.getSelectedItemPosition());
        PrefsUtil.saveEnvioPreContagem(getMainActivity(), isSubstituir);
        PrefsUtil.saveDigitoBalanca(getMainActivity(), digitoBalanca);
        PrefsUtil.saveHabilitaEmbalagem(getMainActivity(), isCheckedEmbalagem);
        PrefsUtil.saveImportarEmbalagemHipcow(getMainActivity(), isCheckedEmbalagemHipcow);
        PrefsUtil.saveAuditoriaAllProduto(getMainActivity(), isAuditoriaAllProduto);
        PrefsUtil.saveCodeBarBalanco(getMainActivity(), isCodBarBalanco);
        PrefsUtil.saveReenvaPreContagem(getMainActivity(), isReenviarPreContagem);
        PrefsUtil.saveCriaBalancoPreContagem(getMainActivity(), isCriaBalancoPreContagem);
        PrefsUtil.saveCodigoEtiqueta(getMainActivity(), isCodigoEtiqueta);
        PrefsUtil.saveExibiDadosGerais(getMainActivity(), isExibiDadosGerais);
        PrefsUtil.saveCodBarBalancaDigito(getMainActivity(), isCodBarBalancaDigito);
        PrefsUtil.saveDesabilitaPrecoPesquisaPreco(getMainActivity(), isDesabilitaPrecoPesquisaPreco);
        PrefsUtil.saveHabilitaCliqueListProdSeparacao(getMainActivity(), isHabilitaCliqueListProdSeparacao);
        PrefsUtil.saveSepararApenasPedidos(getMainActivity(), isSepararApenasPedidos);
        PrefsUtil.saveExportaCSVPesquisaPreco(getMainActivity(), isExportaCSVPesquisaPreco);
        PrefsUtil.saveLiberacaoAutomoticaPedidos(getMainActivity(), isLiberacaoAutomoticaPedidos);
        PrefsUtil.saveBancoNovo(getMainActivity(), true);
        PrefsUtil.saveExpeditionQtdDias(getMainActivity(), edit_quantidade.getText().toString().trim());
        getMainActivity().voltarLoginFragment();
    }

    /**
     * If the typed text contains the fixed cloud host, it switches to cloud mode; checking
     * rb_cloud also fires the service-type listener. bloquearConfig must run before the request,
     * because it builds endereco from the current text. The ping goes to endereco plus
     * "/api/Ping/Test", and its result is handled by MainActivity.handlerServeConig.
     */
    private void buscarInformacoes() {
        if (edit_endereco.getText().toString().trim().contains("203.0.113.10:")) {
            isCloud = true;
            edit_endereco.setText("203.0.113.10:84");
            layout_endereco.setVisibility(View.GONE);
            rb_cloud.setChecked(true);
        }
        bloquearConfig();
        this.btn_Salvar.setEnabled(false);
        new TaskRestChecked(TaskRestChecked.RequestMethod.GET, getMainActivity().handlerServeConig).execute(
                endereco + "/api/Ping/Test");
    }

    /**
     * Skipped when the fragment has no context. The saved position is applied with
     * Integer.parseInt only when a saved store code exists, and it indexes the list that includes
     * the leading "PERGUNTAR" entry.
     */
    private void setupSpinnerValues() {
        if (getContext() != null) {
            spinner_lojas.setAdapter(
                    new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item,
                            getMainActivity().lojas));
            if (!PrefsUtil.getLoja(getContext()).isEmpty()) {
                spinner_lojas.setSelection(Integer.parseInt(PrefsUtil.getLojaPosition(getContext())));
            }
        }
    }

    /**
     * Plain cast of the host activity. Callers dereference the result directly, so they assume the
     * fragment is attached to a MainActivity.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public void bloquearConfig() {
        this.layout_config_paramentro.setVisibility(View.GONE);
        this.endereco = "http://";
        this.endereco += (edit_endereco.getText().toString().trim());
        this.text_erro_config_serv.setText(getString(R.string.message_aguarde));
        this.text_erro_config_serv.setVisibility(View.VISIBLE);
        this.progressbar_config_serve.setVisibility(View.VISIBLE);
        this.edit_endereco.setEnabled(false);
        image_view_limpar_endereco.setEnabled(false);
        this.btn_Salvar.setEnabled(false);
        this.rg_tipo_servico.setEnabled(false);
        this.rb_cloud.setEnabled(false);
        this.rb_local.setEnabled(false);
    }

    /**
     * Two-stage dialog that cannot be cancelled: first a numeric password compared with
     * geraSenhaDia(), then a CNPJ field. Accepting the password swaps the layouts and sets
     * autorization to false. A valid CNPJ is stored in androidInformation and sent for
     * verification. autorization is reset to true on entry, so every opening starts at the
     * password stage.
     */
    private void inicializarDialogAterarCNPJ() {
        View viewInflater = getLayoutInflater().inflate(R.layout.dialog_default_alterar_cnpj, null);
        final AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(viewInflater).show();
        // The extra icon is shown only when MainActivity.versaoSDK is at or below LOLLIPOP_MR1.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView icone = viewInflater.findViewById(R.id.image_view_icone);
            icone.setVisibility(View.VISIBLE);
        }

        autorization = true;
        Button btnNao = viewInflater.findViewById(R.id.btn_nao);
        Button btnSim = viewInflater.findViewById(R.id.btn_sim);
        EditText editSenha = viewInflater.findViewById(R.id.edit_default_answer);
        ImageView image_view_limpar = viewInflater.findViewById(R.id.image_view_limpar);
        LinearLayout layoutAutorizacao = viewInflater.findViewById(R.id.layout_autorization);
        LinearLayout layoutEditToken = viewInflater.findViewById(R.id.layout_edit_default_answer_token);
        EditText edit_default_answer_token = viewInflater.findViewById(R.id.edit_default_answer_token);
        ImageView image_view_limpar_token = viewInflater.findViewById(R.id.image_view_limpar_token);

        image_view_limpar.setOnClickListener(view -> editSenha.setText(""));

        editSenha.setOnFocusChangeListener((view, b) -> {
            if (b) {
                image_view_limpar.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar.setVisibility(View.GONE);
            }
        });

        // Consumes key code 1009 and lets every other key through.
        editSenha.setOnKeyListener((v, keyCode, keyEvent) ->
                keyCode == 1009);

        editSenha.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                image_view_limpar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                image_view_limpar.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int pos = editable.length();

                // Allows only up to six digits. When the text stops matching, its last character
                // is removed; for example, a seventh digit turns "1234567" back into "123456". The
                // delete call fires this watcher again, which re-checks the shortened text.
                if (pos > 0 && !Pattern.matches("^([0-9][0-9]{0,5})?$", editable)) {
                    editable.delete(pos - 1, pos);
                }

                if (pos == 0) {
                    image_view_limpar.setVisibility(View.GONE);
                }
            }
        });

        // The search action on the password field checks it against geraSenhaDia(). On a match it
        // moves to the CNPJ stage and relabels the buttons as save and cancel; otherwise it shows
        // the invalid-password error. The field is disabled during the check and re-enabled after
        // it.
        editSenha.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (EditorInfo.IME_ACTION_SEARCH == i) {
                editSenha.setEnabled(false);
                if (editSenha.getText().toString().trim().equals(getMainActivity().geraSenhaDia())) {
                    layoutAutorizacao.setVisibility(View.GONE);
                    layoutEditToken.setVisibility(View.VISIBLE);
                    btnSim.setText(getString(R.string.salvar));
                    btnNao.setText(getString(R.string.cancelar));
                    autorization = false;
                } else {
                    if (!editSenha.getText().toString().trim().equals(getMainActivity().geraSenhaDia())) {
                        editSenha.setError(getString(R.string.message_senha_invalido));
                        editSenha.requestFocus();
                    } else {
                        if (editSenha.getText().toString().trim().isEmpty()) {
                            editSenha.setError(getString(R.string.passEmpty));
                            editSenha.requestFocus();
                        }
                    }
                }
                editSenha.setEnabled(true);
                return true;
            }
            return false;
        });

        image_view_limpar_token.setOnClickListener(view -> edit_default_answer_token.setText(""));

        edit_default_answer_token.setOnFocusChangeListener((view, b) -> {
            if (b) {
                image_view_limpar_token.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_token.setVisibility(View.GONE);
            }
        });

        // Posted 20 ms later on the CNPJ view, this opens the keyboard for the password field,
        // which is the field visible first.
        edit_default_answer_token.postDelayed(() -> getMainActivity().methodManager.showSoftInput(editSenha, 0), 20);

        // Delete sets the shared KeyCodeDel flag and is not consumed, so the watcher can put the
        // cursor where the digit was removed. Key code 1009 is consumed; any other key passes
        // through.
        edit_default_answer_token.setOnKeyListener((v, keyCode, keyEvent) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                KeyCodeDel = true;
                return false;
            }
            return keyCode == 1009;
        });

        // Formats the CNPJ. oldValue holds the last digit string seen. isUpdating marks a change
        // caused by this watcher's own setText, so that change is only recorded and not processed.
        // posicao is the cursor target after a deletion. fArray swaps the length filter between 14
        // for raw digits and 18 for the masked form.
        edit_default_answer_token.addTextChangedListener(new TextWatcher() {
            String oldValue = "";
            boolean isUpdating;
            private int posicao;
            InputFilter[] fArray = new InputFilter[1];

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                image_view_limpar_token.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                image_view_limpar_token.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // All non-digits are stripped, so the rules below work on digits only, whether the
                // field shows the raw or the masked form.
                String str = editable.toString().replaceAll("[^0-9]*", "");
                String maskString = "##.###.###/####-##";
                StringBuilder mask = new StringBuilder();
                // Re-entry from this watcher's own setText: records the digits as oldValue and
                // stops, which prevents endless recursion.
                if (isUpdating) {
                    oldValue = str;
                    isUpdating = false;
                    return;
                }

                // With exactly 14 digits, the mask "##.###.###/####-##" is filled in. For digits
                // abcdefghijklmn, arriving from an empty oldValue, the result is
                // "ab.cde.fgh/ijkl-mn", which is 18 characters.
                if (str.length() == 14) {
                    int i = 0;
                    for (char m : maskString.toCharArray()) {

                        // Separators are added only when the digit count has grown since oldValue,
                        // or has shrunk and not all digits are placed yet. If separators are
                        // skipped, the mask stays shorter than 18 and the else branch below shows
                        // raw digits.
                        if (m != '#' && str.length() > oldValue.length() || m != '#' && str.length() < oldValue.length() && str.length() != i) {
                            mask.append(m);
                            continue;
                        }

                        try {
                            mask.append(str.charAt(i));
                        } catch (Exception e) {
                            break;
                        }
                        i++;
                    }
                    isUpdating = true;
                    // A full 18-character mask is checked with validaCNPJ on its digits. If valid,
                    // the length limit rises to 18 so the mask fits, the masked text is set with
                    // the cursor at the end, and cpnjValido is set; the resulting re-entry is
                    // absorbed by isUpdating. If invalid, the error is shown and the text is left
                    // unmasked.
                    if (mask.length() == 18) {
                        if (PrefsUtil.validaCNPJ(mask.toString().replaceAll("[^0-9]*", ""))) {
                            fArray[0] = new InputFilter.LengthFilter(18);
                            edit_default_answer_token.setFilters(fArray);
                            edit_default_answer_token.setText(mask.toString());
                            edit_default_answer_token.setSelection(mask.length());
                            cpnjValido = true;
                        } else {
                            edit_default_answer_token.setError(getString(R.string.message_cnpj_invalido));
                            cpnjValido = false;
                            edit_default_answer_token.requestFocus();
                        }
                    } else {
                        // Without a full mask, the field falls back to raw digits under a
                        // 14-character limit, and the comparison baseline is cleared.
                        fArray[0] = new InputFilter.LengthFilter(14);
                        edit_default_answer_token.setFilters(fArray);
                        oldValue = "";
                        cpnjValido = false;
                        edit_default_answer_token.setText(str);
                        edit_default_answer_token.setSelection(edit_default_answer_token.getText().length());
                    }
                } else if (editable.length() >= 14 && editable.length() <= 18) {
                    fArray[0] = new InputFilter.LengthFilter(14);
                    edit_default_answer_token.setFilters(fArray);
                    cpnjValido = false;
                    for (int i = 0; i < str.length(); i++) {
                        if (oldValue.charAt(i) != str.charAt(i)) {
                            posicao = i;
                            break;
                        }
                    }
                    oldValue = "";
                    if (KeyCodeDel) {
                        edit_default_answer_token.setText(str);
                        edit_default_answer_token.setSelection(posicao);
                        KeyCodeDel = false;
                    } else {
                        edit_default_answer_token.setText(str);
                        edit_default_answer_token.setSelection(edit_default_answer_token.getText().length());
                    }
                }
                // An emptied field hides the clear icon and clears oldValue, so the next entry is
                // compared against nothing.
                if (editable.toString().length() == 0) {
                    image_view_limpar_token.setVisibility(View.GONE);
                    oldValue = "";
                }
            }
        });

        // Done or Enter submits only a non-empty, validated CNPJ. Its digits go into
        // androidInformation, trocarcnpj is set, and a GET to api/Register/VerificaCNPJ is sent to
        // the saved address; the response goes to MainActivity.handlerConsultaCNPJ. The dialog
        // then closes and the event is consumed. Otherwise an empty-field or invalid-CNPJ error is
        // shown and false is returned.
        edit_default_answer_token.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (EditorInfo.IME_ACTION_DONE == i || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (!edit_default_answer_token.getText().toString().trim().isEmpty() && cpnjValido) {
                    getMainActivity().androidInformation.setCnpjLoja(edit_default_answer_token.getText().toString().trim().replaceAll("[^0-9]*", ""));
                    getMainActivity().trocarcnpj = true;
                    new TaskRest(TaskRest.RequestMethod.GET, getMainActivity().handlerConsultaCNPJ, getMainActivity()).execute(String.format("%s/api/Register/VerificaCNPJ?cnpj=%s",
                            PrefsUtil.getEndereco(getMainActivity()).trim(),
                            getMainActivity().androidInformation.getCnpjLoja()));
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_default_answer_token.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    autorization = true;
                    dialog.dismiss();
                    return true;
                }

                if (edit_default_answer_token.getText().toString().trim().isEmpty()) {
                    edit_default_answer_token.setError(getString(R.string.lbl_informe_nome_loja));
                    edit_default_answer_token.requestFocus();
                } else {
                    if (!cpnjValido) {
                        edit_default_answer_token.setError(getString(R.string.message_cnpj_invalido));
                        edit_default_answer_token.requestFocus();
                    }
                }
            }
            return false;
        });

        // The confirm button has two roles, chosen by autorization: in the password stage it runs
        // the same check as the search action, and in the CNPJ stage it runs the same submission
        // as the Done action.
        btnSim.setOnClickListener(view -> {
            if (autorization) {
                editSenha.setEnabled(false);
                if (editSenha.getText().toString().trim().equals(getMainActivity().geraSenhaDia())) {
                    layoutAutorizacao.setVisibility(View.GONE);
                    layoutEditToken.setVisibility(View.VISIBLE);
                    btnSim.setText(getString(R.string.salvar));
                    btnNao.setText(getString(R.string.cancelar));
                    autorization = false;
                } else {
                    if (!editSenha.getText().toString().trim().equals(getMainActivity().geraSenhaDia())) {
                        editSenha.setError(getString(R.string.message_senha_invalido));
                        editSenha.requestFocus();
                    } else {
                        if (editSenha.getText().toString().trim().isEmpty()) {
                            editSenha.setError(getString(R.string.passEmpty));
                            editSenha.requestFocus();
                        }
                    }
                }
                editSenha.setEnabled(true);
            } else {
                if (!edit_default_answer_token.getText().toString().trim().isEmpty() && cpnjValido) {
                    getMainActivity().androidInformation.setCnpjLoja(edit_default_answer_token.getText().toString().trim().replaceAll("[^0-9]*", ""));
                    getMainActivity().trocarcnpj = true;
                    new TaskRest(TaskRest.RequestMethod.GET, getMainActivity().handlerConsultaCNPJ, getMainActivity()).execute(String.format("%s/api/Register/VerificaCNPJ?cnpj=%s",
                            PrefsUtil.getEndereco(getMainActivity()).trim(),
                            getMainActivity().androidInformation.getCnpjLoja()));
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_default_answer_token.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    autorization = true;
                    dialog.dismiss();
                } else {
                    if (edit_default_answer_token.getText().toString().trim().isEmpty()) {
                        edit_default_answer_token.setError(getString(R.string.lbl_informe_nome_loja));
                        edit_default_answer_token.requestFocus();
                    } else {
                        if (!cpnjValido) {
                            edit_default_answer_token.setError(getString(R.string.message_cnpj_invalido));
                            edit_default_answer_token.requestFocus();
                        }
                    }
                }
            }
        });

        // Cancelling resets both stages' state, so the next opening asks for the password again
        // and starts without a valid CNPJ.
        btnNao.setOnClickListener(view -> {
            autorization = true;
            cpnjValido = false;
            dialog.dismiss();
        });
    }
}
