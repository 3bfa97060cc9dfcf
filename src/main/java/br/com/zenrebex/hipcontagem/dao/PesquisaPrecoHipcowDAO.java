/*
 * Stores and queries price-research headers in pesquisa_preco_hipcow and their product items in
 * item_pesquisa_hipcow. A header is one row per store code and date, with the date kept in epoch
 * milliseconds, and its items point back to it through id_pesquisa_preco_hipcow. Items carry a
 * plu_add flag: the bulk inserts write false, the single-plu insert writes true, and
 * zerarListaPluAdd and deletarPesquisaPrecoHipcow each remove only one kind. Most methods first
 * find headers by store and date, then act on the items of each header found. Every public method
 * puts a fresh writable database into the shared field and closes it in finally, so no connection
 * outlives a call.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.PesquisaPreco;
import br.com.zenrebex.hipcontagem.model.PesquisaPrecoHipcow;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoPesquisa;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class PesquisaPrecoHipcowDAO {

    private final DBHelper dbHelper;
    /**
     * Reassigned and closed by each public method. The private existeItenPesquisaPrecoHipcow reads
     * it without opening it, so it only works while a caller holds it open.
     */
    private SQLiteDatabase database;

    public PesquisaPrecoHipcowDAO(Context context) {
        dbHelper = new DBHelper(context);
    }


    /**
     * Writes the header and all its items in one transaction, so a failure on any row leaves none
     * of them behind.
     */
    public void inserirPesquisaHipcow(PesquisaPrecoHipcow pesquisaHipcow) {
        database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("codigo_loja", pesquisaHipcow.getLoja());
            values.put("data", pesquisaHipcow.getData().getTime());
            // insertOrThrow returns the new row id, which becomes the foreign key of every item
            // inserted below.
            Long id_resposta = database.insertOrThrow("pesquisa_preco_hipcow", "", values);

            // One ContentValues is reused for every item. The header id is put once, and each pass
            // overwrites plu, departamento and plu_add before inserting, so each row holds the
            // current product.
            ContentValues values_itens = new ContentValues();
            values_itens.put("id_pesquisa_preco_hipcow", id_resposta);
            for (Produto produto : pesquisaHipcow.getProdutos()) {
                values_itens.put("plu", produto.getCodigoPlu());
                values_itens.put("departamento", produto.getCodDepartamento());
                // false marks items that came with the research. deletarPesquisaPrecoHipcow
                // removes these rows and zerarListaPluAdd keeps them.
                values_itens.put("plu_add", false);
                database.insertOrThrow("item_pesquisa_hipcow", "", values_itens);
            }

            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // If setTransactionSuccessful has not run, endTransaction rolls back. It must come
            // before close.
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Runs the same item loop as the header insert, but for a header that already exists, such as
     * the id returned by existePesquisaPrecoHipcow. All items commit or none do.
     */
    public void inserirItemPesquisaHipcow(Long id_pesquisa, List<Produto> produtos) {
        database = dbHelper.getWritableDatabase();
        try {
            database.beginTransaction();

            ContentValues values_itens = new ContentValues();

            values_itens.put("id_pesquisa_preco_hipcow", id_pesquisa);
            for (Produto produto : produtos) {
                values_itens.put("plu", produto.getCodigoPlu());
                values_itens.put("departamento", produto.getCodDepartamento());
                values_itens.put("plu_add", false);
                database.insertOrThrow("item_pesquisa_hipcow", "", values_itens);
            }

            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.endTransaction();
            database.close();
        }
    }


    /**
     * Adds one plu to every header with the research's store and start date, skipping headers that
     * already list it. It runs without a transaction, so each insert commits on its own. If no
     * header matches, nothing is written.
     */
    public void inserirPesquisaHipcow(PesquisaPreco pesquisaPreco, int plu) {
        database = dbHelper.getWritableDatabase();
        try {

            String sql_select_pesquisa = "Select * from pesquisa_preco_hipcow where codigo_loja =" +
                    pesquisaPreco.getIdCodigoLoja() + " and data =" + pesquisaPreco.getDataInicio().getTime();
            Cursor itens_pesquisa = database.rawQuery(sql_select_pesquisa, null);
            if (itens_pesquisa.moveToFirst()) {
                do {
                    // The duplicate check below queries through the shared field, so it relies on
                    // the database opened above still being open.
                    Long id_pesquisa_hipcow = itens_pesquisa.getLong(itens_pesquisa.getColumnIndex("id_pesquisa_preco_hipcow"));
                    // verificar se o plu ja Existe na pesquisa
                    if (!existeItenPesquisaPrecoHipcow(id_pesquisa_hipcow, plu)) {
                        ContentValues value = new ContentValues();
                        value.put("id_pesquisa_preco_hipcow", id_pesquisa_hipcow);
                        value.put("plu", plu);
                        // departamento is stored as 0 and plu_add as true, unlike the bulk
                        // inserts. zerarListaPluAdd deletes exactly these rows.
                        value.put("departamento", 0);
                        value.put("plu_add", true);
                        database.insertOrThrow("item_pesquisa_hipcow", "", value);
                    }
                } while (itens_pesquisa.moveToNext());
            }
            itens_pesquisa.close();
        } finally {
            database.close();
        }
    }


    /**
     * Collects the items of every header matching the research's store and start date into one
     * flat list, in header order and then item order. The list is empty when nothing matches.
     */
    public List<ProdutoPesquisa> listPesquisaHipcow(PesquisaPreco pesquisaPreco) {
        database = dbHelper.getWritableDatabase();
        List<ProdutoPesquisa> itens = new ArrayList<>();
        try {
            String sql_pesquisa_preco_hipcow = "Select * from pesquisa_preco_hipcow where codigo_loja =" +
                    pesquisaPreco.getIdCodigoLoja() + " and data =" + pesquisaPreco.getDataInicio().getTime();
            Cursor pesquisas_hipcow = database.rawQuery(sql_pesquisa_preco_hipcow, null);
            if (pesquisas_hipcow.moveToFirst()) {
                do {
                    long id_hipcow = pesquisas_hipcow.getLong(pesquisas_hipcow.getColumnIndex("id_pesquisa_preco_hipcow"));
                    // Headers whose id reads as 0 are skipped.
                    if (id_hipcow != 0) {
                        // The inner join keeps only items whose plu has a produto row for the same
                        // store, so items with no product in that store drop out. Description and
                        // unit price are read from the joined row.
                        String sql_item_pesquisa_preco_hipcow = "Select * " +
                                " from item_pesquisa_hipcow inner join produto on item_pesquisa_hipcow.plu = produto.plu " +
                                "where id_pesquisa_preco_hipcow =" + id_hipcow + " and produto.codigo_loja = " + pesquisaPreco.getIdCodigoLoja() + ";";
                        Cursor item_hipcow = database.rawQuery(sql_item_pesquisa_preco_hipcow, null);
                        if (item_hipcow.moveToFirst()) {
                            do {
                                ProdutoPesquisa produto = new ProdutoPesquisa();
                                produto.setPLU(item_hipcow.getInt(item_hipcow.getColumnIndex("plu")));
                                produto.setCodDepartamento(item_hipcow.getInt(item_hipcow.getColumnIndex("departamento")));
                                produto.setDescricao(item_hipcow.getString(item_hipcow.getColumnIndex("descricao")));
                                produto.setValorUn(item_hipcow.getDouble(item_hipcow.getColumnIndex("valor_uni")));
                                itens.add(produto);
                            } while (item_hipcow.moveToNext());
                        }
                        item_hipcow.close();
                    }
                } while (pesquisas_hipcow.moveToNext());
            }
            pesquisas_hipcow.close();
        } catch (SQLiteException e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
        return itens;
    }


    /**
     * Returns the plu of each item under the given header, in cursor order, or an empty list.
     */
    public List<Integer> listarItemPesquisaHipcow(Long id_pesquisa_preco_hipcow) {
        database = dbHelper.getWritableDatabase();
        List<Integer> plus = new ArrayList<>();
        try {
            String sql_item_pesquisa_preco_hipcow = "Select * from item_pesquisa_hipcow where id_pesquisa_preco_hipcow =" + id_pesquisa_preco_hipcow;
            Cursor item_hipcow = database.rawQuery(sql_item_pesquisa_preco_hipcow, null);
            if (item_hipcow.moveToFirst())
                do {
                    plus.add(item_hipcow.getInt(item_hipcow.getColumnIndex("plu")));
                } while (item_hipcow.moveToNext());
            item_hipcow.close();
        } catch (SQLiteException e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
        return plus;
    }

    /**
     * Returns the id of the last header row the cursor visits for the store and date, or null when
     * none match. With one header per store and date, this is simply that header's id.
     */
    public Long existePesquisaPrecoHipcow(PesquisaPrecoHipcow pesquisaPrecoHipcow) {
        Long id_pesquisa = null;
        database = dbHelper.getWritableDatabase();
        try {
            String sql = "Select * from pesquisa_preco_hipcow where codigo_loja =" + pesquisaPrecoHipcow.getLoja() +
                    " and data =" + pesquisaPrecoHipcow.getData().getTime();
            Cursor pesquisas_hipcow = database.rawQuery(sql, null);
            if (pesquisas_hipcow.moveToFirst()) {
                do {
                    id_pesquisa = pesquisas_hipcow.getLong(pesquisas_hipcow.getColumnIndex("id_pesquisa_preco_hipcow"));
                } while (pesquisas_hipcow.moveToNext());
            }
            pesquisas_hipcow.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
        return id_pesquisa;
    }

    /**
     * Returns true when the header already has at least one item with this plu. It neither opens
     * nor closes the database.
     */
    private boolean existeItenPesquisaPrecoHipcow(Long id, int plu) {
        boolean exist = false;
        try {
            String sql_item_pesquisa_preco_hipcow = "Select * from item_pesquisa_hipcow where  id_pesquisa_preco_hipcow =" + id + " and  plu=" + plu;
            Cursor item_hipcow = database.rawQuery(sql_item_pesquisa_preco_hipcow, null);
            if (item_hipcow.getCount() > 0)
                exist = true;
            item_hipcow.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return exist;
    }


    /**
     * Date (epoch milliseconds) of the store's latest research downloaded from the server, or null
     * when it has none.
     */
    public Long ultimaDataPesquisaHipcow(int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("Select max(data) from pesquisa_preco_hipcow where codigo_loja = ?", new String[]{String.valueOf(codigo_loja)});
            // MAX over no rows still returns one row holding NULL, so it is isNull, not
            // moveToFirst, that yields null for a store with no research.
            Long data = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
            cursor.close();
            return data;
        } finally {
            database.close();
        }
    }

    /**
     * Deletes only the plu_add = 1 items, the plu added one at a time, from every header matching
     * the research's store and start date. Headers and the bundled items stay. For example, a
     * header holding downloaded items plus one added plu loses just the added one.
     */
    public void zerarListaPluAdd(PesquisaPreco pesquisaPreco) {
        database = dbHelper.getWritableDatabase();
        try {
            String sql_select_pesquisa = "Select * from pesquisa_preco_hipcow where codigo_loja =" +
                    pesquisaPreco.getIdCodigoLoja() + " and data =" + pesquisaPreco.getDataInicio().getTime();
            Cursor itens_pesquisa = database.rawQuery(sql_select_pesquisa, null);
            if (itens_pesquisa.moveToFirst()) {
                do {
                    database.delete("item_pesquisa_hipcow", "id_pesquisa_preco_hipcow ="
                            + itens_pesquisa.getLong(itens_pesquisa.getColumnIndex("id_pesquisa_preco_hipcow")) + " and plu_add = 1", null);
                } while (itens_pesquisa.moveToNext());
            }
            itens_pesquisa.close();
        } finally {
            database.close();
        }
    }

    /**
     * Counterpart of zerarListaPluAdd: removes only the plu_add = 0 items of the matching headers.
     * Added plu and the header rows themselves are kept.
     */
    public void deletarPesquisaPrecoHipcow(PesquisaPrecoHipcow pesquisa) {
        database = dbHelper.getWritableDatabase();
        try {
            String sql = "Select * from pesquisa_preco_hipcow where codigo_loja =" + pesquisa.getLoja() +
                    " and data =" + pesquisa.getData().getTime();
            Cursor pesquisas_hipcow = database.rawQuery(sql, null);
            if (pesquisas_hipcow.moveToFirst()) {
                do {
                    database.delete("item_pesquisa_hipcow", "id_pesquisa_preco_hipcow ="
                            + pesquisas_hipcow.getLong(pesquisas_hipcow.getColumnIndex("id_pesquisa_preco_hipcow"))+ " and plu_add = 0", null);
                } while (pesquisas_hipcow.moveToNext());
            }
            pesquisas_hipcow.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Deletes the plu from one header whatever its plu_add value. A missing row is a no-op.
     */
    public void deletarItemPesquisaHipcow(Long id, int plu) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("item_pesquisa_hipcow", "id_pesquisa_preco_hipcow =" + id + " and  plu=" + plu, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.close();
        }
    }
}
