/*
 * Runs one of 28 local-database reads, chosen by opcao, on a background thread and hands the
 * result to a HandlerTaskGetListDAO on the UI thread. Each constructor stores the handler, the
 * opcao and only the input that the chosen case reads; fields it does not set keep their defaults
 * of 0 or null. doInBackground builds a fresh DAO from the Context given to execute, stores the
 * result in object or the caught exception in exception, and returns a status code. onPreExecute
 * calls onPreHandle first, and onPostExecute then calls exactly one of onSuccess(object, opcao) or
 * onError(exception).
 */
package br.com.zenrebex.hipcontagem.tasks;

import android.content.Context;
import android.os.AsyncTask;

import br.com.zenrebex.hipcontagem.dao.BalancoDAO;
import br.com.zenrebex.hipcontagem.dao.ColetaDadoDAO;
import br.com.zenrebex.hipcontagem.dao.ConcorrenteDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoColetaDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoPesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoPreContagemDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoRecibementoMercadoriaDAO;
import br.com.zenrebex.hipcontagem.dao.LojaDAO;
import br.com.zenrebex.hipcontagem.dao.PedidoDAO;
import br.com.zenrebex.hipcontagem.dao.PedidoDavDAO;
import br.com.zenrebex.hipcontagem.dao.PedidoSeparacaoDAO;
import br.com.zenrebex.hipcontagem.dao.PesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.dao.PesquisaPrecoHipcowDAO;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.dao.SeparacaoDAO;
import br.com.zenrebex.hipcontagem.model.Balanco;
import br.com.zenrebex.hipcontagem.model.Coleta;
import br.com.zenrebex.hipcontagem.model.Concorrente;
import br.com.zenrebex.hipcontagem.model.HistoricoPedido;
import br.com.zenrebex.hipcontagem.model.PedidoDav;
import br.com.zenrebex.hipcontagem.model.PedidoSelecionadaSeparacao;
import br.com.zenrebex.hipcontagem.model.PesquisaPreco;
import br.com.zenrebex.hipcontagem.model.ProdutoConcorrente;

import java.util.ArrayList;
import java.util.List;

public class TaskGetListDAO extends AsyncTask<Context, Void, Integer> {

    /**
     * Callback owner. It receives onPreHandle before the work, then either onSuccess or onError on
     * the UI thread.
     */
    private HandlerTaskGetListDAO handlerTaskDAO;
    /**
     * Set only inside a catch block. It stays null when the work succeeds or when opcao matches no
     * case.
     */
    private Exception exception;
    /**
     * Result handed from doInBackground to onPostExecute. Depending on the case it holds a list, a
     * single entity, a DAO answer or Boolean true.
     */
    private Object object;
    /**
     * Selects the switch branch and is passed back to onSuccess so one handler can tell apart
     * results from different task kinds.
     */
    private int opcao;
    /**
     * Left at 0 by constructors that do not take it. Case 0 reads 0 as "list every store" rather
     * than as a store code.
     */
    private int codigo_loja;
    private Balanco balanco;
    /**
     * Read only by case 4, together with codigo_loja.
     */
    private List<String> numerosPedidos;
    private Concorrente concorrente;
    private Coleta coleta;
    private PesquisaPreco pesquisaPreco;
    private ProdutoConcorrente produtoConcorrente;
    private PedidoSelecionadaSeparacao separacao;
    private HistoricoPedido historicoPedido;
    private PedidoDav pedidoDav;

