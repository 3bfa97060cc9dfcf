/*
 * Stores competitor price surveys (pesquisa_preco) and the prices recorded in them
 * (produto_pesquisa) in SQLite, each keyed by store code, competitor id and survey id. Every
 * method gets a writable database from the helper, keeps it in the shared field, runs its
 * statements and closes it in finally. Methods that call other methods of the class (listing,
 * product upsert, survey delete) let the inner call open and close its own handle before or after
 * their own. Listing surveys also purges any survey already recorded in historico_pesquisa. The
 * two export methods build a ProdutoConcorrente from the joined rows. Each SQLiteException is
 * rethrown wrapped in a RuntimeException.
 */
package br.com.zenrebex.hipcontagem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.zenrebex.hipcontagem.model.Concorrente;
import br.com.zenrebex.hipcontagem.model.PesquisaPreco;
import br.com.zenrebex.hipcontagem.model.ProdutoConcorrente;
import br.com.zenrebex.hipcontagem.model.ProdutoPesquisa;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PesquisaPrecoDAO {

    /**
     * Created once per DAO instance; every method asks it for a fresh writable database rather
     * than keeping one open between calls.
     */
    private final DBHelper dbHelper;
    /**
     * Handle of the call in progress; every method reassigns it, including nested calls, so one
     * instance should serve one operation at a time.
     */
    private SQLiteDatabase database;

    public PesquisaPrecoDAO(Context context) {
        this.dbHelper = new DBHelper(context);
    }

    /**
     * Inserts the survey header and writes the generated row id back onto the object, so later
     * calls that filter on id_pesquisa_preco can use the same instance.
     */
    public void inserirPesquisaPreco(PesquisaPreco pesquisaPreco) {
        database = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("id_concorrente", pesquisaPreco.getConcorrente().getId());
            values.put("codigo_loja", pesquisaPreco.getIdCodigoLoja());
            // The start date is kept as epoch milliseconds; existeHistoricoPesquisa matches this
            // exact number, so the value must round-trip unchanged.
            values.put("data_inicio", pesquisaPreco.getDataInicio().getTime());
            values.put("nome", pesquisaPreco.getNome());
            long id = database.insertOrThrow("pesquisa_preco", "", values);
            // The long row id is narrowed to int, the type the model's survey id uses everywhere
            // else in this class.
            pesquisaPreco.setIdPesquisaPreco((int) id);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
    }

    /**
     * Returns the surveys of one store and competitor, highest id first, leaving out and deleting
     * those already present in the history table.
     */
    public List<PesquisaPreco> listarPesquisaPerco(Concorrente concorrente, int codigo_loja) {
        database = dbHelper.getWritableDatabase();
        List<PesquisaPreco> relacao;
        try {
            Cursor cursor = database.rawQuery("Select * from pesquisa_preco where codigo_loja = ? and id_concorrente =? ORDER BY id_pesquisa_preco desc", new String[]{String.valueOf(codigo_loja), String.valueOf(concorrente.getId())});
            relacao = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    PesquisaPreco pesquisaPreco = new PesquisaPreco();
                    pesquisaPreco.setIdPesquisaPreco(cursor.getInt(cursor.getColumnIndex("id_pesquisa_preco")));
                    pesquisaPreco.setIdCodigoLoja(cursor.getInt(cursor.getColumnIndex("codigo_loja")));
                    // The caller's Concorrente is attached to every result instead of one rebuilt
                    // from id_concorrente, so all results share that instance.
                    pesquisaPreco.setConcorrente(concorrente);
                    pesquisaPreco.setNome(cursor.getString(cursor.getColumnIndex("nome")));
                    pesquisaPreco.setDataInicio(new Date(cursor.getLong(cursor.getColumnIndex("data_inicio"))));
                    relacao.add(pesquisaPreco);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            // Must close before the loop below, since existeHistoricoPesquisa and the delete
            // methods each open and close the shared handle themselves.
            database.close();
        }
        // A survey with a matching historico_pesquisa row is deleted, together with
        // its products, once the list has been read, and is left out of the result.
        // Listing therefore writes to the database.
        Iterator<PesquisaPreco> iterator = relacao.iterator();
        while (iterator.hasNext()) {
            PesquisaPreco pesquisaPreco = iterator.next();
            if (existeHistoricoPesquisa(pesquisaPreco)) {
                excluirPesquisa(pesquisaPreco);
                // excluirPesquisa already deletes the product rows in its finally block, so this
                // delete normally matches no rows and changes nothing.
                excluirProdutoPesquisado(pesquisaPreco);
                // Removing through the iterator drops the survey from the result without a
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
        return relacao;
    }

    /**
     * Lists the priced products of one survey with their description from produto; the inner join
     * drops any produto_pesquisa row whose plu and store have no produto row.
     */
    public List<ProdutoPesquisa> listarProdutoPesquisado(PesquisaPreco pesquisaPreco) {
        database = dbHelper.getWritableDatabase();
        List<ProdutoPesquisa> relacao;
        try {
            Cursor cursor = database.rawQuery("Select * from produto_pesquisa inner join produto on produto_pesquisa.plu = produto.plu and produto_pesquisa.codigo_loja = produto.codigo_loja where produto_pesquisa.codigo_loja = ? and id_concorrente =? and id_pesquisa_preco =? ORDER BY id_produto_pesquisa desc", new String[]{String.valueOf(pesquisaPreco.getIdCodigoLoja()), String.valueOf(pesquisaPreco.getConcorrente().getId()), String.valueOf(pesquisaPreco.getIdPesquisaPreco())});
            relacao = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    ProdutoPesquisa pesquisaPrecoProduto = new ProdutoPesquisa();
                    pesquisaPrecoProduto.setPreco(cursor.getDouble(cursor.getColumnIndex("preco")));
                    pesquisaPrecoProduto.setPLU(cursor.getInt(cursor.getColumnIndex("plu")));
                    pesquisaPrecoProduto.setDescricao(cursor.getString(cursor.getColumnIndex("descricao")));
                    pesquisaPrecoProduto.setValorUn(cursor.getDouble(cursor.getColumnIndex("valor_uni")));
                    pesquisaPrecoProduto.setDataPesquisa(new Date(cursor.getLong(cursor.getColumnIndex("data_pesquisa"))));
                    // The flag is written from a boolean, which ContentValues stores as 1 or 0, so
                    // reading it as text and comparing with "1" rebuilds it; a NULL column would
                    // throw NullPointerException here.
                    pesquisaPrecoProduto.setAtualizaFamilia(cursor.getString(cursor.getColumnIndex("atuliza_familia")).equals("1"));
                    relacao.add(pesquisaPrecoProduto);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
        return relacao;
    }

    /**
     * Upserts one product price for a survey: an existing row with the same store, competitor, plu
     * and survey id gets only its price replaced, otherwise a full row is inserted.
     */
    public void inserirPesquisa(ProdutoPesquisa produto) {
        try {
            ContentValues values = new ContentValues();
            values.put("preco", produto.getPreco());
            // existeProdutoPesquisado opens and closes the database on its own, which is why the
            // handle is obtained inside each branch after this check.
            if (existeProdutoPesquisado(produto)) {
                database = dbHelper.getWritableDatabase();
                // Only preco is in the values at this point, so the date, family flag and keys of
                // the existing row stay as first recorded.
                database.update("produto_pesquisa", values, "codigo_loja = ? and id_concorrente = ? and plu = ? and id_pesquisa_preco =?",
                        new String[]{String.valueOf(produto.getPesquisaPreco().getIdCodigoLoja()), String.valueOf(produto.getPesquisaPreco().getConcorrente().getId()), String.valueOf(produto.getCodigoPlu()), String.valueOf(produto.getPesquisaPreco().getIdPesquisaPreco())});
            } else {
                values.put("id_concorrente", produto.getPesquisaPreco().getConcorrente().getId());
                values.put("id_pesquisa_preco", produto.getPesquisaPreco().getIdPesquisaPreco());
                values.put("codigo_loja", produto.getPesquisaPreco().getIdCodigoLoja());
                values.put("data_pesquisa", produto.getDataPesquisa().getTime());
                // Stored as 1 or 0, the form listarProdutoPesquisado and the export methods
                // compare with "1".
                values.put("atuliza_familia", produto.isAtualizaFamilia());
                values.put("plu", produto.getCodigoPlu());
                values.put("preco", produto.getPreco());
                database = dbHelper.getWritableDatabase();
                database.insertOrThrow("produto_pesquisa", "", values);
            }
            database.close();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
    }

    /**
     * Returns the recorded price of one plu in a survey, or 0 when there is none; with several
     * matching rows the last one read wins. A stored price of 0.0 and a missing row give the same
     * result.
     */
    public double existeProdutoPrecoPesquisado(PesquisaPreco pesquisaPreco, int plu) {
        double valor;
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("Select * from produto_pesquisa where codigo_loja = ? and id_concorrente =? and plu = ? and id_pesquisa_preco =?",
                    new String[]{String.valueOf(pesquisaPreco.getIdCodigoLoja()), String.valueOf(pesquisaPreco.getConcorrente().getId()), String.valueOf(plu), String.valueOf(pesquisaPreco.getIdPesquisaPreco())});
            valor = 0;
            if (cursor.moveToFirst()) {
                do {
                    valor = cursor.getDouble(cursor.getColumnIndex("preco"));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
        return valor;
    }

    /**
     * Builds the payload for sending a survey: null when the survey has no product that joins to
     * produto, otherwise the survey header with every joined product.
     */
    public ProdutoConcorrente enviarProdutoPesquisado(PesquisaPreco pesquisaPreco) {
        database = dbHelper.getWritableDatabase();
        ProdutoConcorrente produtoConcorrente = null;
        try {
            Cursor cursor = database.rawQuery("Select produto_pesquisa.*,produto.descricao from produto_pesquisa " +
                            "JOIN produto ON produto_pesquisa.plu = produto.plu AND produto_pesquisa.codigo_loja = produto.codigo_loja where produto_pesquisa.codigo_loja = ? and produto_pesquisa.id_concorrente =? and produto_pesquisa.id_pesquisa_preco =?",
                    new String[]{String.valueOf(pesquisaPreco.getIdCodigoLoja()), String.valueOf(pesquisaPreco.getConcorrente().getId()), String.valueOf(pesquisaPreco.getIdPesquisaPreco())});
            // Creating the container only when rows exist makes an empty survey yield null rather
            // than an empty ProdutoConcorrente.
            if (cursor.getCount() > 0) {
                produtoConcorrente = new ProdutoConcorrente(pesquisaPreco.getIdCodigoLoja(), pesquisaPreco.getConcorrente().getId(), pesquisaPreco.getIdPesquisaPreco(), pesquisaPreco.getDataInicio());
            }
            if (cursor.moveToFirst()) {
                do {
                    ProdutoPesquisa pesquisaPrecoProduto = new ProdutoPesquisa();
                    pesquisaPrecoProduto.setPreco(cursor.getDouble(cursor.getColumnIndex("preco")));
                    pesquisaPrecoProduto.setPLU(cursor.getInt(cursor.getColumnIndex("plu")));
                    pesquisaPrecoProduto.setDataPesquisa(new Date(cursor.getLong(cursor.getColumnIndex("data_pesquisa"))));
                    pesquisaPrecoProduto.setAtualizaFamilia(cursor.getString(cursor.getColumnIndex("atuliza_familia")).equals("1"));
                    pesquisaPrecoProduto.setDescricao(cursor.getString(cursor.getColumnIndex("descricao")));
                    pesquisaPrecoProduto.setPesquisaPreco(pesquisaPreco);
                    // Always true inside the loop, because moveToFirst succeeds only when the
                    // count checked above is positive.
                    if (produtoConcorrente != null) {
                        produtoConcorrente.addPoduto(pesquisaPrecoProduto);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
        return produtoConcorrente;
    }

    /**
     * Like enviarProdutoPesquisado but adds each product's latest barcode and then every row of
     * novo_produto marked as new; products here are not linked back to the survey object.
     */
    public ProdutoConcorrente exportarProdutoPesquisado(PesquisaPreco pesquisaPreco) {
        database = dbHelper.getWritableDatabase();
        ProdutoConcorrente produtoConcorrente = null;
        try {
            // The subquery takes the cod_barra with the latest data_alteracao for the plu,
            // matching on plu alone without store, and ifnull gives 0 when the product has no
            // barcode.
            Cursor cursor = database.rawQuery("Select produto_pesquisa.*," +
                            "produto.descricao," +
                            " ifnull((SELECT cod_barra FROM codigo_barras WHERE plu = produto_pesquisa.plu ORDER BY data_alteracao DESC LIMIT 1 ),0)" +
                            " AS cod_barra from produto_pesquisa " +
                            "JOIN produto ON produto_pesquisa.plu = produto.plu AND produto_pesquisa.codigo_loja = produto.codigo_loja" +
                            " where produto_pesquisa.codigo_loja = ? and produto_pesquisa.id_concorrente =? and produto_pesquisa.id_pesquisa_preco =?",
                    new String[]{String.valueOf(pesquisaPreco.getIdCodigoLoja()),
                            String.valueOf(pesquisaPreco.getConcorrente().getId()),
                            String.valueOf(pesquisaPreco.getIdPesquisaPreco())});
            if (cursor.getCount() > 0) {
                produtoConcorrente = new ProdutoConcorrente(pesquisaPreco.getIdCodigoLoja(), pesquisaPreco.getConcorrente().getId(), pesquisaPreco.getIdPesquisaPreco(), pesquisaPreco.getDataInicio());
            }
            if (cursor.moveToFirst()) {
                do {
                    ProdutoPesquisa pesquisaPrecoProduto = new ProdutoPesquisa();
                    pesquisaPrecoProduto.setPreco(cursor.getDouble(cursor.getColumnIndex("preco")));
                    pesquisaPrecoProduto.setPLU(cursor.getInt(cursor.getColumnIndex("plu")));
                    pesquisaPrecoProduto.setDataPesquisa(new Date(cursor.getLong(cursor.getColumnIndex("data_pesquisa"))));
                    pesquisaPrecoProduto.setAtualizaFamilia(cursor.getString(cursor.getColumnIndex("atuliza_familia")).equals("1"));
                    pesquisaPrecoProduto.setDescricao(cursor.getString(cursor.getColumnIndex("descricao")));
                    pesquisaPrecoProduto.setCodBarra(cursor.getLong(cursor.getColumnIndex("cod_barra")));
                    // Marks rows that come from the survey, so they can be told apart from the
                    // novo_produto entries added below.
                    pesquisaPrecoProduto.setProdutoNovo(false);
                    if (produtoConcorrente != null) {
                        produtoConcorrente.addPoduto(pesquisaPrecoProduto);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // New products are appended only when the survey itself has rows; novo_produto is read
            // with no filter, so every row of that table goes into every such export.
            if (produtoConcorrente != null) {
                Cursor produtoNovoCursor = database.rawQuery("SELECT cod_barra, descricao, preco, data FROM novo_produto",
                        null);
                if (produtoNovoCursor.moveToFirst()) {
                    do {
                        ProdutoPesquisa pesquisaPrecoProduto = new ProdutoPesquisa();
                        pesquisaPrecoProduto.setPreco(produtoNovoCursor.getDouble(produtoNovoCursor.getColumnIndex("preco")));
                        pesquisaPrecoProduto.setDescricao(produtoNovoCursor.getString(produtoNovoCursor.getColumnIndex("descricao")));
                        pesquisaPrecoProduto.setDataPesquisa(new Date(produtoNovoCursor.getLong(produtoNovoCursor.getColumnIndex("data"))));
                        pesquisaPrecoProduto.setCodBarra(produtoNovoCursor.getLong(produtoNovoCursor.getColumnIndex("cod_barra")));
                        pesquisaPrecoProduto.setProdutoNovo(true);
                        // Appended straight to the list from getPesquisas instead of through
                        // addPoduto; these entries carry no plu and no survey link.
                        produtoConcorrente.getPesquisas().add(pesquisaPrecoProduto);
                    } while (produtoNovoCursor.moveToNext());
                }
                produtoNovoCursor.close();
            }
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
        return produtoConcorrente;
    }

    /**
     * True when the survey has at least one product row; as a side effect the row count is stored
     * on the object, e.g. 3 rows give true and a count of 3.
     */
    public boolean existePesquisa(PesquisaPreco pesquisaPreco) {
        database = dbHelper.getWritableDatabase();
        boolean existe;
        try {
            Cursor cursor = database.rawQuery("Select * from produto_pesquisa where codigo_loja = ? and id_concorrente =? and id_pesquisa_preco =?", new String[]{String.valueOf(pesquisaPreco.getIdCodigoLoja()), String.valueOf(pesquisaPreco.getConcorrente().getId()), String.valueOf(pesquisaPreco.getIdPesquisaPreco())});
            existe = cursor.getCount() != 0;
            pesquisaPreco.setQuantidadeProdutoPesquisado(cursor.getCount());
            cursor.close();
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
        return existe;
    }

    /**
     * True when the store and competitor have any survey header, or failing that a history row
     * with exibi_historico = 1; the history query runs only when no header is found.
     */
    public boolean existePesquisa(int id_concorrente, int codigo_loja) {
        boolean existe;
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("Select * from pesquisa_preco where codigo_loja = ? and id_concorrente =?", new String[]{String.valueOf(codigo_loja), String.valueOf(id_concorrente)});
            existe = cursor.getCount() != 0;
            cursor.close();
            if (!existe) {
                Cursor cursorHistoricoPesquisaPreco = database.rawQuery("Select * from historico_pesquisa WHERE codigo_loja = ? AND  id_concorrente = ? AND exibi_historico = 1",
                        new String[]{String.valueOf(codigo_loja), String.valueOf(id_concorrente)});
                existe = cursorHistoricoPesquisaPreco.getCount() != 0;
                cursorHistoricoPesquisaPreco.close();
            }
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
        return existe;
    }

    /**
     * Existence test behind inserirPesquisa's choice between update and insert, using the same
     * four keys as that update.
     */
    private boolean existeProdutoPesquisado(ProdutoPesquisa produto) {
        database = dbHelper.getWritableDatabase();
        boolean existe;
        try {
            Cursor cursor = database.rawQuery("Select * from produto_pesquisa where codigo_loja = ? and id_concorrente =? and plu = ? and id_pesquisa_preco =?",
                    new String[]{String.valueOf(produto.getPesquisaPreco().getIdCodigoLoja()), String.valueOf(produto.getPesquisaPreco().getConcorrente().getId()), String.valueOf(produto.getCodigoPlu()), String.valueOf(produto.getPesquisaPreco().getIdPesquisaPreco())});
            existe = cursor.getCount() != 0;
            cursor.close();
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
        return existe;
    }

    /**
     * Deletes every product row of the survey; a survey with no products simply deletes nothing.
     */
    public void excluirProdutoPesquisado(PesquisaPreco pesquisaPreco) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("produto_pesquisa", "codigo_loja = ? and id_concorrente =? and id_pesquisa_preco =?",
                    new String[]{String.valueOf(pesquisaPreco.getIdCodigoLoja()), String.valueOf(pesquisaPreco.getConcorrente().getId()), String.valueOf(pesquisaPreco.getIdPesquisaPreco())});
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
    }

    /**
     * Deletes the survey header, then its products.
     */
    public void excluirPesquisa(PesquisaPreco pesquisaPreco) {
        database = dbHelper.getWritableDatabase();
        try {
            database.delete("pesquisa_preco", "codigo_loja = ? and id_concorrente =? and id_pesquisa_preco =?",
                    new String[]{String.valueOf(pesquisaPreco.getIdCodigoLoja()), String.valueOf(pesquisaPreco.getConcorrente().getId()), String.valueOf(pesquisaPreco.getIdPesquisaPreco())});
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
            // Runs after close because excluirProdutoPesquisado opens its own handle; being in
            // finally, it also runs when the header delete threw, and an exception from it would
            // replace the first one.
            excluirProdutoPesquisado(pesquisaPreco);
        }
    }

    /**
     * Renames a survey; only the nome column is written and the keys come from the object.
     */
    public void editarNomePesquisa(PesquisaPreco pesquisaPreco) {
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("nome", pesquisaPreco.getNome());
            database.update("pesquisa_preco", values, "codigo_loja = ? and id_concorrente =? and id_pesquisa_preco =?",
                    new String[]{String.valueOf(pesquisaPreco.getIdCodigoLoja()), String.valueOf(pesquisaPreco.getConcorrente().getId()), String.valueOf(pesquisaPreco.getIdPesquisaPreco())});
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
    }

    /**
     * Matches the history on store, competitor, survey id and the start date in milliseconds, so a
     * history row with the same id but another start time does not count.
     */
    private boolean existeHistoricoPesquisa(PesquisaPreco pesquisaPreco) {
        boolean existe;
        database = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = database.rawQuery("Select * from historico_pesquisa where codigo_loja = ? and id_concorrente = ? and id_pesquisa_preco = ?" +
                            "  and data_inicio = ?",
                    new String[]{String.valueOf(pesquisaPreco.getIdCodigoLoja()), String.valueOf(pesquisaPreco.getConcorrente().getId()),
                            String.valueOf(pesquisaPreco.getIdPesquisaPreco()), String.valueOf(pesquisaPreco.getDataInicio().getTime())});
            existe = cursor.getCount() != 0;
            cursor.close();
        } catch (SQLiteException ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
        return existe;
    }
}
