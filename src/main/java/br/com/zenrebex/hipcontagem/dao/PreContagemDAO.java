/*
 * Maintains pre-count rows in produto_pre_contagem, keyed by store code, balance code and plu,
 * without changing their quantities. It stamps a balance code onto a store's rows, tells whether
 * any row has a positive quantity, lists plu and deletes rows at store, balance or single-plu
 * scope. Each method opens its own writable database and closes it in finally. Where a
 * SQLiteException is caught, it is rethrown wrapped in a RuntimeException.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

public class PreContagemDAO {
    private final DBHelper dbHelper;
    /**
     * Reassigned by every method and closed before the method returns, so no connection is kept
     * between calls.
     */
    private SQLiteDatabase database;

    public PreContagemDAO(Context context) {
        this.dbHelper = new DBHelper(context);
    }

    /**
     * Sets codigo_balanco on every row of the store, whatever balance it held before, so rows
     * inserted without one join this balance. A store with no rows is a no-op.
     */
    public void inserirBalanco(int codigo_loja, int codigo_balanco) {
        database = dbHelper.getWritableDatabase();
        try {
            ContentValues valor = new ContentValues();
            valor.put("codigo_balanco", codigo_balanco);
            database.update("produto_pre_contagem", valor, "codigo_loja = ?",
                    new String[]{String.valueOf(codigo_loja)});
        } finally {
            database.close();
        }
    }

    /**
     * @return true -  existe contagem
     * false - n existe
     */
    public boolean verificarContagemIniciada(int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        try {
            // count() yields exactly one row: the number of the store's rows with a positive
            // quantity, and the loop just reads it. For example, quantities 0, 2.5 and 1 give 2,
            // so the result is true. Rows that are all zero give 0 and false.
            Cursor cursor = database.rawQuery("Select  count(quantidade) as quantidade from produto_pre_contagem where codigo_loja = ? and quantidade > 0",
                    new String[]{String.valueOf(codigo_loja)});
            double valor = 0;
            if (cursor.moveToFirst()) {
                do {
                    valor = cursor.getDouble(cursor.getColumnIndex("quantidade"));
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (!(valor > 0))
                return false;
            else
                return true;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Same test as above, limited to one balance of the store.
     */
    public boolean verificarContagemIniciada(int codigo_loja, int codigo_balanco) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("Select count(quantidade) as quantidade from produto_pre_contagem where codigo_loja = ? and codigo_balanco = ? and quantidade > 0",
                    new String[]{String.valueOf(codigo_loja), String.valueOf(codigo_balanco)});
            double valor = 0;
            if (cursor.moveToFirst()) {
                do {
                    valor = cursor.getDouble(cursor.getColumnIndex("quantidade"));
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (!(valor > 0))
                return false;
            else
                return true;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Deletes the rows of one balance of the store. Rows of other balances remain.
     */
    public void excluirIntesPreContagem(int codigo_loja, int codigo_balanco) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("produto_pre_contagem", "codigo_loja = ? and codigo_balanco = ?",
                    new String[]{String.valueOf(codigo_loja), String.valueOf(codigo_balanco)});

        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Deletes every row of the store across all balances.
     */
    public void excluirIntesPreContagem(int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("produto_pre_contagem", "codigo_loja = ?",
                    new String[]{String.valueOf(codigo_loja)});
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Returns the plu of each row in that store and balance, in cursor order, including rows whose
     * quantity is zero. The list is empty when none match.
     */
    public List<Integer> listaPlus(int codigo_loja,int codigo_balanco){
        try {
            database = dbHelper.getWritableDatabase();
            Cursor cursor = database.rawQuery("Select * from produto_pre_contagem where codigo_loja = ? and codigo_balanco = ?",
                    new String[]{String.valueOf(codigo_loja), String.valueOf(codigo_balanco)});
            List<Integer> plus = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    plus.add(cursor.getInt(cursor.getColumnIndex("plu")));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return plus;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Removes one plu from one balance. With no match, nothing changes.
     */
    public void deletaPLU(int codigo_loja, int codigo_balanco, int plu){
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("produto_pre_contagem", "codigo_loja = ? and codigo_balanco = ? and plu= ?",
                    new String[]{String.valueOf(codigo_loja), String.valueOf(codigo_balanco),String.valueOf(plu)});

        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }
}
