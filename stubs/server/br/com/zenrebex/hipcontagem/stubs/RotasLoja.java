/*
 * Replacement for the shop's back-end API (see ApiServer), used by the tests and by the README's
 * standalone start. This class holds the endpoints: each GET filters the shop's data by its query,
 * each POST checks the body the app sends and keeps it, so later GETs reflect it.
 */
package br.com.zenrebex.hipcontagem.stubs;

import br.com.zenrebex.hipcontagem.stubs.ApiServer.ErroRequisicao;
import br.com.zenrebex.hipcontagem.stubs.ApiServer.Requisicao;
import br.com.zenrebex.hipcontagem.stubs.ApiServer.Resposta;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The endpoints, by controller. The answers use the app's model field names (the model class is
 * named on each handler); a POST body the server can't use gets a 400 with the reason.
 */
class RotasLoja {

    private final DadosLoja d;

    RotasLoja(DadosLoja dados) {
        d = dados;
    }

    void registrar(ApiServer api) {
        api.rota("GET", "/api/Ping/Test", r -> Resposta.json(new JsonPrimitive(true)));
        api.rota("GET", "/api/Ping/GetVersion", r -> Resposta.json(new JsonPrimitive(d.versao())));
        api.rota("POST", "/token", this::token);
        api.rota("GET", "/api/Login/GetExpiration", r -> {
            throw new ErroRequisicao(401, "Authorization has been denied for this request.");
        });
        api.rota("GET", "/api/Register/VerificaCNPJ", this::verificaCnpj);
        api.rota("POST", "/api/Register/Register", this::registrarAparelho);
        api.rota("POST", "/api/Register/AlterarCNPJ", this::alterarCnpj);
        api.rota("GET", "/api/Login/GetLojas", r -> Resposta.json(d.lista("lojas")));
        api.rota("GET", "/api/Usuario/GetUsuariosApp", r -> Resposta.json(d.lista("usuarios")));

        api.rota("GET", "/api/Barras/getBarras", r -> Resposta.json(d.lista("barras")));
        api.rota("GET", "/api/Produto/GetProdutos", this::produtos);
        api.rota("GET", "/api/AuditoriaGondola/GetProdutoInfo", this::produtoInfo);
        api.rota("GET", "/api/AuditoriaGondola/GetPrecosAlterados", this::precosAlterados);
        api.rota("POST", "/api/AuditoriaGondola/EmiteEtiqueta", this::emiteEtiqueta);

        api.rota("GET", "/api/Balanco/GetBalancos", r -> balancos(r, false));
        api.rota("GET", "/api/Balanco/GetBalancosDetails", r -> balancos(r, true));
        api.rota("GET", "/api/Balanco/GetDetails", this::itensBalanco);
        api.rota("GET", "/api/Contagem/GetContagem", this::quantidadeContada);
        api.rota("POST", "/api/Contagem/Contagem", this::contagem);
        api.rota("POST", "/api/Coleta/Coleta", this::coleta);

        api.rota("GET", "/api/Pedido/GetPedidos", r -> pedidos(r, false));
        api.rota("GET", "/api/Pedido/GetPedidosDetails", r -> pedidos(r, true));
        api.rota("POST", "/api/Pedido/PedidoConferido", this::pedidoConferido);

        api.rota("GET", "/api/Separacao/GetSeparacao", this::separacoes);
        api.rota("GET", "/api/Separacao/GetPedidosSeparacaoFull", this::pedidosSeparacao);
        api.rota("POST", "/api/Separacao/PostItensPedidosSeparacao", this::itensSeparacao);
        api.rota("POST", "/api/Separacao/EnviarSeparacao", this::enviarSeparacao);

        api.rota("GET", "/api/SeparacaoDav/GetPedidosSeparacaoDav", r -> davs(r, false));
        api.rota("GET", "/api/SeparacaoDav/GetPedidosSeparacaoDavFull", r -> davs(r, true));
        api.rota("POST", "/api/SeparacaoDav/PostItensPedidosSeparacaoDav", this::itensDav);
        api.rota("POST", "/api/SeparacaoDav/EnviarSeparacaoDav", this::enviarDav);

        api.rota("GET", "/api/PesquisaPreco/Concorrentes", this::concorrentes);
        api.rota("GET", "/api/PesquisaPreco/GetPesquisas", this::pesquisas);
        api.rota("POST", "/api/PesquisaPreco/SubmetePesquisa", this::submetePesquisa);
    }

    // ---- licence and registration ----

