/*
 * Keeps a history of counted balance submissions in SQLite through DBHelper. inserirHistorico
 * writes a historico_balanco header and one historico_produto_balanco row per product in one
 * transaction. buscarQuantidadeProdutoEnviado sums what was already sent for a product in a given
 * store and balance, and litarHistoricoEnviados rebuilds each send with its products and their
 * descriptions. These headers carry no visibility flag, so every send of the balance is listed.
 * Each method opens the database through the shared field and closes it in finally.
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

//*********************************************************
//	Classe para inserir dos dados no banco
//*********************************************************
public class HistoricoDAO {

    private final DBHelper dbHelper;
    /**
     * Reassigned by each method and closed before that method returns.
     */
    private SQLiteDatabase database;

    public HistoricoDAO(Context context) {
        dbHelper = new DBHelper(context);
    }

    public void inserirHistorico(ContagemProduto contagemProduto) {
        database = dbHelper.getWritableDatabase();
        try {
            // Wrapping both inserts in one transaction means a failed product insert also rolls
            // back the header, through endTransaction in finally without setTransactionSuccessful.
            database.beginTransaction();
            ContentValues valuesBalanco = new ContentValues();

            // insere primeiro os valores do balanço
            valuesBalanco.put("codigo_loja", contagemProduto.getLoja());
            valuesBalanco.put("codigo_balanco", contagemProduto.getBalanco());
            // Stored as epoch milliseconds; litarHistoricoEnviados turns it back into a Calendar.
            valuesBalanco.put("data_envio", Calendar.getInstance().getTimeInMillis());

            // The new row id becomes id_historico_balanco on every product row.
            long idBalanco = database.insertOrThrow("historico_balanco", "", valuesBalanco);

            // Insere os produtos da contagem
            ContentValues valuesProdutoContagem = new ContentValues();
            // The same ContentValues serves every product; the header id stays and plu, quantidade
            // and enviado are overwritten before each insert.
            valuesProdutoContagem.put("id_historico_balanco", idBalanco);
            for (ProdutoContagem produtoContagem : contagemProduto.getProdutoContagens()) {
                valuesProdutoContagem.put("plu", produtoContagem.getCodigoPlu());
                valuesProdutoContagem.put("quantidade", produtoContagem.getQuantidade());
                valuesProdutoContagem.put("enviado", produtoContagem.isEnviado());

                database.insertOrThrow("historico_produto_balanco", "", valuesProdutoContagem);
            }

            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Retorna a quantidade enviada de um produto  específico referente ao balanco atual
     *
     * @param codigoLoja    Código da loja
     * @param codigoBalanço Código do balanço
     * @param plu           Código PLU do produto
     * @return Quantidade enviado
     */

    public double buscarQuantidadeProdutoEnviado(int codigoLoja, int codigoBalanço, int plu) {
        database = dbHelper.getWritableDatabase();
        Cursor cursor;
        double quantidadeEnviado = 0;
        try {

            // A product can appear in several sends of the same balance, so the loop adds every
            // matching quantity: sends of 3 and 2 return 5, and no match returns 0.
            cursor = database.rawQuery("Select HPB.quantidade from historico_balanco AS HB " +
                    "join historico_produto_balanco AS HPB on HB.id_historico_balanco = HPB.id_historico_balanco " +
                    "where HB.codigo_loja = ? and HB.codigo_balanco = ? and HPB.plu = ?", new String[]{String.valueOf(codigoLoja), String.valueOf(codigoBalanço), String.valueOf(plu)});

            if (cursor.moveToFirst()) {
                do {
                    quantidadeEnviado += cursor.getDouble(cursor.getColumnIndex("quantidade"));

                } while (cursor.moveToNext());
            }

            cursor.close();

        } catch (SQLiteException exception) {
            throw new RuntimeException(exception);
        } finally {
            database.close();
        }
        return quantidadeEnviado;
    }

    /**
     * Runs one query for the headers, one per header for its products, and one per product for its
     * description, all on the same open database before the finally block closes it.
     */
    public List<Balanco> litarHistoricoEnviados(int codigoLoja, int codigoBalanco) {
        database = dbHelper.getWritableDatabase();

        List<Balanco> historicos;
        Cursor cursor;

        try {
            // Newest send first, since the header id grows with each insert.
            cursor = database.rawQuery("Select * from historico_balanco where codigo_loja = ? and codigo_balanco = ? ORDER BY id_historico_balanco desc", new String[]{String.valueOf(codigoLoja), String.valueOf(codigoBalanco)});

            historicos = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    Balanco historico = new Balanco();
                    historico.setLoja(cursor.getInt(cursor.getColumnIndex("codigo_loja")));
                    historico.setCodigo(cursor.getInt(cursor.getColumnIndex("codigo_balanco")));
                    Calendar dataEnvio = Calendar.getInstance();
                    dataEnvio.setTime(new Date(cursor.getLong(cursor.getColumnIndex("data_envio"))));
                    historico.setData_envio(dataEnvio);

                    Long IdHistorico = cursor.getLong(cursor.getColumnIndex("id_historico_balanco"));

                    Cursor cursor2 = database.rawQuery("Select * from historico_produto_balanco  where id_historico_balanco = ?", new String[]{String.valueOf(IdHistorico)});
                    List<ProdutoContagem> produtoContagens = new ArrayList<>();

                    if (cursor2.moveToFirst()) {
                        do {
                            ProdutoContagem produtoContagem = new ProdutoContagem();
                            produtoContagem.setPLU(cursor2.getInt(cursor2.getColumnIndex("plu")));
                            produtoContagem.setQuantidade(cursor2.getDouble(cursor2.getColumnIndex("quantidade")));
                            // Booleans were stored as 1 or 0, so the text "1" means sent.
                            produtoContagem.setEnviado(cursor2.getString(cursor2.getColumnIndex("enviado")).equals("1"));


                            // Looks up the description by store and PLU; if several rows match,
                            // the last one read wins, and if none match the description is left
                            // unset.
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
                    // Each inner cursor is closed before moving to the next header, so the nested
                    // queries do not pile up open cursors.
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

}
