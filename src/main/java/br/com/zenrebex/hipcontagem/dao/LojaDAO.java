/*
 * Keeps the local list of stores in the loja table. inserirLoja adds a batch of stores in one
 * transaction, excluirLoja removes them all, existesLoja reports whether any row exists, and
 * listarLoja and getLoja rebuild Loja objects from the rows. getLoja calls existesLoja first,
 * which opens and closes its own connection before getLoja opens another one.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.Loja;

import java.util.ArrayList;
import java.util.List;

public class LojaDAO {
    private final DBHelper dbHelper;
    private SQLiteDatabase database;

    public LojaDAO(Context context) {
        dbHelper = new DBHelper(context);
    }

    public void inserirLoja(List<Loja> lojaList) {
        database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            for (Loja loja : lojaList) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("codigo_loja", loja.getCod());
                contentValues.put("nome", loja.getNome());
                // The boolean is stored as 1 or 0 and read back by comparing the text with "1".
                contentValues.put("habilitado_separacao_duas_etapas", loja.isHabilitaSeparacaoDuasEtapas());
                // insertOrThrow throws on a failed row, so the transaction is never marked
                // successful and no store from the batch is kept.
                database.insertOrThrow("loja", null, contentValues);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    public boolean existesLoja() {
        database = dbHelper.getWritableDatabase();
        boolean retorno;
        try {
            Cursor c = database.rawQuery("Select * from loja", null);
            // Loads every row only to count them; true as soon as one store exists.
            retorno = (c.getCount() == 0) ? false : true;
            c.close();
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }

        return retorno;
    }

    public void excluirLoja() {
        database = dbHelper.getWritableDatabase();
        try {
            // A null where clause deletes every store.
            database.delete("loja", null, null);
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    public List<Loja> listarLoja() {
        database = dbHelper.getWritableDatabase();
        List<Loja> lojaList;
        try {
            Cursor c = database.rawQuery("Select * from loja", null);
            lojaList = new ArrayList<Loja>();
            if (c.moveToFirst()) {
                do {
                    Loja loja = new Loja(c.getInt(c.getColumnIndex("codigo_loja")), c.getString(c.getColumnIndex("nome")), c.getString(c.getColumnIndex("habilitado_separacao_duas_etapas")).equals("1") ? true : false);
                    lojaList.add(loja);
                } while (c.moveToNext());
            }

            c.close();
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }

        return lojaList;
    }

    /**
     * Returns null when the table is empty or no row has this code; if several rows match, the
     * last one read wins because each pass replaces loja.
     */
    public Loja getLoja(int codigo_loja) {
        Loja loja = null;
        if (existesLoja()) {
            // existesLoja has already closed its database, so a new one is taken here.
            database = dbHelper.getWritableDatabase();
            try {
                Cursor c = database.rawQuery("Select * from loja where codigo_loja = ?", new String[]{String.valueOf(codigo_loja)});
                if (c.moveToFirst()) {
                    do {
                        loja = new Loja(c.getInt(c.getColumnIndex("codigo_loja")), c.getString(c.getColumnIndex("nome")), c.getString(c.getColumnIndex("habilitado_separacao_duas_etapas")).equals("1") ? true : false);
                    } while (c.moveToNext());
                }
                c.close();
            } catch (SQLiteException e) {
                throw new RuntimeException(e);
            } finally {
                database.close();
            }
        }

        return loja;
    }

}
