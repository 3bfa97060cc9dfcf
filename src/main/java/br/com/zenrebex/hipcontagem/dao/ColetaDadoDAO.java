/*
 * Stores and reads coleta_dado rows, the header records of a data collection per store, through a
 * SQLite database obtained from DBHelper. Each method opens a writable database, runs its
 * statements and closes it in a finally block, rethrowing any SQLiteException as a
 * RuntimeException. Listing is also a cleanup pass: a row whose store, id and timestamp appear in
 * historico_coleta_dado is deleted together with its coleta_dado_produto rows instead of being
 * returned. The database field is shared by all methods and reassigned on every call, so a helper
 * called from inside a method replaces the handle the caller holds.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.Coleta;
import br.com.zenrebex.hipcontagem.model.ColetaDado;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ColetaDadoDAO {

    /**
     * Reassigned by every method on entry and closed in that method's finally block, so between
     * calls it points at a closed database.
     */
    private SQLiteDatabase database;
    /**
     * Built once per DAO from the given Context and asked for a fresh writable database on every
     * call.
     */
    private final DBHelper dbHelper;

    public ColetaDadoDAO(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * Adds one header row. The object's id is not written, so any id set on it is ignored here. A
     * constraint failure from insertOrThrow arrives as an SQLiteException and is rethrown
     * unchecked.
     */
    public void inseriColetaDado(ColetaDado coletaDado) {
        database = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("codigo_loja", coletaDado.getCodigoLoja());
            values.put("codigo_loja_destino", coletaDado.getCodigoLojaDestino());
            values.put("nome", coletaDado.getNomeColetaDado());
            // The date must be non-null and is stored as epoch milliseconds. existeHistoricoColeta
            // later compares this exact value, so any change in precision would stop history
            // matches.
            values.put("data_coleta_dado", coletaDado.getDataColetaDado().getTime());
            database.insertOrThrow("coleta_dado", "", values);
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Returns the store's collections, highest id first, after removing those already in the
     * history. All rows are read into memory and the cursor is closed before the second pass,
     * because each history check and delete opens and closes its own database handle. Every
     * returned object is marked as not sent and as having a generated file, whatever the table
     * holds.
     */
    public List<ColetaDado> listarColetaDado(int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("Select * from coleta_dado where codigo_loja = ? ORDER BY id_coleta_dado desc", new String[]{String.valueOf(codigo_loja)});
            List<ColetaDado> lidas = new ArrayList<ColetaDado>();
            // An empty result skips the loop, and an empty list is returned.
            if (cursor.moveToFirst()) {
                do {
                    ColetaDado coletaDado = new ColetaDado();
                    coletaDado.setCodigoLoja(cursor.getInt(cursor.getColumnIndex("codigo_loja")));
                    coletaDado.setCodigoLojaDestino(cursor.getInt(cursor.getColumnIndex("codigo_loja_destino")));
                    coletaDado.setIdColetaDado(cursor.getInt(cursor.getColumnIndex("id_coleta_dado")));
                    coletaDado.setNomeColetaDado(cursor.getString(cursor.getColumnIndex("nome")));
                    coletaDado.setDataColetaDado(new Date(cursor.getLong(cursor.getColumnIndex("data_coleta_dado"))));
                    coletaDado.setEnviado(false);
                    coletaDado.setArquivoGerado(true);
                    lidas.add(coletaDado);
                } while (cursor.moveToNext());
            }
            cursor.close();
            List<ColetaDado> list = new ArrayList<ColetaDado>();
            for (ColetaDado coletaDado : lidas) {
                // Coletas already recorded in the history are removed instead of listed
                if (existeHistoricoColeta(coletaDado)) {
                    excluirColetaDado(coletaDado);
                    excluirProdutoColetado(coletaDado);
                } else {
                    list.add(coletaDado);
                }
            }
            return list;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Matches on store code, id and exact timestamp. The timestamp is passed as a decimal string
     * of milliseconds, for example 1500 for 1.5 seconds past the epoch. One or more matching rows
     * give true.
     */
    private boolean existeHistoricoColeta(ColetaDado coletaDado) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("Select * from historico_coleta_dado where codigo_loja = ? and id_coleta_dado = ? and data_coleta_dado = ?", new String[]{String.valueOf(coletaDado.getCodigoLoja()),
                    String.valueOf(coletaDado.getIdColetaDado()), String.valueOf(coletaDado.getDataColetaDado().getTime())});
            boolean retorno = false;
            if (cursor.getCount() != 0) {
                retorno = true;
            }
            cursor.close();
            return retorno;
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Removes every counted product line of the collection, keyed by store code and id.
     * listarColetaDado calls it right after deleting the header.
     */
    private void excluirProdutoColetado(ColetaDado coletaDado) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("coleta_dado_produto", "codigo_loja = ? and id_coleta_dado = ?",
                    new String[]{String.valueOf(coletaDado.getCodigoLoja()), String.valueOf(coletaDado.getIdColetaDado())});
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Only nome and codigo_loja_destino change. Store code and id select the row and are never
     * updated, and no matching row is not an error.
     */
    public void editarColetaDado(ColetaDado coletaDado) {
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("nome", coletaDado.getNomeColetaDado());
            values.put("codigo_loja_destino", coletaDado.getCodigoLojaDestino());
            database.update("coleta_dado", values, "codigo_loja=? and id_coleta_dado = ?",
                    new String[]{String.valueOf(coletaDado.getCodigoLoja()), String.valueOf(coletaDado.getIdColetaDado())});
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Deletes the header only and leaves its coleta_dado_produto lines. The history cleanup in
     * listarColetaDado removes both.
     */
    public void excluirColetaDado(ColetaDado coletaDado) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("coleta_dado", "codigo_loja=? and id_coleta_dado = ?",
                    new String[]{String.valueOf(coletaDado.getCodigoLoja()), String.valueOf(coletaDado.getIdColetaDado())});
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }
    /**
     * Runs the same header delete, keyed by a Coleta's store and collection id, for callers that
     * hold a Coleta rather than a ColetaDado.
     */
    public void excluirColetaDado(Coleta coleta) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("coleta_dado", "codigo_loja=? and id_coleta_dado = ?",
                    new String[]{String.valueOf(coleta.getLoja()), String.valueOf(coleta.getIdColetaDado())});
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }
}
