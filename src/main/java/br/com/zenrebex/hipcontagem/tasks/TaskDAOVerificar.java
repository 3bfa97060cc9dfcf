/*
 * Answers one yes/no question about local data on a background thread, chosen by opcao, and
 * reports it to a HandlerTaskDAOVerificar. Each constructor fills only the fields its checks read,
 * so opcao must match the constructor used: a check that dereferences a field left null throws
 * NullPointerException, which is caught and routed to onError. Cases 0 to 11 and 13 ask a DAO
 * built from the first Context; cases 12, 14 and 15 compute the answer in memory from the
 * separation's items. The Boolean stays null on failure or an unknown opcao, and only that null
 * sends control to onError.
 */
package br.com.zenrebex.hipcontagem.tasks;

import android.content.Context;
import android.os.AsyncTask;

import br.com.zenrebex.hipcontagem.dao.BalancoDAO;
import br.com.zenrebex.hipcontagem.dao.ColetaDadoProdutoDAO;
import br.com.zenrebex.hipcontagem.dao.ConcorrenteDAO;
import br.com.zenrebex.hipcontagem.dao.PedidoDAO;
import br.com.zenrebex.hipcontagem.dao.PedidoSeparacaoDAO;
import br.com.zenrebex.hipcontagem.dao.PesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.dao.PreContagemDAO;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.dao.SeparacaoDAO;
import br.com.zenrebex.hipcontagem.model.Balanco;
import br.com.zenrebex.hipcontagem.model.ColetaDado;
import br.com.zenrebex.hipcontagem.model.Concorrente;
import br.com.zenrebex.hipcontagem.model.Loja;
import br.com.zenrebex.hipcontagem.model.PedidoSelecionadaSeparacao;
import br.com.zenrebex.hipcontagem.model.PedidoSelecionado;
import br.com.zenrebex.hipcontagem.model.PesquisaPreco;
import br.com.zenrebex.hipcontagem.model.ProdutoSeparacao;

public class TaskDAOVerificar extends AsyncTask<Context, Void, Boolean> {
    /**
     * Set only when a check throws; an unknown opcao leaves it null, so onError can then receive
     * null.
     */
    private Exception exception;
    private int opcao;
    private HandlerTaskDAOVerificar handlerTaskDAO;
    private Loja loja;
    private Balanco balancoSelecionado;
    private PedidoSelecionado pedidosSelecionado;
    private PesquisaPreco pesquisaPreco;
    private Concorrente concorrente;
    private ColetaDado coletaDado;
    private PedidoSelecionadaSeparacao separacao;

