/*
 * Persists the counted product lines of a collection in coleta_dado_produto and reads them back,
 * keyed by store code, collection id and PLU. inserirProdutoContado appends a line.
 * alterarProdutoContado first deletes any lines for the same PLU, so a single line remains. The
 * read methods build a Coleta whose products carry descriptions joined from produto, total the
 * counted units of a collection, or sum one PLU. Each method gets a writable database from
 * DBHelper, closes it in finally and rethrows SQLiteException as RuntimeException. Expiry dates
 * are stored as epoch milliseconds, with 0 meaning no date.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.Coleta;
import br.com.zenrebex.hipcontagem.model.ColetaDado;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;

import java.util.Date;

public class ColetaDadoProdutoDAO {

    /**
     * Reassigned on every call, including inside the private helpers that alterarProdutoContado
     * uses.
     */
    private SQLiteDatabase database;
    private final DBHelper dbHelper;

    public ColetaDadoProdutoDAO(Context context) {
        dbHelper = new DBHelper(context);
    }


    /**
     * Appends without checking for an existing line for the PLU. Repeated calls therefore leave
     * several rows, which verificarPluColetaDado sums and buscarColetaDadoProduto returns
     * separately.
     */
    public void inserirProdutoContado(ProdutoContagem contagem, int codigo_loja, int id_coleta_dado) {
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("quantidade", contagem.getQuantidade());
            values.put("quantidade_embalagem", contagem.getQuantidadeEmbalagem());
            // A null expiry is stored as 0, and buscarColetaDadoProduto turns 0 back into null.
            values.put("data_validade", contagem.getDataValidade() == null ? 0 : contagem.getDataValidade().getTime());
            values.put("id_coleta_dado", id_coleta_dado);
            values.put("codigo_loja", codigo_loja);
            values.put("plu", contagem.getCodigoPlu());
            database.insertOrThrow("coleta_dado_produto", "", values);
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Replaces rather than adds. The existence check and the delete each open and close their own
     * database, so the handle used for the insert is opened only after they finish.
     */
    public void alterarProdutoContado(ProdutoContagem contagem, int codigo_loja, int id_coleta_dado) {
        try {
            ContentValues values = new ContentValues();
            values.put("quantidade", contagem.getQuantidade());
            values.put("quantidade_embalagem", contagem.getQuantidadeEmbalagem());
            values.put("data_validade", contagem.getDataValidade() == null ? 0 : contagem.getDataValidade().getTime());
            values.put("id_coleta_dado", id_coleta_dado);
            values.put("codigo_loja", codigo_loja);
            values.put("plu", contagem.getCodigoPlu());

            // Replaces any existing row for this PLU in the coleta
            if (existePluColetaDado(codigo_loja, contagem.getCodigoPlu(), id_coleta_dado)) {
                excluirProdutoColetado(codigo_loja, contagem.getCodigoPlu(), id_coleta_dado);
            }
            database = dbHelper.getWritableDatabase();
            database.insertOrThrow("coleta_dado_produto", "", values);
            database.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }


    /**
     * Builds a Coleta from the header's store, date, destination and name, then adds one
     * ProdutoContagem per product line. The inner join drops lines whose PLU has no produto row
     * for the same store, so those products never appear in the result.
     */
    public Coleta buscarColetaDadoProduto(ColetaDado dado) {
        try {
            database = dbHelper.getWritableDatabase();
            Cursor c = database.rawQuery("SELECT coleta_dado_produto.*, produto.descricao FROM coleta_dado_produto JOIN produto ON coleta_dado_produto.plu = produto.plu AND coleta_dado_produto.codigo_loja = produto.codigo_loja WHERE coleta_dado_produto.codigo_loja = ? AND coleta_dado_produto.id_coleta_dado = ?;",
                    new String[]{String.valueOf(dado.getCodigoLoja()), String.valueOf(dado.getIdColetaDado())});
            Coleta coleta = new Coleta(dado.getCodigoLoja(), dado.getDataColetaDado(), dado.getCodigoLojaDestino(), dado.getNomeColetaDado());
            if (c.moveToFirst()) {
                do {
                    ProdutoContagem contagem;

                    // Lines whose quantity times package quantity is zero or negative are skipped.
                    // For example, 2.5 × 0 is left out, while 2.5 × 4 = 10 is kept.
                    if (c.getDouble(c.getColumnIndex("quantidade")) * c.getInt(c.getColumnIndex("quantidade_embalagem")) > 0) {
                        // An expiry of 0 or less becomes a null date. Otherwise the stored
                        // milliseconds become a Date.
                        coleta.getContagens().add(contagem = new ProdutoContagem(c.getInt(c.getColumnIndex("plu")),
                                c.getInt(c.getColumnIndex("quantidade_embalagem")),
                                c.getDouble(c.getColumnIndex("quantidade")),
                                c.getLong(c.getColumnIndex("data_validade")) > 0 ? new Date(c.getLong(c.getColumnIndex("data_validade"))) : null,
                                c.getString(c.getColumnIndex("descricao"))));
                    }
                } while (c.moveToNext());
            }
            c.close();
            return coleta;
        } catch (SQLiteException e) {

            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    public double verificarColetaIniciada(ColetaDado dado) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("Select * from coleta_dado_produto where codigo_loja = ? and id_coleta_dado = ?",
                    new String[]{String.valueOf(dado.getCodigoLoja()), String.valueOf(dado.getIdColetaDado())});
            double total = 0;
            if (cursor.moveToFirst()) {
                do {
                    total += cursor.getDouble(cursor.getColumnIndex("quantidade")) * cursor.getInt(cursor.getColumnIndex("quantidade_embalagem"));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return total;
        } catch (SQLiteException e) {

            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }


    /**
     * Returns one PLU's total in units: SQL sums quantidade × quantidade_embalagem over its lines
     * and rounds to three decimals. For example, 0.3333 × 3 plus 1 × 2 is 2.9999, which rounds to
     * 3.0. With no lines, the object from the no-argument constructor comes back with nothing set.
     */
    public ProdutoContagem verificarPluColetaDado(int codigo_loja, int plu, int id_coleta_dado) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("Select data_validade, ROUND(SUM(quantidade * quantidade_embalagem), 3) AS quantidade from coleta_dado_produto where codigo_loja = ? and plu = ? and id_coleta_dado = ? GROUP BY plu ",
                    new String[]{String.valueOf(codigo_loja), String.valueOf(plu), String.valueOf(id_coleta_dado)});
            ProdutoContagem contagem = new ProdutoContagem();
            // The query filters on a single PLU and groups by it, so there is at most one row and
            // the loop runs at most once.
            if (cursor.moveToFirst()) {
                do {
                    contagem.setPLU(plu);
                    // data_validade is not aggregated, so with several lines SQLite takes it from
                    // one of them. A stored 0 becomes a Date at the epoch here.
                    contagem.setDataValidade(new Date(cursor.getLong(cursor.getColumnIndex("data_validade"))));
                    contagem.setQuantidade(cursor.getDouble(cursor.getColumnIndex("quantidade")));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return contagem;
        } catch (SQLiteException e) {

            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * True when at least one line exists for the store, collection and PLU. Within this class only
     * alterarProdutoContado calls it.
     */
    private boolean existePluColetaDado(int codigo_loja, int plu, int id_coleta_dado) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("Select * from coleta_dado_produto where codigo_loja = ? and plu = ? and id_coleta_dado = ? ",
                    new String[]{String.valueOf(codigo_loja), String.valueOf(plu), String.valueOf(id_coleta_dado)});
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
     * Clears every line of the collection, the same delete ColetaDadoDAO performs during its
     * history cleanup.
     */
    public void excluirTodosProdutoColetado(ColetaDado coletaDado) {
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
     * Removes every line of one PLU, including duplicates left by inserirProdutoContado.
     */
    private void excluirProdutoColetado(int codigo_loja, int plu, int id_coleta_dado) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("coleta_dado_produto", "codigo_loja = ? and plu = ? and id_coleta_dado = ?",
                    new String[]{String.valueOf(codigo_loja), String.valueOf(plu), String.valueOf(id_coleta_dado)});
        } catch (SQLiteException e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }
}
