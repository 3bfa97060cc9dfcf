/*
 * Collects URL templates for the server API as String constants meant for String.format, where
 * each %s is filled positionally in the order it appears. Templates starting with %s take the
 * server base address as their first argument and yield a full URL, while templates starting with
 * /api hold only the path and query. A few have no placeholders and are already complete paths.
 */
package br.com.zenrebex.hipcontagem.rest;

public class RestAddress {

    /**
     * Example: String.format(VERIFICA_CNPJ, base, cnpj) gives base +
     * "/api/Register/VerificaCNPJ?cnpj=" + cnpj; String.format does no URL encoding, so arguments
     * go in verbatim.
     */
    public static final String VERIFICA_CNPJ = "%s/api/Register/VerificaCNPJ?cnpj=%s";

    public static final String BUSCAR_VERSION = "%s/api/Ping/GetVersion?nameApp=%s";

    /**
     * No placeholder here, so String.format ignores any arguments and returns the path unchanged.
     */
    public static final String ALTERAR_CNPJ_CELULAR = "/api/Register/AlterarCNPJ";

    public static final String BUSCAR_LOJA = "%s/api/Login/GetLojas?macaddress=%s&serial=%s&nameApp=%s";

    public static final String CADASTRO_CELULAR = "/api/Register/Register";

    public static final String BUSCAR_USERS = "%s/api/Usuario/GetUsuariosApp?macaddress=%s&serial=%s&nameApp=%s";

    /**
     * Path-only template taking loja, macaddress and serial in that order; loja 12 yields
     * /api/Produto/GetProdutos?loja=12&macaddress= followed by the mac and serial values.
     */
    public static final String BUSCAR_PRODUTOS = "/api/Produto/GetProdutos?loja=%s&macaddress=%s&serial=%s";

    public static final String ENVIAR_AUDITORIA_GONDOLA = "/api/AuditoriaGondola/EmiteEtiqueta?macaddress=%s&serial=%s";

    public static final String BUSCAR_PRODUTO = "/api/AuditoriaGondola/GetProdutoInfo?loja=%s&codigo=%s&macaddress=%s&serial=%s";

    public static final String ATUALIZAR_BALANCOS = "/api/Balanco/GetBalancosDetails?loja=%s&macaddress=%s&serial=%s";
    public static final String BUSCAR_BALANCOS = "/api/Balanco/GetBalancos?loja=%s&macaddress=%s&serial=%s";
    public static final String BUSCAR_ITENS_BALANCOS = "/api/Balanco/GetDetails?loja=%s&codigo=%s&macaddress=%s&serial=%s";

    public static final String ATUALIZAR_PEDIDOS = "/api/Pedido/GetPedidosDetails?loja=%s&macaddress=%s&serial=%s";
    public static final String BUSCAR_PEDIDOS ="/api/Pedido/GetPedidos?loja=%s&macaddress=%s&serial=%s";
    public static final String BUSCAR_ITENS_PEDIDOS ="/api/Pedido/PegandoItensDosPedidos?macaddress=%s&serial=%s";
    public static final String ENVIAR_PEDIDO ="/api/Pedido/PedidoConferido?macaddress=%s&serial=%s";

    public static final String ENVIAR_CONTAGEM = "/api/Contagem/Contagem?macaddress=%s&serial=%s";

    /**
     * Five positional values in the order loja, plu, balanco, macaddress, serial; swapping two
     * arguments sends each under the other's name.
     */
    public static final String BUSCAR_CONTAGEM_HIPCOW = "/api/Contagem/GetContagem?loja=%s&plu=%s&balanco=%s&macaddress=%s&serial=%s";

    public static final String ENVIAR_COLETA_DADO ="/api/Coleta/Coleta?macaddress=%s&serial=%s";

    public static final String BUSCAR_PRODUTO_CODBARRA = "/api/Barras/getBarras?macaddress=%s&serial=%s";

    /**
     * Seven placeholders with the base address first; the surrounding parentheses do not change
     * the string.
     */
    public static final String BUSCAR_PRODUTO_ALTERADOS =("%s/api/AuditoriaGondola/GetPrecosAlterados?loja=%s&data=%s&parametroData=%s&produtoSemEstoque=%s&macaddress=%s&serial=%s");

    public static final String BUSCAR_LISTA_PESQUISA =("%s/api/PesquisaPreco/GetPesquisas?loja=%s&macaddress=%s&serial=%s");
    public static final String BUSCAR_CONCORRENTE = "/api/PesquisaPreco/Concorrentes?loja=%s&macaddress=%s&serial=%s";

    public static final String ENVIAR_PESQUISA_PRECO = "/api/PesquisaPreco/SubmetePesquisa?macaddress=%s&serial=%s";

    public static final String BUSCAR_TOKEN = "/token";

    public static final String BUSCAR_DATA_LICENCA = "%s/api/Login/GetExpiration?macaddress=%s&serial=%s&nameApp=%s";

    public static final String BUSCAR_CONFIG_SERVE = "/api/Ping/Test";

    public static final String BUSCAR_PEDIDOS_SEPARACAO = "/api/Separacao/GetPedidosSeparacao?loja=%s&data=%s&macaddress=%s&serial=%s";
    /**
     * conferir is fixed to 0 inside the template, so only loja, data, macaddress and serial are
     * passed.
     */
    public static final String BUSCAR_SEPARACAO = "/api/Separacao/GetSeparacao?loja=%s&data=%s&conferir=0&macaddress=%s&serial=%s";

    public static final String ATUALIZAR_PEDIDOS_SEPARACAO = "/api/Separacao/GetPedidosSeparacaoFull?loja=%s&data=%s&macaddress=%s&serial=%s";

    public static final String BUSCAR_ITENS_PEDIDOS_SEPARACAO = ("%s/api/Separacao/PostItensPedidosSeparacao?macaddress=%s&serial=%s");

    public static final String BUSCAR_ITEM_SEPARACAO_DAV = ("%s/api/SeparacaoDav/PostItensPedidosSeparacaoDav?macaddress=%s&serial=%s");

    public static final String ENVIAR_PEDIDO_SEPARACAO = "/api/Separacao/EnviarSeparacao?macaddress=%s&serial=%s";
    public static final String RECONTAR_SEPARACAO = "/api/Separacao/Recontar?macaddress=%s&serial=%s";

    /**
     * isSeparado comes last; a boolean passed to %s is written as true or false.
     */
    public static final String BUSCAR_SEPARACAO_DAV = "%s/api/SeparacaoDav/GetPedidosSeparacaoDav?loja=%s&macaddress=%s&serial=%s&isSeparado=%s";

    public static final String ATUALIZAR_SEPARACAO_DAV = "%s/api/SeparacaoDav/GetPedidosSeparacaoDavFull?loja=%s&macaddress=%s&serial=%s&isSeparado=%s";

    public static final String ENVIAR_PEDIDO_DAV = "%s/api/SeparacaoDav/EnviarSeparacaoDav?macaddress=%s&serial=%s";
}
