/*
 * Performs one of many local-storage write jobs off the UI thread, chosen by an integer option.
 * Each constructor stores the option plus the data that option needs, and most jobs replace a
 * store's rows by deleting them and then inserting the new list. AsyncTask first calls
 * onPreExecute on the UI thread. It then calls doInBackground with the Context passed to execute,
 * which opens the DAOs and runs the chosen branch. Finally onPostExecute reports success with the
 * option, or failure with the caught exception, to the handler. An AsyncTask instance runs at most
 * once, so each job needs a new task.
 */
package br.com.zenrebex.hipcontagem.tasks;

import android.content.Context;
import android.os.AsyncTask;

import br.com.zenrebex.hipcontagem.dao.BalancoDAO;
import br.com.zenrebex.hipcontagem.dao.ConcorrenteDAO;
import br.com.zenrebex.hipcontagem.dao.LojaDAO;
import br.com.zenrebex.hipcontagem.dao.PedidoDAO;
import br.com.zenrebex.hipcontagem.dao.PedidoDavDAO;
import br.com.zenrebex.hipcontagem.dao.PedidoSeparacaoDAO;
import br.com.zenrebex.hipcontagem.dao.PesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.dao.PesquisaPrecoHipcowDAO;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.dao.SeparacaoDAO;
import br.com.zenrebex.hipcontagem.dao.UsuarioDAO;
import br.com.zenrebex.hipcontagem.model.Balanco;
import br.com.zenrebex.hipcontagem.model.Concorrente;
import br.com.zenrebex.hipcontagem.model.ConferenciaSeparacao;
import br.com.zenrebex.hipcontagem.model.ItemPedido;
import br.com.zenrebex.hipcontagem.model.ItemPedidoDav;
import br.com.zenrebex.hipcontagem.model.Loja;
import br.com.zenrebex.hipcontagem.model.NovoProduto;
import br.com.zenrebex.hipcontagem.model.Pedido;
import br.com.zenrebex.hipcontagem.model.PedidoDav;
import br.com.zenrebex.hipcontagem.model.PedidoSelecionadaSeparacao;
import br.com.zenrebex.hipcontagem.model.PedidoSelecionado;
import br.com.zenrebex.hipcontagem.model.PedidoSeparacao;
import br.com.zenrebex.hipcontagem.model.PesquisaPreco;
import br.com.zenrebex.hipcontagem.model.PesquisaPrecoHipcow;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoCodBarra;
import br.com.zenrebex.hipcontagem.model.ProdutoPesquisa;
import br.com.zenrebex.hipcontagem.model.ProdutoSeparacao;
import br.com.zenrebex.hipcontagem.model.Usuario;

import java.util.ArrayList;
import java.util.List;

public class TaskInsertDAO extends AsyncTask<Context, Void, Boolean> {

    /**
     * Set only by the catch in doInBackground; it stays null when the option has no branch, so
     * onError can receive null.
     */
    private Exception exception;
    private HandlerTaskInsertDAO handlerTaskDAO;
    /**
     * opcao decides both which fields a constructor fills and which branch doInBackground runs;
     * codigoLojaDestino is read only by option 12.
     */
    private int opcao, codigoLojaDestino;
    /**
     * Each option reads only the fields its constructor filled and the rest stay null; a branch
     * that reads a null field throws a NullPointerException, which doInBackground turns into a
     * failure.
     */
    private Loja loja;
    private Balanco balanco;
    private List<Balanco> balancos;
    private List<Integer> plusBalanco;
    private List<Produto> produtos;
    private List<ItemPedido> itemPedidos;
    private List<PedidoSeparacao> pedidoSeparacaoList;
    private List<ProdutoSeparacao> produtoSeparacaoList;
    private List<ProdutoCodBarra> codBarraList;
    private List<Pedido> pedidos;
    private List<PesquisaPrecoHipcow> pesquisaPrecoHipcows;
    private List<Concorrente> concorrentes;
    private List<Usuario> usuarios;
    private List<Loja> lojas;
    private List<PedidoDav> pedidoDavs;
    private PedidoSelecionado pedidosSelecionado;
    private PedidoSelecionadaSeparacao separacao;
    private NovoProduto novoProduto;
    private PesquisaPreco pesquisaPreco;
    private ProdutoPesquisa pesquisa;
    private PedidoDav pedidoDav;
    private List<ConferenciaSeparacao> conferenciaSeparacaos;

