package br.com.zenrebex.hipcontagem.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * The app's settings, kept in one SharedPreferences file under one key per value, and the small
 * rules the screens share. Every value is read back as text: a switch as "true" or "false", a
 * number as its digits, and "" when it was never saved.
 */
public class PrefsUtil {

    private static final String PREFERENCIAS = "hipcontagem_preferencias";

    /**
     * A date typed as dd/MM/yyyy, with day 01-31 and month 01-12.
     */
    public static final String regexData = "^(0[1-9]|[12][0-9]|3[01])/(0[1-9]|1[0-2])/[0-9]{4}$";

    /**
     * Lengths a scale barcode may have: EAN-13, or its 12 digits without the check digit.
     */
    public static final List<Integer> tamanhosPermitidosCodigosBarrasBalanca = Arrays.asList(12, 13);

    private static SharedPreferences preferencias(Context context) {
        return context.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
    }

    private static String get(Context context, String chave) {
        return preferencias(context).getString(chave, "");
    }

    private static void save(Context context, String chave, String valor) {
        preferencias(context).edit().putString(chave, valor).apply();
    }

    /**
     * True while the settings screen has never been saved on this device (no store chosen yet),
     * so the app must open it before the menu.
     */
    public static boolean semPreferencias(Context context) {
        return get(context, "loja").isEmpty();
    }

    public static void clearPreferences(Context context) {
        preferencias(context).edit().clear().apply();
    }

    public static String getEndereco(Context context) {
        return get(context, "endereco");
    }

    public static void saveEndereco(Context context, String endereco) {
        save(context, "endereco", endereco);
    }

    public static String getToken(Context context) {
        return get(context, "token");
    }

    public static void saveToken(Context context, String token) {
        save(context, "token", token);
    }

    /**
     * Code of the store the device works for; "0" asks for the store on each screen.
     */
    public static String getLoja(Context context) {
        return get(context, "loja");
    }

    /**
     * Position of that store in the settings screen's store list.
     */
    public static String getLojaPosition(Context context) {
        return get(context, "loja_position");
    }

    public static void saveLoja(Context context, int loja, int position) {
        save(context, "loja", String.valueOf(loja));
        save(context, "loja_position", String.valueOf(position));
    }

    /**
     * Where the value field of a scale barcode starts; "0" turns scale barcodes off.
     */
    public static String getDigitoBalanca(Context context) {
        return get(context, "digito_balanca");
    }

    public static void saveDigitoBalanca(Context context, int digitoBalanca) {
        save(context, "digito_balanca", String.valueOf(digitoBalanca));
    }

    /**
     * 1 or 2: how a price research treats the family of a product.
     */
    public static String getPesquisaPrecoFamilia(Context context) {
        return get(context, "pesquisa_preco_familia");
    }

    public static void savePesquisaPrecoFamilia(Context context, int pesquisaPrecoFamilia) {
        save(context, "pesquisa_preco_familia", String.valueOf(pesquisaPrecoFamilia));
    }

    /**
     * Days back from today that the separation lists start from.
     */
    public static String getExpeditionQtdDias(Context context) {
        return get(context, "expedition_qtd_dias");
    }

    public static void saveExpeditionQtdDias(Context context, String dias) {
        save(context, "expedition_qtd_dias", dias);
    }

    /**
     * Connect and read timeout of the REST calls in milliseconds; "" keeps TaskRest's default.
     */
    public static String getNovoTimeout(Context context) {
        return get(context, "novo_timeout");
    }

    /**
     * "true" when the server is the cloud one rather than a local address.
     */
    public static String getTypeService(Context context) {
        return get(context, "type_service");
    }

    /**
     * Day of the year on which the informative message was last turned off.
     */
    public static String getDataMessageInformativo(Context context) {
        return get(context, "data_message_informativo");
    }

    public static void saveDataMessageInformativo(Context context, int diaDoAno) {
        save(context, "data_message_informativo", String.valueOf(diaDoAno));
    }

    public static void saveBancoNovo(Context context, boolean bancoNovo) {
        save(context, "banco_novo", String.valueOf(bancoNovo));
    }

    public static String getAuditoriaAllProduto(Context context) {
        return get(context, "auditoria_all_produto");
    }

    public static void saveAuditoriaAllProduto(Context context, boolean valor) {
        save(context, "auditoria_all_produto", String.valueOf(valor));
    }

    public static String getCodBarBalancaDigito(Context context) {
        return get(context, "cod_bar_balanca_digito");
    }

    public static void saveCodBarBalancaDigito(Context context, boolean valor) {
        save(context, "cod_bar_balanca_digito", String.valueOf(valor));
    }

    public static String getCodeBarBalanco(Context context) {
        return get(context, "code_bar_balanco");
    }

    public static void saveCodeBarBalanco(Context context, boolean valor) {
        save(context, "code_bar_balanco", String.valueOf(valor));
    }

    public static String getCodigoEtiqueta(Context context) {
        return get(context, "codigo_etiqueta");
    }

    public static void saveCodigoEtiqueta(Context context, boolean valor) {
        save(context, "codigo_etiqueta", String.valueOf(valor));
    }

    public static String getCriaBalancoPreContagem(Context context) {
        return get(context, "cria_balanco_pre_contagem");
    }

    public static void saveCriaBalancoPreContagem(Context context, boolean valor) {
        save(context, "cria_balanco_pre_contagem", String.valueOf(valor));
    }

