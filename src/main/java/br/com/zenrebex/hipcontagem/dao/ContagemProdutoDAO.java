/*
 * Records and reads counted quantities in produto_balanco rows identified by store code,
 * codigo_balanco and PLU. Writing only updates quantidade on a row that already exists. Reading
 * returns a ContagemProduto holding each product with a positive quantity, with its description
 * taken from produto.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.ContagemProduto;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;

public class ContagemProdutoDAO {

    private SQLiteDatabase database;
    private final DBHelper dbHelper;

    public ContagemProdutoDAO(Context context) {
        dbHelper = new DBHelper(context);
    }


    /**
     * Inserts nothing: it overwrites quantidade on the existing row instead of adding to it. If no
     * row matches the store, codigo_balanco and PLU, no rows change and no error is raised.
     */
    public void inserirProdutoContado(ProdutoContagem contagem, int codigo_loja, int codigo_balanco) {
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("quantidade", contagem.getQuantidade());
            database.update("produto_balanco", values, "codigo_loja=? and codigo_balanco=? and plu=?",
                    new String[]{String.valueOf(codigo_loja), String.valueOf(codigo_balanco), String.valueOf(contagem.getCodigoPlu())});
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * The inner join keeps only lines that have a produto row for the same store and PLU.
     */
    public ContagemProduto buscarConaContagemProduto(int codigo_loja, int codigo_balanco) {
        try {
            database = dbHelper.getWritableDatabase();
            Cursor cursor = database.rawQuery("Select produto_balanco.*, descricao from produto_balanco  INNER JOIN produto on produto_balanco.plu = produto.plu and produto_balanco.codigo_loja = produto.codigo_loja  where produto_balanco.codigo_loja=? and codigo_balanco=?",
                    new String[]{String.valueOf(codigo_loja), String.valueOf(codigo_balanco)});
            ContagemProduto produto = new ContagemProduto(codigo_loja, codigo_balanco);
            if (cursor.moveToFirst()) {
                do {
                    // Rows with a quantity of 0 or less are skipped, so an item still at 0 does
                    // not appear. An empty result gives a ContagemProduto with no products.
                    if (cursor.getDouble(cursor.getColumnIndex("quantidade")) > 0) {
                        produto.addPoduto(
                                new ProdutoContagem(cursor.getInt(cursor.getColumnIndex("plu")),
                                        cursor.getDouble(cursor.getColumnIndex("quantidade")),
                                        cursor.getString(cursor.getColumnIndex("descricao"))));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return produto;
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }
}