    /**
     * Used for options 0, 9, 10, 19 and 23, which need no store; for any other option no list is
     * kept. The casts are unchecked, so a list of the wrong element type is not caught here but
     * fails later, when doInBackground reads an element.
     */
    public TaskInsertDAO(HandlerTaskInsertDAO handlerTaskDAO, int opcao, List<?> listas){
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;

        switch (opcao){
            case 0:
                this.lojas = (List<Loja>)listas;
                break;
            case 10:
                this.pesquisaPrecoHipcows = (List<PesquisaPrecoHipcow>)listas;
                break;
            case 23:
                pedidoDavs = (List<PedidoDav>)listas;
                break;
            case 19:
                conferenciaSeparacaos = (List<ConferenciaSeparacao>) listas;
                break;
            case 9:
                usuarios = (List<Usuario>)listas;
                break;
        }
    }
    /**
     * Used for options that act on one store's rows; loja.getCod() keys the deletes and inserts in
     * doInBackground. Option 1 built here leaves codBarraList null, so doInBackground deletes
     * every product of the store before inserting.
     */
    public TaskInsertDAO(HandlerTaskInsertDAO handlerTaskDAO, int opcao, Loja loja, List<?> listas){
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.loja = loja;

        switch (opcao){
            case 4:
                this.concorrentes = (List<Concorrente>)listas;
                break;
            case 3:
            case 7:
                this.pedidos = (List<Pedido>)listas;
                break;
            case 8:
                this.itemPedidos = (List<ItemPedido>)listas;
                break;
            case 2:
            case 5:
                this.balancos = (List<Balanco>)listas;
                break;
            case 11:
            case 15:
            case 20:
                this.pedidoSeparacaoList = (List<PedidoSeparacao>)listas;
                break;
            case 25:
                this.pedidoDavs = (List<PedidoDav>)listas;
                break;
            case 12:
                this.produtoSeparacaoList = (List<ProdutoSeparacao>)listas;
                break;
            case 1:
                this.produtos = (List<Produto>)listas;
                this.balancos = (List<Balanco>)listas;
                break;

        }
    }
    /**
     * Used by option 6: the integer list plusBalanco is passed as the items of the single balanco
     * when that balance has no items stored yet for the store.
     */
    public TaskInsertDAO(HandlerTaskInsertDAO handlerTaskDAO, int opcao, Loja loja, Balanco balanco, List<Integer> plusBalanco){
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.loja = loja;
        this.balanco = balanco;
        this.plusBalanco = plusBalanco;
    }
    /**
     * Used for option 1 with barcodes, which replaces only the listed products and their barcodes,
     * and for option 22, which replaces barcodes and adds order items.
     */
    public TaskInsertDAO(HandlerTaskInsertDAO handlerTaskDAO, int opcao, Loja loja,
                         List<?> produtos, List<?> codBarras){
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.loja = loja;
        switch (opcao){
            case 1:
                this.produtos = (List<Produto>)produtos;
                this.codBarraList = (List<ProdutoCodBarra>)codBarras;
            case 22:
                this.itemPedidos = (List<ItemPedido>)produtos;
                this.codBarraList = (List<ProdutoCodBarra>)codBarras;
        }
    }
    /**
     * Used by option 12: the separation items are inserted under loja's code, with
     * codigoLojaDestino as the destination store.
     */
    public TaskInsertDAO(HandlerTaskInsertDAO handlerTaskDAO, int opcao, int codigoLojaDestino, Loja loja,
                         List<?> produtos){
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.codigoLojaDestino = codigoLojaDestino;
        this.loja = loja;
        this.produtoSeparacaoList = (List<ProdutoSeparacao>)produtos;
    }
    /**
     * Used by option 14, which updates the items of the given separation with this list.
     */
    public TaskInsertDAO(HandlerTaskInsertDAO handlerTaskDAO, int opcao,PedidoSelecionadaSeparacao separacao, List<?> produtos){
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.separacao = separacao;
        this.produtoSeparacaoList = (List<ProdutoSeparacao>)produtos;
    }
    /**
     * Used by option 24; doInBackground reloads the item list of this same PedidoDav object, so
     * the caller can read it after onSuccess.
     */
    public TaskInsertDAO(HandlerTaskInsertDAO handlerTaskDAO, int opcao, PedidoDav pedidoDav){
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.pedidoDav = pedidoDav;
    }
    /**
     * Used by option 21, which clears and then re-inserts the receiving record for the selected
     * orders.
     */
    public TaskInsertDAO(HandlerTaskInsertDAO handlerTaskDAO, int opcao, PedidoSelecionado pedido){
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.pedidosSelecionado = pedido;
    }

