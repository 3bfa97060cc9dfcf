/*
 * Stores and reads back the history of sent collections in SQLite through DBHelper.
 * inserirHistorico writes one historico_coleta_dado header plus one historico_coleta_dado_produto
 * row per counted item inside a single transaction. listarHistoricoColeta returns the visible
 * headers of a store, and listarProdutosHistorico takes one of those returned Coleta objects,
 * whose idColetaDado holds the header's row id, to load its items. limparHistorico hides headers
 * by clearing exibi_historico rather than deleting rows. Every method opens the database through
 * the shared field and closes it in its finally block.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.Coleta;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HistoricoColetaDAO {


    /**
     * Created once per DAO; every method asks it for a writable database at the start of the call.
     */
    private final DBHelper dbHelper;
    /**
     * Reassigned at the start of every method and closed in that method's finally block, so it
     * only refers to an open database during a call.
     */
    private SQLiteDatabase database;

    public HistoricoColetaDAO(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * Método responsável por inserir um registro no histórico de coleta
     *
     * @param _coleta        Coleta
     * @param idColetaGerada Id da coleta gerada
     */
    public void inserirHistorico(Coleta _coleta, int idColetaGerada) {
        database = dbHelper.getWritableDatabase();
        try {
            // Header and items go in one transaction: if any insertOrThrow throws,
            // setTransactionSuccessful is skipped and endTransaction in finally rolls everything
            // back, so a header never remains without its items.
            database.beginTransaction();
            ContentValues valuesHistoricoColeta = new ContentValues();

            // insere primeiro os valores da coleta
            valuesHistoricoColeta.put("id_coleta_dado", idColetaGerada);
            valuesHistoricoColeta.put("codigo_loja", _coleta.getLoja());
            valuesHistoricoColeta.put("codigo_loja_destino", _coleta.getLojaDestino());
            // Dates are stored as epoch milliseconds and read back with new Date(long) in
            // listarHistoricoColeta.
            valuesHistoricoColeta.put("data_coleta_dado", _coleta.getData().getTime());
            valuesHistoricoColeta.put("nome", _coleta.getNome());
            valuesHistoricoColeta.put("arquivo_gerado", true);
            // A value of 1 makes the row visible to listarHistoricoColeta; limparHistorico sets it
            // to 0.
            valuesHistoricoColeta.put("exibi_historico", 1);
            valuesHistoricoColeta.put("data_envio", Calendar.getInstance().getTimeInMillis());

            // The returned row id links every product row inserted below to this header.
            long idColeta = database.insertOrThrow("historico_coleta_dado", "", valuesHistoricoColeta);
            // The caller's Coleta receives a send time from a separate clock reading, not the
            // exact value stored in data_envio.
            _coleta.setData_envio(Calendar.getInstance());

            // Insere os produtos da coleta
            ContentValues valuesProdutoColeta = new ContentValues();
            // One ContentValues is reused for all items: the header id set here stays, and each
            // iteration overwrites the four product keys before inserting.
            valuesProdutoColeta.put("id_historico_coleta_dado", idColeta);
            for (ProdutoContagem contagemProduto : _coleta.getContagens()) {
                valuesProdutoColeta.put("plu", contagemProduto.getCodigoPlu());
                valuesProdutoColeta.put("quantidade", contagemProduto.getQuantidade());
                valuesProdutoColeta.put("quantidade_embalagem", contagemProduto.getQuantidadeEmbalagem());
                // Booleans are bound as 1 or 0, which the reading methods compare against the text
                // "1".
                valuesProdutoColeta.put("enviado", contagemProduto.isEnviado());

                database.insertOrThrow("historico_coleta_dado_produto", "", valuesProdutoColeta);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Retorna a lista de histórico de coletas enviadas
     *
     * @param codigoLoja Código da loja
     * @return Lista de coletas
     */
    public List<Coleta> listarHistoricoColeta(int codigoLoja) {
        database = dbHelper.getWritableDatabase();

        List<Coleta> historicos;
        Cursor cursor;

        try {
            // Newest first, since the header id grows with each insert.
            cursor = database.rawQuery("Select * from historico_coleta_dado where " +
                    "codigo_loja = ? and exibi_historico = 1 ORDER BY id_historico_coleta_dado desc", new String[]{String.valueOf(codigoLoja)});

            historicos = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    Coleta historico = new Coleta();
                    historico.setLoja(cursor.getInt(cursor.getColumnIndex("codigo_loja")));
                    historico.setNome(cursor.getString(cursor.getColumnIndex("nome")));
                    historico.setData(new Date(cursor.getLong(cursor.getColumnIndex("data_coleta_dado"))));
                    historico.setLojaDestino(cursor.getInt(cursor.getColumnIndex("codigo_loja_destino")));

                    Calendar dataEnvio = Calendar.getInstance();
                    dataEnvio.setTime(new Date(cursor.getLong(cursor.getColumnIndex("data_envio"))));
                    historico.setData_envio(dataEnvio);

                    // idColetaDado receives the history row id, not the stored id_coleta_dado, so
                    // listarProdutosHistorico can match it against id_historico_coleta_dado.
                    historico.setIdColetaDado(cursor.getInt(cursor.getColumnIndex("id_historico_coleta_dado")));

                    historicos.add(historico);

                } while (cursor.moveToNext());
            }

            cursor.close();

        } catch (SQLiteException exception) {
            // SQLite errors reach the caller as an unchecked exception; the finally block still
            // closes the database.
            throw new RuntimeException(exception);
        } finally {
            database.close();
        }

        return historicos;
    }

    /**
     * Retorna a lista de produtos dentro do historico de Coletas enviadas
     *
     * @param coleta Coleta
     * @return Lista de produtos da coleta
     */
    public List<ProdutoContagem> listarProdutosHistorico(Coleta coleta) {
        database = dbHelper.getWritableDatabase();

        List<ProdutoContagem> produtoColetas;
        Cursor cursor;

        try {
            // Rows of the same PLU within one header are merged: each quantity is multiplied by
            // its package size and summed, e.g. 2 boxes of 12 plus 1.5 units of size 1 give 25.5,
            // rounded to three decimals. The inner join leaves out items whose PLU has no produto
            // row.
            cursor = database.rawQuery("Select historico_coleta_dado_produto.plu, enviado, ROUND(SUM(quantidade * quantidade_embalagem), 3) AS quantidade, produto.descricao " +
                    "from historico_coleta_dado_produto " +
                    "JOIN produto on historico_coleta_dado_produto.plu = produto.plu " +
                    "where id_historico_coleta_dado = ? and codigo_loja = ?" +
                    "group by historico_coleta_dado_produto.plu;", new String[]{String.valueOf(coleta.getIdColetaDado()), String.valueOf(coleta.getLoja())});


            produtoColetas = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    ProdutoContagem itemColeta = new ProdutoContagem();
                    itemColeta.setPLU(cursor.getInt(cursor.getColumnIndex("plu")));
                    itemColeta.setQuantidade(cursor.getDouble(cursor.getColumnIndex("quantidade")));
                    // The package factor is already applied in the SQL sum, so 1 keeps the
                    // quantity from being multiplied again.
                    itemColeta.setQuantidadeEmbalagem(1);
                    itemColeta.setDescricao(cursor.getString(cursor.getColumnIndex("descricao")));
                    itemColeta.setEnviado(cursor.getString(cursor.getColumnIndex("enviado")).equals("1"));
                    produtoColetas.add(itemColeta);

                } while (cursor.moveToNext());
            }

            cursor.close();

        } catch (SQLiteException exception) {
            throw new RuntimeException(exception);
        } finally {
            database.close();
        }

        return produtoColetas;
    }

    /**
     * Hides every header of the store from listarHistoricoColeta by setting exibi_historico to 0;
     * the headers and their product rows stay in the tables.
     */
    public void limparHistorico(int codigoLoja) {
        database = dbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("exibi_historico", 0);
            database.update("historico_coleta_dado", values, "codigo_loja = ?", new String[]{String.valueOf(codigoLoja)});
        } finally {
            database.close();
        }
    }
}