    public static String getDesabilitaPrecoPesquisaPreco(Context context) {
        return get(context, "desabilita_preco_pesquisa_preco");
    }

    public static void saveDesabilitaPrecoPesquisaPreco(Context context, boolean valor) {
        save(context, "desabilita_preco_pesquisa_preco", String.valueOf(valor));
    }

    public static String getEnvioPreContagem(Context context) {
        return get(context, "envio_pre_contagem");
    }

    public static void saveEnvioPreContagem(Context context, boolean valor) {
        save(context, "envio_pre_contagem", String.valueOf(valor));
    }

    public static String getExibiDadosGerais(Context context) {
        return get(context, "exibi_dados_gerais");
    }

    public static void saveExibiDadosGerais(Context context, boolean valor) {
        save(context, "exibi_dados_gerais", String.valueOf(valor));
    }

    public static String getExibiMessageInformativo(Context context) {
        return get(context, "exibi_message_informativo");
    }

    public static void saveExibiMessageInformativo(Context context, boolean valor) {
        save(context, "exibi_message_informativo", String.valueOf(valor));
    }

    public static String getExportaCSVPesquisaPreco(Context context) {
        return get(context, "exporta_c_s_v_pesquisa_preco");
    }

    public static void saveExportaCSVPesquisaPreco(Context context, boolean valor) {
        save(context, "exporta_c_s_v_pesquisa_preco", String.valueOf(valor));
    }

    public static String getHabilitaCliqueListProdSeparacao(Context context) {
        return get(context, "habilita_clique_list_prod_separacao");
    }

    public static void saveHabilitaCliqueListProdSeparacao(Context context, boolean valor) {
        save(context, "habilita_clique_list_prod_separacao", String.valueOf(valor));
    }

    public static String getHabilitaEmbalagem(Context context) {
        return get(context, "habilita_embalagem");
    }

    public static void saveHabilitaEmbalagem(Context context, boolean valor) {
        save(context, "habilita_embalagem", String.valueOf(valor));
    }

    public static String getImportarEmbalagemHipcow(Context context) {
        return get(context, "importar_embalagem_hipcow");
    }

    public static void saveImportarEmbalagemHipcow(Context context, boolean valor) {
        save(context, "importar_embalagem_hipcow", String.valueOf(valor));
    }

    public static String getLiberacaoAutomoticaPedidos(Context context) {
        return get(context, "liberacao_automotica_pedidos");
    }

    public static void saveLiberacaoAutomoticaPedidos(Context context, boolean valor) {
        save(context, "liberacao_automotica_pedidos", String.valueOf(valor));
    }

    public static String getRecriarArquivo(Context context) {
        return get(context, "recriar_arquivo");
    }

    public static void saveRecriarArquivo(Context context, boolean valor) {
        save(context, "recriar_arquivo", String.valueOf(valor));
    }

    public static String getSepararApenasPedidos(Context context) {
        return get(context, "separar_apenas_pedidos");
    }

    public static void saveSepararApenasPedidos(Context context, boolean valor) {
        save(context, "separar_apenas_pedidos", String.valueOf(valor));
    }

    public static String getValidadeData(Context context) {
        return get(context, "validade_data");
    }

    public static void saveValidadeData(Context context, boolean valor) {
        save(context, "validade_data", String.valueOf(valor));
    }

    public static String getValidadeDataColeta(Context context) {
        return get(context, "validade_data_coleta");
    }

    public static void saveValidadeDataColeta(Context context, boolean valor) {
        save(context, "validade_data_coleta", String.valueOf(valor));
    }

    /**
     * Whether a sent pre-count or count may be sent again from its history.
     */
    public static String getReenviaPreContagem(Context context) {
        return get(context, "reenvia_pre_contagem");
    }

    public static void saveReenvaPreContagem(Context context, boolean valor) {
        save(context, "reenvia_pre_contagem", String.valueOf(valor));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Writes an error of a screen or task to the log, with where it happened.
     */
    public static void geradorLogs(Context context, String classe, String metodo, String mensagem, String stackTrace) {
        Log.e(context.getPackageName(), classe + "." + metodo + ": " + mensagem + "\n" + stackTrace);
    }

    /**
     * The MD5 of a password as 32 lowercase hex digits, the form the users are stored in.
     */
    public static String encryptionMD5(String texto) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks the two check digits of a CNPJ given as its 14 digits.
     */
    public static boolean validaCNPJ(String cnpj) {
        if (cnpj == null || !cnpj.matches("[0-9]{14}") || cnpj.matches("(\\d)\\1{13}")) {
            return false;
        }
        return digitoCNPJ(cnpj, 12) == cnpj.charAt(12) - '0' && digitoCNPJ(cnpj, 13) == cnpj.charAt(13) - '0';
    }

    private static int digitoCNPJ(String cnpj, int tamanho) {
        int soma = 0;
        int peso = 2;
        for (int i = tamanho - 1; i >= 0; i--) {
            soma += (cnpj.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    /**
     * A scale barcode holds digits only, and with 13 of them the last must be its EAN-13 check
     * digit.
     */
    public static boolean validacaoCodigoBalanca(String codigo) {
        if (!codigo.matches("[0-9]+")) {
            return false;
        }
        if (codigo.length() != 13) {
            return true;
        }
        int soma = 0;
        for (int i = 0; i < 12; i++) {
            soma += (codigo.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        }
        return (10 - soma % 10) % 10 == codigo.charAt(12) - '0';
    }
}