    /**
     * Options 16 and 17 insert this survey item; option 17 also adds it to the item's price survey.
     */
    public TaskInsertDAO(HandlerTaskInsertDAO handlerTaskDAO, int opcao, ProdutoPesquisa pesquisa){
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.pesquisa = pesquisa;
        // pesquisaPreco is read here, at construction, so a null pesquisa throws in the caller's
        // thread instead of being reported through onError.
        this.pesquisaPreco = pesquisa.getPesquisaPreco();
    }
    /**
     * Option 18 inserts this new product.
     */
    public TaskInsertDAO(HandlerTaskInsertDAO handlerTaskDAO, int opcao, NovoProduto novoProduto){
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.novoProduto = novoProduto;
    }

    /**
     * Used by option 13, which passes this separation to vincularPedidoSeparacao.
     */
    public TaskInsertDAO(HandlerTaskInsertDAO handlerTaskDAO, int opcao, PedidoSelecionadaSeparacao separacao) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.separacao = separacao;
    }

    @Override
    protected Boolean doInBackground(Context... values) {
        // Starts true, so every branch that finishes without throwing counts as success; only the
        // default branch and the catch set it to false.
        Boolean retorno = true;
        try {
            switch (opcao) {
                case 4:
                    ConcorrenteDAO concorrenteDAO = new ConcorrenteDAO(values[0]);
                    // The existence check guards the delete, so a store's first sync skips it; the
                    // insert runs either way and leaves the store with the given competitors.
                    if (concorrenteDAO.existesConcorrente(loja.getCod())) {
                        concorrenteDAO.excluirConcorrente(loja.getCod());
                    }
                    concorrenteDAO.inserirConcorrente(concorrentes, loja.getCod());
                    break;
                case 5:
                    BalancoDAO balancoDAO = new BalancoDAO(values[0]);
                    if (balancoDAO.existesBalanco(loja.getCod())) {
                        balancoDAO.excluirBalanco(loja.getCod());
                    }
                    // Option 5 stops after replacing the balances; option 2 repeats this and then
                    // also writes items.
                    balancoDAO.inserirBlanco(balancos);
                    break;
                case 2:
                    balancoDAO = new BalancoDAO(values[0]);
                    if (balancoDAO.existesBalanco(loja.getCod())) {
                        balancoDAO.excluirBalanco(loja.getCod());
                    }
                    balancoDAO.inserirBlanco(balancos);
                    // Items are written only for balances that have none stored yet for this
                    // store, so existing items are kept as they are, not replaced.
                    for (Balanco balancoItem : balancos) {
                        if (!balancoDAO.existesItensBalanco(loja.getCod(), balancoItem.getCodigo())) {
                            balancoDAO.inserirItensBalanco(balancoItem.getCodigoPluList(), balancoItem);
                        }
                    }
                    break;
                case 1:
                    ProdutoDAO produtoDAO = new ProdutoDAO(values[0]);
                    // A non-null barcode list means the five-argument constructor was used: only
                    // the listed products are deleted with their barcodes, and then the new
                    // barcodes are inserted. Otherwise every product of the store is deleted.
                    if (codBarraList!=null){
                        // Builds a comma-separated code string from the list's text by keeping
                        // only digits and commas. For elements that print as 12 and 34, "[12, 34]"
                        // becomes "12,34"; any other digits in an element's text are kept too.
                        String cod = produtos.toString().replaceAll("[^0-9,]", "");
                        produtoDAO.excluirProdutosECodBarra(loja.getCod(), cod);
                        produtoDAO.inserirCodBarraProduto(codBarraList);
                    }else {
                        produtoDAO.excluirProdutos(loja.getCod());
                    }
                    // Products are inserted in both paths, after the deletes.
                    produtoDAO.inserirProduto(produtos, loja.getCod());
                    break;
                case 3:
                    PedidoDAO pedidoDAO = new PedidoDAO(values[0]);
                    if (pedidoDAO.existePedido(loja.getCod())) {
                        pedidoDAO.excluirPedido(loja.getCod());
                    }
                    pedidoDAO.inserirPedido(pedidos, loja.getCod());
                    // The store's items are cleared after the orders are rewritten, then
                    // re-inserted order by order under that order's destination store code rather
                    // than loja's code.
                    pedidoDAO.excluirItemPedido(loja.getCod());
                    for (Pedido pedido : pedidos) {
                        pedidoDAO.inserirItemPedido(pedido.getItemPedidos(), pedido.getCodigoLojaDestino());
                    }
                    break;
                case 7:
                    // Option 7 runs the same order replace as option 3 but writes no items.
                    PedidoDAO pedidoAtualizarDAO = new PedidoDAO(values[0]);
                    if (pedidoAtualizarDAO.existePedido(loja.getCod())) {
                        pedidoAtualizarDAO.excluirPedido(loja.getCod());
                    }
                    pedidoAtualizarDAO.inserirPedido(pedidos, loja.getCod());
                    break;
                case 8:
                    PedidoDAO pedido2DAO = new PedidoDAO(values[0]);
                    // Option 8 adds items under the store code without deleting any first.
                    pedido2DAO.inserirItemPedido(itemPedidos, loja.getCod());
                    break;
                case 22:
                    // Barcodes are deleted with no store argument before the new ones are
                    // inserted, then the items are added under the store code; each call opens a
                    // new DAO on the same Context.
                    new ProdutoDAO(values[0]).excluirCodBarra();
                    new ProdutoDAO(values[0]).inserirCodBarraProduto(codBarraList);
                    PedidoDAO pedido3DAO = new PedidoDAO(values[0]);
                    pedido3DAO.inserirItemPedido(itemPedidos, loja.getCod());
                    break;
                case 6:
                    balancoDAO = new BalancoDAO(values[0]);
                    // Option 6 adds items for a single balance only when none are stored for it in
                    // this store.
                    if (!balancoDAO.existesItensBalanco(loja.getCod(), balanco.getCodigo())) {
                        balancoDAO.inserirItensBalanco(plusBalanco, balanco);
                    }
                    break;
                case 11:
                    PedidoSeparacaoDAO pedidoSeparacaoDAO = new PedidoSeparacaoDAO(values[0]);
                    // Option 11 replaces the store's separation orders and writes no items.
                    if (pedidoSeparacaoDAO.existePedido(loja.getCod())) {
                        pedidoSeparacaoDAO.excluirPedido(loja.getCod());
                    }
                    pedidoSeparacaoDAO.inserirPedido(pedidoSeparacaoList, loja.getCod());
                    break;
                case 13:
                    pedidoSeparacaoDAO = new PedidoSeparacaoDAO(values[0]);
                    pedidoSeparacaoDAO.vincularPedidoSeparacao(separacao);
                    break;
                case 15:
                    pedidoSeparacaoDAO = new PedidoSeparacaoDAO(values[0]);
                    if (pedidoSeparacaoDAO.existePedido(loja.getCod())) {
                        pedidoSeparacaoDAO.excluirPedido(loja.getCod());
                    }
                    pedidoSeparacaoDAO.inserirPedido(pedidoSeparacaoList, loja.getCod());
                    // Option 15 then inserts each order's items under its own destination store
                    // with the flag true, while option 12 passes false.
                    for(PedidoSeparacao pSeparacao : pedidoSeparacaoList){
                        pedidoSeparacaoDAO.inserirItemPedido(pSeparacao.getItens(), loja.getCod(),pSeparacao.getCodigoLojaDestino(), true );
                    }
                    break;
                case 12:
                    pedidoSeparacaoDAO = new PedidoSeparacaoDAO(values[0]);
                    // The destination store comes from the constructor, not from an order.
                    pedidoSeparacaoDAO.inserirItemPedido(produtoSeparacaoList, loja.getCod(),codigoLojaDestino,false);
                    break;
                case 14:
                    pedidoSeparacaoDAO = new PedidoSeparacaoDAO(values[0]);
                    pedidoSeparacaoDAO.atualizaItemPedido(separacao, produtoSeparacaoList);
                    break;
                case 20:
                    pedidoSeparacaoDAO = new PedidoSeparacaoDAO(values[0]);
                    // Option 20 deletes each listed order by store code and order instead of
                    // calling the store-wide delete. Its items then go through the three-argument
                    // inserirItemPedido overload.
                    for(PedidoSeparacao separacao : pedidoSeparacaoList){
                        pedidoSeparacaoDAO.excluirPedido(loja.getCod(), separacao);
                    }
                    pedidoSeparacaoDAO.inserirPedido(pedidoSeparacaoList, loja.getCod());
                    for(PedidoSeparacao pSeparacao : pedidoSeparacaoList){
                        pedidoSeparacaoDAO.inserirItemPedido(pSeparacao.getItens(), loja.getCod(),pSeparacao.getCodigoLojaDestino() );
                    }
                    break;
                case 9:
                    UsuarioDAO usuarioDAO = new UsuarioDAO(values[0]);
                    // Options 9 and 0 replace whole tables, users or stores; their delete calls
                    // take no store code.
                    if (usuarioDAO.existeUsuario())
                        usuarioDAO.deletarUsuarios();
                    usuarioDAO.inserirUsuario(usuarios);
                    break;
                case 0:
                    LojaDAO lojaDAO = new LojaDAO(values[0]);
                    if (lojaDAO.existesLoja())
                        lojaDAO.excluirLoja();
                    lojaDAO.inserirLoja(lojas);
                    break;
                case 16:
                    PesquisaPrecoDAO pesquisaPrecoDAO = new PesquisaPrecoDAO(values[0]);
                    // Option 16 saves only the survey item. Option 17 also passes the survey read
                    // in the constructor, together with the item's getCodigoPlu(), to
                    // PesquisaPrecoHipcowDAO.
                    pesquisaPrecoDAO.inserirPesquisa(pesquisa);
                    break;
                case 17:
                    PesquisaPrecoDAO pesquisaPrecoDAO1 = new PesquisaPrecoDAO(values[0]);
                    pesquisaPrecoDAO1.inserirPesquisa(pesquisa);
                    PesquisaPrecoHipcowDAO pesquisaPrecoHipcowDAO = new PesquisaPrecoHipcowDAO(values[0]);
                    pesquisaPrecoHipcowDAO.inserirPesquisaHipcow(pesquisaPreco, pesquisa.getCodigoPlu());
                    break;
                case 10:
                    PesquisaPrecoHipcowDAO pesquisaPrecoHipcowDAO1 = new PesquisaPrecoHipcowDAO(values[0]);
                    for (PesquisaPrecoHipcow pesquisaHipcow : pesquisaPrecoHipcows) {
                        // Each survey is deleted before the existence check, so the check sees
                        // storage as that delete left it; a null id leads to inserting the whole
                        // survey.
                        pesquisaPrecoHipcowDAO1.deletarPesquisaPrecoHipcow(pesquisaHipcow);
                        Long id = pesquisaPrecoHipcowDAO1.existePesquisaPrecoHipcow(pesquisaHipcow);
                        if (id == null) {
                            pesquisaPrecoHipcowDAO1.inserirPesquisaHipcow(pesquisaHipcow);
                        } else {
                            // For a survey still found, its stored items that also appear in the
                            // incoming product list are deleted, and then the whole incoming list
                            // is inserted, so those items are replaced by the incoming ones.
                            for (int item : pesquisaPrecoHipcowDAO1.listarItemPesquisaHipcow(id)) {
                                if (pesquisaHipcow.getProdutos().contains(item)) {
                                    pesquisaPrecoHipcowDAO1.deletarItemPesquisaHipcow(id, item);
                                }
                            }
                            pesquisaPrecoHipcowDAO1.inserirItemPesquisaHipcow(id, pesquisaHipcow.getProdutos());
                        }
                    }
                    break;
                case 18:
                    ProdutoDAO produtoDAO2 = new ProdutoDAO(values[0]);
                    produtoDAO2.inserirNovoProduto(novoProduto);
                    break;
                case 21:
                    // Clears receiving data for the selected store's listed order numbers before
                    // inserting, so the insert starts with no entries for those orders.
                    new PedidoDAO(values[0]).limparRecebimentoIniciado(pedidosSelecionado.getLoja(), pedidosSelecionado.getNumerosPedidos());
                    new PedidoDAO(values[0]).inserirRecebimentoIniciado(pedidosSelecionado);
                    break;
                case 23:
                   case 25:
                    // Option 25 first deletes the store's PedidoDav rows through loja, which only
                    // its constructor sets; option 23 runs with loja null and skips that delete.
                    if(opcao == 25)
                        (new PedidoDavDAO(values[0])).deletarPedidoDav(loja.getCod());

                    // For each row, a new one is inserted. An existing one whose separation check
                    // returns nonzero is kept, and only pegarQuantidadeItens runs. Otherwise the
                    // row is deleted and inserted again to take the new values. Every call opens
                    // its own PedidoDavDAO on the same Context.
                    for(PedidoDav pedidoDav : pedidoDavs) {
                        if (!(new PedidoDavDAO(values[0])).existesPedidoDav(pedidoDav)) {
                            (new PedidoDavDAO(values[0])).inserirPedidoDav(pedidoDav);
                        } else {
                            if (!((new PedidoDavDAO(values[0])).verificarSeparacaoIniciada(pedidoDav) == 0)) {
                                (new PedidoDavDAO(values[0])).pegarQuantidadeItens(pedidoDav);
                            } else {
                                (new PedidoDavDAO(values[0])).deletarPedidoDav(pedidoDav);
                                (new PedidoDavDAO(values[0])).inserirPedidoDav(pedidoDav);
                            }
                        }
                    }
                    break;
                case 24:
                    // Option 24 applies the same rule per item: absent items are inserted, and
                    // present ones are inserted again only when the separation check returns 0,
                    // with no delete before.
                    for (ItemPedidoDav itemPedidoDav : pedidoDav.getItemPedidoDavs()) {
                        if (!(new PedidoDavDAO(values[0])).existesItemPedidoDav(itemPedidoDav)) {
                            (new PedidoDavDAO(values[0])).inserirItemPedidoDav(itemPedidoDav);
                        } else {
                            if ((new PedidoDavDAO(values[0])).verificarSeparacaoIniciada(itemPedidoDav) == 0) {
                                (new PedidoDavDAO(values[0])).inserirItemPedidoDav(itemPedidoDav);
                            }
                        }
                    }

                    // The item list is swapped for an empty ArrayList before listaItemPedidos runs
                    // on the same object, so the caller's PedidoDav ends up with what that call
                    // puts there rather than the items just sent.
                    pedidoDav.setItemPedidoDavs(new ArrayList<>());
                    (new PedidoDavDAO(values[0])).listaItemPedidos(pedidoDav);
                    break;
                case 19:
                    // The store-wide delete runs once, for the store of the first element only;
                    // later elements with another store code trigger no delete, and an empty list
                    // deletes nothing.
                    boolean excluirAux = true;
                    for (ConferenciaSeparacao conferenciaSeparacao : conferenciaSeparacaos) {
                        if (excluirAux) {
                            new SeparacaoDAO(values[0]).excluirSeparacaoAll(conferenciaSeparacao.getCodigoLoja());
                            excluirAux = false;
                        }
                        // existeSeparacao runs after that delete, so it only finds rows the delete
                        // left behind.
                        if (!new SeparacaoDAO(values[0]).existeSeparacao(conferenciaSeparacao)) {
                            new SeparacaoDAO(values[0]).inseriSeparacaoPedidoVinculado(conferenciaSeparacao);
                        } else {
                            // atualiza somente se tiver conferido, divergente ou necessário recontar; senão exclui
                            if(!conferenciaSeparacao.isConferir() && !conferenciaSeparacao.isRecontar() && !conferenciaSeparacao.isDiverge()){
                                new SeparacaoDAO(values[0]).excluirSeparacao(conferenciaSeparacao);
                            }else {
                                new SeparacaoDAO(values[0]).atualizaSeparacao(conferenciaSeparacao);
                            }
                        }
                    }
                    break;
                default:
                    // An option with no branch is reported as a failure with a null exception.
                    retorno = false;
                    break;
            }
        }catch (Exception e){
             // Any exception, including a NullPointerException from a field the chosen constructor
             // did not fill, ends the job and is passed to onError; writes done before it are not
             // undone here.
             exception = e;
             retorno = false;
        }
        return retorno;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts.
        handlerTaskDAO.onPreHandle();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // doInBackground never calls publishProgress, so this is never invoked.
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Boolean existe) {
        // existe is never null, because doInBackground always returns a set Boolean; on success
        // the handler gets the option, which tells it which job finished.
        if(existe){
            handlerTaskDAO.onSuccess(opcao);
        }else {
            handlerTaskDAO.onError(exception);
        }
    }
}
