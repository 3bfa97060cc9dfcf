/*
 * Keeps the locally cached user list in the "usuario" table and checks logins against it. The list
 * is inserted in one transaction and removed with one delete. buscaUsario returns the matching
 * user with its store list and permission flags, or null. Every method opens a writable database
 * from DBHelper and closes it in finally.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.Usuario;

import java.util.List;

public class UsuarioDAO {

    private final DBHelper dbHelper;
    private SQLiteDatabase database;

   public UsuarioDAO(Context context) {
       dbHelper = new DBHelper(context);
    }

    /**
     * All users are inserted in one transaction, so a failing insertOrThrow rolls back the whole
     * batch and its exception propagates as thrown. An empty list commits nothing.
     */
    public void inserirUsuario (List<Usuario> usuarios) {

        database = dbHelper.getWritableDatabase();

        try {
            database.beginTransaction();
            for(Usuario u : usuarios) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("user_name", u.getUsername());
                contentValues.put("password", u.getPass());
                contentValues.put("lojas", u.getLojas());
                // Permission booleans are stored as 1 or 0 and read back by comparing the column
                // text with "1".
                contentValues.put("balanco", u.isBalanco());
                contentValues.put("pedido", u.isPedidos());
                contentValues.put("auditoria_gondola", u.isAuditoriaGondola());
                contentValues.put("pesquisa_preco", u.isPesquisaPreco());
                contentValues.put("config", u.isConfig());
                contentValues.put("alteracao", u.isAlteracao());

                database.insertOrThrow("usuario", null, contentValues);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
    }

    public void deletarUsuarios () {
        database = dbHelper.getWritableDatabase();
        try {

            // A null where clause deletes every row of the table.
            database.delete("usuario", null, null);

        } catch (SQLiteException e) {

            throw new RuntimeException(e);

        } finally {
            database.close();
        }

    }

    /**
     * Returns null when no row matches; if several rows match, the last one read is returned. The
     * password is used only for matching and is not passed to the Usuario constructor.
     */
    public Usuario buscaUsario(String user, String password) {

        database = dbHelper.getWritableDatabase();
        Usuario u = null;
        try {

            // In SQLite, COLLATE NOCASE here applies to the password comparison, so that match
            // ignores ASCII letter case while user_name is compared exactly.
            Cursor c = database.rawQuery("Select * from usuario where user_name = ? and  password = ? COLLATE NOCASE", new String[]{user, password});

            if (c.moveToFirst()) {
                do {
                    // The constructor takes the flags in the order auditoria_gondola, balanco,
                    // pedido, pesquisa_preco, config, alteracao, which differs from the order used
                    // for insertion.
                    u = new Usuario(c.getString(c.getColumnIndex("user_name")),
                            c.getString(c.getColumnIndex("lojas")),
                            c.getString(c.getColumnIndex("auditoria_gondola")).equals("1"),
                            c.getString(c.getColumnIndex("balanco")).equals("1"),
                            c.getString(c.getColumnIndex("pedido")).equals("1"),
                            c.getString(c.getColumnIndex("pesquisa_preco")).equals("1"),
                            c.getString(c.getColumnIndex("config")).equals("1"),
                            c.getString(c.getColumnIndex("alteracao")).equals("1"));
                } while (c.moveToNext());

            }
            c.close();
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
        return u;
    }

    public boolean existeUsuario() {
        database = dbHelper.getWritableDatabase();
        boolean res;
        try {
            Cursor c = database.rawQuery("Select * from usuario", null);
            // Counts all rows only to learn whether any user is cached.
            res= c.getCount() > 0;
            c.close();
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
        return res;
    }


}
