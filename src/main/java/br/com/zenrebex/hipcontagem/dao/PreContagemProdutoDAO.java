/*
 * Records counted quantities per plu in produto_pre_contagem and reads them back. Single-item
 * writes are upserts: naoExistePluBalanco first checks whether the store already has the plu, then
 * the row is either inserted with its keys or has only its quantidade updated. The list overload
 * inserts every item in one transaction with no existence check. buscarConaContagemProduto gathers
 * the positive quantities of one balance, joined with product descriptions, into a
 * ContagemProduto.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.ContagemProduto;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;

import java.util.List;

public class PreContagemProdutoDAO {
    private final DBHelper dbHelper;
    /**
     * Shared by the methods. naoExistePluBalanco closes it, so callers fetch a new writable
     * database after the check.
     */
    private SQLiteDatabase database;


    public PreContagemProdutoDAO(Context context) {
        this.dbHelper = new DBHelper(context);
    }

    /**
     * The update replaces the stored quantity rather than adding to it. For example, store 5 with
     * plu 123 at 2.0, counted again as 3.5, ends at 3.5. codigo_balanco is not set on insert.
     */
    public void inserirPreProdutoContado(ProdutoContagem produtoContagem, int codigo_loja) {
        try {

            // Holds only quantidade at first, so an update changes just that column. The key
            // columns are added only for the insert.
            ContentValues values = new ContentValues();
            values.put("quantidade", produtoContagem.getQuantidade());
            if (naoExistePluBalanco(codigo_loja, produtoContagem.getCodigoPlu())) {
                values.put("codigo_loja", codigo_loja);
                values.put("plu", produtoContagem.getCodigoPlu());
                database = dbHelper.getWritableDatabase();
                database.insertOrThrow("produto_pre_contagem", "", values);

            } else {
                database = dbHelper.getWritableDatabase();
                database.update("produto_pre_contagem", values, "codigo_loja=? and plu=?",
                        new String[]{String.valueOf(codigo_loja), String.valueOf(produtoContagem.getCodigoPlu())});
            }
            database.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Inserts one row per item, without codigo_balanco and without checking for existing rows. If
     * any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back every
     * row. An empty list commits nothing.
     */
    public void inserirPreProdutoContado(List<ProdutoContagem> produtoContagens, int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            for (ProdutoContagem produtoContagem : produtoContagens) {
                ContentValues values = new ContentValues();
                values.put("quantidade", produtoContagem.getQuantidade());
                values.put("codigo_loja", codigo_loja);
                values.put("plu", produtoContagem.getCodigoPlu());
                database.insertOrThrow("produto_pre_contagem", "", values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }

    }

    /**
     * Same upsert, except that an insert also stores codigo_balanco and the update is limited to
     * that balance. The existence check itself matches store and plu only.
     */
    public void inserirPreProdutoContado(ProdutoContagem produtoContagem, int codigo_loja, int codigo_balanco) {
        try {

            ContentValues values = new ContentValues();
            values.put("quantidade", produtoContagem.getQuantidade());
            if (naoExistePluBalanco(codigo_loja, produtoContagem.getCodigoPlu())) {
                values.put("codigo_loja", codigo_loja);
                values.put("codigo_balanco", codigo_balanco);
                values.put("plu", produtoContagem.getCodigoPlu());
                database = dbHelper.getWritableDatabase();
                database.insertOrThrow("produto_pre_contagem", "", values);

            } else {
                database = dbHelper.getWritableDatabase();
                database.update("produto_pre_contagem", values, "codigo_loja=? and codigo_balanco=? and plu=?",
                        new String[]{String.valueOf(codigo_loja), String.valueOf(codigo_balanco), String.valueOf(produtoContagem.getCodigoPlu())});
            }
            database.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Builds the count for one store and balance. Returns an empty ContagemProduto when no row
     * matches.
     */
    public ContagemProduto buscarConaContagemProduto(int codigo_loja,int codigo_balanco) {
        ContagemProduto contagemProduto;
        try {
            database = dbHelper.getWritableDatabase();
            // The inner join needs a produto row with the same plu and store, so pre-count rows
            // without one are left out. descricao is selected alongside the pre-count columns.
            String sql = "Select produto_pre_contagem.*, descricao from produto_pre_contagem " +
                    " INNER JOIN produto on produto_pre_contagem.plu = produto.plu and produto_pre_contagem.codigo_loja = produto.codigo_loja " +
                    " where produto_pre_contagem.codigo_loja=? and codigo_balanco=?";
            Cursor cursor = database.rawQuery(sql,new String[]{String.valueOf(codigo_loja),String.valueOf(codigo_balanco)});
            contagemProduto = new ContagemProduto(codigo_loja, codigo_balanco);
            if (cursor.moveToFirst()) {
                do {
                    double qntd = cursor.getDouble(cursor.getColumnIndex("quantidade"));
                        // Rows with a zero or negative quantity are skipped, so the listed plu can
                        // be fewer than the stored rows.
                        if (qntd > 0) {
                            contagemProduto.addPoduto(new ProdutoContagem(cursor.getInt(cursor.getColumnIndex("plu")),
                                    cursor.getDouble(cursor.getColumnIndex("quantidade")), cursor.getString(cursor.getColumnIndex("descricao"))));
                        }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
        return contagemProduto;
    }

    /**
     * Returns the quantity stored for the plu in the store, taking the last row the cursor visits
     * if several balances hold it. It returns 0 when there is none, so a missing plu and a zero
     * count look alike.
     */
    public double verificarPluBalanco(int codigo_loja, int plu) {
        double retorno = 0;
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("Select * from produto_pre_contagem where codigo_loja = ? and plu=?",
                    new String[]{String.valueOf(codigo_loja), String.valueOf(plu)});
            if (cursor.moveToFirst()) {
                do {
                    retorno = cursor.getDouble(cursor.getColumnIndex("quantidade"));
                } while (cursor.moveToNext());
            }
            cursor.close();

            return retorno;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    // Returns true when the plu is NOT yet stored for the store
    private boolean naoExistePluBalanco(int codigo_loja, int plu) {
        boolean existe = false;
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("Select * from produto_pre_contagem where codigo_loja = ? and plu=?",
                    new String[]{String.valueOf(codigo_loja), String.valueOf(plu)});
            // Only the row count matters here; no column is read.
            if (cursor.getCount() != 0)
                existe = true;
            cursor.close();
            return !existe;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }
}
