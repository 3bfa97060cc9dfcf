/*
 * Reads and writes the balanço tables of the local SQLite database through DBHelper, with rows of
 * both tables keyed by store code and balanço code. Every method opens a writable database into
 * the shared database field, does one insert, update, delete or query, and closes it in finally,
 * so nothing stays open between calls. Headers go in with inserirBlanco, and their PLUs go in with
 * inserirItensBalanco or one at a time with inserirItenBalanco. The counting checks go through
 * valor, which turns a single-value query into a number that the boolean methods compare with 0.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.Balanco;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the balanços of a store: their headers in balanco, and in produto_balanco the PLUs each
 * one counts, with the quantity counted so far on the device.
 */
public class BalancoDAO {

    private final DBHelper dbHelper;
    /**
     * Reassigned at the start of each method and closed before it returns, so it holds no
     * connection between calls.
     */
    private SQLiteDatabase database;

    public BalancoDAO(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * Inserts the headers in one transaction; the items are inserted by inserirItensBalanco.
     */
    public void inserirBlanco(List<Balanco> balancos) {
        // If any insertOrThrow fails, setTransactionSuccessful is skipped and endTransaction rolls
        // back all headers of the call: with three balanços where the second fails, none is kept.
        database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            for (Balanco balanco : balancos) {
                ContentValues values = new ContentValues();
                values.put("codigo_balanco", balanco.getCodigo());
                values.put("codigo_loja", balanco.getLoja());
                values.put("descricao", balanco.getDescricao());
                database.insertOrThrow("balanco", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // endTransaction runs before close so the transaction is committed or rolled back on
            // the open connection.
            database.close();
        }
    }

    /**
     * Inserts the balanço's PLUs with nothing counted yet, in one transaction.
     */
    public void inserirItensBalanco(List<Integer> plus, Balanco balanco) {
        database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            // One row per PLU in the list: for plus 10 and 20 the balanço gets two rows, both with
            // quantity 0.
            for (Integer plu : plus) {
                ContentValues values = new ContentValues();
                values.put("codigo_balanco", balanco.getCodigo());
                values.put("codigo_loja", balanco.getLoja());
                values.put("plu", plu);
                values.put("quantidade", 0);
                database.insertOrThrow("produto_balanco", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Adds one PLU, with nothing counted, to the balanço.
     */
    public void inserirItenBalanco(int codigo_loja, int codigo_balanco, int plu) {
        // No transaction here: the single insert either succeeds or throws, and the connection is
        // closed either way.
        database = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("codigo_balanco", codigo_balanco);
            values.put("codigo_loja", codigo_loja);
            values.put("plu", plu);
            values.put("quantidade", 0);
            database.insertOrThrow("produto_balanco", null, values);
        } finally {
            database.close();
        }
    }

    public boolean existesBalanco(int codigo_loja) {
        // count(*) without grouping yields one row, so valor returns the count itself, and any
        // value above 0 means the store has at least one header.
        return valor("Select count(*) from balanco where codigo_loja = ?",
                String.valueOf(codigo_loja)) > 0;
    }

    public boolean existesItensBalanco(int codigo_loja, int codigo_balanco) {
        return valor("Select count(*) from produto_balanco where codigo_loja = ? and codigo_balanco = ?",
                String.valueOf(codigo_loja), String.valueOf(codigo_balanco)) > 0;
    }

    /**
     * True when the PLU is not among the balanço's PLUs, so counting it first asks to add it.
     */
    public boolean naoExistePluBalanco(int codigo_loja, int codigo_balanco, int plu) {
        return valor("Select count(*) from produto_balanco where codigo_loja = ? and codigo_balanco = ? and plu = ?",
                String.valueOf(codigo_loja), String.valueOf(codigo_balanco), String.valueOf(plu)) == 0;
    }

    /**
     * True when some product of the balanço has a quantity above 0.
     */
    public boolean verificarContagemIniciada(int codigo_loja, int codigo_balanco) {
        // Right after inserirItensBalanco or zerarContagem every quantity is 0, so this stays
        // false until a quantity above 0 is stored.
        return valor("Select count(*) from produto_balanco where codigo_loja = ? and codigo_balanco = ? and quantidade > 0",
                String.valueOf(codigo_loja), String.valueOf(codigo_balanco)) > 0;
    }

    /**
     * The quantity counted so far for the PLU in the balanço; 0 when it has none.
     */
    public double verificarPluBalanco(int codigo_loja, int codigo_balanco, int plu) {
        // ifnull turns the null sum of no rows into 0, and sum adds up repeated rows of the PLU:
        // rows with 2.5 and 1 give 3.5.
        return valor("Select ifnull(sum(quantidade), 0) from produto_balanco where codigo_loja = ? and codigo_balanco = ? and plu = ?",
                String.valueOf(codigo_loja), String.valueOf(codigo_balanco), String.valueOf(plu));
    }

    /**
     * The store's balanços, headers only.
     */
    public List<Balanco> listaBalancoSemItens(int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        try {
            // An empty result makes moveToFirst false, giving an empty list; columns are looked up
            // by name, so their order in the table does not matter.
            Cursor cursor = database.rawQuery("Select * from balanco where codigo_loja = ? order by codigo_balanco",
                    new String[]{String.valueOf(codigo_loja)});
            List<Balanco> balancos = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    // Each header gets a new empty item list; its PLUs are read separately with
                    // getListPLU.
                    balancos.add(new Balanco(cursor.getInt(cursor.getColumnIndex("codigo_loja")),
                            cursor.getInt(cursor.getColumnIndex("codigo_balanco")),
                            cursor.getString(cursor.getColumnIndex("descricao")), new ArrayList<>()));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return balancos;
        } catch (SQLiteException e) {
            // Rethrown wrapped in RuntimeException; the finally block still closes the database
            // before it propagates.
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * The PLUs the balanço counts.
     */
    public List<Integer> getListPLU(Balanco balanco) {
        database = dbHelper.getWritableDatabase();
        try {
            // Sorted by PLU and read by index 0, the only column selected.
            Cursor cursor = database.rawQuery("Select plu from produto_balanco where codigo_loja = ? and codigo_balanco = ? order by plu",
                    new String[]{String.valueOf(balanco.getLoja()), String.valueOf(balanco.getCodigo())});
            List<Integer> plus = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    plus.add(cursor.getInt(0));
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
     * Sets every quantity of the balanço back to 0 and keeps its PLUs.
     */
    public void zerarContagem(int codigo_loja, int codigo_balanco) {
        database = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("quantidade", 0);
            // When no row matches, update changes nothing and does not throw.
            database.update("produto_balanco", values, "codigo_loja = ? and codigo_balanco = ?",
                    new String[]{String.valueOf(codigo_loja), String.valueOf(codigo_balanco)});
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Deletes the balanço's PLUs and their counts.
     */
    public void excluirContagem(int codigo_loja, int codigo_balanco) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("produto_balanco", "codigo_loja = ? and codigo_balanco = ?",
                    new String[]{String.valueOf(codigo_loja), String.valueOf(codigo_balanco)});
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Deletes the store's balanço headers; the items are kept.
     */
    public void excluirBalanco(int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        try {
            // Only the store code is matched, so every balanço header of the store is removed at
            // once.
            database.delete("balanco", "codigo_loja = ?", new String[]{String.valueOf(codigo_loja)});
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * The number in the first column of the query's first row; 0 when it has none.
     */
    private double valor(String sql, String... argumentos) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery(sql, argumentos);
            // getDouble serves both whole counts and fractional sums; the 0 fallback covers a
            // query that returns no row.
            double quantidade = cursor.moveToFirst() ? cursor.getDouble(0) : 0;
            cursor.close();
            return quantidade;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }
}
