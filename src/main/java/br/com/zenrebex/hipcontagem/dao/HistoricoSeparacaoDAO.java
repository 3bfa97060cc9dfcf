/*
 * Records a separation in history through two independent write methods, each in its own
 * transaction. inseriHistoricoSeparacao stores one historico_separacao header and one
 * historico_pedido_selecionado_separacao row per selected order, all under the new header id.
 * inseriHistoricoPedido stores one historico_pedido_separacao header with the destination store
 * name and one historico_item_pedido_separacao row per separated product. Each call opens the
 * database into the shared field and closes it in finally.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.PedidoSelecionadaSeparacao;
import br.com.zenrebex.hipcontagem.model.PedidoSeparacao;
import br.com.zenrebex.hipcontagem.model.ProdutoSeparacao;

import java.util.Calendar;

public class HistoricoSeparacaoDAO {
    private final DBHelper dbHelper;
    private SQLiteDatabase database;
    public HistoricoSeparacaoDAO(Context context) {
        dbHelper = new DBHelper(context);
    }

    public void inseriHistoricoSeparacao(PedidoSelecionadaSeparacao pedidoSelecionadaSeparacao){
        database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            ContentValues c = new ContentValues();
            c.put("exibi_historico", 1);
            c.put("codigo_loja", pedidoSelecionadaSeparacao.getSeparacao().getCodigoLoja());
            // The separation's creation time comes from the model, while data_envio below is the
            // moment of this insert.
            c.put("data_criacao_separacao", pedidoSelecionadaSeparacao.getSeparacao().getDataCriacaoAp().getTimeInMillis());
            c.put("nome_separacao", pedidoSelecionadaSeparacao.getSeparacao().getNomeSeparacao());
            c.put("data_envio", Calendar.getInstance().getTimeInMillis());
            Long id = database.insertOrThrow("historico_separacao", "", c);

            // One ContentValues serves every row: the header id is set once and numero_pedido is
            // replaced on each pass.
            ContentValues c2 = new ContentValues();
            c2.put("id_historico_separacao", id);
            for (PedidoSeparacao pedidoSeparacao : pedidoSelecionadaSeparacao.getPedidoSeparacaoList()){
                c2.put("numero_pedido", pedidoSeparacao.getNumero());
                database.insertOrThrow("historico_pedido_selecionado_separacao", "", c2);
            }

            // Committed only after all order rows; a failed insert leaves the transaction
            // unmarked, so endTransaction rolls back the header as well.
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    public void inseriHistoricoPedido(PedidoSelecionadaSeparacao pedidoSelecionadaSeparacao, String nomeLojaDestino){
        database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("codigo_loja", pedidoSelecionadaSeparacao.getSeparacao().getCodigoLoja());
            // Keeps only digits and commas of the text form, so a value that prints as "[101,
            // 102]" is stored as "101,102".
            cv.put("numero", pedidoSelecionadaSeparacao.getNumerosPedidos().toString().replaceAll("[^0-9,]", ""));
            cv.put("nome_loja_destino", nomeLojaDestino);
            long idHistoricoPedidoSeparacao = database.insertOrThrow("historico_pedido_separacao", "", cv);

            ContentValues searchContentvalues = new ContentValues();
            searchContentvalues.put("id_historico_pedido_separacao",idHistoricoPedidoSeparacao);
            // Every key is put again on each pass, so no value from a previous product carries
            // over into the next row.
            for (ProdutoSeparacao produtoSeparacao : pedidoSelecionadaSeparacao.getItens()){
                searchContentvalues.put("numero", produtoSeparacao.getNumeroPedido());
                searchContentvalues.put("plu", produtoSeparacao.getCodigoPlu());
                searchContentvalues.put("TipoProduto", produtoSeparacao.getTipoProduto());
                searchContentvalues.put("quantidade_conferida", produtoSeparacao.getQuantidadeConferida());
                searchContentvalues.put("quantidade_embalagem", produtoSeparacao.getQuantidadeEmbalagem());
                searchContentvalues.put("quantidade_solicitada", produtoSeparacao.getQuantidadeSolicitada());
                database.insertOrThrow("historico_item_pedido_separacao", "", searchContentvalues);
            }

            // No catch here: an insert failure propagates as thrown, and the finally block rolls
            // back the whole write.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }
}