    /**
     * Fits the cases that read nothing but codigo_loja, such as 0, 1, 3, 5, 6, 9, 11, 12, 14, 15,
     * 19, 22, 24 and 25.
     */
    public TaskGetListDAO(HandlerTaskGetListDAO handlerTaskDAO, int opcao, int codigo_loja) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.codigo_loja = codigo_loja;
    }

    /**
     * Fits cases 2 and 10, which read only balanco. Case 13 also reads codigo_loja, so it needs
     * the four-argument Balanco constructor instead.
     */
    public TaskGetListDAO(HandlerTaskGetListDAO handlerTaskDAO, int opcao, Balanco balanco) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.balanco = balanco;
    }

    /**
     * Only case 16 reads coleta.
     */
    public TaskGetListDAO(HandlerTaskGetListDAO handlerTaskDAO, int opcao, Coleta coleta) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.coleta = coleta;
    }

    /**
     * Only case 18 reads produtoConcorrente.
     */
    public TaskGetListDAO(HandlerTaskGetListDAO handlerTaskDAO, int opcao, ProdutoConcorrente produtoConcorrente) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.produtoConcorrente = produtoConcorrente;
    }

    /**
     * Supplies both inputs that case 4 passes to listaItemPedidos.
     */
    public TaskGetListDAO(HandlerTaskGetListDAO handlerTaskDAO, int opcao, int codigo_loja, List<String> numerosPedidos) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.codigo_loja = codigo_loja;
        this.numerosPedidos = numerosPedidos;
    }

    /**
     * Only case 7 reads pesquisaPreco.
     */
    public TaskGetListDAO(HandlerTaskGetListDAO handlerTaskDAO, int opcao, PesquisaPreco pesquisaPreco) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.pesquisaPreco = pesquisaPreco;
    }

    /**
     * Fits cases 8 and 17, which read concorrente together with codigo_loja.
     */
    public TaskGetListDAO(HandlerTaskGetListDAO handlerTaskDAO, int opcao, int codigo_loja, Concorrente concorrente) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.codigo_loja = codigo_loja;
        this.concorrente = concorrente;
    }

    /**
     * Fits case 13, which reads codigo_loja and balanco.getCodigo() together.
     */
    public TaskGetListDAO(HandlerTaskGetListDAO handlerTaskDAO, int opcao, int codigo_loja, Balanco balanco) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.codigo_loja = codigo_loja;
        this.balanco = balanco;
    }

    /**
     * Fits cases 20 and 21, which read separacao.
     */
    public TaskGetListDAO(HandlerTaskGetListDAO handlerTaskDAO, int opcao, PedidoSelecionadaSeparacao separacao) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.separacao = separacao;
    }

    /**
     * Only case 23 reads historicoPedido.
     */
    public TaskGetListDAO(HandlerTaskGetListDAO handlerTaskDAO, int opcao, HistoricoPedido historicoPedido) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.historicoPedido = historicoPedido;
    }

    /**
     * Fits cases 26 and 27, which read pedidoDav.
     */
    public TaskGetListDAO(HandlerTaskGetListDAO handlerTaskDAO, int opcao, PedidoDav pedidoDav) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.pedidoDav = pedidoDav;
    }

    /**
     * Every case reads params[0] inside its try block. If execute is called without a Context, the
     * index exception is caught like any DAO failure and reported through onError.
     */
    @Override
    protected Integer doInBackground(Context... params) {
        // 0 signals an error; any other value is a success code
        int success = 1;
        switch (opcao) {
            case 0:
            try {
                // 0 returns the whole store list; any other value fetches just that store's
                // record.
                if (codigo_loja == 0) {
                    LojaDAO lojaDAO = new LojaDAO(params[0]);
                    object = lojaDAO.listarLoja();
                } else {
                    LojaDAO lojaDAO = new LojaDAO(params[0]);
                    object = lojaDAO.getLoja(codigo_loja);
                }

                // Repeats the initial value. For case 0 the status code is 1, which is still
                // nonzero, so it counts as success.
                success = 1;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 1:
            try {
                BalancoDAO balancoDAO = new BalancoDAO(params[0]);
                object = balancoDAO.listaBalancoSemItens(codigo_loja);
                // Each successful case returns opcao + 1; for example opcao 1 gives 2 and opcao 27
                // gives 28. Only the nonzero test in onPostExecute uses the code, and the handler
                // gets opcao, not this number.
                success = 2;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 2:
            try {

                BalancoDAO balancoDAO = new BalancoDAO(params[0]);
                ProdutoDAO produtoDAO = new ProdutoDAO(params[0]);

                // Both checks must pass: the count must have items for this store and code, and
                // the store must have products. Otherwise the handler gets an empty ArrayList
                // instead of null. A null balanco throws here and goes down the error path.
                if (balancoDAO.existesItensBalanco(balanco.getLoja(), balanco.getCodigo()) &&
                        produtoDAO.existesProduto(balanco.getLoja()))
                    object = balancoDAO.getListPLU(balanco);
                else object = new ArrayList<>();

                success = 3;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 3:
            try {
                PedidoDAO pedidoDAO = new PedidoDAO(params[0]);
                object = pedidoDAO.listaPedido(codigo_loja);
                success = 4;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 4:
            try {
                PedidoDAO pedidoDAO = new PedidoDAO(params[0]);
                // Reads the store code and numerosPedidos together, so this case needs the
                // four-argument List constructor.
                object = pedidoDAO.listaItemPedidos(codigo_loja, numerosPedidos);
                success = 5;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 5:
            try {
                ConcorrenteDAO concorrenteDAO = new ConcorrenteDAO(params[0]);
                object = concorrenteDAO.listaConcorrente(codigo_loja);
                success = 6;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 6:
            try {
                ColetaDadoDAO coletadadoDAO = new ColetaDadoDAO(params[0]);
                object = coletadadoDAO.listarColetaDado(codigo_loja);
                success = 7;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 7:
            try {

                PesquisaPrecoHipcowDAO pesquisaPrecoHipcowDAO = new PesquisaPrecoHipcowDAO(params[0]);
                // The whole PesquisaPreco object goes to the DAO; codigo_loja is not read here.
                object = pesquisaPrecoHipcowDAO.listPesquisaHipcow(pesquisaPreco);

                success = 8;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 8:
            try {
                PesquisaPrecoDAO pesquisaPrecoDAO = new PesquisaPrecoDAO(params[0]);
                // A null concorrente is passed through unchanged; what happens then depends on the
                // DAO.
                object = pesquisaPrecoDAO.listarPesquisaPerco(concorrente, codigo_loja);
                success = 9;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 9:
            try {
                ProdutoDAO produtoDAO = new ProdutoDAO(params[0]);
                // Overload that looks products up by store code; case 10 calls the overload that
                // takes a Balanco.
                object = produtoDAO.listaProdutoSemBarra(codigo_loja);
                success = 10;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 10:
            try {
                ProdutoDAO produtoDAO = new ProdutoDAO(params[0]);
                object = produtoDAO.listaProdutoSemBarra(balanco);
                success = 11;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 11:
            try {
                HistoricoPreContagemDAO historicoPreContagemDAO = new HistoricoPreContagemDAO(params[0]);
                object = historicoPreContagemDAO.litarHistoricoEnviados(codigo_loja);
                success = 12;
            } catch (Exception e) {
                // The status is assigned before the exception here, unlike the other cases; the
                // order has no effect because both are read only after the switch.
                success = 0;
                exception = e;
            }
            break;
            case 12:
            try {
                HistoricoRecibementoMercadoriaDAO historicoRecibementoMercadoriaDAO = new HistoricoRecibementoMercadoriaDAO(params[0]);
                object = historicoRecibementoMercadoriaDAO.litarHistoricoPedidoEnviados(codigo_loja);
                success = 13;
            } catch (Exception e) {
                success = 0;
                exception = e;
            }
            break;
            case 13:
            try {
                HistoricoDAO historicoDAO = new HistoricoDAO(params[0]);
                // Dereferences balanco, so a task built without one fails here and reports through
                // onError.
                object = historicoDAO.litarHistoricoEnviados(codigo_loja, balanco.getCodigo());
                success = 14;
            } catch (Exception e) {
                success = 0;
                exception = e;
            }
            break;
            case 14:
            try {
                ProdutoDAO produtoDAO = new ProdutoDAO(params[0]);
                object = produtoDAO.listaAllProduto(codigo_loja);
                success = 15;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 15:
            try {
                HistoricoColetaDAO historicoColetaDAO = new HistoricoColetaDAO(params[0]);
                object = historicoColetaDAO.listarHistoricoColeta(codigo_loja);
                success = 16;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 16:
            try {
                HistoricoColetaDAO historicoColetaDAO = new HistoricoColetaDAO(params[0]);
                object = historicoColetaDAO.listarProdutosHistorico(coleta);
                success = 17;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 17:
            try {
                HistoricoPesquisaPrecoDAO historicoPesquisaPrecoDAO = new HistoricoPesquisaPrecoDAO(params[0]);
                // Dereferences concorrente for its id, so this case needs the constructor that
                // takes a Concorrente.
                object = historicoPesquisaPrecoDAO.listarHistoricoPesquisaEnviada(codigo_loja, concorrente.getId());
                success = 18;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 18:
            try {
                HistoricoPesquisaPrecoDAO historicoPesquisaPrecoDAO = new HistoricoPesquisaPrecoDAO(params[0]);
                object = historicoPesquisaPrecoDAO.listarProdutosHistorico(produtoConcorrente);
                success = 19;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 19:
            try {
                SeparacaoDAO separacaoDAO = new SeparacaoDAO(params[0]);
                object = separacaoDAO.listarSeparacao(codigo_loja);
                success = 20;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 20:
            try {
                PedidoSeparacaoDAO pedidoSeparacaoDAO = new PedidoSeparacaoDAO(params[0]);
                // Any return value of this call is not kept. The handler only gets Boolean true as
                // a completion flag, so results must reach the caller some other way, such as
                // through the separacao object.
                pedidoSeparacaoDAO.listaPedidoEItens(separacao);

                object = true;
                success = 21;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 21:
            try {
                SeparacaoDAO separacaoDAO = new SeparacaoDAO(params[0]);
                // Same separacao input as case 20, but here the DAO's return value is forwarded as
                // the result.
                object = separacaoDAO.getNumeroPedidoSeparacao(separacao);

                success = 22;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 22:
            try {
                PedidoSeparacaoDAO pedidoSeparacaoDAO = new PedidoSeparacaoDAO(params[0]);
                object = pedidoSeparacaoDAO.listaPedido(codigo_loja);

                success = 23;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 23:
            try {
                HistoricoRecibementoMercadoriaDAO historicoDAO = new HistoricoRecibementoMercadoriaDAO(params[0]);
                // Like case 20, the call's return is discarded and object only reports completion
                // with true.
                historicoDAO.listaHistoricoItensPedidosEnviados(historicoPedido);

                object = true;
                success = 24;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 24:
            try {
                PedidoDAO pedidoDAO = new PedidoDAO(params[0]);
                // Forwards the DAO's answer for the store directly as object.
                object = pedidoDAO.verificaRecebimentoIniciado(codigo_loja);
                success = 25;
            } catch (Exception e) {
                exception = e;
                success = 0;
            }
            break;
            case 25:
                try {
                    PedidoDavDAO pedidoDavDAO = new PedidoDavDAO(params[0]);
                    object = pedidoDavDAO.listaPedidoDav(codigo_loja);
                    success = 26;
                } catch (Exception e) {
                    exception = e;
                    success = 0;
                }
            break;
            case 26:
                try {
                    PedidoDavDAO pedidoDavDAO = new PedidoDavDAO(params[0]);
                    // Return discarded; true marks completion, as in cases 20 and 23.
                    pedidoDavDAO.listaItemPedidos(pedidoDav);

                    object = true;
                    success = 27;
                } catch (Exception e) {
                    exception = e;
                    success = 0;
                }
            break;
            case 27:
                try {
                    PedidoDavDAO pedidoDavDAO = new PedidoDavDAO(params[0]);
                    // Forwards the DAO's check result for this pedidoDav as object.
                    object = pedidoDavDAO.verificarSeparacaoIniciada(pedidoDav);
                    success = 28;
                } catch (Exception e) {
                    exception = e;
                    success = 0;
                }
            break;
            default:
                // An unknown opcao runs no DAO and sets no exception, so onError is called with a
                // null exception.
                success = 0;
            break;
        }
        return success;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts, so the handler can prepare, for
        // example by showing progress.
        handlerTaskDAO.onPreHandle();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // Only delegates to the superclass; nothing in this class calls publishProgress.
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Integer success) {
        // A zero status always means the error path. The error fields are set only in the catch
        // blocks and the default branch, so onSuccess never sees a half-set error.
        if (success != 0)
            handlerTaskDAO.onSuccess(object, opcao);
        else
            handlerTaskDAO.onError(exception);
    }
}
