/*
 * Keeps each store's competitors in the concorrente table, with a batch insert, a listing, an
 * existence check and a delete, all keyed by store code. The insert runs inside one transaction.
 * The other methods open a writable database from DBHelper per call, close it in finally and
 * rethrow SQLiteException as RuntimeException.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.Concorrente;

import java.util.ArrayList;
import java.util.List;

public class ConcorrenteDAO {

    private SQLiteDatabase database;
    private final DBHelper dbHelper;

    public ConcorrenteDAO(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * setTransactionSuccessful is reached only if every insertOrThrow succeeds. Otherwise
     * endTransaction rolls back all rows of the batch, and the exception propagates without being
     * wrapped. An empty list commits an empty transaction.
     */
    public void inserirConcorrente(List<Concorrente> list, int codigoLoja) {
        database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            for (Concorrente concorrente : list) {
                ContentValues values = new ContentValues();
                values.put("codigo_loja", codigoLoja);
                values.put("id", concorrente.getId());
                values.put("nome", concorrente.getNome());
                database.insertOrThrow("concorrente", "", values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    public List<Concorrente> listaConcorrente(int codigoLoja) {
        database = dbHelper.getWritableDatabase();
        try {
            // There is no ORDER BY, so the rows come in whatever order SQLite returns them.
            Cursor cursor = database.rawQuery("Select * from concorrente where codigo_loja = ?", new String[]{String.valueOf(codigoLoja)});
            List<Concorrente> list = new ArrayList<Concorrente>();
            // A store without competitors gives an empty list.
            if (cursor.moveToFirst()) {
                do {
                    list.add(new Concorrente(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("nome"))));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * True when the store has at least one competitor row. It is decided from the full cursor's
     * row count.
     */
    public boolean existesConcorrente(int codigoLoja) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor c = database.rawQuery("Select * from concorrente where codigo_loja =?", new String[]{String.valueOf(codigoLoja)});
            boolean retorno = true;
            if (c.getCount() == 0) {
                retorno = false;
            }
            c.close();
            return retorno;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Removes all competitors of the store. No matching rows is not an error.
     */
    public void excluirConcorrente(int codigoLoja) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("concorrente", "codigo_loja = ?",
                    new String[]{String.valueOf(codigoLoja)});
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }
}
