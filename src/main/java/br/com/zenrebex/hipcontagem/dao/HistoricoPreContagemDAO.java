/*
 * Keeps the history of sent pre-counts in SQLite. inserirHistorico writes a historico_pre_contagem
 * header, including the balance description, and its historico_produto_pre_contagem rows in one
 * transaction. litarHistoricoEnviados rebuilds the visible headers of a store with their products
 * and descriptions, and limparHistorico hides them by clearing exibi_historico. Every method opens
 * its own database through the shared field and closes it in finally.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.Balanco;
import br.com.zenrebex.hipcontagem.model.ContagemProduto;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HistoricoPreContagemDAO {
    private final DBHelper dbHelper;
    /**
     * Reassigned by each method and closed before that method returns.
     */
    private SQLiteDatabase database;

    public HistoricoPreContagemDAO(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * Insere a pré-contagem na tabela histórico
     *
     * @param contagemProduto com o valor a ser inseriodo
     */
    public void inserirHistorico(ContagemProduto contagemProduto) {
        database = dbHelper.getWritableDatabase();
        try {
            // Header and products commit together; an exception skips setTransactionSuccessful, so
            // endTransaction in finally rolls back both.
            database.beginTransaction();
            ContentValues valuesPendente = new ContentValues();

            // insere a pré-contagem
            valuesPendente.put("codigo_loja", contagemProduto.getLoja());
            valuesPendente.put("codigo_balanco", contagemProduto.getBalanco());
            valuesPendente.put("descricao_balanco", contagemProduto.getDescricaoBalanco());
            // Stored as epoch milliseconds and turned back into a Calendar by
            // litarHistoricoEnviados.
            valuesPendente.put("data_envio", Calendar.getInstance().getTimeInMillis());
            // A value of 1 makes the header visible to litarHistoricoEnviados; limparHistorico
            // sets it to 0.
            valuesPendente.put("exibi_historico", 1);

            long idContagem = database.insertOrThrow("historico_pre_contagem", "", valuesPendente);

            // Insere os produtos da contagem
            ContentValues valuesProdutoContagem = new ContentValues();
            // The header id stays in these values while plu, quantidade and enviado are
            // overwritten for each product before its insert.
            valuesProdutoContagem.put("id_historico_pre_contagem", idContagem);

            for (ProdutoContagem produtoContagem : contagemProduto.getProdutoContagens()) {

                valuesProdutoContagem.put("plu", produtoContagem.getCodigoPlu());
                valuesProdutoContagem.put("quantidade", produtoContagem.getQuantidade());
                valuesProdutoContagem.put("enviado", produtoContagem.isEnviado());

                database.insertOrThrow("historico_produto_pre_contagem", "", valuesProdutoContagem);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Retorna as pré-contagens enviadas da loja com os seus produtos
     *
     * @param codigoLoja Código da loja
     * @return Lista de balanços
     */

    public List<Balanco> litarHistoricoEnviados(int codigoLoja) {
        database = dbHelper.getWritableDatabase();

        List<Balanco> historicos;
        Cursor cursor;

        try {
            // Lists only visible headers, newest first by header id.
            cursor = database.rawQuery("Select * from historico_pre_contagem where " +
                    "codigo_loja = ? and exibi_historico = 1 ORDER BY id_historico_pre_contagem desc", new String[]{String.valueOf(codigoLoja)});

            historicos = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    Balanco historico = new Balanco();
                    historico.setLoja(cursor.getInt(cursor.getColumnIndex("codigo_loja")));
                    historico.setCodigo(cursor.getInt(cursor.getColumnIndex("codigo_balanco")));

                    Calendar dataEnvio = Calendar.getInstance();
                    dataEnvio.setTime(new Date(cursor.getLong(cursor.getColumnIndex("data_envio"))));
                    historico.setData_envio(dataEnvio);

                    historico.setDescricao(cursor.getString(cursor.getColumnIndex("descricao_balanco")));

                    Long IdPreContagem = cursor.getLong(cursor.getColumnIndex("id_historico_pre_contagem"));

                    // One extra query per header loads its products, and one per product loads its
                    // description, all on the open database before the finally block closes it.
                    Cursor cursor2 = database.rawQuery("Select * from historico_produto_pre_contagem where id_historico_pre_contagem = ?", new String[]{String.valueOf(IdPreContagem)});
                    List<ProdutoContagem> produtoContagens = new ArrayList<>();

                    if (cursor2.moveToFirst()) {
                        do {
                            ProdutoContagem produtoContagem = new ProdutoContagem();
                            produtoContagem.setPLU(cursor2.getInt(cursor2.getColumnIndex("plu")));
                            produtoContagem.setQuantidade(cursor2.getDouble(cursor2.getColumnIndex("quantidade")));
                            // Stored booleans are 1 or 0, so the text "1" means sent.
                            produtoContagem.setEnviado(cursor2.getString(cursor2.getColumnIndex("enviado")).equals("1"));


                            // With several matching rows the last description read wins; with none
                            // the description stays unset.
                            Cursor cursor3 = database.rawQuery("Select descricao from produto  where codigo_loja = ? and plu = ?", new String[]{String.valueOf(historico.getLoja()), String.valueOf(produtoContagem.getCodigoPlu())});
                            if (cursor3.moveToFirst()) {
                                do {
                                    produtoContagem.setDescricao(cursor3.getString(cursor3.getColumnIndex("descricao")));
                                } while (cursor3.moveToNext());
                            }

                            cursor3.close();

                            produtoContagens.add(produtoContagem);
                        } while (cursor2.moveToNext());
                    }
                    cursor2.close();


                    historico.setProdutoContagens(produtoContagens);
                    historicos.add(historico);

                } while (cursor.moveToNext());
            }

            cursor.close();

        } catch (SQLiteException exception) {
            throw new RuntimeException(exception);
        } finally {
            database.close();
        }

        return historicos;
    }

    public void limparHistorico(int codigoLoja) {
        database = dbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("exibi_historico", 0);
            // Affects every header of the store; the rows stay in the tables and are only hidden
            // from the listing.
            database.update("historico_pre_contagem", values, "codigo_loja = ?", new String[]{String.valueOf(codigoLoja)});
        } finally {
            database.close();
        }
    }

}
