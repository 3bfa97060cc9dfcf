/*
 * Replacement for the shop's back-end API (see ApiServer), used by the tests and by the README's
 * standalone start. This class holds the shop it serves: the data file (stubs/server/loja.json)
 * read once, plus what the app sends, kept in memory for as long as the server runs.
 */
package br.com.zenrebex.hipcontagem.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shop: its lists as JSON objects whose field names are the app's model fields. Keys that start
 * with '_' are the server's own (which stores sell a product, a closed balanço, a received pedido,
 * ...): {@link #publico} drops them from every answer. What the app sends is stored in these same
 * objects (or in the lists below), so later answers reflect it.
 */
public class DadosLoja {

    /** The app's JsonParser date format. */
    public static final DateTimeFormatter FORMATO_DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern DATA_RELATIVA = Pattern.compile("hoje([+-]\\d+)?(T\\d{2}:\\d{2}:\\d{2})?");

    private final JsonObject raiz;

    /** Devices registered through /api/Register/Register, by "macAddress|serial". */
    final Map<String, JsonObject> aparelhos = new HashMap<>();
    /** Counted quantity by "loja|balanço|PLU" (POST /api/Contagem/Contagem). */
    final Map<String, Double> contagens = new HashMap<>();
    /** Label requests by printer code (POST /api/AuditoriaGondola/EmiteEtiqueta). */
    final Map<Integer, JsonArray> etiquetasPorImpressora = new HashMap<>();
    final JsonArray pesquisasRecebidas = new JsonArray();
    final JsonArray coletasRecebidas = new JsonArray();
    final JsonArray recebimentos = new JsonArray();
    int proximoInsertCode = 1001;
    long proximaSeparacao = 7101;

    public DadosLoja(Path arquivo) throws IOException {
        try (Reader leitor = Files.newBufferedReader(arquivo, StandardCharsets.UTF_8)) {
            JsonElement lido = JsonParser.parseReader(leitor);
            raiz = resolverDatas(lido, LocalDate.now()).getAsJsonObject();
        }
    }

    // ---- the lists of the data file ----

    JsonArray lista(String nome) {
        JsonArray lista = raiz.getAsJsonArray(nome);
        if (lista == null) {
            lista = new JsonArray();
            raiz.add(nome, lista);
        }
        return lista;
    }

    List<JsonObject> objetos(String nome) {
        List<JsonObject> objetos = new ArrayList<>();
        for (JsonElement e : lista(nome)) {
            objetos.add(e.getAsJsonObject());
        }
        return objetos;
    }

    String versao() {
        return raiz.get("versao").getAsString();
    }

    JsonObject loja(int cod) {
        for (JsonObject loja : objetos("lojas")) {
            if (loja.get("Cod").getAsInt() == cod) return loja;
        }
        return null;
    }

    JsonObject lojaPorCnpj(String cnpj) {
        for (JsonObject loja : objetos("lojas")) {
            if (loja.get("_cnpj").getAsString().equals(cnpj)) return loja;
        }
        return null;
    }

    JsonObject produto(int plu) {
        for (JsonObject p : objetos("produtos")) {
            if (p.get("CodigoPlu").getAsInt() == plu) return p;
        }
        return null;
    }

    boolean vendidoNaLoja(int plu, int loja) {
        JsonObject p = produto(plu);
        return p != null && contem(p.getAsJsonArray("_lojas"), loja);
    }

    JsonArray barras(int plu) {
        for (JsonObject b : objetos("barras")) {
            if (b.get("PLU").getAsInt() == plu) return b.getAsJsonArray("BarraList");
        }
        return new JsonArray();
    }

    /** A product looked up by barcode (any pack) or, failing that, by PLU (leading zeros allowed). */
    JsonObject produtoPorCodigo(String codigo) {
        long numero = Long.parseLong(codigo);
        for (JsonObject b : objetos("barras")) {
            for (JsonElement barra : b.getAsJsonArray("BarraList")) {
                if (barra.getAsJsonObject().get("CodBarras").getAsLong() == numero) return produto(b.get("PLU").getAsInt());
            }
        }
        return numero <= Integer.MAX_VALUE ? produto((int) numero) : null;
    }

    JsonObject balanco(int loja, int codigo) {
        for (JsonObject b : objetos("balancos")) {
            if (b.get("Loja").getAsInt() == loja && b.get("Codigo").getAsInt() == codigo) return b;
        }
        return null;
    }

    List<JsonObject> impressorasDaLoja(int loja) {
        List<JsonObject> impressoras = new ArrayList<>();
        for (JsonObject i : objetos("impressoras")) {
            if (contem(i.getAsJsonArray("_lojas"), loja)) impressoras.add(i);
        }
        return impressoras;
    }

    JsonObject departamento(int codigo) {
        for (JsonObject d : objetos("departamentos")) {
            if (d.get("codigoDepartamento").getAsInt() == codigo) return d;
        }
        return null;
    }

    // ---- products as the app's models read them ----

    private static final String[] CAMPOS_PRODUTO = {"CodigoPlu", "Descricao", "ProdutoPesado", "QuantidadeEmbalagem",
            "ValorUn", "TemFamilia", "Bloqueio", "QuantidadeEstoqueTotal", "vendidoUnidade", "CodDepartamento", "Endereco"};

    /** model.Produto for a store: the catalogue fields, the store, its unit barcode, price and stock. */
    JsonObject produtoDaLoja(int plu, int loja) {
        JsonObject p = produto(plu);
        JsonObject r = new JsonObject();
        r.addProperty("loja", loja);
        for (String campo : CAMPOS_PRODUTO) {
            if (p.has(campo)) r.add(campo, p.get(campo).deepCopy());
        }
        if (!r.has("ValorUn")) r.add("ValorUn", p.get("Preco").deepCopy());
        if (!r.has("QuantidadeEstoqueTotal")) r.add("QuantidadeEstoqueTotal", p.get("Estoque").deepCopy());
        for (JsonElement barra : barras(plu)) {
            if (barra.getAsJsonObject().get("QuantidadeEmbalagem").getAsInt() == 1) {
                r.add("CodBarra", barra.getAsJsonObject().get("CodBarras").deepCopy());
                break;
            }
        }
        return r;
    }

    /**
     * model.ProdutoGondola for a store: every catalogue field, department and section names, the
     * pack prices (PrecoEmbalagem, from the barcodes of more than one unit) and the store's printers.
     */
    JsonObject produtoGondola(int plu, int loja) {
        JsonObject p = produto(plu);
        JsonObject r = produtoDaLoja(plu, loja);
        for (Entry<String, JsonElement> campo : p.entrySet()) {
            if (!r.has(campo.getKey())) r.add(campo.getKey(), campo.getValue().deepCopy());
        }
        JsonObject departamento = departamento(p.get("CodDepartamento").getAsInt());
        if (departamento != null) {
            r.addProperty("Departamento", departamento.get("nomeDepartamento").getAsString());
            for (JsonElement s : departamento.getAsJsonArray("secoes")) {
                if (s.getAsJsonObject().get("codigoSecao").getAsInt() == p.get("CodSecao").getAsInt()) {
                    r.addProperty("Secao", s.getAsJsonObject().get("nomeSecao").getAsString());
                }
            }
        }
        JsonArray embalagens = new JsonArray();
        for (JsonElement b : barras(plu)) {
            JsonObject barra = b.getAsJsonObject();
            if (barra.get("QuantidadeEmbalagem").getAsInt() > 1 && barra.has("_preco")) {
                JsonObject embalagem = barra.deepCopy();
                embalagem.add("Preco", barra.get("_preco"));
                embalagens.add(embalagem);
            }
        }
        r.add("PrecoEmbalagem", embalagens);
        JsonArray impressoras = new JsonArray();
        impressorasDaLoja(loja).forEach(impressoras::add);
        r.add("impressoras", impressoras);
        return r;
    }

    /** Adds the product fields (model.Produto) to an item of a pedido, separation or DAV. */
    JsonObject comProduto(JsonObject item, int loja) {
        JsonObject r = produtoDaLoja(item.get("CodigoPlu").getAsInt(), loja);
        for (Entry<String, JsonElement> campo : item.entrySet()) {
            r.add(campo.getKey(), campo.getValue().deepCopy());
        }
        return r;
    }

    // ---- helpers ----

    static boolean contem(JsonArray numeros, int valor) {
        if (numeros == null) return false;
        for (JsonElement e : numeros) {
            if (e.getAsInt() == valor) return true;
        }
        return false;
    }

    static LocalDateTime data(JsonElement valor) {
        return LocalDateTime.parse(valor.getAsString(), FORMATO_DATA);
    }

    /** Reads a date the app sent; null when it is absent or not in the app's format. */
    static LocalDateTime dataOuNulo(JsonObject objeto, String campo) {
        if (objeto == null || !objeto.has(campo) || objeto.get(campo).isJsonNull()) return null;
        try {
            return data(objeto.get(campo));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A copy without the server's own keys (those starting with '_'), at every depth. */
    static JsonElement publico(JsonElement elemento) {
        if (elemento == null) return null;
        if (elemento.isJsonArray()) {
            JsonArray r = new JsonArray();
            for (JsonElement e : elemento.getAsJsonArray()) r.add(publico(e));
            return r;
        }
        if (elemento.isJsonObject()) {
            JsonObject r = new JsonObject();
            for (Entry<String, JsonElement> campo : elemento.getAsJsonObject().entrySet()) {
                if (!campo.getKey().startsWith("_")) r.add(campo.getKey(), publico(campo.getValue()));
            }
            return r;
        }
        return elemento.deepCopy();
    }

    /** Turns "hoje", "hoje-2", "hoje+1T08:00:00" ... into dates in the app's format. */
    private static JsonElement resolverDatas(JsonElement elemento, LocalDate hoje) {
        if (elemento.isJsonArray()) {
            JsonArray r = new JsonArray();
            for (JsonElement e : elemento.getAsJsonArray()) r.add(resolverDatas(e, hoje));
            return r;
        }
        if (elemento.isJsonObject()) {
            JsonObject r = new JsonObject();
            for (Entry<String, JsonElement> campo : elemento.getAsJsonObject().entrySet()) {
                r.add(campo.getKey(), resolverDatas(campo.getValue(), hoje));
            }
            return r;
        }
        if (elemento.isJsonPrimitive() && elemento.getAsJsonPrimitive().isString()) {
            Matcher m = DATA_RELATIVA.matcher(elemento.getAsString());
            if (m.matches()) {
                LocalDate dia = hoje.plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", "")));
                return new JsonPrimitive(dia + (m.group(2) == null ? "T00:00:00" : m.group(2)));
            }
        }
        return elemento;
    }

    // ---- what tests may read back ----

    /** The label requests recorded for a printer, in arrival order (each a ProdutoAuditado). */
    public synchronized JsonArray etiquetasEmitidas(int codImpressora) {
        JsonArray pedidos = etiquetasPorImpressora.get(codImpressora);
        return pedidos == null ? new JsonArray() : pedidos.deepCopy();
    }

    /** The price researches received (each a ProdutoConcorrente as sent). */
    public synchronized JsonArray pesquisasRecebidas() {
        return pesquisasRecebidas.deepCopy();
    }

    /** The data collections received (each a Coleta as sent). */
    public synchronized JsonArray coletasRecebidas() {
        return coletasRecebidas.deepCopy();
    }
}