    /**
     * Always refuses, with the JSON model.CapturaErro that LoadingActivity.handlerToken parses:
     * error "1" for a device the server doesn't know, "2" once it is registered (it waits for a
     * release that this server never gives). The body is the app's form text (a=b&c=d).
     */
    private Resposta token(Requisicao r) {
        Map<String, String> campos = new HashMap<>();
        for (String par : r.corpo.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) campos.put(par.substring(0, igual).trim(), par.substring(igual + 1).trim());
        }
        JsonObject erro = new JsonObject();
        String chave = chaveAparelho(campos.get("macAddress"), campos.get("serial"));
        if (!"ZenrebexSerial".equals(campos.get("grant_type"))) {
            erro.addProperty("error", "unsupported_grant_type");
            erro.addProperty("error_description", "grant_type deve ser ZenrebexSerial.");
        } else if (chave == null) {
            erro.addProperty("error", "invalid_request");
            erro.addProperty("error_description", "Informe macAddress ou serial do aparelho.");
        } else if (!d.aparelhos.containsKey(chave)) {
            erro.addProperty("error", "1");
            erro.addProperty("error_description", "Aparelho não cadastrado.");
        } else {
            JsonObject aparelho = d.aparelhos.get(chave);
            erro.addProperty("error", "2");
            erro.addProperty("error_description", "Cadastro " + aparelho.get("insertCode").getAsInt() + " aguardando liberação na loja "
                    + aparelho.get("nomeLoja").getAsString() + ".");
        }
        return new Resposta(400, ApiServer.GSON.toJson(erro), Resposta.JSON);
    }

    /**
     * The device key. The app turns its JSON into form text by replacing ':' with '=', so a MAC
     * address AA:BB:... arrives at /token as AA=BB=...: both are read as the same key.
     */
    private static String chaveAparelho(String mac, String serial) {
        String m = mac == null ? "" : mac.trim().replace('=', ':').toUpperCase(Locale.ROOT);
        String s = serial == null ? "" : serial.trim();
        return m.isEmpty() && s.isEmpty() ? null : m + "|" + s;
    }

    /** String: the name of the store with that CNPJ, or "" for an unknown one. */
    private Resposta verificaCnpj(Requisicao r) {
        JsonObject loja = d.lojaPorCnpj(r.texto("cnpj").replaceAll("[^0-9]", ""));
        return Resposta.json(new JsonPrimitive(loja == null ? "" : loja.get("Nome").getAsString()));
    }

    /** Body and answer: model.AndroidInformation (success, message, insertCode, code, idMobile). */
    private Resposta registrarAparelho(Requisicao r) {
        JsonObject info = r.objeto();
        String chave = chaveAparelho(textoOuNulo(info, "macAddress"), textoOuNulo(info, "serial"));
        if (chave == null) throw new ErroRequisicao(400, "Informe macAddress ou serial do aparelho.");
        String cnpj = textoOuNulo(info, "cnpjLoja") == null ? "" : textoOuNulo(info, "cnpjLoja").replaceAll("[^0-9]", "");
        if (cnpj.isEmpty()) throw new ErroRequisicao(400, "Informe o CNPJ da loja (cnpjLoja).");

        JsonObject resposta = new JsonObject();
        for (String campo : new String[]{"macAddress", "serial", "cnpjLoja", "nameApp"}) {
            if (info.has(campo)) resposta.add(campo, info.get(campo));
        }
        JsonObject loja = d.lojaPorCnpj(cnpj);
        if (loja == null) {
            resposta.addProperty("success", false);
            resposta.addProperty("message", "O CNPJ " + cnpj + " não pertence a nenhuma loja.");
            resposta.addProperty("code", 0);
            return Resposta.json(resposta);
        }
        JsonObject aparelho = d.aparelhos.get(chave);
        boolean novo = aparelho == null;
        if (novo) {
            aparelho = info.deepCopy();
            aparelho.addProperty("insertCode", d.proximoInsertCode++);
            aparelho.addProperty("nomeLoja", loja.get("Nome").getAsString());
            d.aparelhos.put(chave, aparelho);
        }
        int insertCode = aparelho.get("insertCode").getAsInt();
        resposta.addProperty("success", true);
        resposta.addProperty("message", novo ? "Aparelho cadastrado, aguardando liberação." : "Aparelho já cadastrado, aguardando liberação.");
        resposta.addProperty("insertCode", insertCode);
        resposta.addProperty("code", novo ? 1 : 2);
        resposta.addProperty("idMobile", insertCode);
        return Resposta.json(resposta);
    }

    /**
     * Body and answer as in Register: a registered device moves to the store of the new CNPJ
     * (an unknown one is registered there), and waits for the store's release again.
     */
    private Resposta alterarCnpj(Requisicao r) {
        JsonObject info = r.objeto();
        JsonObject aparelho = d.aparelhos.get(chaveAparelho(textoOuNulo(info, "macAddress"), textoOuNulo(info, "serial")));
        JsonObject loja = d.lojaPorCnpj(textoOuNulo(info, "cnpjLoja") == null ? "" : textoOuNulo(info, "cnpjLoja").replaceAll("[^0-9]", ""));
        if (aparelho != null && loja != null) {
            aparelho.add("cnpjLoja", info.get("cnpjLoja"));
            aparelho.addProperty("nomeLoja", loja.get("Nome").getAsString());
        }
        return registrarAparelho(r);
    }

    // ---- products, shelf audit and changed prices ----

    /** List of model.Produto sold by the store. */
    private Resposta produtos(Requisicao r) {
        int loja = loja(r);
        JsonArray produtos = new JsonArray();
        for (JsonObject p : d.objetos("produtos")) {
            int plu = p.get("CodigoPlu").getAsInt();
            if (d.vendidoNaLoja(plu, loja)) produtos.add(d.produtoDaLoja(plu, loja));
        }
        return Resposta.json(produtos);
    }

    /**
     * model.ProdutoGondola, found by barcode (any pack) or PLU (as cut from a scale barcode); null
     * when the store sells no such product (the audit screen's "not found").
     */
    private Resposta produtoInfo(Requisicao r) {
        int loja = loja(r);
        String codigo = r.texto("codigo").trim();
        JsonObject produto = codigo.matches("[0-9]{1,18}") ? d.produtoPorCodigo(codigo) : null;
        if (produto == null || !d.vendidoNaLoja(produto.get("CodigoPlu").getAsInt(), loja)) {
            return Resposta.json(JsonNull.INSTANCE);
        }
        return Resposta.json(d.produtoGondola(produto.get("CodigoPlu").getAsInt(), loja));
    }

    /**
     * {"produtoAlterado": [model.ProdutoGondola], "departamentos": [model.Departamento]}: the
     * products whose price changed on the day (parametroData=true) or since it (false), without
     * those out of stock unless produtoSemEstoque=true, and their departments and sections with
     * counts. produtoAuditado is true once a label was asked for it (EmiteEtiqueta) after the change.
     */
    private Resposta precosAlterados(Requisicao r) {
        int loja = loja(r);
        LocalDate dia = r.dia("data");
        boolean somenteNoDia = r.booleano("parametroData");
        boolean semEstoque = r.booleano("produtoSemEstoque");

        Map<Integer, JsonObject> produtos = new LinkedHashMap<>();
        for (JsonObject alteracao : d.objetos("precosAlterados")) {
            int plu = alteracao.get("PLU").getAsInt();
            LocalDateTime quando = DadosLoja.data(alteracao.get("Data"));
            boolean noPeriodo = somenteNoDia ? quando.toLocalDate().equals(dia) : !quando.toLocalDate().isBefore(dia);
            if (alteracao.get("Loja").getAsInt() != loja || !noPeriodo || !d.vendidoNaLoja(plu, loja)) continue;
            JsonObject produto = d.produtoGondola(plu, loja);
            if (!semEstoque && produto.get("Estoque").getAsDouble() <= 0) continue;
            produto.addProperty("produtoAuditado", etiquetaEmitidaDesde(loja, plu, quando));
            produtos.put(plu, produto);
        }

        JsonArray departamentos = new JsonArray();
        for (JsonObject departamento : d.objetos("departamentos")) {
            int codigo = departamento.get("codigoDepartamento").getAsInt();
            JsonArray secoes = new JsonArray();
            int total = 0;
            for (JsonElement s : departamento.getAsJsonArray("secoes")) {
                int quantos = 0;
                for (JsonObject p : produtos.values()) {
                    if (p.get("CodDepartamento").getAsInt() == codigo
                            && p.get("CodSecao").getAsInt() == s.getAsJsonObject().get("codigoSecao").getAsInt()) quantos++;
                }
                if (quantos > 0) {
                    JsonObject secao = s.getAsJsonObject().deepCopy();
                    secao.addProperty("quantidadeProdutoSecao", quantos);
                    secoes.add(secao);
                    total += quantos;
                }
            }
            if (total > 0) {
                JsonObject copia = departamento.deepCopy();
                copia.add("secoes", secoes);
                copia.addProperty("quantidadeProdutoDepartamento", total);
                departamentos.add(copia);
            }
        }
        JsonObject resposta = new JsonObject();
        JsonArray lista = new JsonArray();
        produtos.values().forEach(lista::add);
        resposta.add("produtoAlterado", lista);
        resposta.add("departamentos", departamentos);
        return Resposta.json(resposta);
    }

    private boolean etiquetaEmitidaDesde(int loja, int plu, LocalDateTime desde) {
        for (JsonArray pedidos : d.etiquetasPorImpressora.values()) {
            for (JsonElement e : pedidos) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("Loja").getAsInt() == loja && p.get("PLU").getAsInt() == plu
                        && !DadosLoja.data(p.get("_emitidaEm")).isBefore(desde)) return true;
            }
        }
        return false;
    }

    /** Body: model.ProdutoAuditado. Recorded for the store's printer that has that label. */
    private Resposta emiteEtiqueta(Requisicao r) {
        JsonObject pedido = r.objeto();
        int loja = lojaDoCorpo(pedido, "Loja");
        int plu = inteiro(pedido, "PLU", "");
        int quantidade = inteiro(pedido, "QtdEtiqueta", "");
        int etiqueta = inteiro(pedido, "CodigoEtiqueta", "");
        if (!d.vendidoNaLoja(plu, loja)) throw new ErroRequisicao(400, "Produto " + plu + " não cadastrado na loja " + loja + ".");
        if (quantidade < 1) throw new ErroRequisicao(400, "Quantidade de etiquetas inválida: " + quantidade + ".");
        for (JsonObject impressora : d.impressorasDaLoja(loja)) {
            for (JsonElement e : impressora.getAsJsonArray("Etiquetas")) {
                if (e.getAsJsonObject().get("etqcodetiq").getAsInt() == etiqueta) {
                    JsonObject registro = pedido.deepCopy();
                    registro.addProperty("_emitidaEm", LocalDateTime.now().format(DadosLoja.FORMATO_DATA));
                    d.etiquetasPorImpressora.computeIfAbsent(impressora.get("CodImpressora").getAsInt(), k -> new JsonArray()).add(registro);
                    return Resposta.json(new JsonPrimitive(true));
                }
            }
        }
        throw new ErroRequisicao(400, "A etiqueta " + etiqueta + " não está em nenhuma impressora da loja " + loja + ".");
    }

    // ---- balanços, counts and data collection ----

    /** List of model.Balanco of the store still open; with their PLUList when detalhes. */
    private Resposta balancos(Requisicao r, boolean detalhes) {
        int loja = loja(r);
        JsonArray balancos = new JsonArray();
        for (JsonObject b : d.objetos("balancos")) {
            if (b.get("Loja").getAsInt() != loja || b.has("_fechado")) continue;
            JsonObject copia = b.deepCopy();
            if (!detalhes) copia.remove("PLUList");
            balancos.add(copia);
        }
        return Resposta.json(balancos);
    }

    /** List of Integer: the balanço's PLUs; empty once it is closed (the app reads that as closed). */
    private Resposta itensBalanco(Requisicao r) {
        int loja = loja(r);
        JsonObject balanco = balanco(loja, r.inteiro("codigo"));
        return Resposta.json(balanco.has("_fechado") ? new JsonArray() : balanco.getAsJsonArray("PLUList"));
    }

    /** Double: what was counted (POST Contagem) of that PLU in that balanço of the store. */
    private Resposta quantidadeContada(Requisicao r) {
        int loja = loja(r);
        int plu = r.inteiro("plu");
        JsonObject balanco = balancoAberto(loja, r.inteiro("balanco"));
        if (d.produto(plu) == null) throw new ErroRequisicao(400, "Produto " + plu + " não cadastrado.");
        Double quantidade = d.contagens.get(loja + "|" + balanco.get("Codigo").getAsInt() + "|" + plu);
        return Resposta.json(new JsonPrimitive(quantidade == null ? 0.0 : quantidade));
    }

    /**
     * Body: model.ContagemProduto. Substituir 'S' replaces what was counted of each PLU, anything
     * else adds to it; a PLU outside the balanço joins its list. Answers nothing when every item was
     * taken, else {"PLU": "reason"} for the items refused. Balanco 0 (a pre-count without balanço)
     * opens a new balanço and answers "id:<its code>", as ComunicacaoFragment reads it.
     */
    private Resposta contagem(Requisicao r) {
        JsonObject contagem = r.objeto();
        int loja = lojaDoCorpo(contagem, "Loja");
        int codigo = inteiro(contagem, "Balanco", "");
        JsonArray itens = lista(contagem, "ProdutoContagens", "");
        for (int i = 0; i < itens.size(); i++) {
            JsonObject item = objeto(itens.get(i), "ProdutoContagens[" + i + "]");
            inteiro(item, "PLU", "ProdutoContagens[" + i + "].");
            if (numero(item, "Quantidade", "ProdutoContagens[" + i + "].") < 0) {
                throw new ErroRequisicao(400, "ProdutoContagens[" + i + "]: quantidade negativa.");
            }
        }
        boolean substituir = "S".equalsIgnoreCase(textoOuNulo(contagem, "Substituir"));

        JsonObject balanco;
        if (codigo == 0) {
            int maior = 0;
            for (JsonObject b : d.objetos("balancos")) maior = Math.max(maior, b.get("Codigo").getAsInt());
            balanco = new JsonObject();
            balanco.addProperty("Loja", loja);
            balanco.addProperty("Codigo", maior + 1);
            String descricao = textoOuNulo(contagem, "descricaoBalanco");
            balanco.addProperty("Descricao", descricao == null || descricao.trim().isEmpty() ? "PRE-CONTAGEM " + (maior + 1) : descricao.trim());
            balanco.add("PLUList", new JsonArray());
            d.lista("balancos").add(balanco);
        } else {
            balanco = balancoAberto(loja, codigo);
        }
        String prefixo = loja + "|" + balanco.get("Codigo").getAsInt() + "|";

        JsonObject recusados = new JsonObject();
        List<JsonObject> aceitos = new ArrayList<>();
        for (JsonElement e : itens) {
            int plu = e.getAsJsonObject().get("PLU").getAsInt();
            if (d.vendidoNaLoja(plu, loja)) {
                aceitos.add(e.getAsJsonObject());
            } else {
                recusados.addProperty(String.valueOf(plu), "Produto não cadastrado na loja " + loja);
            }
        }
        if (substituir) {
            for (JsonObject item : aceitos) d.contagens.remove(prefixo + item.get("PLU").getAsInt());
        }
        JsonArray plus = balanco.getAsJsonArray("PLUList");
        for (JsonObject item : aceitos) {
            int plu = item.get("PLU").getAsInt();
            d.contagens.merge(prefixo + plu, item.get("Quantidade").getAsDouble(), Double::sum);
            if (!DadosLoja.contem(plus, plu)) plus.add(plu);
        }

        if (codigo == 0) return Resposta.json(new JsonPrimitive("id:" + balanco.get("Codigo").getAsInt()));
        return recusados.size() == 0 ? Resposta.vazia() : Resposta.json(recusados);
    }

    /** Body: model.Coleta (a data collection). Kept whole; answers nothing. */
    private Resposta coleta(Requisicao r) {
        JsonObject coleta = r.objeto();
        int loja = lojaDoCorpo(coleta, "loja");
        String nome = textoOuNulo(coleta, "Nome");
        if (nome == null || nome.trim().isEmpty()) throw new ErroRequisicao(400, "Informe o nome da coleta (Nome).");
        if (coleta.has("LojaDestino") && inteiro(coleta, "LojaDestino", "") != 0) lojaDoCorpo(coleta, "LojaDestino");
        if (coleta.has("Data") && DadosLoja.dataOuNulo(coleta, "Data") == null) {
            throw new ErroRequisicao(400, "Data da coleta inválida: " + coleta.get("Data"));
        }
        JsonArray itens = lista(coleta, "Contagens", "");
        for (int i = 0; i < itens.size(); i++) {
            JsonObject item = objeto(itens.get(i), "Contagens[" + i + "]");
            int plu = inteiro(item, "PLU", "Contagens[" + i + "].");
            numero(item, "Quantidade", "Contagens[" + i + "].");
            if (!d.vendidoNaLoja(plu, loja)) throw new ErroRequisicao(400, "Produto " + plu + " não cadastrado na loja " + loja + ".");
        }
        d.coletasRecebidas.add(coleta.deepCopy());
        return Resposta.vazia();
    }

    // ---- receiving (purchase orders) ----

    /** List of model.Pedido still to receive at the store; with ItemPedidos when detalhes. */
    private Resposta pedidos(Requisicao r, boolean detalhes) {
        int loja = loja(r);
        JsonArray pedidos = new JsonArray();
        for (JsonObject p : d.objetos("pedidos")) {
            if (p.get("CodigoEntregaLoja").getAsInt() != loja || p.has("_recebido")) continue;
            JsonObject copia = p.deepCopy();
            copia.remove("ItemPedidos");
            if (detalhes) {
                JsonArray itens = new JsonArray();
                for (JsonElement e : p.getAsJsonArray("ItemPedidos")) {
                    JsonObject item = d.comProduto(e.getAsJsonObject(), loja);
                    item.add("NumeroPedido", p.get("Numero"));
                    item.add("SequenciaNumeroPedido", p.get("SequenciaNumero"));
                    item.add("CodigoLojaDestino", p.get("CodigoLojaDestino"));
                    item.addProperty("entregaCentralizada", p.get("CodigoEntregaLoja").getAsInt() != p.get("CodigoLojaDestino").getAsInt());
                    itens.add(item);
                }
                copia.add("ItemPedidos", itens);
            }
            pedidos.add(copia);
        }
        return Resposta.json(pedidos);
    }

    /**
     * Body: model.ProdutoRecebido. The selected pedidos (numerosSecPedidosSelecionado: number and
     * sequence joined, else numerosPedidosSelecionado) are received and leave GetPedidos. Answers
     * nothing, or the String "Pedido enviado com divergência" when what was counted of some PLU
     * differs from what was ordered (the items' Rateio).
     */
    private Resposta pedidoConferido(Requisicao r) {
        JsonObject recebido = r.objeto();
        int loja = lojaDoCorpo(recebido, "Loja");
        JsonArray chaves = recebido.has("numerosSecPedidosSelecionado") ? lista(recebido, "numerosSecPedidosSelecionado", "") : null;
        JsonArray numeros = chaves == null ? lista(recebido, "numerosPedidosSelecionado", "") : null;
        List<JsonObject> selecionados = new ArrayList<>();
        for (JsonElement e : chaves != null ? chaves : numeros) {
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new ErroRequisicao(400, "Número de pedido inválido: " + e);
            JsonObject pedido = null;
            for (JsonObject p : d.objetos("pedidos")) {
                String chave = chaves != null ? p.get("Numero").getAsString() + p.get("SequenciaNumero").getAsString() : p.get("Numero").getAsString();
                if (p.get("CodigoEntregaLoja").getAsInt() == loja && chave.equals(e.getAsString())) pedido = p;
            }
            if (pedido == null) throw new ErroRequisicao(400, "Pedido " + e.getAsString() + " não encontrado na loja " + loja + ".");
            if (pedido.has("_recebido")) throw new ErroRequisicao(400, "O pedido " + pedido.get("Numero").getAsString() + " já foi recebido.");
            selecionados.add(pedido);
        }

        Map<Integer, Double> conferido = new HashMap<>();
        JsonArray itens = listaOuVazia(recebido, "itemPedidos");
        for (int i = 0; i < itens.size(); i++) {
            JsonObject item = objeto(itens.get(i), "itemPedidos[" + i + "]");
            int plu = inteiro(item, "CodigoPlu", "itemPedidos[" + i + "].");
            double quantidade = numero(item, "QuantidadeConferida", "itemPedidos[" + i + "].");
            if (d.produto(plu) == null) throw new ErroRequisicao(400, "Produto " + plu + " não cadastrado.");
            for (JsonElement v : listaOuVazia(item, "validades")) {
                if (DadosLoja.dataOuNulo(objeto(v, "itemPedidos[" + i + "].validades"), "dataValidade") == null) {
                    throw new ErroRequisicao(400, "Data de validade inválida no produto " + plu + ".");
                }
            }
            conferido.merge(plu, quantidade, Double::sum);
        }
        Map<Integer, Double> pedido = new HashMap<>();
        for (JsonObject p : selecionados) {
            for (JsonElement e : p.getAsJsonArray("ItemPedidos")) {
                pedido.merge(e.getAsJsonObject().get("CodigoPlu").getAsInt(), e.getAsJsonObject().get("Rateio").getAsDouble(), Double::sum);
            }
        }
        boolean divergente = false;
        for (Integer plu : union(conferido, pedido)) {
            double diferenca = conferido.getOrDefault(plu, 0.0) - pedido.getOrDefault(plu, 0.0);
            if (Math.abs(diferenca) > 0.0005) divergente = true;
        }

        for (JsonObject p : selecionados) p.addProperty("_recebido", true);
        d.recebimentos.add(recebido.deepCopy());
        return divergente ? Resposta.json(new JsonPrimitive("Pedido enviado com divergência")) : Resposta.vazia();
    }

    private static List<Integer> union(Map<Integer, Double> a, Map<Integer, Double> b) {
        List<Integer> chaves = new ArrayList<>(a.keySet());
        for (Integer k : b.keySet()) if (!a.containsKey(k)) chaves.add(k);
        return chaves;
    }

    // ---- order picking (separação) ----

    /**
     * List of model.ConferenciaSeparacao: the store's separations still open (waiting for
     * conference, divergent or to recount), created on the day given or later; conferir=1 keeps
     * only those waiting for conference.
     */
    private Resposta separacoes(Requisicao r) {
        int loja = loja(r);
        LocalDate desde = r.dia("data");
        boolean soConferir = query(r, "conferir", "0").equals("1");
        JsonArray separacoes = new JsonArray();
        for (JsonObject s : d.objetos("separacoes")) {
            if (s.get("codigoLoja").getAsInt() != loja || s.has("_finalizada")) continue;
            if (DadosLoja.data(s.get("dataCriacao")).toLocalDate().isBefore(desde)) continue;
            if (soConferir && !s.get("conferir").getAsBoolean()) continue;
            separacoes.add(s);
        }
        return Resposta.json(separacoes);
    }

    /** List of model.PedidoSeparacao (with Itens) that the store separates, issued on the day or later. */
    private Resposta pedidosSeparacao(Requisicao r) {
        int loja = loja(r);
        LocalDate desde = r.dia("data");
        JsonArray pedidos = new JsonArray();
        for (JsonObject p : d.objetos("pedidosSeparacao")) {
            if (p.get("CodigoLojaOrigem").getAsInt() != loja || p.has("_separado")) continue;
            if (DadosLoja.data(p.get("DataEmissao")).toLocalDate().isBefore(desde)) continue;
            pedidos.add(pedidoComItens(p, loja, null));
        }
        return Resposta.json(pedidos);
    }

    /**
     * The order with its destination's name and its items (model.ProdutoSeparacao); with
     * separados, each item carries the quantity that the separation's last send counted for it,
     * or 0.
     */
    private JsonObject pedidoComItens(JsonObject p, int loja, JsonArray separados) {
        JsonObject copia = p.deepCopy();
        JsonObject destino = d.loja(p.get("CodigoLojaDestino").getAsInt());
        copia.addProperty("NomeLojaDestino", destino == null ? "" : destino.get("Nome").getAsString());
        JsonArray itens = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("Itens")) {
            JsonObject item = d.comProduto(e.getAsJsonObject(), loja);
            item.add("NumeroPedido", p.get("Numero"));
            item.add("QuantidadeEstoque", d.produto(item.get("CodigoPlu").getAsInt()).get("Estoque"));
            if (separados != null) {
                JsonObject separado = itemSeparado(separados, item);
                item.addProperty("QuantidadeSeparada", separado == null ? 0 : separado.get("QuantidadeSeparada").getAsDouble());
                item.addProperty("QuantidadeEmbalagemSeparada", separado == null ? 0 : separado.get("QuantidadeEmbalagemSeparada").getAsInt());
            }
            itens.add(item);
        }
        copia.add("Itens", itens);
        return copia;
    }

    private static JsonObject itemSeparado(JsonArray separados, JsonObject item) {
        for (JsonElement e : separados) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("NumeroPedido").getAsInt() == item.get("NumeroPedido").getAsInt()
                    && s.get("CodigoPlu").getAsInt() == item.get("CodigoPlu").getAsInt()) return s;
        }
        return null;
    }

    /**
     * Body: model.PedidoSelecionadaSeparacao of a separation sent before. Answers its orders
     * (list of model.PedidoSeparacao with Itens), each item with the quantity separated so far.
     */
    private Resposta itensSeparacao(Requisicao r) {
        JsonObject corpo = r.objeto();
        int loja = lojaDoCorpo(corpo, "Loja");
        JsonObject aberta = separacaoAberta(loja, idServico(objeto(corpo.get("separacao"), "separacao")));
        JsonArray pedidos = new JsonArray();
        for (JsonElement numero : aberta.getAsJsonArray("NumerosPedidos")) {
            pedidos.add(pedidoComItens(pedidoSeparacao(loja, numero), loja, aberta.getAsJsonArray("_itens")));
        }
        return Resposta.json(pedidos);
    }

    /** The separation's id on the server, 0 for one never sent. */
    private static long idServico(JsonObject separacao) {
        return separacao.has("idSeparacaoSevico") && !separacao.get("idSeparacaoSevico").isJsonNull()
                ? separacao.get("idSeparacaoSevico").getAsLong() : 0;
    }

    private JsonObject separacaoAberta(int loja, long id) {
        for (JsonObject s : d.objetos("separacoes")) {
            if (s.get("idSeparacaoSevico").getAsLong() == id && s.get("codigoLoja").getAsInt() == loja && !s.has("_finalizada")) return s;
        }
        throw new ErroRequisicao(400, "Separação " + id + " não encontrada ou já finalizada na loja " + loja + ".");
    }

    /**
     * Body: model.PedidoSelecionadaSeparacao. Answers the Long id of the separation on the server
     * (a new one when separacao.idSeparacaoSevico is 0). In a two-step store the first send waits
     * for conference and the conference send finishes it (or, divergent, asks for a recount); in a
     * one-step store a send finishes it unless it is divergent. A finished separation leaves
     * GetSeparacao and its pedidos leave GetPedidosSeparacaoFull.
     */
    private Resposta enviarSeparacao(Requisicao r) {
        JsonObject envio = r.objeto();
        int loja = lojaDoCorpo(envio, "Loja");
        JsonObject separacao = objeto(envio.get("separacao"), "separacao");
        JsonArray numeros = lista(envio, "NumerosPedidos", "");
        for (JsonElement numero : numeros) {
            JsonObject pedido = pedidoSeparacao(loja, numero);
            if (pedido.has("_separado")) throw new ErroRequisicao(400, "O pedido " + numero.getAsString() + " já foi separado.");
        }
        JsonArray itens = listaOuVazia(envio, "Itens");
        for (int i = 0; i < itens.size(); i++) {
            JsonObject item = objeto(itens.get(i), "Itens[" + i + "]");
            int plu = inteiro(item, "CodigoPlu", "Itens[" + i + "].");
            if (d.produto(plu) == null) throw new ErroRequisicao(400, "Produto " + plu + " não cadastrado.");
            if (numero(item, "QuantidadeSeparada", "Itens[" + i + "].") < 0) throw new ErroRequisicao(400, "Itens[" + i + "]: quantidade separada negativa.");
        }

        long id = idServico(separacao);
        JsonObject aberta;
        if (id != 0) {
            aberta = separacaoAberta(loja, id);
        } else {
            aberta = new JsonObject();
            aberta.addProperty("idSeparacaoSevico", d.proximaSeparacao++);
            aberta.addProperty("codigoLoja", loja);
            String nome = textoOuNulo(separacao, "nomeSeparacao");
            aberta.addProperty("nomeSeparacao", nome == null ? "SEPARACAO" : nome);
            aberta.addProperty("dataCriacao", LocalDateTime.now().withNano(0).format(DadosLoja.FORMATO_DATA));
            aberta.add("NumerosPedidos", numeros.deepCopy());
            aberta.add("CodigoLojaDestino", envio.has("CodigoLojaDestino") ? envio.get("CodigoLojaDestino") : new JsonPrimitive(0));
            d.lista("separacoes").add(aberta);
        }
        boolean duasEtapas = d.loja(loja).get("HabilitaSeparacaoDuasEtapas").getAsBoolean();
        boolean diverge = booleano(separacao, "diverge");
        boolean recontar = booleano(separacao, "recontar");
        aberta.addProperty("habilitaDuasEtapas", duasEtapas);
        // What each item now holds: the quantity picked, or, in a check or recount of a two-step
        // separation, the quantity counted.
        String campo = duasEtapas && id != 0 ? "Conferida" : "Separada";
        if (!aberta.has("_itens")) aberta.add("_itens", new JsonArray());
        JsonArray separados = aberta.getAsJsonArray("_itens");
        for (JsonElement e : itens) {
            JsonObject item = e.getAsJsonObject();
            JsonObject separado = itemSeparado(separados, item);
            if (separado == null) {
                separado = new JsonObject();
                separado.add("NumeroPedido", item.get("NumeroPedido"));
                separado.add("CodigoPlu", item.get("CodigoPlu"));
                separados.add(separado);
            }
            separado.addProperty("QuantidadeSeparada", numero(item, "Quantidade" + campo, ""));
            separado.addProperty("QuantidadeEmbalagemSeparada", inteiro(item, "QuantidadeEmbalagem" + campo, ""));
        }

        boolean finalizada;
        if (duasEtapas) {
            boolean conferencia = id != 0 && !recontar;
            finalizada = conferencia && !diverge;
            aberta.addProperty("conferir", !finalizada);
            aberta.addProperty("recontar", conferencia && diverge);
            aberta.addProperty("diverge", conferencia && diverge);
        } else {
            finalizada = !diverge;
            aberta.addProperty("conferir", false);
            aberta.addProperty("recontar", false);
            aberta.addProperty("diverge", diverge);
        }
        if (finalizada) {
            aberta.addProperty("_finalizada", true);
            for (JsonElement numero : aberta.getAsJsonArray("NumerosPedidos")) pedidoSeparacao(loja, numero).addProperty("_separado", true);
        }
        return Resposta.json(aberta.get("idSeparacaoSevico"));
    }

    private JsonObject pedidoSeparacao(int loja, JsonElement numero) {
        if (!numero.isJsonPrimitive() || !numero.getAsJsonPrimitive().isNumber()) throw new ErroRequisicao(400, "Número de pedido inválido: " + numero);
        for (JsonObject p : d.objetos("pedidosSeparacao")) {
            if (p.get("CodigoLojaOrigem").getAsInt() == loja && p.get("Numero").getAsInt() == numero.getAsInt()) return p;
        }
        throw new ErroRequisicao(400, "Pedido de separação " + numero.getAsString() + " não encontrado na loja " + loja + ".");
    }

    // ---- DAV picking ----

    /**
     * List of model.PedidoDav of the store whose separated state is isSeparado (a DAV sent through
     * EnviarSeparacaoDav counts as separated); with their itemPedidoDavs when completo, else an
     * empty item list.
     */
    private Resposta davs(Requisicao r, boolean completo) {
        int loja = loja(r);
        boolean separado = r.booleano("isSeparado");
        JsonArray davs = new JsonArray();
        for (JsonObject dav : d.objetos("pedidosDav")) {
            if (dav.get("loja").getAsInt() != loja || dav.get("_separado").getAsBoolean() != separado) continue;
            JsonObject copia = dav.deepCopy();
            copia.addProperty("quantidadeItens", dav.getAsJsonArray("itemPedidoDavs").size());
            copia.add("itemPedidoDavs", completo ? itensDoDav(dav, null) : new JsonArray());
            davs.add(copia);
        }
        return Resposta.json(davs);
    }

    private JsonArray itensDoDav(JsonObject dav, JsonElement idPedidoDav) {
        JsonArray itens = new JsonArray();
        for (JsonElement e : dav.getAsJsonArray("itemPedidoDavs")) {
            JsonObject item = d.comProduto(e.getAsJsonObject(), dav.get("loja").getAsInt());
            item.add("numeroPedidoDav", dav.get("numeroPedidoDav"));
            if (idPedidoDav != null && !idPedidoDav.isJsonNull()) item.add("idPedidoDav", idPedidoDav);
            itens.add(item);
        }
        return itens;
    }

    private JsonObject dav(JsonObject corpo) {
        int loja = lojaDoCorpo(corpo, "loja");
        int numero = inteiro(corpo, "numeroPedidoDav", "");
        for (JsonObject dav : d.objetos("pedidosDav")) {
            if (dav.get("loja").getAsInt() == loja && dav.get("numeroPedidoDav").getAsInt() == numero) return dav;
        }
        throw new ErroRequisicao(400, "DAV " + numero + " não encontrado na loja " + loja + ".");
    }

    /** Body: model.PedidoDav. Answers the DAV's items: list of model.ItemPedidoDav (with the idPedidoDav sent). */
    private Resposta itensDav(Requisicao r) {
        JsonObject corpo = r.objeto();
        return Resposta.json(itensDoDav(dav(corpo), corpo.get("idPedidoDav")));
    }

    /** Body: model.PedidoDav with the quantities picked; the DAV then counts as separated. Answers true. */
    private Resposta enviarDav(Requisicao r) {
        JsonObject corpo = r.objeto();
        JsonObject dav = dav(corpo);
        if (dav.get("_separado").getAsBoolean()) throw new ErroRequisicao(400, "O DAV " + dav.get("numeroPedidoDav").getAsInt() + " já foi separado.");
        JsonArray itens = lista(corpo, "itemPedidoDavs", "");
        for (int i = 0; i < itens.size(); i++) {
            JsonObject item = objeto(itens.get(i), "itemPedidoDavs[" + i + "]");
            int plu = inteiro(item, "CodigoPlu", "itemPedidoDavs[" + i + "].");
            boolean doDav = false;
            for (JsonElement e : dav.getAsJsonArray("itemPedidoDavs")) doDav |= e.getAsJsonObject().get("CodigoPlu").getAsInt() == plu;
            if (!doDav) throw new ErroRequisicao(400, "O produto " + plu + " não pertence ao DAV " + dav.get("numeroPedidoDav").getAsInt() + ".");
            if (!booleano(item, "excluirItem") && numero(item, "quantiadeDigitada", "itemPedidoDavs[" + i + "].") < 0) {
                throw new ErroRequisicao(400, "itemPedidoDavs[" + i + "]: quantidade negativa.");
            }
        }
        dav.addProperty("_separado", true);
        dav.add("_itensSeparados", itens.deepCopy());
        return Resposta.json(new JsonPrimitive(true));
    }

    // ---- price research ----

    /** List of model.Concorrente of the store. */
    private Resposta concorrentes(Requisicao r) {
        int loja = loja(r);
        JsonArray concorrentes = new JsonArray();
        for (JsonObject c : d.objetos("concorrentes")) {
            if (DadosLoja.contem(c.getAsJsonArray("_lojas"), loja)) concorrentes.add(c);
        }
        return Resposta.json(concorrentes);
    }

    /** List of model.PesquisaPrecoHipcow of the store, each with its Produtos (model.Produto). */
    private Resposta pesquisas(Requisicao r) {
        int loja = loja(r);
        JsonArray pesquisas = new JsonArray();
        for (JsonObject p : d.objetos("pesquisas")) {
            if (p.get("Loja").getAsInt() != loja) continue;
            JsonObject copia = p.deepCopy();
            JsonArray produtos = new JsonArray();
            for (JsonElement plu : p.getAsJsonArray("_plus")) {
                if (d.vendidoNaLoja(plu.getAsInt(), loja)) produtos.add(d.produtoDaLoja(plu.getAsInt(), loja));
            }
            copia.add("Produtos", produtos);
            pesquisas.add(copia);
        }
        return Resposta.json(pesquisas);
    }

    /**
     * Body: model.ProdutoConcorrente (a research at a competitor of the store). Kept; answers
     * nothing, or {"PLU": "reason"} for the prices refused (unknown product, no price).
     */
    private Resposta submetePesquisa(Requisicao r) {
        JsonObject pesquisa = r.objeto();
        int loja = lojaDoCorpo(pesquisa, "Loja");
        int concorrente = inteiro(pesquisa, "IdConcorrente", "");
        boolean atende = false;
        for (JsonObject c : d.objetos("concorrentes")) {
            atende |= c.get("Id").getAsInt() == concorrente && DadosLoja.contem(c.getAsJsonArray("_lojas"), loja);
        }
        if (!atende) throw new ErroRequisicao(400, "Concorrente " + concorrente + " não cadastrado para a loja " + loja + ".");
        if (DadosLoja.dataOuNulo(pesquisa, "DataInicio") == null) throw new ErroRequisicao(400, "DataInicio ausente ou inválida: " + pesquisa.get("DataInicio"));
        JsonArray itens = lista(pesquisa, "pesquisas", "");
        JsonObject recusados = new JsonObject();
        for (int i = 0; i < itens.size(); i++) {
            JsonObject item = objeto(itens.get(i), "pesquisas[" + i + "]");
            int plu = inteiro(item, "PLU", "pesquisas[" + i + "].");
            double preco = numero(item, "Preco", "pesquisas[" + i + "].");
            if (item.has("DataPesquisa") && DadosLoja.dataOuNulo(item, "DataPesquisa") == null) {
                throw new ErroRequisicao(400, "pesquisas[" + i + "]: DataPesquisa inválida: " + item.get("DataPesquisa"));
            }
            if (!booleano(item, "produtoNovo") && !d.vendidoNaLoja(plu, loja)) {
                recusados.addProperty(String.valueOf(plu), "Produto não cadastrado na loja " + loja);
            } else if (preco <= 0) {
                recusados.addProperty(String.valueOf(plu), "Preço não informado");
            }
        }
        JsonObject guardada = pesquisa.deepCopy();
        guardada.addProperty("_recebidaEm", LocalDateTime.now().withNano(0).format(DadosLoja.FORMATO_DATA));
        d.pesquisasRecebidas.add(guardada);
        return recusados.size() == 0 ? Resposta.vazia() : Resposta.json(recusados);
    }

    // ---- query and body checks ----

    private int loja(Requisicao r) {
        int loja = r.inteiro("loja");
        if (d.loja(loja) == null) throw new ErroRequisicao(400, "Loja " + loja + " não cadastrada.");
        return loja;
    }

    private static String query(Requisicao r, String nome, String padrao) {
        String valor = r.query.get(nome.toLowerCase(Locale.ROOT));
        return valor == null || valor.isEmpty() ? padrao : valor.trim();
    }

    private JsonObject balanco(int loja, int codigo) {
        JsonObject balanco = d.balanco(loja, codigo);
        if (balanco == null) throw new ErroRequisicao(400, "Balanço " + codigo + " não encontrado na loja " + loja + ".");
        return balanco;
    }

    /** The balanço, refused with the exact message the app recognises when it is closed. */
    private JsonObject balancoAberto(int loja, int codigo) {
        JsonObject balanco = balanco(loja, codigo);
        if (balanco.has("_fechado")) throw new ErroRequisicao(400, "O balanço " + codigo + " está fechado.");
        return balanco;
    }

    private int lojaDoCorpo(JsonObject corpo, String campo) {
        int loja = inteiro(corpo, campo, "");
        if (d.loja(loja) == null) throw new ErroRequisicao(400, "Loja " + loja + " não cadastrada (" + campo + ").");
        return loja;
    }

    private static int inteiro(JsonObject o, String campo, String onde) {
        JsonElement v = o.get(campo);
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber() || v.getAsDouble() != Math.rint(v.getAsDouble())) {
            throw new ErroRequisicao(400, onde + campo + " ausente ou inválido: " + v);
        }
        return v.getAsInt();
    }

    private static double numero(JsonObject o, String campo, String onde) {
        JsonElement v = o.get(campo);
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) {
            throw new ErroRequisicao(400, onde + campo + " ausente ou inválido: " + v);
        }
        return v.getAsDouble();
    }

    private static boolean booleano(JsonObject o, String campo) {
        JsonElement v = o.get(campo);
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean() && v.getAsBoolean();
    }

    private static String textoOuNulo(JsonObject o, String campo) {
        JsonElement v = o.get(campo);
        return v == null || !v.isJsonPrimitive() ? null : v.getAsString();
    }

    /** An optional list: empty when absent, 400 when it is not a list. */
    private static JsonArray listaOuVazia(JsonObject o, String campo) {
        JsonElement v = o.get(campo);
        if (v == null || v.isJsonNull()) return new JsonArray();
        if (!v.isJsonArray()) throw new ErroRequisicao(400, campo + " deve ser uma lista.");
        return v.getAsJsonArray();
    }

    private static JsonArray lista(JsonObject o, String campo, String onde) {
        JsonElement v = o.get(campo);
        if (v == null || !v.isJsonArray() || v.getAsJsonArray().size() == 0) {
            throw new ErroRequisicao(400, onde + campo + " ausente ou vazio.");
        }
        return v.getAsJsonArray();
    }

    private static JsonObject objeto(JsonElement v, String onde) {
        if (v == null || !v.isJsonObject()) throw new ErroRequisicao(400, onde + " deve ser um objeto JSON.");
        return v.getAsJsonObject();
    }
}