    /**
     * Fits cases 2 and 7; case 2 reads the selected orders' numbers, case 7 only the store.
     */
    public TaskDAOVerificar(HandlerTaskDAOVerificar handlerTaskDAO, int opcao, Loja loja, PedidoSelecionado pedidosSelecionado) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.loja = loja;
        this.pedidosSelecionado = pedidosSelecionado;
    }

    /**
     * Fits cases 0 and 1; case 1 always dereferences balancoSelecionado, while case 0 accepts it
     * being null.
     */
    public TaskDAOVerificar(HandlerTaskDAOVerificar handlerTaskDAO, int opcao, Loja loja, Balanco balancoSelecionado) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.loja = loja;
        this.balancoSelecionado = balancoSelecionado;
    }

    /**
     * Fits the store-only checks, cases 5 to 8, and case 0 without a balance.
     */
    public TaskDAOVerificar(HandlerTaskDAOVerificar handlerTaskDAO, int opcao, Loja loja) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.loja = loja;
    }

    /**
     * Fits case 4, which asks whether this price survey exists.
     */
    public TaskDAOVerificar(HandlerTaskDAOVerificar handlerTaskDAO, int opcao, PesquisaPreco pesquisaPreco) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.pesquisaPreco = pesquisaPreco;
    }

    /**
     * Fits case 9, which checks for a price survey of this competitor in this store.
     */
    public TaskDAOVerificar(HandlerTaskDAOVerificar handlerTaskDAO, int opcao, Loja loja, Concorrente concorrente) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.loja = loja;
        this.concorrente = concorrente;
    }

    /**
     * Fits case 3, whose DAO count is treated as started when non-zero.
     */
    public TaskDAOVerificar(HandlerTaskDAOVerificar handlerTaskDAO, int opcao, ColetaDado coletaDado) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.coletaDado = coletaDado;
    }

    /**
     * Fits cases 10 to 15, which read the separation and, in 12, 14 and 15, iterate its items.
     */
    public TaskDAOVerificar(HandlerTaskDAOVerificar handlerTaskDAO, int opcao, PedidoSelecionadaSeparacao separacao) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.separacao = separacao;
    }


    protected Boolean doInBackground(Context... contexts) {
        // Boxed so null can mean no answer; onPostExecute depends on that to choose onError.
        Boolean result = null;
        try {
            switch (opcao) {
                case 0:
                    //contagem iniciada
                    if (balancoSelecionado != null) {
                        result = new PreContagemDAO(contexts[0]).verificarContagemIniciada(loja.getCod(), balancoSelecionado.getCodigo());
                    } else {
                        result = new PreContagemDAO(contexts[0]).verificarContagemIniciada(loja.getCod());
                    }
                    break;
                case 1:
                    //contagem iniciada
                    result = new BalancoDAO(contexts[0]).verificarContagemIniciada(loja.getCod(), balancoSelecionado.getCodigo());
                    break;
                case 2: //Pedido
                    // The DAO returns a number; any non-zero value, such as 3, counts as started,
                    // and exactly zero gives false.
                    result = new PedidoDAO(contexts[0]).verificarContagemIniciada(loja.getCod(), pedidosSelecionado.getNumerosPedidos()) != 0.0d;
                    break;
                case 3: //Coleta
                    result = new ColetaDadoProdutoDAO(contexts[0]).verificarColetaIniciada(coletaDado) != 0.0d;
                    break;
                case 4: //Preço
                    result = new PesquisaPrecoDAO(contexts[0]).existePesquisa(pesquisaPreco);
                    break;
                case 5: //Produto
                    result = new ProdutoDAO(contexts[0]).existesProduto(loja.getCod());
                    break;
                case 6: //Balanco
                    result = new BalancoDAO(contexts[0]).existesBalanco(loja.getCod());
                    break;
                case 7: //Pedido
                    result = new PedidoDAO(contexts[0]).existePedido(loja.getCod());
                    break;
                case 8: //Concorrente
                    result = new ConcorrenteDAO(contexts[0]).existesConcorrente(loja.getCod());
                    break;
                case 9: //Pesquisa de preço
                    result = new PesquisaPrecoDAO(contexts[0]).existePesquisa(concorrente.getId(), loja.getCod());
                    break;
                case 10://Separacao
                    result = new SeparacaoDAO(contexts[0]).existeVinculo(separacao);
                    break;

                case 11:
                    // Same numeric rule as case 2: a non-zero result from the DAO means the
                    // separation has started.
                    result = new PedidoSeparacaoDAO(contexts[0]).verificaSeparacaoIniciada(separacao) != 0.0d;
                    break;

                case 12: //Separacao
                    // Counts items whose separated total, quantity times package size, equals the
                    // requested total; for example 2 packs of 6 match a request of 12 units of 1,
                    // since both give 12.
                    int cont = 0;
                    for (ProdutoSeparacao item : separacao.getItens()) {
                        if ((item.getQuantidadeSeparada() * item.getQuantidadeEmbalagemSeparada()) == (item.getQuantidadeSolicitada() * item.getQuantidadeEmbalagem())) {
                            cont++;
                        }
                    }
                    // True only when every item matched; an empty item list gives true because 0
                    // equals 0.
                    result = separacao.getItens().size() == cont;
                    break;

                case 13: //Separacao
                    result = new SeparacaoDAO(contexts[0]).existeSeparacao(separacao);
                    break;
                case 14: //contagem iniciada
                    // cont is still in scope from case 12's declaration, but that case's
                    // assignment does not run when switching straight here, so it must be assigned
                    // before use.
                    cont = 0;
                    for (ProdutoSeparacao item : separacao.getItens()) {
                        // A single item with a positive conferred total is enough; an empty list
                        // gives false.
                        if ((item.getQuantidadeConferida() * item.getQuantidadeEmbalagemConferida()) > 0) {
                            cont++;
                        }
                    }
                    result = cont > 0;
                    break;
                case 15: //Completo

                    // Complete means three equalities hold for every item, tested as stages:
                    // separated equals conferred, then separated equals requested, then conferred
                    // equals requested. A later stage runs only if the earlier one matched every
                    // item. For an item requested as 10 by 1, separated as 5 by 2 and conferred as
                    // 10 by 1, all totals are 10, so it passes each stage.
                    int contSeparado = 0;
                    for (ProdutoSeparacao item : separacao.getItens()) {
                        if ((item.getQuantidadeSeparada() * item.getQuantidadeEmbalagemSeparada()) == (item.getQuantidadeConferida() * item.getQuantidadeEmbalagemConferida())) {
                            contSeparado++;
                        }
                    }
                    if (separacao.getItens().size() == contSeparado) {
                        int contSolicitado = 0;
                        for (ProdutoSeparacao item : separacao.getItens()) {
                            if ((item.getQuantidadeSeparada() * item.getQuantidadeEmbalagemSeparada()) == (item.getQuantidadeSolicitada() * item.getQuantidadeEmbalagem())) {
                                contSolicitado++;
                            }
                        }
                        if (separacao.getItens().size() == contSolicitado) {
                            int contConferidoFinal = 0;
                            for (ProdutoSeparacao item : separacao.getItens()) {
                                if ((item.getQuantidadeConferida() * item.getQuantidadeEmbalagemConferida()) == (item.getQuantidadeSolicitada() * item.getQuantidadeEmbalagem())) {
                                    contConferidoFinal++;
                                }
                            }
                            result = separacao.getItens().size() == contConferidoFinal;
                        } else {
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                    break;
            }
        } catch (Exception e) {
            // result was not assigned before the throw, so it stays null and the saved exception
            // reaches onError.
            exception = e;
        }
        return result;
    }

    protected void onPreExecute() {
        this.handlerTaskDAO.onPreHandle();
    }

    protected void onProgressUpdate(Void... progress) {
        super.onProgressUpdate(progress);
    }

    protected void onPostExecute(Boolean existes) {
        // A false answer is still a success; opcao is passed along so one handler can tell which
        // check answered.
        if (existes != null) {
            this.handlerTaskDAO.onSuccess(existes, opcao);
        } else {
            this.handlerTaskDAO.onError(exception);
        }
    }
}
